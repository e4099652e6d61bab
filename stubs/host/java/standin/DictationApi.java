/*
 * Stand-in server (see StandInServer): the dictation texts (114 diandu2/dictationtext) and words (33
 * bookdata/dictationword) of a unit, answered from the data set's dictation.json; the audio files they name are
 * served from files/ (plain tone placeholders).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;

final class DictationApi {
    private DictationApi() {
    }

    static void register() {
        StandInServer.register("/v3/diandu2/dictationtext", DictationApi::texts);
        StandInServer.register("/v3/bookdata/dictationword", DictationApi::words);
    }

    /** 114: rows [id, english, chinese, audio file, its URL, start seconds, end seconds] of the unit asked. */
    static Reply texts(Request request) throws IOException {
        JsonArray rows = new JsonArray();
        JsonObject unit = unit(request.intParam("unitid", 0));
        if (unit != null && unit.has("texts")) {
            String audio = unit.get("textAudio").getAsString();
            JsonArray texts = unit.getAsJsonArray("texts");
            for (int i = 0; i < texts.size(); i++) {
                JsonArray text = texts.get(i).getAsJsonArray();
                rows.add(Reply.array(i + 1, text.get(0), text.get(1), audio, StandInServer.fileUrl(audio),
                        seconds(text.get(2)), seconds(text.get(3))));
            }
        }
        return Reply.ok(rows);
    }

    /** 33: rows [word, chinese, phonetic, audio, its URL, second audio or "", its URL or "", word type] of the unit asked. */
    static Reply words(Request request) throws IOException {
        JsonArray rows = new JsonArray();
        JsonObject unit = unit(request.intParam("unitid", 0));
        if (unit != null && unit.has("words")) {
            for (JsonElement item : unit.getAsJsonArray("words")) {
                JsonArray word = item.getAsJsonArray();
                String audio = word.get(4).getAsString();
                String audio2 = word.get(5).getAsString();
                rows.add(Reply.array(word.get(0), word.get(1), word.get(2), audio, StandInServer.fileUrl(audio),
                        audio2, audio2.isEmpty() ? "" : StandInServer.fileUrl(audio2), word.get(3)));
            }
        }
        return Reply.ok(rows);
    }

    /** The data of a unit by its _id, or null for a unit without dictation data. */
    private static JsonObject unit(int unitId) throws IOException {
        JsonObject units = StandInServer.json("dictation.json").getAsJsonObject().getAsJsonObject("units");
        return units.has(String.valueOf(unitId)) ? units.getAsJsonObject(String.valueOf(unitId)) : null;
    }

    private static String seconds(JsonElement value) {
        return String.format(Locale.ROOT, "%.1f", value.getAsDouble());
    }
}
