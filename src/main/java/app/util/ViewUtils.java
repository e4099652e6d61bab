/*
 * Static helpers grouped only for convenience: string and map builders, file checks, thin forwards
 * to ApiUtil, a preference-backed flag and a store-page launcher. Many methods are one-line
 * aliases that forward their arguments unchanged to another helper, so changing a base helper
 * changes every alias. The StringBuilder helpers append to the caller's builder and return its
 * whole contents, so the builder keeps the appended text afterwards.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nordetor.mjxgnyyqsb.MainActivity;

import java.io.File;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;

public class ViewUtils {

    /**
     * The background is set first, so if id is not found under view, findViewById returns null and
     * the NullPointerException comes after the background has already changed.
     */
    public static void setBackgroundAndVisibility(View view, int res, int id, int visibility) {
        view.setBackgroundResource(res);
        view.findViewById(id).setVisibility(visibility);
    }

    /**
     * Removes keepLen characters from the end and start characters from the front without changing
     * sb; for example, "abcdef" with keepLen 2 and start 1 gives substring(1, 4) = "bcd". It
     * throws StringIndexOutOfBoundsException if start exceeds length minus keepLen.
     */
    public static String trimEnd(StringBuilder sb, int keepLen, int start) {
        return sb.substring(start, sb.length() - keepLen);
    }

    public static String appendPair(StringBuilder sb, String str, String userLang) {
        sb.append(str);
        sb.append(userLang);
        return sb.toString();
    }

    /**
     * The order is value, then first, then second; for example, a builder holding "x" with 5, "a",
     * "b" returns "x5ab".
     */
    public static String appendIntAndPair(StringBuilder sb, int value, String first, String second) {
        sb.append(value);
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static StringBuilder newBuilderWith(String prefix, String lang) {
        return new StringBuilder().append(prefix).append(lang);
    }

    /**
     * phoneNo is stored as a decimal string so the map holds only strings; if key1 equals key2,
     * the second put overwrites the first and leaves userLang.
     */
    public static void putIntAndPair(int phoneNo, HashMap headers, String key1, String key2, String userLang) {
        headers.put(key1, String.valueOf(phoneNo));
        headers.put(key2, userLang);
    }

    /**
     * Appends the length of timestr modulo mod in lowercase hex; for example, length 27 with mod
     * 16 gives 11, which appends "b". A mod of 0 throws ArithmeticException.
     */
    public static String appendHexLength(String timestr, int mod, StringBuilder sb) {
        sb.append(Integer.toHexString(timestr.length() % mod));
        return sb.toString();
    }

    /**
     * The fragment contributes its toString, and a null fragment becomes "null".
     */
    public static String concatFragment(String tag, Fragment regFragment, String timestr) {
        return tag + regFragment + timestr;
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String msg) {
        sb.append(parser.getPositionDescription());
        sb.append(msg);
        return sb.toString();
    }

    public static String appendIntAndString(StringBuilder sb, int portBoxId, String tag) {
        sb.append(portBoxId);
        sb.append(tag);
        return sb.toString();
    }

    public static StringBuilder newBuilderThree(String a, String b, String c) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb;
    }

    public static HashMap singletonMap(String key, String valueNavId) {
        HashMap map = new HashMap();
        map.put(key, valueNavId);
        return map;
    }

    public static String concat3(String port, String to, String data) {
        return port + to + data;
    }

    public static StringBuilder newBuilder(String result) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(result);
        return buffer;
    }

    /**
     * Checks existence only, unlike isValidFile, so an empty file or a directory also passes.
     */
    public static boolean fileExists(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Sets orientation and gravity on ll, but the returned params are not attached to anything;
     * the caller must apply them to a child.
     */
    public static LinearLayout.LayoutParams configureLinearLayout(LinearLayout ll, int orientation, int gravity, int w, int h) {
        ll.setOrientation(orientation);
        ll.setGravity(gravity);
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Changes on the returned editor are not saved until the caller calls apply or commit.
     */
    public static SharedPreferences.Editor getPrefsEditor(MainActivity activity, String cachename, int mode) {
        return activity.getApplicationContext().getSharedPreferences(cachename, mode).edit();
    }

    /**
     * The id goes into map, but params, a separate argument, is what reaches addCommonParams; the
     * two maps are the same only if the caller passes the same object twice.
     */
    public static void putIntAndNotify(int noticeNewId, HashMap map, String key, WordUploadTask wordTask, HashMap params) {
        map.put(key, String.valueOf(noticeNewId));
        wordTask.addCommonParams(params);
    }

    public static HashMap mapOfTwoPairs(String key1, String val1, String key2, String val2) {
        HashMap map = new HashMap();
        map.put(key1, val1);
        map.put(key2, val2);
        return map;
    }

    /**
     * Each part uses toString, so a missing adapter or layout manager prints as "null".
     */
    public static String appendExceptionLabel(RecyclerView rv, StringBuilder sb) {
        sb.append(" ").append(rv).append(", adapter:").append(rv.getAdapter()).append(", layout:").append(rv.getLayoutManager()).append(", context:").append(rv.getContext());
        return sb.toString();
    }

    public static String concatTwo(String content, String str) {
        return content + str;
    }

    public static String concatStringInt(String paramsText, int paramsIndex) {
        return paramsText + paramsIndex;
    }

    public static void logFragment(StringBuilder sb, Fragment regFragment, String tag) {
        sb.append(regFragment);
        Log.d(tag, sb.toString());
    }

    public static String concatWithInt(String prefix, int version, String suffix) {
        return prefix + version + suffix;
    }

    /**
     * Each overload and alias from here through putIntAndSetParams forwards unchanged to
     * appendPair, appendIntAndString, appendIntAndPair, singletonMap, newBuilder or
     * putIntAndNotify.
     */
    public static String buildString(StringBuilder sb, String first, String second) {
        return appendPair(sb, first, second);
    }

    public static String buildString(StringBuilder sb, int value, String tag) {
        return appendIntAndString(sb, value, tag);
    }

    public static String buildString(StringBuilder sb, int value, String first, String second) {
        return appendIntAndPair(sb, value, first, second);
    }

    public static String appendIntAndTwo(StringBuilder sb, int value, String first, String second) {
        return appendIntAndPair(sb, value, first, second);
    }

    public static String buildPath(StringBuilder sb, int value, String tag) {
        return appendIntAndString(sb, value, tag);
    }

    public static String buildPath(StringBuilder sb, String first, String second) {
        return appendPair(sb, first, second);
    }

    public static String appendTwo(StringBuilder sb, int value, String tag) {
        return appendIntAndString(sb, value, tag);
    }

    public static String appendBoth(StringBuilder sb, int value, String tag) {
        return appendIntAndString(sb, value, tag);
    }

    public static String concat(StringBuilder sb, String first, String second) {
        return appendPair(sb, first, second);
    }

    public static HashMap newMap(String key, String value) {
        return singletonMap(key, value);
    }

    public static StringBuilder builderOf(String text) {
        return newBuilder(text);
    }

    public static void putIntAndSetParams(int value, HashMap map, String key, WordUploadTask wordTask, HashMap params) {
        putIntAndNotify(value, map, key, wordTask, params);
    }

    /**
     * True for an existing file of at least one byte.
     */
    public static boolean isValidFile(String fileName) {
        File file = new File(fileName);
        return file.exists() && file.length() > 0;
    }

    /**
     * Each method from here through isAudioFile returns isValidFile unchanged, so none of them
     * checks URL syntax or audio format.
     */
    public static boolean fileNonEmpty(String fileName) {
        return isValidFile(fileName);
    }

    public static boolean isWavValid(String fileName) {
        return isValidFile(fileName);
    }

    public static boolean isValidUrl(String fileName) {
        return isValidFile(fileName);
    }

    public static boolean isValidAudio(String fileName) {
        return isValidFile(fileName);
    }

    public static boolean isPlayable(String fileName) {
        return isValidFile(fileName);
    }

    public static boolean isFileReady(String fileName) {
        return isValidFile(fileName);
    }

    public static boolean isExistingFile(String fileName) {
        return isValidFile(fileName);
    }

    public static boolean isAudioFile(String fileName) {
        return isValidFile(fileName);
    }

    /**
     * These three forward their arguments unchanged to ApiUtil.
     */
    public static String getMobileInfo() {
        return ApiUtil.getMobileInfo();
    }

    public static Bitmap loadDrawableBitmap(Context context, int resId, int width, int height, boolean filter) {
        return ApiUtil.loadBitmap(context, resId, width, height, filter);
    }

    public static Bitmap createQrCodeWithLogo(String text, int width, int height, String charset, String errorLevel,
                                              String margin, int colorDark, int colorLight, Bitmap logo, float logoRatio) {
        return ApiUtil.createQrCode(text, width, height, charset, errorLevel, margin, colorDark, colorLight, logo, logoRatio);
    }

    /**
     * The paid-order flag, int "PayResult" in YSMJFiles; 1 makes the pay screens leave on resume.
     */
    public static void setReturnFlag(Context context, int flag) {
        // apply updates the in-memory preferences at once, so getReturnFlag sees the value
        // straight away, while the disk write happens in the background.
        context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putInt("PayResult", flag).apply();
    }

    public static int getReturnFlag(Context context) {
        // Returns 0 when PayResult has never been stored.
        return context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getInt("PayResult", 0);
    }

    /**
     * Opens this app's store page after a paid order.
     */
    public static void startPromotion(Context context) {
        try {
            // The market scheme resolves only if a store app is installed; otherwise startActivity
            // throws ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            // NEW_TASK lets this start from a context that is not an activity, such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shows a short toast instead of letting the exception escape to the caller.
            Toast.makeText(context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
        }
    }
}
