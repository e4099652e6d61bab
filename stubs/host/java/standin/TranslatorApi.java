/*
 * Stand-in for the Microsoft Translator dictionary service (a server that can't be had), on the stand-in's address:
 * POST /dictionary/lookup and /dictionary/examples (?api-version=3.0&from=..&to=.., English and Chinese), JSON
 * bodies [{"Text": ..}] / [{"Text": .., "Translation": ..}], answered from the small bilingual word list
 * translator.json; a body sent as gzip is unpacked. The key and region headers must be those that 78 hands out
 * (DictionaryApi).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

final class TranslatorApi {
    /** The service's language codes and the word list's keys. */
    private static final Map<String, String> LANGUAGES = Map.of("en", "en", "zh-Hans", "zh");

    private TranslatorApi() {
    }

    static void register() {
        StandInServer.registerRaw("/dictionary/lookup", (exchange, body) -> serve(exchange, body, false));
        StandInServer.registerRaw("/dictionary/examples", (exchange, body) -> serve(exchange, body, true));
    }

    private static void serve(HttpExchange exchange, byte[] body, boolean examples) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            query.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
        }
        String from = LANGUAGES.get(query.get("from"));
        String to = LANGUAGES.get(query.get("to"));
        if (!DictionaryApi.TRANSLATOR_KEY.equals(exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))
                || !DictionaryApi.TRANSLATOR_REGION.equals(exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Region"))) {
            error(exchange, 401, 401000, "The request is not authorized because credentials are missing or invalid.");
            return;
        }
        if (!"3.0".equals(query.get("api-version")) || from == null || to == null || from.equals(to)) {
            error(exchange, 400, 400000, "One of the request inputs is not valid.");
            return;
        }
        JsonArray items;
        try {
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            byte[] json = encoding != null && encoding.contains("gzip")
                    ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes() : body;
            items = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException | RuntimeException e) {
            error(exchange, 400, 400074, "The body of the request is not valid JSON.");
            return;
        }
        JsonArray words = StandInServer.json("translator.json").getAsJsonArray();
        JsonArray answer = new JsonArray();
        for (JsonElement item : items) {
            String text = normalized(item.getAsJsonObject().get("Text").getAsString(), from);
            answer.add(examples
                    ? examples(words, text, normalized(item.getAsJsonObject().get("Translation").getAsString(), to), from, to)
                    : lookup(words, text, item.getAsJsonObject().get("Text").getAsString().trim(), from, to));
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The translations of the text, one per target word, each with the source words that translate back to it. */
    private static JsonObject lookup(JsonArray words, String text, String display, String from, String to) {
        JsonObject result = new JsonObject();
        result.addProperty("normalizedSource", text);
        result.addProperty("displaySource", display);
        JsonArray translations = new JsonArray();
        Set<String> targets = new LinkedHashSet<>();
        for (JsonElement word : words) {
            if (side(word, from).equals(text)) {
                targets.add(side(word, to));
            }
        }
        for (String target : targets) {
            JsonObject translation = new JsonObject();
            JsonArray back = new JsonArray();
            for (JsonElement word : words) {
                if (side(word, to).equals(target)) {
                    if (side(word, from).equals(text)) {
                        translation.addProperty("posTag", word.getAsJsonObject().get("pos").getAsString());
                    }
                    JsonObject backTranslation = new JsonObject();
                    backTranslation.addProperty("normalizedText", side(word, from));
                    backTranslation.addProperty("displayText", side(word, from));
                    backTranslation.addProperty("numExamples", word.getAsJsonObject().getAsJsonArray("examples").size());
                    back.add(backTranslation);
                }
            }
            translation.addProperty("normalizedTarget", target);
            translation.addProperty("displayTarget", target);
            translation.addProperty("prefixWord", "");
            translation.add("backTranslations", back);
            translations.add(translation);
        }
        result.add("translations", translations);
        return result;
    }

    /** The example sentences of one translation, each cut at the pair's words (marked *so* in the list). */
    private static JsonObject examples(JsonArray words, String text, String translation, String from, String to) {
        JsonObject result = new JsonObject();
        result.addProperty("normalizedSource", text);
        result.addProperty("normalizedTarget", translation);
        JsonArray examples = new JsonArray();
        for (JsonElement word : words) {
            if (side(word, from).equals(text) && side(word, to).equals(translation)) {
                for (JsonElement pair : word.getAsJsonObject().getAsJsonArray("examples")) {
                    JsonObject example = new JsonObject();
                    String[] source = pair.getAsJsonArray().get(from.equals("en") ? 0 : 1).getAsString().split("\\*", 3);
                    String[] target = pair.getAsJsonArray().get(to.equals("en") ? 0 : 1).getAsString().split("\\*", 3);
                    String[] names = {"Prefix", "Term", "Suffix"};
                    for (int i = 0; i < 3; i++) {
                        example.addProperty("source" + names[i], i < source.length ? source[i] : "");
                        example.addProperty("target" + names[i], i < target.length ? target[i] : "");
                    }
                    examples.add(example);
                }
            }
        }
        result.add("examples", examples);
        return result;
    }

    private static String side(JsonElement word, String language) {
        return word.getAsJsonObject().get(language).getAsString();
    }

    private static String normalized(String text, String language) {
        return language.equals("en") ? text.trim().toLowerCase(Locale.ROOT) : text.trim();
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        StandInServer.send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
