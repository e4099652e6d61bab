/*
 * Stand-in server (see StandInServer): the phonetic symbols (国际音标). 137/138 bookdata/oneword answers the row of
 * oneword/<wordid>.json (a symbol's lesson, or 58480 the introduction video), 139 exerdata/wordexercises the rows
 * of wordexercises/<wordid>.json whose type (column 1) is one of the asked types, e.g. "(4,8,17)". Every
 * "file:<name>" inside a text (also in a "##" list) is answered as that data set file's URL.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PhoneticApi {
    private static final Pattern FILE = Pattern.compile("file:([^#\\s]+)");

    private PhoneticApi() {
    }

    static void register() {
        StandInServer.register("/v3/bookdata/oneword", request -> rows("oneword/", request.param("wordid"), null));
        StandInServer.register("/v3/exerdata/wordexercises", request -> rows("wordexercises/", request.param("wordid"),
                Arrays.asList(request.param("type").replaceAll("[()\\s]", "").split(","))));
    }

    /** The rows of folder/id.json, only those whose column 1 is one of types when types are given. */
    static Reply rows(String folder, String id, List<String> types) throws IOException {
        if (!id.matches("\\d+") || StandInServer.data(folder + id + ".json") == null) {
            return Reply.fail(30, "没有这项内容：" + id);
        }
        JsonArray rows = new JsonArray();
        for (JsonElement item : StandInServer.json(folder + id + ".json").getAsJsonArray()) {
            JsonArray source = item.getAsJsonArray();
            if (types != null && !types.contains(source.get(1).getAsString())) {
                continue;
            }
            JsonArray row = new JsonArray();
            for (JsonElement value : source) {
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    Matcher m = FILE.matcher(value.getAsString());
                    StringBuffer text = new StringBuffer();
                    while (m.find()) {
                        m.appendReplacement(text, Matcher.quoteReplacement(StandInServer.fileUrl(m.group(1))));
                    }
                    m.appendTail(text);
                    row.add(new JsonPrimitive(text.toString()));
                } else {
                    row.add(value);
                }
            }
            rows.add(row);
        }
        return Reply.ok(rows);
    }
}
