/*
 * Stand-in server (see StandInServer): buying a book. The purchase page of a book (5 bookdata/bookdetail), the user's
 * paid orders (7 userdata/getpays), orders to pay in the WeChat or Alipay app (6 WXpay/wxreqpay, 10 ALIpay/alireqpay)
 * or by QR code (47 WXpay/getpaycode, 48 ALIpay/getpaycode) and the payment queries (9 WXpay/querypay,
 * 12 ALIpay/querypay). Every order is opened unpaid in StandInServer and only a test's own StandInServer.markPaid call
 * pays it, so a query answers "not paid" until then. Prices come from the data set (books.json, pay.json), never from
 * the saleprice the app sends.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class PayApi {
    /** What is kept of each order opened here besides its paid state. */
    private static final class OrderInfo {
        final int userId;
        final int bookId;
        /** As the order list shows it: 0 WeChat, 1 Alipay, 2 WeChat QR code, 3 Alipay QR code. */
        final int payType;
        final int cents;
        final long time = System.currentTimeMillis();

        OrderInfo(int userId, int bookId, int payType, int cents) {
            this.userId = userId;
            this.bookId = bookId;
            this.payType = payType;
            this.cents = cents;
        }
    }

    private static final Map<String, OrderInfo> ORDERS = new ConcurrentHashMap<>();

    private PayApi() {
    }

    static void register() {
        StandInServer.register("/v3/bookdata/bookdetail", PayApi::detail);
        StandInServer.register("/v3/userdata/getpays", PayApi::paidOrders);
        StandInServer.register("/v3/WXpay/wxreqpay", PayApi::wxOrder);
        StandInServer.register("/v3/ALIpay/alireqpay", PayApi::aliOrder);
        StandInServer.register("/v3/WXpay/getpaycode", request -> payCode(request, 2, "weixin://wxpay/bizpayurl?pr="));
        StandInServer.register("/v3/ALIpay/getpaycode", request -> payCode(request, 3, "https://qr.alipay.com/"));
        StandInServer.register("/v3/WXpay/querypay", request -> query(request, "SUCCESS", "NOTPAY"));
        StandInServer.register("/v3/ALIpay/querypay", request -> query(request, "TRADE_SUCCESS", "WAIT_BUYER_PAY"));
    }

    /**
     * 5: [1, list price, sale price (cents), footer html, feature lines "\r\n", then of the user's latest paid order of
     * the book: cents paid (-1: none), pay time, valid until]; [0] for an unknown book.
     */
    static Reply detail(Request request) throws IOException {
        JsonObject book = book(request.intParam("bookid", 0));
        if (book == null) {
            return Reply.ok(0);
        }
        JsonObject pay = StandInServer.json("pay.json").getAsJsonObject();
        int bookId = book.get("id").getAsInt();
        int sale = book.get("priceCents").getAsInt();
        JsonElement retail = pay.getAsJsonObject("retailCents").get(String.valueOf(bookId));
        StringBuilder lines = new StringBuilder();
        for (JsonElement feature : book.getAsJsonArray("features")) {
            JsonElement line = pay.getAsJsonObject("features").get(feature.getAsString());
            if (line != null) {
                lines.append(line.getAsString()).append("\r\n");
            }
        }
        int units = book.getAsJsonArray("units").size();
        int free = 0;
        for (JsonElement unit : book.getAsJsonArray("units")) {
            JsonElement locked = unit.getAsJsonObject().get("locked");
            free += locked != null && locked.getAsBoolean() ? 0 : 1;
        }
        lines.append("共").append(units).append("个单元，其中").append(free).append("个单元免费试用");
        OrderInfo paid = null;
        for (Map.Entry<String, OrderInfo> e : ORDERS.entrySet()) {
            OrderInfo order = e.getValue();
            if (order.userId == request.intParam("userid", 0) && order.bookId == bookId
                    && StandInServer.isPaid(e.getKey()) && (paid == null || order.time > paid.time)) {
                paid = order;
            }
        }
        return Reply.ok(1, retail == null ? sale : retail.getAsInt(), sale, pay.get("footer").getAsString(),
                lines.toString(), paid == null ? -1 : paid.cents, paid == null ? "" : time(paid.time),
                paid == null ? "" : validUntil(paid.time));
    }

    /** 7: the user's paid orders, latest first: [book title, subtitle, cover file, trade no, pay time, valid until,
     * cents, valid days, pay type, book id, cover URL]. */
    static Reply paidOrders(Request request) throws IOException {
        List<Map.Entry<String, OrderInfo>> paid = new ArrayList<>();
        for (Map.Entry<String, OrderInfo> e : ORDERS.entrySet()) {
            if (e.getValue().userId == request.intParam("userid", 0) && StandInServer.isPaid(e.getKey())) {
                paid.add(e);
            }
        }
        paid.sort((a, b) -> Long.compare(b.getValue().time, a.getValue().time));
        JsonArray rows = new JsonArray();
        int validDays = StandInServer.json("pay.json").getAsJsonObject().get("validDays").getAsInt();
        for (Map.Entry<String, OrderInfo> e : paid) {
            OrderInfo order = e.getValue();
            JsonObject book = book(order.bookId);
            String cover = book.get("cover").getAsString();
            rows.add(Reply.array(book.get("title"), book.get("subtitle"), cover, e.getKey(), time(order.time),
                    validUntil(order.time), order.cents, validDays, order.payType, order.bookId,
                    StandInServer.fileUrl(cover)));
        }
        return Reply.ok(rows);
    }

    /** 6: [0, "success", trade no, the WeChat app's pay request {appid, partnerid, prepayid, package, noncestr,
     * timestamp, sign}]. */
    static Reply wxOrder(Request request) throws IOException {
        String tradeNo = open(request, 0);
        if (tradeNo == null) {
            return Reply.fail(20, "没有这本课本：" + request.param("bookid"));
        }
        Map<String, String> fields = new TreeMap<>();
        fields.put("appid", StandInServer.json("books.json").getAsJsonObject().get("wechatAppId").getAsString());
        fields.put("partnerid", StandInServer.json("pay.json").getAsJsonObject().get("wxPartnerId").getAsString());
        fields.put("prepayid", "wx" + tradeNo);
        fields.put("package", "Sign=WXPay");
        fields.put("noncestr", StandInServer.md5Hex(tradeNo).substring(0, 16));
        fields.put("timestamp", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(ORDERS.get(tradeNo).time)));
        fields.put("sign", StandInServer.md5Hex(query(fields)).toUpperCase(Locale.ROOT));
        JsonObject payRequest = new JsonObject();
        fields.forEach(payRequest::addProperty);
        return Reply.ok(0, "success", tradeNo, payRequest);
    }

    /** 10: [trade no, the Alipay app's order string]. */
    static Reply aliOrder(Request request) throws IOException {
        String tradeNo = open(request, 1);
        if (tradeNo == null) {
            return Reply.ok("", "FAIL");
        }
        Map<String, String> fields = new TreeMap<>();
        fields.put("app_id", StandInServer.json("pay.json").getAsJsonObject().get("aliAppId").getAsString());
        fields.put("out_trade_no", tradeNo);
        fields.put("total_amount", String.format(Locale.ROOT, "%.2f", ORDERS.get(tradeNo).cents / 100.0));
        fields.put("subject", book(ORDERS.get(tradeNo).bookId).get("title").getAsString());
        return Reply.ok(tradeNo, query(fields) + "&sign=" + StandInServer.md5Hex(query(fields)));
    }

    /** 47/48: [0, "success", trade no, the text of the QR code the user scans to pay]. */
    static Reply payCode(Request request, int payType, String codeUrl) throws IOException {
        String tradeNo = open(request, payType);
        if (tradeNo == null) {
            return Reply.fail(20, "没有这本课本：" + request.param("bookid"));
        }
        return Reply.ok(0, "success", tradeNo, codeUrl + tradeNo);
    }

    /** 9/12: [paid or unpaid status, 0 (no notice to show), "", ""] of the order asked. */
    static Reply query(Request request, String paid, String unpaid) {
        String tradeNo = request.param("tradeno");
        if (!ORDERS.containsKey(tradeNo)) {
            return Reply.fail(22, "没有这个订单：" + tradeNo);
        }
        return Reply.ok(StandInServer.isPaid(tradeNo) ? paid : unpaid, 0, "", "");
    }

    /** Opens an unpaid order of the book asked at the book's own price; null for an unknown book. */
    private static String open(Request request, int payType) throws IOException {
        JsonObject book = book(request.intParam("bookid", 0));
        if (book == null) {
            return null;
        }
        int userId = request.intParam("userid", 0);
        int bookId = book.get("id").getAsInt();
        String tradeNo = StandInServer.newOrder(userId, bookId);
        ORDERS.put(tradeNo, new OrderInfo(userId, bookId, payType, book.get("priceCents").getAsInt()));
        return tradeNo;
    }

    private static JsonObject book(int id) throws IOException {
        for (JsonElement item : StandInServer.json("books.json").getAsJsonObject().getAsJsonArray("books")) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** k=v joined by '&', in key order, "sign" left out. */
    private static String query(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        fields.forEach((k, v) -> {
            if (!k.equals("sign")) {
                text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v);
            }
        });
        return text.toString();
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    private static String validUntil(long millis) throws IOException {
        int days = StandInServer.json("pay.json").getAsJsonObject().get("validDays").getAsInt();
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(millis + TimeUnit.DAYS.toMillis(days)));
    }
}
