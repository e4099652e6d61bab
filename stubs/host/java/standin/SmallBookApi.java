/*
 * Stand-in server (see StandInServer): the small books beside the textbook (the letters, phonics and rhyme books)
 * and their items. 120 bookdata/smallunit answers the rows of smallunit/<bookid>.json, 136 bookdata/simplewords
 * those of simplewords/<unitid>.json; a string "file:<name>" in a row is answered as that data set file's URL.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.IOException;

final class SmallBookApi {
    private SmallBookApi() {
    }

    static void register() {
        StandInServer.register("/v3/bookdata/smallunit", request -> rows("smallunit/", request.param("bookid")));
        StandInServer.register("/v3/bookdata/simplewords", request -> rows("simplewords/", request.param("unitid")));
    }

    static Reply rows(String folder, String id) throws IOException {
        if (!id.matches("\\d+") || StandInServer.data(folder + id + ".json") == null) {
            return Reply.fail(30, "没有这项内容：" + id);
        }
        JsonArray rows = new JsonArray();
        for (JsonElement item : StandInServer.json(folder + id + ".json").getAsJsonArray()) {
            JsonArray row = new JsonArray();
            for (JsonElement value : item.getAsJsonArray()) {
                boolean file = value.isJsonPrimitive() && value.getAsString().startsWith("file:");
                row.add(file ? new JsonPrimitive(StandInServer.fileUrl(value.getAsString().substring(5))) : value);
            }
            rows.add(row);
        }
        return Reply.ok(rows);
    }
}
