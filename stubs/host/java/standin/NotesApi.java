/*
 * Stand-in server (see StandInServer): the units' 学霸笔记 (145 bookdata/XBNotes) and 重点句型 (150 Lesson/patternlist),
 * answered from the data set's notes.json for the unit asked. Pictures, audio and videos are files under files/,
 * named by URLs on the stand-in's own address with a query (the app needs one in each).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NotesApi {
    private static final Pattern PICTURE = Pattern.compile("\"files:([^\"]+)\"");

    private NotesApi() {
    }

    static void register() {
        StandInServer.register("/v3/bookdata/XBNotes", NotesApi::notes);
        StandInServer.register("/v3/Lesson/patternlist", NotesApi::patterns);
    }

    /** The unit's entries in the named part of notes.json (none for a unit without). */
    private static JsonArray unit(String part, Request request) throws IOException {
        JsonElement items = StandInServer.json("notes.json").getAsJsonObject().getAsJsonObject(part)
                .get(String.valueOf(request.intParam("unitid", 0)));
        return items == null ? new JsonArray() : items.getAsJsonArray();
    }

    /** 145: [title, html] of each note of the unit; the html's pictures point at files/ with a query. */
    static Reply notes(Request request) throws IOException {
        JsonArray rows = new JsonArray();
        for (JsonElement item : unit("notes", request)) {
            JsonObject note = item.getAsJsonObject();
            Matcher picture = PICTURE.matcher(note.get("html").getAsString());
            StringBuilder html = new StringBuilder();
            while (picture.find()) {
                picture.appendReplacement(html, Matcher.quoteReplacement(
                        "\"" + StandInServer.fileUrl(picture.group(1)) + "?unit=" + request.param("unitid") + "\""));
            }
            picture.appendTail(html);
            rows.add(Reply.array(note.get("title"), html.toString()));
        }
        return Reply.ok(rows);
    }

    /** 150: [id, English, Chinese, audio file, audio URL, picture file, picture URL, order, video file, video URL, "", "", notes]. */
    static Reply patterns(Request request) throws IOException {
        JsonArray rows = new JsonArray();
        JsonArray patterns = unit("patterns", request);
        for (int i = 0; i < patterns.size(); i++) {
            JsonObject pattern = patterns.get(i).getAsJsonObject();
            int id = pattern.get("id").getAsInt();
            String video = pattern.get("video").getAsString();
            rows.add(Reply.array(id, pattern.get("en"), pattern.get("cn"),
                    "p" + id + ".wav", StandInServer.fileUrl(pattern.get("audio").getAsString()) + "?p=" + id,
                    "p" + id + ".png", StandInServer.fileUrl(pattern.get("picture").getAsString()) + "?p=" + id, i + 1,
                    video.isEmpty() ? "" : "p" + id + ".mp4",
                    video.isEmpty() ? "" : StandInServer.fileUrl(video) + "?p=" + id, "", "", pattern.get("notes")));
        }
        return Reply.ok(rows);
    }
}
