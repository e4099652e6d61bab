/*
 * Sets up process-wide static state when the application starts: the shared user session, an app
 * identifier, a hex digest key, an empty user name and token, the files and video cache paths, and
 * playback settings read from shared preferences. Other code reads these statics, so onCreate has
 * to run before them. getProxyCache builds one video caching proxy on first use, and that proxy
 * names cached files after the current book's index and the URL's filename parameter. Activities
 * kept in activityStack can be finished together, either ending the process or only emptying the
 * map.
 */
package com.nordetor.mjxgnyyqsb.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import app.util.ViewUtils;
import app.feature.BookSelectDialog;
import book.model.UserSession;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * @Description: 程序的入口类。
 */
public class MainApp extends Application {
    public static String appId;
    public static BookInfo currentBook;
    public static MainApp instance;
    // 放所有的ACTIVITY
    public static Map<String, Activity> activityStack = new HashMap();
    public static String filesDir;
    public static String cacheDir;

    public static String userName;
    public static boolean adsDisabled;
    public static UserSession settings;

    public static float fontScale;
    public static boolean debugEnabled;
    public HttpProxyCacheServer proxy;
    public static String sessionToken;
    public static String mKetSign;
    public static int mStartCount;
    public static int mAddReadCount;
    public static int readCount;
    public static int screenHeight;
    /**
     * Starts at a random value from 0 to 4, set in onCreate, so the first dialog in maybeShowAd
     * does not always come on the same call.
     */
    public  int mAddIndex = 0;


    public static HttpProxyCacheServer getProxyCache() {
        // 如果想让自定义配置应用于整个应用程序，请使用单例
        MainApp app = instance;
        // Built lazily on first use, which needs onCreate to have set instance and cacheDir.
        if (app.proxy == null) {
            File file = new File(cacheDir);
            // 缓存目录存在或创建成功时才指定缓存目录
            boolean cacheDirReady = file.exists() || file.mkdirs();
         // If the directory cannot be made, the builder keeps the library's default cache
         // directory and only the name generator is set.
         app.proxy = cacheDirReady ? new HttpProxyCacheServer.Builder(instance).fileNameGenerator(new CacheFileNameGenerator()).cacheDirectory(file).build() : new HttpProxyCacheServer.Builder(instance).fileNameGenerator(new CacheFileNameGenerator()).build();
        }
        return app.proxy;
    }




    @Override
    public void onCreate() {
        // Set before anything else, because getProxyCache and other static readers get the
        // application through instance.
        instance = this;
        super.onCreate();
        // An existing session is reused, so settings and UserSession.current are the same object
        // and the preferences loaded below go into it.
        if (UserSession.current == null) {
            UserSession.current = new UserSession();
        }
        settings = UserSession.current;
        mAddIndex = new Random().nextInt(5);
        appId = String.valueOf(100005);
        mKetSign = getSignKey(this, appId);
        userName = "";
        sessionToken = "";
        filesDir = getFilesDir().toString();
        cacheDir = ViewUtils.appendPair(new StringBuilder(), filesDir, "/videocache/");
        // Has to follow the assignment of settings, because it writes into that object.
        initPreferData();
    }

    private void initPreferData() {
        // Mode 0 is private mode. A missing key gives its default: user 0, the three flags true,
        // interval 0, repeat 1.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("YSMJFiles", 0);
        //登录信息
        settings.userId = sharedPreferences.getInt("UserID", 0);
        //启用听力
        settings.soundEnabled = sharedPreferences.getBoolean("OpenAudio", true);
        //音效提醒
        settings.notifyEnabled = sharedPreferences.getBoolean("LetterSound", true);
        //自动连播
        settings.offlineMode = sharedPreferences.getBoolean("AutoNext", true);
        //自动播放间隔
        settings.retryCount = sharedPreferences.getInt("AutoNextInterval", 0);
        //自动播放几遍
        settings.pageSize = sharedPreferences.getInt("AutoNextRepeat", 1);
    }

    public static void exitApp() {
        // Finishes each non-null activity and then ends the process with System.exit(0), so the
        // map is not cleared here.
        Iterator iterator = activityStack.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Activity> entry = (Map.Entry) iterator.next();
            Activity activity = (Activity) entry.getValue();
            if (activity != null) {
                activity.finish();
            }
        }
        System.exit(0);
    }

    public void finishAllActivities() {
        Iterator iterator = activityStack.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Activity> entry = (Map.Entry) iterator.next();
            Activity activity = (Activity) entry.getValue();
            if (activity != null) {
                activity.finish();
            }
        }
        // Clearing the map drops the references to the finished activities and leaves it empty for
        // new entries.
        activityStack.clear();
    }

    public void onTerminate() {
        super.onTerminate();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 生成签名
    private String getSignKey(Context context, String appId) {
        // Hashes the key string's bytes with SHA-1 and writes the 20 digest bytes as 40 uppercase
        // hex characters. If SHA-1 is not available, the result is an empty string.
        String baseAppKey = "YOUR_APP_KEY";
        byte[] appKeyValue = (byte[]) null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.update(baseAppKey.getBytes());
            appKeyValue = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        StringBuilder appkey = new StringBuilder();
        if (appKeyValue != null) {
            byte[] keyBytes = appKeyValue;
            int length = appKeyValue.length;
            for (int i = 0; i < length; ++i) {
                // Masking turns a signed byte into 0 to 255, so -1 becomes 255 and prints as "ff"
                // instead of a long negative hex value.
                int tmp = keyBytes[i] & 255;
                String temStr = Integer.toHexString(tmp);
                // Pads single-digit values so every byte takes two characters, for example 10
                // gives "a" and then "0a".
                if (temStr.length() == 1) {
                    appkey.append("0");
                }
                appkey.append(temStr);
            }
        }

        String using_key = appkey.toString().toUpperCase();
        return using_key;
    }

    public void maybeShowAd(Context context, int adInterval) {
        if (currentBook != null && !currentBook.isLoaded) {
            if (adsDisabled) {
                return;
            }
            // adInterval must not be zero, because the modulus would throw ArithmeticException.
            // With adInterval 3 and a start of 2, the first call skips and moves to 3, and the
            // next call shows the dialog.
            if (mAddIndex % adInterval == 0) {
                new BookSelectDialog(context).show();
            }
            ++mAddIndex;

        }
    }

    public static class CacheFileNameGenerator implements FileNameGenerator {

        @Override
        public String generate(String url) {
            Uri uri = Uri.parse(url);
            if (currentBook != null) {
                // For book index 3 and "?filename=a.mp4" this gives "3_a.mp4". With no filename
                // parameter the query returns null, so the name becomes "3_null".
                return String.valueOf(currentBook.curBookIndex) + "_" + uri.getQueryParameter("filename");
            }
            return uri.getQueryParameter("filename");
        }
    }
}
