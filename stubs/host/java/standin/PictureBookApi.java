/*
 * Stand-in server (see StandInServer): the picture books (绘本), answered from the data set's picturebooks.json.
 * 134 bookdata/bookinbook lists a textbook's picture books; 135 Transform/hbwords answers a picture book's pages
 * (wordtype hb) or its words (wordtype wd). A textbook's first picture book is free; the others are answered only
 * to a user who bought the textbook.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

final class PictureBookApi {
    private PictureBookApi() {
    }

    static void register() {
        StandInServer.register("/v3/bookdata/bookinbook", PictureBookApi::books);
        StandInServer.register("/v3/Transform/hbwords", PictureBookApi::words);
    }

    /** 134: [picture book id, name, "", cover file name, cover URL] of the textbook asked. */
    static Reply books(Request request) throws IOException {
        JsonArray books = data().getAsJsonObject("books").getAsJsonArray(request.param("bookid"));
        JsonArray rows = new JsonArray();
        for (JsonElement item : books == null ? new JsonArray() : books) {
            JsonObject book = item.getAsJsonObject();
            String cover = book.get("cover").getAsString();
            rows.add(Reply.array(book.get("id"), book.get("name"), "", "hb" + book.get("id").getAsInt() + "_" + cover,
                    StandInServer.fileUrl(cover)));
        }
        return Reply.ok(rows);
    }

    /**
     * 135: with wordtype hb one row a page: [id, book, index, "", title, "", "", "", image file name, lines "English##中文"
     * joined by CRLF, their audio file names joined by "##", "", image URL, their audio URL bases joined by "##"];
     * with wordtype wd one row a word: [order, 0, word id, "", word, meaning, phonetic, audio file name, image file
     * name, "", "", audio URL base, image URL].
     */
    static Reply words(Request request) throws IOException {
        int id = request.intParam("bookid", 0);
        int textbook = -1;
        int index = -1;
        for (Map.Entry<String, JsonElement> entry : data().getAsJsonObject("books").entrySet()) {
            JsonArray books = entry.getValue().getAsJsonArray();
            for (int i = 0; i < books.size(); i++) {
                if (books.get(i).getAsJsonObject().get("id").getAsInt() == id) {
                    textbook = Integer.parseInt(entry.getKey());
                    index = i;
                }
            }
        }
        if (index < 0) {
            return Reply.fail(30, "没有这本绘本：" + request.param("bookid"));
        }
        if (index > 0 && !StandInServer.isBought(request.intParam("userid", 0), textbook)) {
            return Reply.fail(20, "请先购买课本，再读这本绘本。");
        }
        boolean pages = "hb".equals(request.param("wordtype"));
        JsonArray items = data().getAsJsonObject(pages ? "pages" : "words").getAsJsonArray(String.valueOf(id));
        JsonArray rows = new JsonArray();
        for (int n = 1; n <= items.size(); n++) {
            JsonObject item = items.get(n - 1).getAsJsonObject();
            rows.add(pages ? page(id, n, item) : word(id, n, item));
        }
        return Reply.ok(rows);
    }

    private static JsonArray page(int book, int n, JsonObject page) {
        StringBuilder lines = new StringBuilder();
        StringBuilder names = new StringBuilder();
        StringBuilder urls = new StringBuilder();
        JsonArray items = page.getAsJsonArray("lines");
        for (int i = 0; i < items.size(); i++) {
            String separator = i == 0 ? "" : "##";
            JsonArray line = items.get(i).getAsJsonArray();
            lines.append(i == 0 ? "" : "\r\n").append(line.get(0).getAsString()).append("##").append(line.get(1).getAsString());
            names.append(separator).append("hb").append(book).append('_').append(n).append('_').append(i + 1).append(".wav");
            urls.append(separator).append(StandInServer.fileUrl("tone.wav")).append("?hb=").append(book);
        }
        String image = page.get("image").getAsString();
        return Reply.array(book * 100 + n, book, n, "", page.get("title"), "", "", "", "hb" + book + "_" + n + "_" + image,
                lines.toString(), names.toString(), "", StandInServer.fileUrl(image), urls.toString());
    }

    private static JsonArray word(int book, int n, JsonObject word) {
        int id = book * 100 + n;
        String image = word.get("image").getAsString();
        return Reply.array(n, 0, id, "", word.get("word"), word.get("meaning"), word.get("phonetic"), "hbw" + id + ".wav",
                "hbw" + id + "_" + image, "", "", StandInServer.fileUrl("tone.wav") + "?hbw=" + id,
                StandInServer.fileUrl(image));
    }

    private static JsonObject data() throws IOException {
        return StandInServer.json("picturebooks.json").getAsJsonObject();
    }
}
