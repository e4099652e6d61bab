/*
 * Stand-in server (see StandInServer): the word videos of 单词精讲 (117 worddata/wordvideolist), made from the unit's
 * words in the data set's words.json. A word's picture is word.png and its video video.mp4, served as files/<file>;
 * the video's FileName is "w<word id>.mp4" and its picture's "w<word id>.png".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

final class SongApi {
    private SongApi() {
    }

    static void register() {
        StandInServer.register("/v3/worddata/wordvideolist", SongApi::wordVideoList);
    }

    /** 117: [id, word, meaning ("|" between meanings), prefix (the phonetics), picture name, picture URL, video name, video URL (with a query, to which the app adds &filename=)] of each word of the unit asked. */
    static Reply wordVideoList(Request request) throws IOException {
        int unitId = request.intParam("unitid", 0);
        JsonElement words = StandInServer.json("words.json").getAsJsonObject().getAsJsonObject("units")
                .get(String.valueOf(unitId));
        JsonArray rows = new JsonArray();
        for (int n = 1; words != null && n <= words.getAsJsonArray().size(); n++) {
            JsonObject word = words.getAsJsonArray().get(n - 1).getAsJsonObject();
            int id = unitId * 100 + n;
            rows.add(Reply.array(id, word.get("word"), word.get("cn"), word.get("ipa").getAsString() + " ",
                    "w" + id + ".png", StandInServer.fileUrl("word.png"), "w" + id + ".mp4",
                    StandInServer.fileUrl("video.mp4") + "?w=" + id));
        }
        return Reply.ok(rows);
    }
}
