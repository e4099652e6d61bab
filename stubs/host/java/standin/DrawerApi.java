/*
 * Stand-in server (see StandInServer): the drawer's pages. Contact us (98 Ufiles/getqcode, 68 Serve/servicecode) and
 * the app market (34 Ufiles/marketapp), answered from the data set's drawer.json and books.json.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;

final class DrawerApi {
    private DrawerApi() {
    }

    static void register() {
        StandInServer.register("/v3/Ufiles/getqcode", DrawerApi::contact);
        StandInServer.register("/v3/Serve/servicecode", DrawerApi::serviceCode);
        StandInServer.register("/v3/Ufiles/marketapp", DrawerApi::marketApps);
    }

    private static JsonObject data() throws IOException {
        return StandInServer.json("drawer.json").getAsJsonObject();
    }

    /** 98: [caption, cache file name, QR text, valid until, phone, email] of the contact of the "servtype" asked. */
    static Reply contact(Request request) throws IOException {
        JsonElement contact = data().getAsJsonObject("contacts").get(request.param("servtype"));
        if (contact == null) {
            return Reply.fail(20, "没有这种客服：" + request.param("servtype"));
        }
        JsonObject c = contact.getAsJsonObject();
        String validUntil = LocalDate.now().plusDays(c.get("validDays").getAsInt()).toString();
        return Reply.ok(c.get("caption"), c.get("qrFile"), c.get("qr"), validUntil, c.get("phone"), c.get("email"));
    }

    /**
     * 68: [code], six digits that stand for the user, the book (one of the catalogue) and the device asking, mixed
     * with the app's own random "servcode", so that the service staff can find who asks.
     */
    static Reply serviceCode(Request request) throws IOException {
        int bookId = request.intParam("bookid", 0);
        boolean known = false;
        for (JsonElement book : StandInServer.json("books.json").getAsJsonObject().getAsJsonArray("books")) {
            known |= book.getAsJsonObject().get("id").getAsInt() == bookId;
        }
        if (!known) {
            return Reply.fail(21, "没有这本课本：" + request.param("bookid"));
        }
        if (!request.param("servcode").matches("\\d{6}")) {
            return Reply.fail(22, "服务码请求无效");
        }
        String digest = StandInServer.md5Hex(request.param("userid") + ":" + bookId + ":" + request.param("deviceid")
                + ":" + request.param("servcode"));
        return Reply.ok(100000 + Integer.parseInt(digest.substring(0, 7), 16) % 900000);
    }

    /**
     * 34: rows [package, title, summary, -, apk file name, download URL, image names joined by "##", their URLs
     * joined by "##"].
     */
    static Reply marketApps(Request request) throws IOException {
        JsonArray rows = new JsonArray();
        for (JsonElement item : data().getAsJsonArray("apps")) {
            JsonObject app = item.getAsJsonObject();
            StringBuilder names = new StringBuilder();
            StringBuilder urls = new StringBuilder();
            for (JsonElement image : app.getAsJsonArray("images")) {
                names.append(names.length() == 0 ? "" : "##").append(image.getAsString());
                urls.append(urls.length() == 0 ? "" : "##").append(StandInServer.fileUrl(image.getAsString()));
            }
            String apk = app.get("apk").getAsString();
            rows.add(Reply.array(app.get("package"), app.get("title"), app.get("summary"), "", apk,
                    StandInServer.fileUrl(apk), names.toString(), urls.toString()));
        }
        return Reply.ok(rows);
    }
}
