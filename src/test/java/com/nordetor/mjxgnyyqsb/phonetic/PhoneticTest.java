package com.nordetor.mjxgnyyqsb.phonetic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.host.Host;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PhoneticTest {
    private final LiveApp app = new LiveApp();

    @After
    public void microphoneOn() {
        Host.silentMicrophone(false);
    }

    /** The phonetic symbols of book 11 for a user of the test's own. */
    private String symbols(int userId) throws Exception {
        MainApp.settings.userId = userId;
        String home = app.openBook(11);
        if (home.contains("btClose")) app.step("tap 关闭");
        return app.step("tap 国际音标");
    }

    /** 练一练 of the free vowel /iː/, reached through its lesson and 跟我读. */
    private String follow(int userId) throws Exception {
        symbols(userId);
        app.step("tap /iː/");
        app.step("tap 跟我读");
        return app.step("tap 练一练");
    }

    private static int marks(String screen) {
        return screen.split("ivSelect ImageView", -1).length - 1;
    }

    @Test
    public void freeVowelOpensItsLessonAndFollowReading() throws Exception {
        symbols(8301);
        String lesson = app.step("tap /iː/");
        assertTrue(lesson, lesson.contains("tvTitle TextView \"/iː/\""));
        assertTrue(lesson, lesson.contains("lvExamples ListView [2 rows]") && lesson.contains("I see a sheep."));
        String read = app.step("tap 跟我读");
        assertTrue(read, read.contains("lvPhonetic ListView [3 rows]") && read.contains("\"sheep\""));
        String back = app.step("tap Navigate up");
        assertTrue(back, back.contains("lvExamples"));
    }

    @Test
    public void recordingIsScoredAsStarsAndPlayedBack() throws Exception {
        String follow = follow(8302);
        assertTrue(follow, follow.contains("lvPhoneticFollow ListView [2 rows]") && !follow.contains("iv_s4"));
        app.step("tap fayin_iv");
        String recording = app.step("allow");
        assertTrue(recording, recording.contains("录音中…"));
        String scored = app.step("wait 3000");
        assertTrue(scored, scored.contains("iv_s4") && scored.contains("iv_s5") && scored.contains("iv_s6"));
        assertFalse(scored, scored.contains("iv_s1") || scored.contains("录音中…"));
        assertTrue(scored, scored.contains("hf_iv"));
    }

    /** A silent recording fails its score, which counts as 0. */
    @Test
    public void silentRecordingGetsOneStar() throws Exception {
        follow(8303);
        Host.silentMicrophone(true);
        app.step("tap fayin_iv");
        app.step("allow");
        String scored = app.step("wait 3000");
        assertTrue(scored, scored.contains("iv_s4") && scored.contains("iv_s1") && scored.contains("iv_s2"));
        assertFalse(scored, scored.contains("iv_s5") || scored.contains("iv_s6"));
    }

    @Test
    public void exerciseMarksRightAndWrongThenSayFastReturnsHome() throws Exception {
        follow(8304);
        String question = app.step("tap 继续");
        assertTrue(question, question.contains("哪个单词含有 /iː/？") && !question.contains("ivSelect"));
        String right = app.step("tap sheep");
        // Once answered, the right option shows its mark, and so does a wrong option only when it was picked.
        assertTrue(right, marks(right) == 1 && right.contains("tvSelect2 TextView \"含有 /iː/\""));
        String next = app.step("tap 看谁说的快");
        assertTrue(next, next.contains("听一听，选出含有 /iː/ 的单词"));
        String wrong = app.step("tap hat");
        assertTrue(wrong, marks(wrong) == 2);
        String sayFast = app.step("tap 看谁说的快");
        assertTrue(sayFast, sayFast.contains("sheep, tea, sheep and tea!"));
        app.step("tap #0");
        String home = app.step("tap 回到主页");
        assertTrue(home, home.contains("tv_50435"));
    }

    @Test
    public void lockedSymbolOpensThePurchasePrompt() throws Exception {
        String symbols = symbols(8305);
        String locked = app.step("tap /æ/");
        assertTrue(locked, locked.contains("您尚未购买") && !locked.contains("lvExamples"));
        app.step("tap 关闭");
        String consonants = app.step("tap 辅音");
        assertTrue(consonants, consonants.contains("tv_50446") && consonants.contains("锁定"));
        String free = app.step("tap /t/");
        assertTrue(free, free.contains("lvExamples") && free.contains("ten"));
    }

    @Test
    public void boughtBookOpensEverySymbol() throws Exception {
        StandInServer.markPaid(8306, 11);
        String symbols = symbols(8306);
        assertFalse(symbols, symbols.contains("锁定"));
        String lesson = app.step("tap /æ/");
        assertTrue(lesson, lesson.contains("lvExamples") && lesson.contains("cat"));
    }

    @Test
    public void introductionPlaysItsVideo() throws Exception {
        symbols(8307);
        String intro = app.step("tap 介绍");
        assertTrue(intro, intro.contains("play_iv"));
        String playing = app.step("tap play_iv");
        assertTrue(playing, playing.contains("video_view VideoView") && !playing.contains("play_iv"));
        String home = app.step("tap 回到主页");
        assertTrue(home, home.contains("tv_50435"));
    }
}
