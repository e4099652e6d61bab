/*
 * Stand-in for the app's server (the real one can't be had). It runs in the test JVM on a loopback port; the host
 * sends every http/https URL the app opens here, keeping path and query, so only the path routes a request.
 * POST /v3/<Controller>/<action>: multipart/form-data whose first part "JsonData" holds the string params, signed by
 * "signal"; the reply is [code, msg, funcid, nonce, data]. GET /files/<name>: the data set's files (stubs/data/files).
 * Endpoints are registered by path; the run's state (orders, paid or not) is kept here.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {

    /** One server call: answers the request with a reply. An exception answers an error code. */
    public interface Endpoint {
        Reply handle(Request request) throws Exception;
    }

    /** Another service's call (not the app's server): it reads the exchange and sends its own answer. */
    public interface RawEndpoint {
        void handle(HttpExchange exchange, byte[] body) throws IOException;
    }

    private static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();
    private static final Map<String, RawEndpoint> RAW_ENDPOINTS = new ConcurrentHashMap<>();
    /** Orders by trade number. */
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    private static final AtomicInteger ORDER_COUNT = new AtomicInteger();
    private static HttpServer server;

    static {
        // Each area's endpoint class registers its paths here.
        BookApi.register();
        ScoreApi.register();
        DictionaryApi.register();
        PayApi.register();
        DictationApi.register();
        DrawerApi.register();
        VideoApi.register();
        DianduApi.register();
        TextbookApi.register();
        GameApi.register();
        WordApi.register();
        ExerciseApi.register();
        SmallBookApi.register();
        SongApi.register();
        NotesApi.register();
        PhoneticApi.register();
        PictureBookApi.register();
        LetterApi.register();
        LoginApi.register();
    }

    private StandInServer() {
    }

    /** Starts the server once per JVM on an ephemeral loopback port and returns the port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            created.createContext("/", StandInServer::serve);
            created.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            // Started from a daemon thread, whose daemon state the dispatcher thread takes on, so that the
            // server never keeps the JVM alive.
            Thread starter = new Thread(created::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = created;
        }
        return server.getAddress().getPort();
    }

    /** Clears the run's state: all orders and word books, an announced version. */
    public static void reset() {
        BookApi.reset();
        ORDERS.clear();
        WordBookStore.clear();
        ExerciseApi.reset();
        LoginApi.reset();
    }

    /** Adds (or replaces) the endpoint of a path such as "/v3/bookdata/allunit"; paths match in any case. */
    public static void register(String path, Endpoint endpoint) {
        ENDPOINTS.put(path.toLowerCase(Locale.ROOT), endpoint);
    }

    /** Adds the handler of another service's path such as "/dictionary/lookup"; paths match in any case. */
    public static void registerRaw(String path, RawEndpoint endpoint) {
        RAW_ENDPOINTS.put(path.toLowerCase(Locale.ROOT), endpoint);
    }

    /** The URL of a data set file as the app gets it, on the stand-in's own address. */
    public static String fileUrl(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    /** A data set file (path under stubs/data), or null when there is none. */
    public static byte[] data(String path) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("data/" + path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** A JSON data set file; its "//" comment lines are allowed. */
    public static JsonElement json(String path) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("data/" + path)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    // ---- orders: a payment query answers "not paid" unless a test's own markPaid call set it ----

    private static final class Order {
        final int userId;
        final int bookId;
        volatile boolean paid;

        Order(int userId, int bookId) {
            this.userId = userId;
            this.bookId = bookId;
        }
    }

    /** Opens an unpaid order and returns its trade number. */
    public static String newOrder(int userId, int bookId) {
        String tradeNo = String.format(Locale.ROOT, "SI%08d", ORDER_COUNT.incrementAndGet());
        ORDERS.put(tradeNo, new Order(userId, bookId));
        return tradeNo;
    }

    /** Test hook: marks an order paid. */
    public static void markPaid(String tradeNo) {
        ORDERS.get(tradeNo).paid = true;
    }

    /** Test hook: marks the book bought by the user. */
    public static void markPaid(int userId, int bookId) {
        markPaid(newOrder(userId, bookId));
    }

    public static boolean isPaid(String tradeNo) {
        Order order = ORDERS.get(tradeNo);
        return order != null && order.paid;
    }

    /** True when the user has a paid order of the book. */
    public static boolean isBought(int userId, int bookId) {
        for (Order order : ORDERS.values()) {
            if (order.paid && order.userId == userId && order.bookId == bookId) {
                return true;
            }
        }
        return false;
    }

    // ---- transport ----

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            RawEndpoint raw = RAW_ENDPOINTS.get(path.toLowerCase(Locale.ROOT));
            if (raw != null) {
                raw.handle(exchange, body);
            } else if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                byte[] file = name.matches("[\\w-]+\\.\\w+") ? data("files/" + name) : null;
                if (file == null) {
                    send(exchange, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = URLConnection.guessContentTypeFromName(name);
                    send(exchange, 200, type == null ? "application/octet-stream" : type, file);
                }
            } else {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                send(exchange, 200, "application/json; charset=utf-8",
                        answer(path, contentType, body).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The reply envelope [code, msg, funcid, nonce, data] for one POST. */
    static String answer(String path, String contentType, byte[] body) {
        Request request;
        try {
            request = Request.parse(path, contentType, body);
        } catch (RuntimeException e) {
            return Reply.array(2, "请求格式错误：" + e.getMessage(), 0, "", new JsonArray()).toString();
        }
        Endpoint endpoint = ENDPOINTS.get(path.toLowerCase(Locale.ROOT));
        Reply reply;
        if (endpoint == null) {
            reply = Reply.fail(1, "接口不存在：" + path);
        } else if (!request.param("signal").equals(signature(request.params))) {
            reply = Reply.fail(3, "签名错误");
        } else {
            try {
                reply = endpoint.handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.fail(4, "服务器错误：" + e);
            }
        }
        String funcId = request.param("funcid");
        return Reply.array(reply.code, reply.msg, funcId.matches("\\d{1,9}") ? Integer.parseInt(funcId) : funcId,
                request.param("nonce"), reply.data).toString();
    }

    /** Lower-case hex MD5 of the params but "signal", sorted by key, as k=v joined by '&'. */
    static String signature(Map<String, String> params) {
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("signal")) {
                plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return md5Hex(plain.toString());
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
