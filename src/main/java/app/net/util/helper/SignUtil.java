package app.net.util.helper;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class SignUtil {

    public static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    public static final Random RANDOM = new Random();

    public static String randomString(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Lower-case hex MD5 of the entries sorted by key as "k=v" joined by "&", "signal" left out.
     * Mode 0 returns that signature; mode 1 returns "?k=v&...&signal=sig" with URL-encoded values.
     */
    public static String buildSignature(Map<String, String> map, int mode) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>(map);
        sorted.remove("signal");
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            if (mode == 1) {
                query.append(query.length() == 0 ? "?" : "&").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(plain.toString().getBytes("UTF-8"));
        StringBuilder sig = new StringBuilder();
        for (byte b : digest) {
            sig.append(String.format("%02x", b & 0xff));
        }
        if (mode == 1) {
            return query.append(query.length() == 0 ? "?" : "&").append("signal=").append(sig).toString();
        }
        return sig.toString();
    }
}
