/*
 * Stand-in server (see StandInServer): signing in and restoring a purchase, with the parts of the WeChat and Alipay
 * servers that the stand-in apps (ShadowWXAPIFactory, ShadowDiffDevOAuthFactory, com.alipay.sdk.app.AuthTask) reach.
 * The phone's owner is signed in to WeChat as WECHAT_USER and to Alipay as ALIPAY_USER; each sign-in they grant gets
 * a one-time auth code here. 43 ALIpay/findaliauth: the request the app hands to Alipay; 95 WXpay/qrcode: the app id
 * and ticket of a WeChat QR-code sign-in; 93/96 WXpay/findpay (code) and 93 ALIpay/findpay (aliuserid, authcode):
 * the paid records of the account the code was granted to. A record is a paid order the account holds, with the
 * devices it is bound to: only a test's own paidBy call makes one (its order is paid in StandInServer, and
 * a record whose order is not paid there is not listed).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class LoginApi {
    /** The WeChat account (open id) signed in on the phone's WeChat. */
    public static final String WECHAT_USER = "oStandInWeChatUser01";
    /** The Alipay account (user id) signed in on the phone's Alipay. */
    public static final String ALIPAY_USER = "2088000000000001";

    private static final class Record {
        final String account;
        final int userId;
        final int bookId;
        final String[] devices;
        final long time = System.currentTimeMillis();

        Record(String account, int userId, int bookId, String[] devices) {
            this.account = account;
            this.userId = userId;
            this.bookId = bookId;
            this.devices = devices;
        }
    }

    /** Records by trade number (in order). */
    private static final Map<String, Record> RECORDS = new ConcurrentSkipListMap<>();
    /** Auth codes not yet used, with the account each was granted for. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** The QR-code sign-in ticket of each app id. */
    private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();

    private LoginApi() {
    }

    static void register() {
        StandInServer.register("/v3/ALIpay/findaliauth", LoginApi::aliAuthInfo);
        StandInServer.register("/v3/WXpay/qrcode", LoginApi::qrCode);
        StandInServer.register("/v3/WXpay/findpay", request -> records(request, CODES.remove(request.param("code"))));
        StandInServer.register("/v3/ALIpay/findpay", request -> records(request,
                request.param("aliuserid").equals(CODES.remove(request.param("authcode"))) ? ALIPAY_USER : null));
    }

    /** Forgets the records, the unused auth codes and the QR-code tickets. */
    static void reset() {
        RECORDS.clear();
        CODES.clear();
        TICKETS.clear();
    }

    /** Test hook: the account paid for the book as the app's user userId, on these devices; returns the trade no. */
    public static String paidBy(String account, int userId, int bookId, String... devices) {
        String tradeNo = StandInServer.newOrder(userId, bookId);
        StandInServer.markPaid(tradeNo);
        RECORDS.put(tradeNo, new Record(account, userId, bookId, devices));
        return tradeNo;
    }

    /** WeChat's or Alipay's side: a one-time auth code for a sign-in the account granted. */
    public static String issueCode(String account) {
        String code = UUID.randomUUID().toString().replace("-", "");
        CODES.put(code, account);
        return code;
    }

    /** WeChat's side of a QR-code sign-in: a QR code id when the signature is the app's ticket's, else null. */
    public static String qrCodeId(String appId, String nonce, String timestamp, String signature) {
        String ticket = TICKETS.get(appId);
        if (ticket == null || !sha1("appid=" + appId + "&noncestr=" + nonce + "&sdk_ticket=" + ticket
                + "&timestamp=" + timestamp).equals(signature)) {
            return null;
        }
        return UUID.randomUUID().toString();
    }

    /** 43: [the signed request for Alipay's account authorisation, k=v joined by '&'] with its own target id. */
    static Reply aliAuthInfo(Request request) throws IOException {
        String fields = "apiname=com.alipay.account.auth&app_id="
                + StandInServer.json("pay.json").getAsJsonObject().get("aliAppId").getAsString()
                + "&method=alipay.open.auth.sdk.code.get&scope=kuaijie&target_id=" + UUID.randomUUID().toString().replace("-", "");
        return Reply.ok(fields + "&sign=" + StandInServer.md5Hex(fields));
    }

    /** 95: [WeChat app id, "" (the secret stays on the server), the app id's ticket]. */
    static Reply qrCode(Request request) throws IOException {
        String appId = StandInServer.json("books.json").getAsJsonObject().get("wechatAppId").getAsString();
        return Reply.ok(appId, "", TICKETS.computeIfAbsent(appId, id -> UUID.randomUUID().toString().replace("-", "")));
    }

    /**
     * 93/96: the account's paid records, each [record no, user id, book id, book title, grade, pay time, device id
     * (the asking device if the record is bound to it, else the first it is bound to), number of devices bound].
     */
    static Reply records(Request request, String account) throws IOException {
        if (account == null) {
            return Reply.fail(30, "授权码无效");
        }
        JsonArray rows = new JsonArray();
        for (Map.Entry<String, Record> e : RECORDS.entrySet()) {
            Record record = e.getValue();
            if (!record.account.equals(account) || !StandInServer.isPaid(e.getKey())) {
                continue;
            }
            JsonObject book = null;
            for (JsonElement item : StandInServer.json("books.json").getAsJsonObject().getAsJsonArray("books")) {
                if (item.getAsJsonObject().get("id").getAsInt() == record.bookId) {
                    book = item.getAsJsonObject();
                }
            }
            String device = Arrays.asList(record.devices).contains(request.param("deviceid")) ? request.param("deviceid")
                    : record.devices.length > 0 ? record.devices[0] : "";
            rows.add(Reply.array(Integer.parseInt(e.getKey().replaceAll("\\D", "")), record.userId, record.bookId,
                    book == null ? "" : book.get("title").getAsString(), book == null ? "" : book.get("subtitle").getAsString(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(record.time)),
                    device, record.devices.length));
        }
        return Reply.ok(rows);
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
