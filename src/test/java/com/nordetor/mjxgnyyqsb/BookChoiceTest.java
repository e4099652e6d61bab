package com.nordetor.mjxgnyyqsb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookChoiceTest {
    @Test
    public void chosenBookIsSavedAndHomeShowsItsTitleAndTiles() throws Exception {
        LiveApp app = new LiveApp();
        app.open();
        app.step("tap 同意");
        app.step("tap 微信登录");
        app.step("tap cbAgree");
        app.step("tap 登录");
        app.step("tap 微信账号授权");
        app.step("tap 确认");
        String books = app.step("tap 小学英语");
        assertTrue(books, books.contains("人教PEP版 三年级下册"));
        app.step("tap 人教PEP版 三年级下册");
        String home = app.step("tap 确认");
        assertTrue(home, home.contains("tvBarTitle TextView \"人教PEP版 三年级下册\""));
        assertTrue(home, home.contains("单词学习") && home.contains("重点句型"));
        assertFalse(home, home.contains("课文点读"));
        assertTrue(home, home.contains("当前课本"));
    }

    @Test
    public void serverErrorIsShownAsItsMessage() throws Exception {
        String home = new LiveApp().openBook(99);
        assertTrue(home, home.contains("toast: 没有这本课本：99"));
    }
}
