/*
 * Stand-in server (see StandInServer): 课文详解, the text of a unit (118 bookdata/unittext) with the records of its key
 * words, answered from the data set's textbook.json; the audio and pictures they name are served from files/.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

final class TextbookApi {
    private TextbookApi() {
    }

    static void register() {
        StandInServer.register("/v3/bookdata/unittext", TextbookApi::text);
    }

    /**
     * 118: the sentences of the unit asked: [id, English, Chinese, audio, its URL, start s, end s, scored,
     * explanation, word records (27 fields each, as WordCardDialog reads them)].
     */
    static Reply text(Request request) throws IOException {
        int unitId = request.intParam("unitid", 0);
        JsonObject data = StandInServer.json("textbook.json").getAsJsonObject();
        JsonElement unit = data.getAsJsonObject("units").get(String.valueOf(unitId));
        JsonArray rows = new JsonArray();
        if (unit == null) {
            return Reply.ok(rows);
        }
        String audio = unit.getAsJsonObject().get("audio").getAsString();
        JsonArray sentences = unit.getAsJsonObject().getAsJsonArray("sentences");
        for (int i = 0; i < sentences.size(); i++) {
            JsonArray sentence = sentences.get(i).getAsJsonArray();
            JsonArray words = new JsonArray();
            for (JsonElement word : sentence.get(6).getAsJsonArray()) {
                words.add(record(word.getAsString(), data.getAsJsonObject("words").getAsJsonObject(word.getAsString())));
            }
            rows.add(Reply.array(unitId * 100 + i + 1, sentence.get(0), sentence.get(1), audio, StandInServer.fileUrl(audio),
                    sentence.get(2), sentence.get(3), sentence.get(4), sentence.get(5), words));
        }
        return Reply.ok(rows);
    }

    /**
     * [0 word, 1 meanings, 2 phonetic, 3/4 audio and URL, 5/6 second audio, 7/8 video, 9/10 picture, 11, 12,
     * 13 antonyms, 14 synonyms, 15 derived, 16 collocation, 17 examples, 18/19 their audio names and URLs ("##"),
     * 20 spelling, 21-23 second examples, 24 forms, 25 note, 26 difference]; what the data leaves out is "".
     */
    static JsonArray record(String word, JsonObject data) {
        String audio = text(data, "audio");
        String picture = text(data, "picture");
        String examples = text(data, "examples");
        StringBuilder exampleAudio = new StringBuilder();
        StringBuilder exampleUrls = new StringBuilder();
        for (String line : examples.split("[|]|\r\n")) {
            if (line.length() > 3 && !audio.isEmpty()) {
                exampleAudio.append(exampleAudio.length() > 0 ? "##" : "").append(audio);
                exampleUrls.append(exampleUrls.length() > 0 ? "##" : "").append(StandInServer.fileUrl(audio));
            }
        }
        return Reply.array(word, text(data, "meaning"), text(data, "phonetic"),
                audio, audio.isEmpty() ? "" : StandInServer.fileUrl(audio), "", "", "", "",
                picture, picture.isEmpty() ? "" : StandInServer.fileUrl(picture), "", "",
                text(data, "antonyms"), text(data, "synonyms"), text(data, "derived"), text(data, "collocation"),
                examples, exampleAudio.toString(), exampleUrls.toString(), text(data, "spelling"), "", "", "",
                text(data, "forms"), text(data, "note"), text(data, "difference"));
    }

    private static String text(JsonObject data, String name) {
        return data.has(name) ? data.get(name).getAsString() : "";
    }
}
