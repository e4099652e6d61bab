package com.nordetor.mjxgnyyqsb;

import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFromTheLauncherToHomeWithNoBook() throws Exception {
        LiveApp app = new LiveApp();
        String consent = app.open();
        assertTrue(consent, consent.contains("欢迎使用"));
        app.step("tap 同意");
        app.step("tap 微信登录");
        app.step("tap cbAgree");
        app.step("tap 登录");
        String home = app.step("tap 微信账号授权");
        assertTrue(home, home.contains("请点击选择您的课本"));
        assertTrue(home, home.contains("您尚未选择课本"));
        assertTrue(home, home.contains("请选择年级和课本"));
    }

    @Test
    public void refusingTheConsentEndsTheApp() throws Exception {
        LiveApp app = new LiveApp();
        app.open();
        assertTrue(app.step("tap 不同意").contains("(the app has exited)"));
    }
}
