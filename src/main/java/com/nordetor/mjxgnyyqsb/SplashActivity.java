package com.nordetor.mjxgnyyqsb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.AndroidDownloadManager;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import book.model.UserSession;

import app.consent.FileDownloadTask;
import app.consent.UpdateDialog;
import app.consent.WelcomeDialog;
import app.consent.WordUploadTask;
import app.feature.DenyPermissionClickListener;
import app.feature.UnknownSourcesClickListener;
import app.login.dialog.LoginDialog;

/**
 * Launcher (also started again with the extra "hasadv" to restart the app on another book or user).
 * It asks for the privacy consent on the first run, sets up what the other screens read at start,
 * loads the chosen book's fields from Serve/appinfo, offers a newer version of the app it names and opens MainActivity.
 */
public class SplashActivity extends BaseActivity implements FileDownloadTask.DownloadListener {
    public Dialog permissionDialog;
    /** The app info reply, then each banner picture and an update prompt: Home opens when none is left. */
    public int pending = 1;
    /** The newer version Serve/appinfo named: {version, notes, type, file, url}. */
    public JSONObject newVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The feedback sounds must be in filesDir before BaseActivity loads them.
        for (String name : new String[]{"click.mp3", "wrong.mp3", "right.mp3", "sucess.mp3", "fail.mp3", "Letter.data"}) {
            copyAsset(name);
        }
        SharedPreferences preferences = getSharedPreferences("YSMJFiles", 0);
        MainApp.currentBook = new BookInfo();
        MainApp.currentBook.curBookIndex = preferences.getInt("CurBook", 0);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        MainApp.readCount = metrics.widthPixels;
        MainApp.screenHeight = metrics.heightPixels;
        MainApp.fontScale = metrics.density;
        MainApp.sessionToken = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        super.onCreate(savedInstanceState);
        if (preferences.getBoolean("Agreed", false)) {
            proceedToMain();
        } else {
            WelcomeDialog welcome = new WelcomeDialog(this, "我们依据用户协议和隐私政策处理您的个人信息，请您阅读并同意后开始使用。", new DismissListener(this));
            welcome.dialog.setContentView(welcome.view);
            welcome.dialog.setCancelable(false);
            welcome.dialog.show();
        }
    }

    /** After the consent on the first run, the first login comes first (its result arrives in onActivityResult). */
    public void proceedToMain() {
        if (!getSharedPreferences("YSMJFiles", 0).getBoolean("Agreed", false)) {
            new LoginDialog(this, "", false).show();
            return;
        }
        new WordUploadTask(this).requestAppInfo("1");
    }

    /** WXEntryActivity (12) and Alifind (13) answer RESULT_OK to a "FakeLogin"; back without it, the login is asked again. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) { // back from the unknown-sources settings page (UnknownSourcesClickListener)
            downloadUpdate();
            return;
        }
        if (resultCode != RESULT_OK) {
            new LoginDialog(this, "登录未完成，请重新登录。", false).show();
            return;
        }
        getSharedPreferences("YSMJFiles", 0).edit().putBoolean("Agreed", true).apply();
        proceedToMain();
    }

    @Override
    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder responseHolder) {
        super.onComplete(task, responseHolder);
        onResult(null);
    }

    @Override
    public void onResult(String result) {
        if (--pending == 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onProgress(Integer... progress) {
    }

    /**
     * Reply to Serve/appinfo: [0] the WeChat app id, [1] the books, each an object of BookInfo's fields
     * (curBookIndex, selectHint, emptyHint, isLoaded, facePath and the feature flags), [2] Home's banners, each an
     * object of UserSession.Extra's fields and the "url" of its picture, saved to filesDir/advs/, [3] the newest version
     * {version (an appversion), notes (HTML), type (UpdateDialog's), file, url}: when it is newer, UpdateDialog offers it.
     */
    @Override
    public void handleJsonResult(int code, String cmd, JSONArray responseData, String message, byte[] data) {
        if (code != 1 || responseData == null) return;
        MainApp.userName = responseData.optString(0);
        JSONArray books = responseData.optJSONArray(1);
        for (int i = 0; books != null && i < books.length(); i++) {
            BookInfo book = new Gson().fromJson(books.optString(i), BookInfo.class);
            if (book.curBookIndex == MainApp.currentBook.curBookIndex) {
                MainApp.currentBook = book;
            }
        }
        JSONArray banners = responseData.optJSONArray(2);
        MainApp.settings.recentItems = new ArrayList<>();
        new File(MainApp.filesDir, "advs").mkdirs();
        for (int i = 0; banners != null && i < banners.length(); i++) {
            UserSession.Extra banner = new Gson().fromJson(banners.optString(i), UserSession.Extra.class);
            MainApp.settings.recentItems.add(banner);
            pending++;
            new FileDownloadTask(this).executeOnExecutor(WordUploadTask.THREAD_POOL,
                    banners.optJSONObject(i).optString("url"), MainApp.filesDir + "/advs/" + banner.extraValue);
        }
        newVersion = responseData.optJSONObject(3);
        if (newVersion != null && newVersion.optInt("version") > Integer.parseInt(MainApp.appId)) {
            pending++;
            UpdateDialog dialog = new UpdateDialog(this, newVersion.optString("notes"), newVersion.optInt("type"), this::更新结果反馈);
            dialog.dialog.setContentView(dialog.view);
            dialog.dialog.setCancelable(false);
            dialog.dialog.show();
        }
    }

    /** UpdateDialog's answer: 取消 goes on to Home; 更新 downloads the new version, once the app may install packages. */
    public void 更新结果反馈(boolean update) {
        if (!update) {
            onResult(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            permissionDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage("系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。")
                    .setPositiveButton("前往设置", new UnknownSourcesClickListener(this))
                    .setNegativeButton("拒绝", new DenyPermissionClickListener(this)).setCancelable(false).create();
            permissionDialog.show();
        } else {
            downloadUpdate();
        }
    }

    /** Downloads the new version's package; once it is complete, hands it to the system's installer. */
    public void downloadUpdate() {
        AndroidDownloadManager download = new AndroidDownloadManager(this, newVersion.optString("url"), newVersion.optString("file"));
        download.listener = new AndroidDownloadManager.DownloadListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloadComplete(String filePath, long downloadId) {
                Uri apk = FileProvider.getUriForFile(SplashActivity.this, getPackageName() + ".fileprovider", new File(filePath));
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            @Override
            public void onDownloadFailed(Throwable error) {
                onResult(null);
            }
        };
        download.startDownload();
    }

    public void copyAsset(String name) {
        File file = new File(MainApp.filesDir, name);
        if (file.exists()) return;
        try (InputStream in = getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static class DismissListener implements WelcomeDialog.DismissCallback {
        public final SplashActivity splashActivity;

        public DismissListener(SplashActivity splashActivity) {
            this.splashActivity = splashActivity;
        }
    }

    public interface UpdateCallback {
        void 更新结果反馈(boolean update);
    }
}
