/*
 * Stand-in server (see StandInServer): the letter book's words and 爱背单词. 110 bookdata/wordlist3 for a unit of the
 * letter book (letters.json; other units go on to WordApi), 115 abdc/abdcwords (the words of the chosen textbook
 * units, words.json, at the chosen levels) and 116 abdc/setwordlevel (a word's level 0/1/3/5, kept per user for the
 * run). Audio is the data set's tone.wav, pictures word.png and videos video.mp4.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LetterApi {
    /** The words' levels by "userId:wordId"; a word not here is at level 0 (not learnt yet). */
    private static final Map<String, Integer> LEVELS = new ConcurrentHashMap<>();

    private LetterApi() {
    }

    static void register() {
        StandInServer.register("/v3/bookdata/wordlist3", LetterApi::wordList);
        StandInServer.register("/v3/abdc/abdcwords", LetterApi::abdcWords);
        StandInServer.register("/v3/abdc/setwordlevel", LetterApi::setLevel);
    }

    /** 110: a letter unit's words as wordlist3 rows (columns 0-13: text, audio, word video, picture, stroke video). */
    static Reply wordList(Request request) throws Exception {
        JsonObject units = StandInServer.json("letters.json").getAsJsonObject().getAsJsonObject("units");
        String unitId = request.param("unitid");
        if (!units.has(unitId)) {
            return WordApi.wordList(request);
        }
        for (JsonElement unit : StandInServer.json("smallunit/509.json").getAsJsonArray()) {
            JsonArray row = unit.getAsJsonArray();
            if (row.get(0).getAsString().equals(unitId) && row.get(4).getAsInt() >= 2
                    && !StandInServer.isBought(request.intParam("userid", 0), request.intParam("bookid", 0))) {
                return Reply.fail(20, "请先购买课本，再学习这个单元。");
            }
        }
        String tone = StandInServer.fileUrl("tone.wav");
        String video = StandInServer.fileUrl("video.mp4?v=1");
        JsonArray words = units.getAsJsonArray(unitId);
        JsonArray rows = new JsonArray();
        for (int n = 1; n <= words.size(); n++) {
            JsonObject word = words.get(n - 1).getAsJsonObject();
            int id = Integer.parseInt(unitId) * 100 + n;
            rows.add(Reply.array(id, word.get("word").getAsString(), word.get("cn").getAsString(),
                    word.get("ipa").getAsString(), "l" + id + ".wav", tone, "l" + id + "_s.wav", tone,
                    "lv" + id + ".mp4", video, "l" + id + ".png", StandInServer.fileUrl("word.png"),
                    n == 1 ? "ls" + id + ".mp4" : "", n == 1 ? video : ""));
        }
        return Reply.ok(rows);
    }

    /** 115: [word id, unit id, word, meanings, ipa, audio, URL, audio 2, URL, picture, URL, level] of each word. */
    static Reply abdcWords(Request request) throws IOException {
        List<String> levels = Arrays.asList(list(request.param("levels")));
        JsonObject units = StandInServer.json("words.json").getAsJsonObject().getAsJsonObject("units");
        String tone = StandInServer.fileUrl("tone.wav");
        JsonArray rows = new JsonArray();
        for (String unitId : list(request.param("units"))) {
            JsonArray words = units.has(unitId) ? units.getAsJsonArray(unitId) : new JsonArray();
            for (int n = 1; n <= words.size(); n++) {
                JsonObject word = words.get(n - 1).getAsJsonObject();
                int id = Integer.parseInt(unitId) * 100 + n;
                int level = LEVELS.getOrDefault(request.param("userid") + ":" + id, 0);
                if (levels.contains(String.valueOf(level))) {
                    rows.add(Reply.array(id, Integer.parseInt(unitId), word.get("word").getAsString(),
                            word.get("cn").getAsString(), word.get("ipa").getAsString(), "w" + id + ".wav", tone,
                            "m" + id + ".wav", tone, "w" + id + ".png", StandInServer.fileUrl("word.png"), level));
                }
            }
        }
        return Reply.ok(rows);
    }

    /** 116: keeps the word's new level (1, 3 or 5). */
    static Reply setLevel(Request request) {
        int level = request.intParam("wordlevel", -1);
        if (level != 1 && level != 3 && level != 5) {
            return Reply.fail(25, "没有这个等级：" + request.param("wordlevel"));
        }
        LEVELS.put(request.param("userid") + ":" + request.intParam("wordid", 0), level);
        return Reply.ok(new JsonArray());
    }

    /** 100's level1word, level2word and level3word of a unit: how many of its words the user has at level 1, 3 and 5. */
    static void addLevelCounts(JsonObject unit, String userId) {
        int[] counts = new int[6];
        LEVELS.forEach((key, level) -> {
            String[] user = key.split(":");
            if (user[0].equals(userId) && Integer.parseInt(user[1]) / 100 == unit.get("_id").getAsInt()) counts[level]++;
        });
        unit.addProperty("level1word", counts[1]);
        unit.addProperty("level2word", counts[3]);
        unit.addProperty("level3word", counts[5]);
    }

    /** The numbers of "(3,7)". */
    private static String[] list(String text) {
        String inner = text == null ? "" : text.replaceAll("[()\\s]", "");
        return inner.isEmpty() ? new String[0] : inner.split(",");
    }
}
