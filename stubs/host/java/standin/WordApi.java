/*
 * Stand-in server (see StandInServer): word study, answered from the data set's words.json. The words of a unit with
 * their exercise and the user's best scores (110 bookdata/wordlist3), the scores the app submits (111
 * userdata/submitword), the word book (72 wordbook/addword, 103 wordbook/getwordbook; kept in WordBookStore; it also
 * holds the dictionary's words, DictionaryApi), near-synonyms (73 bookdata/wordsimilar) and phrases (74
 * bookdata/wordgroup). Each word's audio is the data set's tone.wav and its picture word.png (a dictionary word's own
 * picture); its exercise (type 1, multiple choice) asks which word of its unit has its meaning.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class WordApi {
    /** The scores the users submitted, by "userId:wordId": read, write, exercise 1, exercise 2 (×10, -1 none). */
    private static final Map<String, int[]> SCORES = new ConcurrentHashMap<>();

    private WordApi() {
    }

    static void register() {
        StandInServer.register("/v3/bookdata/wordlist3", WordApi::wordList);
        StandInServer.register("/v3/userdata/submitword", WordApi::submitWord);
        StandInServer.register("/v3/wordbook/addword", WordApi::addWord);
        StandInServer.register("/v3/wordbook/getwordbook", WordApi::wordBook);
        StandInServer.register("/v3/bookdata/wordsimilar", WordApi::similar);
        StandInServer.register("/v3/bookdata/wordgroup", WordApi::group);
    }

    /** 110: the unit's words as wordlist3 rows; a locked unit's words only for a user who bought the book. */
    static Reply wordList(Request request) throws IOException {
        int unitId = request.intParam("unitid", 0);
        JsonArray words = unitWords(unitId);
        if (words == null) {
            return Reply.ok(new JsonArray());
        }
        JsonObject book = book(unitId / 100);
        JsonArray units = book == null ? new JsonArray() : book.getAsJsonArray("units");
        int index = unitId % 100 - 1;
        JsonElement locked = index >= 0 && index < units.size() ? units.get(index).getAsJsonObject().get("locked") : null;
        if (locked != null && locked.getAsBoolean() && !StandInServer.isBought(request.intParam("userid", 0), unitId / 100)) {
            return Reply.fail(20, "请先购买课本，再学习这个单元。");
        }
        JsonArray rows = new JsonArray();
        for (int n = 1; n <= words.size(); n++) {
            int id = unitId * 100 + n;
            JsonArray row = card(id, words.get(n - 1).getAsJsonObject());
            int[] scores = SCORES.getOrDefault(request.param("userid") + ":" + id, new int[]{0, 0, 0, 0});
            row.add(0);
            row.add(0);
            row.add(Math.max(0, scores[0]));
            row.add(stars(scores[0]));
            row.add(Math.max(0, scores[1]));
            row.add(stars(scores[1]));
            row.add(stars(scores[2]));
            row.add(Math.max(0, scores[2]));
            row.add(stars(scores[3]));
            row.add(Math.max(0, scores[3]));
            row.add(0);
            row.add(request.intParam("exercise", 0) == 1 ? Reply.array(exercise(id, words, n)) : new JsonArray());
            row.add("");
            rows.add(row);
        }
        return Reply.ok(rows);
    }

    /** 111: keeps the word's best scores as the app sends them. */
    static Reply submitWord(Request request) {
        SCORES.put(request.param("userid") + ":" + request.param("wordid"), new int[]{request.intParam("readscore", -1),
                request.intParam("writescore", -1), request.intParam("ex1score", -1), request.intParam("ex2score", -1)});
        return Reply.ok(new JsonArray());
    }

    /** 72: adds a word to the user's word book, or removes it when unitid is -100 (the word book's own unit). */
    static Reply addWord(Request request) throws IOException {
        int userId = request.intParam("userid", 0);
        int wordId = request.intParam("wordid", 0);
        if (request.intParam("unitid", 0) == -100) {
            return WordBookStore.remove(userId, wordId) ? Reply.ok(new JsonArray()) : Reply.fail(21, "单词本里没有这个单词。");
        }
        int wordType = request.intParam("wordtype", 0);
        if (wordId <= 0 || wordType == 0 && word(wordId) == null || wordType == 1 && DictionaryApi.word(wordId) == null) {
            return Reply.fail(22, "没有这个单词：" + request.param("wordid"));
        }
        WordBookStore.add(userId, wordType, wordId, request.intParam("bookid", 0));
        return Reply.ok(new JsonArray());
    }

    /** 103: [page, page size, total, count on the page, rows] of the user's word book (textbook and dictionary words). */
    static Reply wordBook(Request request) throws IOException {
        int page = Math.max(1, request.intParam("pageindex", 1));
        int size = Math.max(1, request.intParam("pagesize", 20));
        List<JsonArray> all = new ArrayList<>();
        for (WordBookStore.Entry entry : WordBookStore.list(request.intParam("userid", 0))) {
            JsonObject word = entry.wordType == 0 ? word(entry.wordId) : dictionaryWord(entry.wordId);
            if (word == null) {
                continue;
            }
            // The word book row is the word list's row with one more column at 1, and the book it came from at 36.
            JsonArray card = card(entry.wordId, word);
            JsonArray row = Reply.array(card.get(0), "");
            for (int i = 1; i < card.size(); i++) {
                row.add(card.get(i));
            }
            JsonObject book = book(entry.bookId);
            row.addAll(Reply.array(0, "", "", "", book == null ? "" : book.get("title").getAsString(), "", "", "", ""));
            all.add(row);
        }
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            rows.add(all.get(i));
        }
        return Reply.ok(page, size, all.size(), rows.size(), rows);
    }

    /** 73: [title, text] of the word's near-synonym note. */
    static Reply similar(Request request) throws IOException {
        JsonObject word = word(request.intParam("similarid", 0));
        if (word == null || !word.has("similar")) {
            return Reply.fail(23, "没有这条辨析。");
        }
        return Reply.ok(word.getAsJsonArray("similar"));
    }

    /** 74: ["phrase|meaning##phrase|meaning..."] of the word's phrases. */
    static Reply group(Request request) throws IOException {
        JsonObject word = word(request.intParam("groupid", 0));
        if (word == null || !word.has("groups")) {
            return Reply.fail(24, "没有这个词组。");
        }
        StringBuilder groups = new StringBuilder();
        for (JsonElement group : word.getAsJsonArray("groups")) {
            groups.append(groups.length() == 0 ? "" : "##").append(group.getAsJsonArray().get(0).getAsString())
                    .append('|').append(group.getAsJsonArray().get(1).getAsString());
        }
        return Reply.ok(groups.toString());
    }

    /** Columns 0-30 of the word's wordlist3 row: the word, its media and its word-card texts. */
    private static JsonArray card(int id, JsonObject word) {
        String tone = StandInServer.fileUrl("tone.wav");
        String example = text(word, "example");
        StringBuilder names = new StringBuilder();
        StringBuilder urls = new StringBuilder();
        for (int i = 1; !example.isEmpty() && i <= example.split("\\|").length; i++) {
            names.append(i == 1 ? "" : "##").append("e").append(id).append('_').append(i).append(".wav");
            urls.append(i == 1 ? "" : "##").append(tone);
        }
        StringBuilder phrases = new StringBuilder();
        if (word.has("groups")) {
            for (JsonElement group : word.getAsJsonArray("groups")) {
                phrases.append(phrases.length() == 0 ? "" : "##").append(group.getAsJsonArray().get(0).getAsString());
            }
        }
        String similar = word.has("similar") ? word.getAsJsonArray("similar").get(0).getAsString() : "";
        String picture = word.has("image") ? text(word, "image") : "word.png";
        return Reply.array(id, text(word, "word"), text(word, "cn"), text(word, "ipa"), "w" + id + ".wav", tone,
                "m" + id + ".wav", tone, "", "", "w" + id + ".png", StandInServer.fileUrl(picture), "", "",
                text(word, "antonym"), similar, text(word, "collocation"), "", "", names.toString(), urls.toString(),
                example, "", "", "", "", "", phrases.toString(), "", similar.isEmpty() ? 0 : id,
                phrases.length() == 0 ? 0 : id);
    }

    /** The word's exercise: [-, type 1, picture, "question^hint", options (CRLF), -, right option, ...]. */
    private static JsonArray exercise(int id, JsonArray words, int n) {
        String word = words.get(n - 1).getAsJsonObject().get("word").getAsString();
        int count = Math.min(4, words.size());
        int right = n % count;
        List<String> options = new ArrayList<>();
        for (int i = 1; i < count; i++) {
            options.add(words.get((n - 1 + i) % words.size()).getAsJsonObject().get("word").getAsString());
        }
        options.add(right, word);
        String meaning = words.get(n - 1).getAsJsonObject().get("cn").getAsString().split("\\|")[0];
        String question = "“" + meaning + "”用英语说是 ___。^提示：这个单词以 " + word.charAt(0) + " 开头，共 "
                + word.length() + " 个字母。";
        return Reply.array(id, 1, "", question, String.join("\r\n", options), "", String.valueOf(right), "", "", "", "");
    }

    /** Stars for a score ×10: one for each started 20 points. */
    private static int stars(int score) {
        return score <= 0 ? 0 : (int) Math.ceil(score / 200.0);
    }

    private static String text(JsonObject word, String key) {
        return word.has(key) ? word.get(key).getAsString() : "";
    }

    private static JsonArray unitWords(int unitId) throws IOException {
        JsonObject units = StandInServer.json("words.json").getAsJsonObject().getAsJsonObject("units");
        return units.has(String.valueOf(unitId)) ? units.getAsJsonArray(String.valueOf(unitId)) : null;
    }

    /** The word of an id (its unit's _id*100+n), or null. */
    private static JsonObject word(int id) throws IOException {
        JsonArray words = unitWords(id / 100);
        int n = id % 100;
        return words == null || n < 1 || n > words.size() ? null : words.get(n - 1).getAsJsonObject();
    }

    /** The dictionary word of an id (DictionaryApi) as a words.json word with its picture ("image"), or null. */
    private static JsonObject dictionaryWord(int id) throws IOException {
        JsonObject entry = DictionaryApi.word(id);
        if (entry == null) {
            return null;
        }
        List<String> examples = new ArrayList<>();
        for (JsonElement pair : entry.getAsJsonArray("examples")) {
            examples.add(pair.getAsJsonArray().get(0).getAsString() + "##" + pair.getAsJsonArray().get(1).getAsString());
        }
        JsonObject word = new JsonObject();
        word.addProperty("word", text(entry, "word"));
        word.addProperty("cn", DictionaryApi.join(entry.getAsJsonArray("meanings"), "|"));
        word.addProperty("ipa", text(entry, "us"));
        word.addProperty("example", String.join("|", examples));
        if (!text(entry, "image").isEmpty()) {
            word.addProperty("image", text(entry, "image"));
        }
        return word;
    }

    private static JsonObject book(int id) throws IOException {
        for (JsonElement item : StandInServer.json("books.json").getAsJsonObject().getAsJsonArray("books")) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }
}
