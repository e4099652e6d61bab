/*
 * Stand-in server (see StandInServer): the textbook catalogue and start-up endpoints, answered from the data set's
 * books.json (categories, books with their features, units, the newest version of the app) and html/*.html (the policy
 * documents). The newest version is the data set's unless the start's -Dstandin.update=<version> or a test's announce()
 * names a newer one.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BookApi {
    /** The newer version a test announced (version, notes, type), or null. */
    private static volatile JsonObject announced;

    /** The unit flags each book feature (a BookInfo field that shows a home tile) sets on the units. */
    private static final Map<String, String[]> UNIT_FLAGS = Map.of(
            "studyState", new String[]{"is_word"},
            "errorCount", new String[]{"is_diandu2"},
            "masteredCount", new String[]{"is_word2"},
            "studyIndex", new String[]{"is_text"},
            "reviewCount", new String[]{"is_exercise"},
            "dictionaryId", new String[]{"is_notes"},
            "videoCount", new String[]{"is_video", "is_song"},
            "listenCount", new String[]{"is_pattern"});

    private BookApi() {
    }

    static void register() {
        StandInServer.register("/v3/bookdata/getbooktype", BookApi::bookTypes);
        StandInServer.register("/v3/bookdata/getbooklist", BookApi::bookList);
        StandInServer.register("/v3/bookdata/allunit", BookApi::allUnits);
        StandInServer.register("/v3/Serve/appinfo", BookApi::appInfo);
        StandInServer.register("/v3/Serve/gethwkey", BookApi::hardwareKey);
        StandInServer.register("/v3/Ufiles/gethtml", BookApi::html);
    }

    /** Test hook: the server names this version as the newest, with its notes and UpdateDialog's type (2: required). */
    public static void announce(int version, String notes, int type) {
        JsonObject update = new JsonObject();
        update.addProperty("version", version);
        update.addProperty("notes", notes);
        update.addProperty("type", type);
        announced = update;
    }

    static void reset() {
        announced = null;
    }

    private static JsonObject catalogue() throws IOException {
        return StandInServer.json("books.json").getAsJsonObject();
    }

    /** 61: rows [category, series], one per series in data order, so that each category is one run of rows. */
    static Reply bookTypes(Request request) throws IOException {
        JsonArray rows = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonElement item : catalogue().getAsJsonArray("books")) {
            JsonObject book = item.getAsJsonObject();
            if (seen.add(book.get("series").getAsString())) {
                rows.add(Reply.array(book.get("category"), book.get("series")));
            }
        }
        return Reply.ok(rows);
    }

    /** 62: rows [id, name, version, coverFile, coverUrl, title, priceCents] of the books of the series asked. */
    static Reply bookList(Request request) throws IOException {
        JsonArray rows = new JsonArray();
        for (JsonElement item : catalogue().getAsJsonArray("books")) {
            JsonObject book = item.getAsJsonObject();
            if (book.get("series").getAsString().equals(request.param("bookname"))) {
                String cover = book.get("cover").getAsString();
                rows.add(Reply.array(book.get("id"), book.get("name"), book.get("version"), cover,
                        StandInServer.fileUrl(cover), book.get("title"), book.get("priceCents")));
            }
        }
        return Reply.ok(rows);
    }

    /** 100: the units of the book asked, as objects of BookInfo.UnitInfo's fields. */
    static Reply allUnits(Request request) throws IOException {
        JsonObject book = book(request.intParam("bookid", 0));
        if (book == null && request.intParam("bookid", 0) == 0) {
            return Reply.ok(new JsonArray()); // no book chosen yet: no units
        }
        if (book == null) {
            return Reply.fail(10, "没有这本课本：" + request.param("bookid"));
        }
        int bookId = book.get("id").getAsInt();
        JsonArray units = new JsonArray();
        JsonArray unitData = book.getAsJsonArray("units");
        for (int i = 0; i < unitData.size(); i++) {
            JsonObject unit = unitData.get(i).getAsJsonObject().deepCopy();
            JsonElement locked = unit.remove("locked");
            int flag = locked != null && locked.getAsBoolean() ? 2 : 1;
            unit.addProperty("_id", bookId * 100 + i + 1);
            unit.addProperty("photourl", StandInServer.fileUrl(unit.get("photo").getAsString()));
            LetterApi.addLevelCounts(unit, request.param("userid"));
            for (JsonElement feature : book.getAsJsonArray("features")) {
                for (String name : UNIT_FLAGS.getOrDefault(feature.getAsString(), new String[0])) {
                    unit.addProperty(name, flag);
                }
            }
            units.add(unit);
        }
        return Reply.ok(units);
    }

    /**
     * Serve/appinfo: [wechatAppId, books as objects of BookInfo's fields (isLoaded = bought by the user), Home's banners
     * with their picture URLs, the newest version {version, notes, type, file, url}].
     */
    static Reply appInfo(Request request) throws IOException {
        JsonObject catalogue = catalogue();
        JsonArray books = new JsonArray();
        for (JsonElement item : catalogue.getAsJsonArray("books")) {
            JsonObject data = item.getAsJsonObject();
            JsonObject book = new JsonObject();
            int bookId = data.get("id").getAsInt();
            book.addProperty("curBookIndex", bookId);
            book.add("selectHint", data.get("title"));
            book.add("emptyHint", data.get("subtitle"));
            book.addProperty("isLoaded", StandInServer.isBought(request.intParam("userid", 0), bookId));
            book.add("facePath", data.get("cover"));
            for (JsonElement feature : data.getAsJsonArray("features")) {
                book.addProperty(feature.getAsString(), 1);
            }
            books.add(book);
        }
        JsonArray banners = new JsonArray();
        for (JsonElement item : catalogue.getAsJsonArray("banners")) {
            JsonObject banner = item.getAsJsonObject().deepCopy();
            banner.addProperty("url", StandInServer.fileUrl(banner.get("extraValue").getAsString()));
            banners.add(banner);
        }
        JsonObject update = catalogue.getAsJsonObject("update").deepCopy();
        if (System.getProperty("standin.update") != null) {
            update.addProperty("version", Integer.parseInt(System.getProperty("standin.update")));
        }
        if (announced != null) {
            announced.entrySet().forEach(field -> update.add(field.getKey(), field.getValue()));
        }
        update.addProperty("url", StandInServer.fileUrl(update.get("file").getAsString()));
        return Reply.ok(catalogue.get("wechatAppId"), books, banners, update);
    }

    /** 52: [userId, name, set, code, settime] of the caller; the app reads them but does nothing with them. */
    static Reply hardwareKey(Request request) {
        String code = StandInServer.md5Hex(request.param("appid") + ":" + request.param("userid")).substring(0, 8);
        return Reply.ok(request.intParam("userid", 0), "C" + request.param("userid"), request.param("appversion"),
                code, request.param("time"));
    }

    /** 101/102/108/109: [html] of the document asked (policy.html, license.html, kids.html, report.html). */
    static Reply html(Request request) throws IOException {
        String name = request.param("filename");
        byte[] html = name.matches("[\\w-]+\\.html") ? StandInServer.data("html/" + name) : null;
        if (html == null) {
            return Reply.fail(11, "没有这个文件：" + name);
        }
        // The data file's own header comment is not part of the document.
        return Reply.ok(new String(html, StandardCharsets.UTF_8).replaceFirst("(?s)^<!--.*?-->\\s*", ""));
    }

    private static JsonObject book(int id) throws IOException {
        for (JsonElement item : catalogue().getAsJsonArray("books")) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }
}
