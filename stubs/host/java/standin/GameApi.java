/*
 * Stand-in server (see StandInServer): the word games. 121 game/gamepara answers the game parameters of the data set's
 * games.json; 123 game/gamelink pairs a unit's words with their meanings; 125 game/gamecross crosses a unit's words
 * into a crossword; 124 game/gamelinkfinish keeps each result for the run; 122 game/gameunit lists the book's units
 * (locked unless free or bought) with the best result kept, and a summary row (unit 0) of the level mode.
 * In the level mode (unitid 0, index = level from 0) the words of the whole book are taken in turn, level by level.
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

final class GameApi {
    /** Most word pairs on one link-game board. */
    private static final int PAIRS = 8;
    /** The app's crossword grid: 12 columns, 10 rows. */
    private static final int COLUMNS = 12;
    private static final int ROWS = 10;

    /** Best result [rate in hundredths of a percent, times] by "user/book/gametype/unit". */
    private static final Map<String, int[]> RESULTS = new ConcurrentHashMap<>();

    private GameApi() {
    }

    static void register() {
        StandInServer.register("/v3/game/gamepara", GameApi::parameters);
        StandInServer.register("/v3/game/gameunit", GameApi::units);
        StandInServer.register("/v3/game/gamelink", GameApi::link);
        StandInServer.register("/v3/game/gamecross", GameApi::cross);
        StandInServer.register("/v3/game/gamelinkfinish", GameApi::finish);
    }

    /** 121: [[linkTime, linkDecay, crossTime, crossDecay, crossReveal, crossRevealDecay]]. */
    static Reply parameters(Request request) throws IOException {
        return Reply.ok(Reply.array(games().get("params")));
    }

    /** 122: rows [unitId (0 = locked), unitNum, unitName, best rate, its time] and [0, 0, "", rate, levels passed]. */
    static Reply units(Request request) throws IOException {
        int bookId = request.intParam("bookid", 0);
        JsonObject book = book(bookId);
        if (book == null) {
            return Reply.fail(10, "没有这本课本：" + request.param("bookid"));
        }
        boolean bought = StandInServer.isBought(request.intParam("userid", 0), bookId);
        JsonArray rows = new JsonArray();
        JsonArray units = book.getAsJsonArray("units");
        for (int i = 0; i < units.size(); i++) {
            JsonObject unit = units.get(i).getAsJsonObject();
            if (words(bookId, i + 1).isEmpty()) {
                continue;
            }
            int[] best = RESULTS.getOrDefault(key(request, bookId, i + 1), new int[]{0, 0});
            rows.add(Reply.array(locked(unit) && !bought ? 0 : bookId * 100 + i + 1, i + 1,
                    unit.get("unitname").getAsString() + " " + unit.get("unittitle").getAsString(), best[0], best[1]));
        }
        int[] levels = RESULTS.getOrDefault(key(request, bookId, 0), new int[]{0, 0});
        rows.add(Reply.array(0, 0, "", levels[0], levels[1]));
        return Reply.ok(rows);
    }

    /** 123: rows [word, meaning] of the unit asked, or of the level asked in the level mode. */
    static Reply link(Request request) throws IOException {
        List<String[]> words = play(request);
        if (words == null) {
            return Reply.fail(20, "请先购买本课本。");
        }
        JsonArray rows = new JsonArray();
        for (String[] word : words.subList(0, Math.min(PAIRS, words.size()))) {
            rows.add(Reply.array(word[0], word[1]));
        }
        return Reply.ok(rows);
    }

    /**
     * 125: the crossword as one flat row: [unitNum, index, layout type, then per word (word1..word6 from 3, 8, 13, 18,
     * 23, 28) word, meaning and the 1-based places where the other words cross it]. Layout 1 lays word1 across with
     * word4 and word5 down through it; layout 0 crosses word1 with word4.
     */
    static Reply cross(Request request) throws IOException {
        List<String[]> words = play(request);
        if (words == null) {
            return Reply.fail(20, "请先购买本课本。");
        }
        Object[] row = new Object[31];
        for (int i = 0; i < row.length; i++) {
            row[i] = (i - 3) % 5 < 2 && i >= 3 ? "" : (Object) 0;
        }
        row[0] = request.intParam("unitid", 0);
        row[1] = request.intParam("index", -1);
        int[] found = crossing(words, true);
        if (found == null) {
            found = crossing(words, false);
        }
        if (found == null) {
            return Reply.fail(21, "单词太少，无法组成纵横。");
        }
        // found: across word, its crossing places, the down words and their crossing places
        row[2] = found[3] < 0 ? 0 : 1;
        put(row, 3, words.get(found[0]), found[1], found[3] < 0 ? 0 : found[4]);
        put(row, 18, words.get(found[2]), found[5], 0);
        if (found[3] >= 0) {
            put(row, 23, words.get(found[3]), found[6], 0);
        }
        return Reply.ok(row);
    }

    /** 124: keeps the result if it is the user's best there: a higher rate, or the same rate in less time (units) or
     * more levels (the level mode, unit 0). */
    static Reply finish(Request request) {
        int unit = request.intParam("unitid", 0);
        String key = key(request, request.intParam("bookid", 0), unit);
        int[] result = {request.intParam("rate", 0), request.intParam("times", 0)};
        RESULTS.merge(key, result, (old, now) -> better(old, now, unit == 0) ? now : old);
        return Reply.ok(new JsonArray());
    }

    private static boolean better(int[] old, int[] now, boolean levels) {
        if (levels) {
            return now[1] > old[1] || now[1] == old[1] && now[0] > old[0];
        }
        return now[0] > old[0] || now[0] == old[0] && now[1] < old[1];
    }

    private static String key(Request request, int bookId, int unit) {
        return request.intParam("userid", 0) + "/" + bookId + "/" + request.intParam("gametype", 0) + "/" + unit;
    }

    /** The words a game plays: the unit's, or in the level mode (unit 0) the book's from level·8 on; null if locked. */
    private static List<String[]> play(Request request) throws IOException {
        int bookId = request.intParam("bookid", 0);
        int unit = request.intParam("unitid", 0);
        JsonObject book = book(bookId);
        boolean bought = StandInServer.isBought(request.intParam("userid", 0), bookId);
        if (book == null) {
            return new ArrayList<>();
        }
        if (!bought && (unit <= 0 || unit > book.getAsJsonArray("units").size()
                || locked(book.getAsJsonArray("units").get(unit - 1).getAsJsonObject()))) {
            return null;
        }
        if (unit > 0) {
            return words(bookId, unit);
        }
        List<String[]> all = new ArrayList<>();
        for (int i = 1; i <= book.getAsJsonArray("units").size(); i++) {
            all.addAll(words(bookId, i));
        }
        List<String[]> level = new ArrayList<>();
        int start = Math.max(0, request.intParam("index", 0)) * PAIRS;
        for (int i = 0; i < all.size(); i++) {
            level.add(all.get((start + i) % all.size()));
        }
        return level;
    }

    /**
     * The first crossing in list order: an across word with two down words (both, at places at least two apart) or one,
     * each down word sharing a letter with it, all within the grid. Returns {across, place1, down1, down2 (-1: none),
     * place2, down1's place, down2's place}, places 1-based.
     */
    private static int[] crossing(List<String[]> words, boolean two) {
        for (int a = 0; a < words.size(); a++) {
            String across = words.get(a)[0];
            if (across.length() > COLUMNS) {
                continue;
            }
            for (int d = 0; d < words.size(); d++) {
                String down = words.get(d)[0];
                for (int p = 0; d != a && p < across.length(); p++) {
                    int q = down.indexOf(across.charAt(p));
                    if (q < 0 || down.length() > ROWS) {
                        continue;
                    }
                    if (!two) {
                        return new int[]{a, p + 1, d, -1, 0, q + 1, 0};
                    }
                    for (int e = 0; e < words.size(); e++) {
                        String other = words.get(e)[0];
                        for (int r = p + 2; e != a && e != d && r < across.length(); r++) {
                            int s = other.indexOf(across.charAt(r));
                            if (s >= 0 && Math.max(q, s) + 1 + Math.max(down.length() - q - 1, other.length() - s - 1) <= ROWS) {
                                return new int[]{a, p + 1, d, e, r + 1, q + 1, s + 1};
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static void put(Object[] row, int at, String[] word, int place1, int place2) {
        row[at] = word[0];
        row[at + 1] = word[1];
        row[at + 2] = place1;
        row[at + 3] = place2;
    }

    private static boolean locked(JsonObject unit) {
        return unit.has("locked") && unit.get("locked").getAsBoolean();
    }

    private static List<String[]> words(int bookId, int unit) throws IOException {
        List<String[]> words = new ArrayList<>();
        JsonObject book = games().getAsJsonObject("words").getAsJsonObject(String.valueOf(bookId));
        JsonArray list = book == null ? null : book.getAsJsonArray(String.valueOf(unit));
        for (JsonElement pair : list == null ? new JsonArray() : list) {
            words.add(new String[]{pair.getAsJsonArray().get(0).getAsString(), pair.getAsJsonArray().get(1).getAsString()});
        }
        return words;
    }

    private static JsonObject games() throws IOException {
        return StandInServer.json("games.json").getAsJsonObject();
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
