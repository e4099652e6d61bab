/*
 * Stand-in server (see StandInServer): the dictionary (78 Ufiles2/newdict, 104 Picturedict/dicttranslate) answered
 * from the data set's dictionary.json (its words go into the word book through WordApi's 72). 78 also hands
 * out the keys and regions of the speech and Translator services (their stand-ins: SpeechShadows, TranslatorApi).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class DictionaryApi {
    static final String SPEECH_KEY = "standin-speech-key";
    static final String SPEECH_REGION = "standin";
    static final String TRANSLATOR_KEY = "standin-translator-key";
    static final String TRANSLATOR_REGION = "standin";
    /** 72's unitid that takes the word out of the word book. */
    private static final String[] SECTIONS = {"derivation", "roots", "prefixes", "suffixes", "collocations",
            "mnemonics", "analysis", "phonics", "fun"};

    private DictionaryApi() {
    }

    static void register() {
        StandInServer.register("/v3/Ufiles2/newdict", DictionaryApi::newDict);
        StandInServer.register("/v3/Picturedict/dicttranslate", DictionaryApi::translate);
        TranslatorApi.register();
    }

    private static JsonObject data() throws IOException {
        return StandInServer.json("dictionary.json").getAsJsonObject();
    }

    /** The dictionary word with the given id (newdict's fields), or null. */
    static JsonObject word(int id) throws IOException {
        for (JsonElement item : data().getAsJsonArray("newdict")) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** 78: [speech key, speech region, Translator key, Translator region, the word's 28 fields or null]. */
    static Reply newDict(Request request) throws IOException {
        String asked = request.param("word").trim();
        for (JsonElement item : data().getAsJsonArray("newdict")) {
            JsonObject word = item.getAsJsonObject();
            if (word.get("word").getAsString().equalsIgnoreCase(asked)) {
                return Reply.ok(SPEECH_KEY, SPEECH_REGION, TRANSLATOR_KEY, TRANSLATOR_REGION, fields(word));
            }
        }
        return Reply.ok(SPEECH_KEY, SPEECH_REGION, TRANSLATOR_KEY, TRANSLATOR_REGION, null);
    }

    /**
     * [0] us, [1] uk (the page labels them 美 and 英), [2]/[3] audio file/URL, [4]/[5] image file/URL, [6]/[7] video
     * file/URL, [8] "", [9] meanings "^", [10] examples "en##zh" by CRLF, [11]/[12] their audio files/URLs "##",
     * [13] syllables, [14] forms, [15]-[17] synonyms, antonyms, homophones "##", [18]-[26] the other sections,
     * [27] the word id.
     */
    private static JsonArray fields(JsonObject word) {
        String name = word.get("word").getAsString().toLowerCase(Locale.ROOT);
        String image = text(word, "image");
        List<String> examples = new ArrayList<>();
        List<String> exampleAudio = new ArrayList<>();
        List<String> exampleUrls = new ArrayList<>();
        for (JsonElement pair : word.getAsJsonArray("examples")) {
            examples.add(pair.getAsJsonArray().get(0).getAsString() + "##" + pair.getAsJsonArray().get(1).getAsString());
            exampleAudio.add(name + "_" + examples.size() + ".wav");
            exampleUrls.add(StandInServer.fileUrl("tone.wav"));
        }
        JsonArray fields = Reply.array(text(word, "us"), text(word, "uk"), name + ".wav", StandInServer.fileUrl("tone.wav"),
                image, image.isEmpty() ? "" : StandInServer.fileUrl(image), "", "", "",
                join(word.getAsJsonArray("meanings"), "^"), String.join("\r\n", examples),
                String.join("##", exampleAudio), String.join("##", exampleUrls),
                text(word, "syllables"), text(word, "forms"), join(word.getAsJsonArray("synonyms"), "##"),
                join(word.getAsJsonArray("antonyms"), "##"), join(word.getAsJsonArray("homophones"), "##"));
        for (String section : SECTIONS) {
            fields.add(text(word, section));
        }
        fields.add(word.get("id").getAsInt());
        return fields;
    }

    /**
     * 104: English (from=en) [1, [word, audio URL, translation, ""], [[{uk, us}, [pos…], [[meaning…]…]]], forms,
     * similar]; Chinese [0, [word, "", translation, audio URL], [pinyin], meanings, explanations, idiom or null];
     * a word not in the data: no data.
     */
    static Reply translate(Request request) throws IOException {
        boolean chinese = request.param("from").equals("zh");
        String asked = request.param("word").trim();
        for (JsonElement item : data().getAsJsonObject("dicttranslate").getAsJsonArray(chinese ? "zh" : "en")) {
            JsonObject word = item.getAsJsonObject();
            if (!word.get("word").getAsString().equalsIgnoreCase(asked)) {
                continue;
            }
            String audio = StandInServer.fileUrl("tone.wav");
            String translation = text(word, "translation");
            if (chinese) {
                return Reply.ok(0, Reply.array(asked, "", translation, audio), Reply.array(text(word, "pinyin")),
                        word.get("meanings"), word.get("explanations"), word.get("idiom"));
            }
            JsonObject phonetic = new JsonObject();
            phonetic.addProperty("uk", text(word, "uk"));
            phonetic.addProperty("us", text(word, "us"));
            JsonArray tags = new JsonArray();
            JsonArray meanings = new JsonArray();
            for (JsonElement sense : word.getAsJsonArray("senses")) {
                tags.add(sense.getAsJsonArray().get(0));
                meanings.add(sense.getAsJsonArray().get(1));
            }
            return Reply.ok(1, Reply.array(asked, audio, translation, ""), Reply.array(Reply.array(phonetic, tags, meanings)),
                    word.get("forms"), word.get("similar"));
        }
        return Reply.ok(new JsonArray());
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    static String join(JsonArray items, String separator) {
        List<String> parts = new ArrayList<>();
        if (items != null) {
            for (JsonElement item : items) {
                parts.add(item.getAsString());
            }
        }
        return String.join(separator, parts);
    }
}
