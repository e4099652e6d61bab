package com.nordetor.mjxgnyyqsb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.BookApi;
import standin.StandInServer;

/** The update prompt at start: Serve/appinfo names the newest version (the data set's is the app's own, 100005). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private LiveApp app = new LiveApp();

    @After
    public void installPermissionOff() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @Test
    public void onlyANewerVersionIsOfferedAndCancelGoesOnToHome() throws Exception {
        BookApi.announce(100005, "当前版本。", 1);
        assertFalse(app.openBook(11).contains("tvDetail"));
        BookApi.announce(100006, "修正了已知问题。", 1);
        app = new LiveApp();
        String prompt = app.openBook(11);
        assertTrue(prompt, prompt.contains("tvDetail TextView \"修正了已知问题。\"") && prompt.contains("btCancel Button \"取消\""));
        String home = app.step("tap 取消");
        assertTrue(home, home.contains("== MainActivity") && home.contains("tvBarTitle TextView \"人教PEP版 三年级上册\""));
    }

    @Test
    public void updateAsksForTheInstallPermissionThenDownloadsAndInstalls() throws Exception {
        BookApi.announce(100006, "必须更新。", 2);
        String prompt = app.openBook(11);
        assertFalse(prompt, prompt.contains("btCancel"));
        String asked = app.step("tap 更新");
        assertTrue(asked, asked.contains("button1 Button \"前往设置\"") && asked.contains("button2 Button \"拒绝\""));
        String installing = app.step("tap 前往设置");
        assertTrue(installing, installing.contains("act=android.settings.MANAGE_UNKNOWN_APP_SOURCES dat=package:"));
        assertTrue(installing, installing.contains("act=android.intent.action.VIEW dat=content://com.nordetor.mjxgnyyqsb.fileprovider/")
                && installing.contains("typ=application/vnd.android.package-archive"));
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        assertArrayEquals(StandInServer.data("files/update.apk"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void withTheInstallPermissionUpdateDownloadsAtOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        BookApi.announce(100006, "修正了已知问题。", 1);
        app.openBook(11);
        String installing = app.step("tap 更新");
        assertTrue(installing, installing.contains("typ=application/vnd.android.package-archive") && !installing.contains("前往设置"));
    }

    @Test
    public void refusingTheInstallPermissionEndsTheApp() throws Exception {
        BookApi.announce(100006, "修正了已知问题。", 1);
        app.openBook(11);
        app.step("tap 更新");
        String refused = app.step("tap 拒绝");
        assertTrue(refused, refused.contains("toast: 您拒绝了权限申请，无法使用应用。") && refused.contains("(the app has exited)"));
    }
}
