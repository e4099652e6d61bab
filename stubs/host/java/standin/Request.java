/*
 * Stand-in server (see StandInServer): one POST as the app's WordUploadTask writes it. The body is
 * multipart/form-data; its "JsonData" part is a JSON object of string params. Every body ends with
 * "--boundary--", and one without it is refused; mode 3 adds a "FileText" text part and a file
 * part (name="AudioScore";filename="...").
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Request {
    public final String path;
    /** The JsonData params. */
    public final Map<String, String> params = new HashMap<>();
    /** The text parts by name, JsonData included. */
    public final Map<String, String> texts = new HashMap<>();
    /** The file parts by name. */
    public final Map<String, FilePart> files = new HashMap<>();

    public static final class FilePart {
        public final String fileName;
        public final byte[] bytes;

        FilePart(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private Request(String path) {
        this.path = path;
    }

    /** A param, "" when absent. */
    public String param(String key) {
        return params.getOrDefault(key, "");
    }

    /** A number param, or the default when absent or not a number. */
    public int intParam(String key, int defaultValue) {
        try {
            return Integer.parseInt(param(key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String text(String name) {
        return texts.get(name);
    }

    public FilePart file(String name) {
        return files.get(name);
    }

    /** Parses the body; throws IllegalArgumentException (or Gson's exception) on a malformed one. */
    static Request parse(String path, String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new IllegalArgumentException("no multipart boundary");
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Request request = new Request(path);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && !startsWith(body, pos + delimiter.length, "--")) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headerEnd < 0) {
                break;
            }
            String headers = new String(body, pos + delimiter.length, headerEnd - pos - delimiter.length,
                    StandardCharsets.UTF_8);
            int next = indexOf(body, nextDelimiter, headerEnd + 4);
            if (next < 0) {
                throw new IllegalArgumentException("no closing boundary");
            }
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null && fileName != null) {
                request.files.put(name, new FilePart(fileName, content));
            } else if (name != null) {
                request.texts.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        String json = request.texts.get("JsonData");
        if (json == null) {
            throw new IllegalArgumentException("no JsonData part");
        }
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement value = e.getValue();
            request.params.put(e.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return request;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(0, from); i + pattern.length <= data.length; i++) {
            if (startsWith(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, int at, String prefix) {
        return startsWith(data, at, prefix.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static boolean startsWith(byte[] data, int at, byte[] prefix) {
        if (at < 0 || at + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[at + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
