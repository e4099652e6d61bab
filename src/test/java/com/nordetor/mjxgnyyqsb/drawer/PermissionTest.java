package com.nordetor.mjxgnyyqsb.drawer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** None of the drawer's pages records: the microphone is asked as a recording page asks, BaseActivity.requestPermissions on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final List<int[]> results = new ArrayList<>();
    private final LiveApp app = new LiveApp();

    @Before
    public void openHome() throws Exception {
        app.openBook(11);
        app.step("tap 关闭");
    }

    private String ask(String permission) throws Exception {
        MainActivity activity = (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
        activity.requestPermissions(7, (requestCode, grantResults) -> results.add(grantResults), permission);
        return app.step("show");
    }

    @Test
    public void grantedMicrophoneGoesOn() throws Exception {
        assertTrue(ask(Manifest.permission.RECORD_AUDIO).contains("permission asked: android.permission.RECORD_AUDIO"));
        app.step("allow");
        assertEquals(1, results.size());
        assertArrayEquals(new int[]{0}, results.get(0));
        // asked again once granted, it goes on at once
        ask(Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new int[]{0}, results.get(1));
    }

    @Test
    public void deniedMicrophoneReportsAnEmptyResult() throws Exception {
        // the user said no before without "don't ask again"
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        String rationale = ask(Manifest.permission.RECORD_AUDIO);
        assertTrue(rationale, rationale.contains("系统需要麦克风权限，才能完成录音功能。"));
        app.step("tap 去授权");
        String after = app.step("deny");
        assertEquals(1, results.size());
        assertArrayEquals(new int[]{}, results.get(0));
        assertFalse(after, after.contains("前往设置界面"));
    }

    @Test
    public void permanentDenialOffersTheSettingsDialog() throws Exception {
        ask(Manifest.permission.RECORD_AUDIO);
        String settings = app.step("deny");
        assertTrue(settings, settings.contains("需要手动设置权限"));
        assertTrue(settings, settings.contains("系统需要麦克风权限"));
        assertTrue(settings, settings.contains("前往设置界面"));
        assertTrue(results.isEmpty());
    }

    @Test
    public void settingsDialogWithoutARationaleUsesTheFallbackText() throws Exception {
        ask(Manifest.permission.CAMERA);
        String settings = app.step("deny");
        assertTrue(settings, settings.contains("没有这项权限，此功能无法使用。"));
        assertFalse(settings, settings.contains("null"));
    }
}
