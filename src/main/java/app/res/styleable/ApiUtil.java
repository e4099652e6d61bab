package app.res.styleable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import app.consent.WavHeader;
import app.consent.WordUploadTask;
import app.net.util.helper.SignUtil;
import app.util.ViewUtils;

/**
 * Static helpers shared by the screens. Several names stand for one behaviour; those call the
 * first one.
 */
public final class ApiUtil {

    public static HashMap<String, String> mapOfTwoPairs(String key1, String val1, String key2, String val2) {
        return ViewUtils.mapOfTwoPairs(key1, val1, key2, val2);
    }

    public static HashMap<String, String> singletonMap(String key, String value) {
        return ViewUtils.singletonMap(key, value);
    }

    public static void putIntAndNotify(int value, HashMap map, String key, WordUploadTask task, HashMap params) {
        ViewUtils.putIntAndNotify(value, map, key, task, params);
    }

    public static void putIntAndValue(int value, HashMap map, String key1, String key2, String value2) {
        ViewUtils.putIntAndPair(value, map, key1, key2, value2);
    }

    public static void putBookParams(int value, HashMap map, String key1, String key2, String value2) {
        putIntAndValue(value, map, key1, key2, value2);
    }

    public static StringBuilder newBuilder(String text) {
        return ViewUtils.newBuilder(text);
    }

    public static String appendPair(StringBuilder sb, String first, String second) {
        return ViewUtils.appendPair(sb, first, second);
    }

    /**
     * n random letters and digits.
     */
    public static String randomString(int n) {
        return SignUtil.randomString(n);
    }

    public static String randomId(int n) {
        return randomString(n);
    }

    public static String randomKey(int n) {
        return randomString(n);
    }

    public static String generateNonce(int n) {
        return randomString(n);
    }

    public static String generateRecordId(int n) {
        return randomString(n);
    }

    /**
     * defValue when text is null or not a plain integer, e.g. "12.0".
     */
    public static int parseIntOrDefault(String text, int defValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int parseInt(String text, int defValue) {
        return parseIntOrDefault(text, defValue);
    }

    public static int toIntOrDefault(String text, int defValue) {
        return parseIntOrDefault(text, defValue);
    }

    /**
     * Splits on blanks into at most 3 parts: "Unit 1 My school" gives [Unit, 1, My school]. Null
     * gives an empty list.
     */
    public static ArrayList<String> splitUnitName(String name) {
        ArrayList<String> parts = new ArrayList<>();
        if (name != null) {
            Collections.addAll(parts, name.trim().split("\\s+", 3));
        }
        return parts;
    }

    public static ArrayList<String> splitWords(String name) {
        return splitUnitName(name);
    }

    /**
     * Names of the entries in dir, which is created when missing. The list may be added to.
     */
    public static ArrayList<String> listFileNames(String dir) {
        ArrayList<String> names = new ArrayList<>();
        File folder = new File(dir);
        if (!folder.exists()) folder.mkdirs();
        String[] list = folder.list();
        if (list != null) Collections.addAll(names, list);
        return names;
    }

    public static ArrayList<String> listFiles(String dir) {
        return listFileNames(dir);
    }

    public static ArrayList<String> loadStringList(String dir) {
        return listFileNames(dir);
    }

    public static ArrayList<String> buildQueue(String dir) {
        return listFileNames(dir);
    }

    public static ArrayList<String> readLines(String dir) {
        return listFileNames(dir);
    }

    /**
     * Deletes everything inside dir; dir itself stays.
     */
    public static void clearDirectory(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) clearDirectory(file.getPath());
            file.delete();
        }
    }

    public static void deleteRecursively(String dir) {
        clearDirectory(dir);
    }

    /**
     * Writes 16 kHz mono 16-bit PCM as a WAV file. A missing pcm file leaves no wav behind.
     */
    public static void convertPcmToWav(String pcmPath, String wavPath, boolean deletePcm) {
        File pcmFile = new File(pcmPath);
        WavHeader header = new WavHeader();
        header.dataSize = (int) pcmFile.length();
        header.riffSize = 36 + header.dataSize;
        header.fmtChunkSize = 16;
        header.audioFormat = 1;
        header.numChannels = 1;
        header.sampleRate = 16000;
        header.byteRate = 32000;
        header.blockAlign = 2;
        header.bitsPerSample = 16;
        try (InputStream in = new FileInputStream(pcmFile); OutputStream out = new FileOutputStream(wavPath)) {
            out.write(header.toBytes());
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (deletePcm) pcmFile.delete();
    }

    public static void pcmToWav(String pcmPath, String wavPath, boolean deletePcm) {
        convertPcmToWav(pcmPath, wavPath, deletePcm);
    }

    /**
     * The body as UTF-8 text, gunzipped when the encoding names gzip.
     */
    public static String readContent(InputStream in, String contentEncoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (contentEncoding != null && contentEncoding.contains("gzip")) in = new GZIPInputStream(in);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String signParams(Map<String, String> params, int mode) throws Exception {
        return SignUtil.buildSignature(params, mode);
    }

    public static String getMobileInfo() {
        return Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * A bitmap drawable resource decoded and scaled to width x height.
     */
    public static Bitmap loadBitmap(Context context, int resId, int width, int height, boolean filter) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    public static Bitmap loadScaledBitmap(Context context, int resId, int width, int height, boolean filter) {
        return loadBitmap(context, resId, width, height, filter);
    }

    public static Bitmap decodeBitmap(Context context, int resId, int width, int height, boolean filter) {
        return loadBitmap(context, resId, width, height, filter);
    }

    public static Bitmap decodeResource(Context context, int resId, int width, int height, boolean filter) {
        return loadBitmap(context, resId, width, height, filter);
    }

    public static Bitmap decodeResourceScaled(Context context, int resId, int width, int height, boolean filter) {
        return loadBitmap(context, resId, width, height, filter);
    }

    public static Bitmap decodeScaledBitmap(Context context, int resId, int width, int height, boolean filter) {
        return loadBitmap(context, resId, width, height, filter);
    }

    /**
     * A copy of base under a black veil of the given alpha, with overlay centred at scale times
     * the base's width.
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap overlay, int alpha, float scale) {
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawColor(Color.argb(alpha, 0, 0, 0));
        int w = (int) (base.getWidth() * scale);
        int h = w * overlay.getHeight() / overlay.getWidth();
        int left = (base.getWidth() - w) / 2, top = (base.getHeight() - h) / 2;
        canvas.drawBitmap(overlay, null, new Rect(left, top, left + w, top + h), null);
        return result;
    }

    public static Bitmap blendBitmap(Bitmap base, Bitmap overlay, int alpha, float scale) {
        return overlayBitmap(base, overlay, alpha, scale);
    }

    /**
     * A QR code of text with logo (if any) in the centre at logoRatio of the size; null when it
     * cannot be encoded.
     */
    public static Bitmap createQrCode(String text, int width, int height, String charset, String errorLevel,
                                      String margin, int colorDark, int colorLight, Bitmap logo, float logoRatio) {
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? colorDark : colorLight;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            int w = (int) (width * logoRatio), h = (int) (height * logoRatio);
            Rect dst = new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
            new Canvas(bitmap).drawBitmap(logo, null, dst, null);
        }
        return bitmap;
    }

    public static Bitmap generateQrCode(String text, int width, int height, String charset, String errorLevel,
                                        String margin, int colorDark, int colorLight, Bitmap logo, float logoRatio) {
        return createQrCode(text, width, height, charset, errorLevel, margin, colorDark, colorLight, logo, logoRatio);
    }

    /**
     * PNG bytes of bitmap, which is recycled afterwards when recycle is true.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) bitmap.recycle();
        return out.toByteArray();
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * WeChat request transaction id, e.g. "webpage1700000000000".
     */
    public static String buildTransaction(String type) {
        return type + System.currentTimeMillis();
    }

    public static boolean isWxAppInstalled(IWXAPI api) {
        return api.isWXAppInstalled();
    }

    public static boolean isWxAvailable(IWXAPI api) {
        return isWxAppInstalled(api);
    }

    public static void setPaidFlag(Context context, int flag) {
        ViewUtils.setReturnFlag(context, flag);
    }

    public static void setPayResult(Context context, int flag) {
        ViewUtils.setReturnFlag(context, flag);
    }

    public static int getLoginStatus(Context context) {
        return ViewUtils.getReturnFlag(context);
    }

    public static int getPayResult(Context context) {
        return ViewUtils.getReturnFlag(context);
    }

    public static void clearPendingOrder(Context context) {
        ViewUtils.startPromotion(context);
    }

    public static void clearPayResult(Context context) {
        ViewUtils.startPromotion(context);
    }

    /**
     * Stars, marks and shields for a 0-100 score: 5 from 90, 4 from 80, 3 from 60, 2 from 30,
     * 1 above 0, else 0.
     */
    public static int scoreToStars(double score) {
        if (score >= 90) return 5;
        if (score >= 80) return 4;
        if (score >= 60) return 3;
        if (score >= 30) return 2;
        return score > 0 ? 1 : 0;
    }

    public static int scoreToMarks(double score) {
        return scoreToStars(score);
    }

    public static int getShieldCount(double score) {
        return scoreToStars(score);
    }

    public static String scoreToComment(double score) {
        if (score >= 90) return "太棒了！";
        if (score >= 80) return "很好！";
        if (score >= 60) return "不错，继续努力！";
        return "加油哦～";
    }

    public static String scoreComment(double score) {
        return scoreToComment(score);
    }

    public static String getComment(double score) {
        return scoreToComment(score);
    }

    /**
     * Redraws the view once it has the given visibility (posted after a page sets its buttons): a view the
     * page has hidden stays hidden.
     */
    public static void setViewVisibility(View view, int visibility) {
        if (view.getVisibility() == visibility) view.invalidate();
    }

    /**
     * Sets the window and, where allowed, the system brightness (0..255, larger values count as
     * 255). A negative value hands the window back to the system brightness.
     */
    public static void setScreenBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.min(brightness, 255) / 255f;
        activity.getWindow().setAttributes(lp);
        if (brightness < 0) return;
        try {
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Math.min(brightness, 255));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
