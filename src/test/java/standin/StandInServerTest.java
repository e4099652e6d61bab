package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class StandInServerTest {
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = StandInServer.start();
    }

    @After
    public void resetServer() {
        StandInServer.reset();
    }

    @Test
    public void catalogueGivesTheSeriesBooksAndUnitsAsked() throws Exception {
        JsonArray types = post("/v3/bookdata/getbooktype", signed("funcid", "61", "marketid", "C"), null, null);
        assertEquals(0, types.get(0).getAsInt());
        assertEquals(61, types.get(2).getAsInt());
        // each category is one run of rows, and there are at least two
        Set<String> categories = new HashSet<>();
        String last = "";
        for (JsonElement row : types.get(4).getAsJsonArray()) {
            String category = row.getAsJsonArray().get(0).getAsString();
            assertTrue(category.equals(last) || categories.add(category));
            last = category;
        }
        assertTrue(categories.size() >= 2);

        String series = types.get(4).getAsJsonArray().get(0).getAsJsonArray().get(1).getAsString();
        Map<String, String> listParams = signed("funcid", "62", "marketid", "C", "bookname", series);
        JsonArray list = post("/v3/bookdata/getbooklist", listParams, null, null);
        assertEquals(listParams.get("nonce"), list.get(3).getAsString());
        JsonArray book = list.get(4).getAsJsonArray().get(0).getAsJsonArray();
        byte[] cover = get(book.get(4).getAsString());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(cover, 4));

        int bookId = book.get(0).getAsInt();
        JsonArray units = post("/v3/bookdata/allunit", signed("funcid", "100", "marketid", "C", "bookid", "" + bookId),
                null, null).get(4).getAsJsonArray();
        assertTrue(units.size() >= 2);
        Set<Integer> flags = new HashSet<>();
        for (JsonElement unit : units) {
            JsonObject info = unit.getAsJsonObject();
            assertEquals(bookId, info.get("_id").getAsInt() / 100);
            assertTrue(info.get("photourl").getAsString().endsWith("/files/" + info.get("photo").getAsString()));
            flags.add(info.get("is_word").getAsInt());
        }
        assertEquals(Set.of(1, 2), flags);
    }

    @Test
    public void startInfoHoldsBooksBoughtOnlyByATestsOwnCall() throws Exception {
        JsonArray info = post("/v3/Serve/appinfo", signed("funcid", "1"), null, null);
        assertEquals(1, info.get(2).getAsInt());
        JsonArray books = info.get(4).getAsJsonArray().get(1).getAsJsonArray();
        JsonObject first = books.get(0).getAsJsonObject();
        assertFalse(first.get("isLoaded").getAsBoolean());

        StandInServer.markPaid(7, first.get("curBookIndex").getAsInt());
        books = post("/v3/Serve/appinfo", signed("funcid", "1"), null, null).get(4).getAsJsonArray().get(1).getAsJsonArray();
        assertTrue(books.get(0).getAsJsonObject().get("isLoaded").getAsBoolean());
        assertFalse(books.get(1).getAsJsonObject().get("isLoaded").getAsBoolean());

        JsonArray html = post("/v3/Ufiles/gethtml", signed("funcid", "101", "filename", "policy.html"), null, null);
        assertTrue(html.get(4).getAsJsonArray().get(0).getAsString().startsWith("<h3>"));
    }

    @Test
    public void unknownPathBadSignatureAndBadBodyAnswerAnErrorWithMessage() throws Exception {
        Map<String, String> params = signed("funcid", "99", "bookid", "11");
        JsonArray unknown = post("/v3/bookdata/nosuchthing", params, null, null);
        assertNotEquals(0, unknown.get(0).getAsInt());
        assertFalse(unknown.get(1).getAsString().isEmpty());
        assertEquals(params.get("nonce"), unknown.get(3).getAsString());

        params.put("bookid", "12");
        JsonArray tampered = post("/v3/bookdata/allunit", params, null, null);
        assertNotEquals(0, tampered.get(0).getAsInt());
        assertFalse(tampered.get(1).getAsString().isEmpty());

        JsonArray noBook = post("/v3/bookdata/allunit", signed("funcid", "100", "bookid", "999"), null, null);
        assertNotEquals(0, noBook.get(0).getAsInt());
    }

    @Test
    public void uploadPartsAreParsed() throws Exception {
        StandInServer.register("/v3/standintest/echo", request -> Reply.ok(request.param("unitid"),
                request.text("FileText"), request.file("AudioScore").fileName, request.file("AudioScore").bytes.length));
        byte[] wav = StandInServer.data("files/tone.wav");
        JsonArray reply = post("/v3/standintest/echo", signed("funcid", "21", "unitid", "1101", "format", "pcm"),
                "Hello, my friend.", wav);
        assertEquals(0, reply.get(0).getAsInt());
        assertEquals("[\"1101\",\"Hello, my friend.\",\"rec_1.wav\"," + wav.length + "]", reply.get(4).toString());
    }

    /** The params with the app's common keys and signal (WordUploadTask.addCommonParams, SignUtil). */
    private static Map<String, String> signed(String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        params.put("appid", "YOUR_APP_ID");
        params.put("userid", "7");
        params.put("appversion", "100005");
        params.put("api", "3");
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("nonce", UUID.randomUUID().toString().substring(0, 6));
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        StringBuilder signal = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(plain.toString().getBytes(StandardCharsets.UTF_8))) {
            signal.append(String.format("%02x", b & 0xff));
        }
        params.put("signal", signal.toString());
        return params;
    }

    /** Posts as WordUploadTask does: mode 1 with the parameters alone, or mode 3 with FileText and the file. */
    private static JsonArray post(String path, Map<String, String> params, String fileText, byte[] file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        String boundary = UUID.randomUUID().toString();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        connection.setDoOutput(true);
        JsonObject json = new JsonObject();
        params.forEach(json::addProperty);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + json + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            if (file != null) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"FileText\"\r\n\r\n" + fileText
                        + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"AudioScore\";filename=\"rec_1.wav\""
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(file);
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        JsonArray reply = JsonParser.parseString(new String(read(connection), StandardCharsets.UTF_8)).getAsJsonArray();
        assertEquals(params.get("nonce"), reply.get(3).getAsString());
        return reply;
    }

    private static byte[] get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private static byte[] read(HttpURLConnection connection) throws Exception {
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }
}
