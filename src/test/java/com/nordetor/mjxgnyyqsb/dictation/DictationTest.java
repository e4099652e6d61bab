package com.nordetor.mjxgnyyqsb.dictation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {
    private final LiveApp app = new LiveApp();

    /** Book 11 (not bought: its unit 1 is free, 2 and 3 locked), past the purchase reminder, on the unit list. */
    @Before
    public void openUnits() throws Exception {
        app.openBook(11);
        app.step("tap 关闭");
        app.step("tap 听写助手");
    }

    private static File audio(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "book11/mp3/" + name);
    }

    @Test
    public void unitListTagsUnitsAndALockedUnitOpensThePurchasePrompt() throws Exception {
        String units = app.step("show");
        assertTrue(units, units.contains("tvUnitTitle TextView \"Hello!\"\n      tvUnitCn TextView \"你好\"\n      tvFree TextView \"免费\""));
        assertTrue(units, units.contains("tvUnitTitle TextView \"Look at me\"\n      tvUnitCn TextView \"看看我\"\n      tvUnittype TextView \"小学基础词\""));
        String prompt = app.step("tap Colours");
        assertTrue(prompt, prompt.contains("您尚未购买相应的学习内容") && !prompt.contains("课文纸质"));
    }

    @Test
    public void textPaperPlaysTheSentencesInTurnAndKeepsItsSettings() throws Exception {
        app.step("tap Hello!");
        String list = app.step("tap 课文纸质");
        assertTrue(list, list.contains("lvTextlist ListView [3 rows]") && list.contains("tvShowen TextView \"Hello!\" [selected]\n      tvTxtcn TextView \"你好！\""));
        assertTrue(audio("dt1101.wav").length() > 0);
        String first = app.step("tap 播放");
        assertTrue(first, first.contains("#0 [background shape_textview_p]\n      ivclickplay") && first.contains("btAction Button \"暂停\""));
        app.step("tap 暂停");
        app.step("set sbRepeat 0");
        app.step("set sbSpeed 17");
        app.step("tap 播放");
        // once each, at twice the speed, with no pause: the three sentences take 1.35 s
        String done = app.step("wait 1500");
        assertTrue(done, done.contains("btAction Button \"播放\"") && !done.contains("ivclickplay"));
        app.step("set sbInterval 2");
        app.step("back");
        app.step("tap Hello!");
        String again = app.step("tap 课文纸质");
        assertTrue(again, again.contains("读音间隔：2秒") && again.contains("重复次数：1次") && again.contains("语速：2.0 很快"));
        app.step("back");
        String home = app.step("back");
        assertTrue(home, home.contains("您听写了 Unit 1的课文。"));
    }

    @Test
    public void textOnlineChecksTheSentenceFilledFromTheTiles() throws Exception {
        app.step("tap Hello!");
        app.step("tap 课文在线");
        String nothing = app.step("tap 删除");
        assertTrue(nothing, nothing.contains("tvWorden TextView\n"));
        String blanks = app.step("tap 播放");
        assertTrue(blanks, blanks.contains("tvWorden TextView \"______\"") && blanks.contains("TextView \"!\""));
        app.step("tap 暂停");
        for (String tile : new String[]{"H", "e", "l", "l", "!"}) app.step("tap " + tile);
        String filled = app.step("tap o");
        assertTrue(filled, filled.contains("tvWorden TextView \"Hell!o\""));
        String checked = app.step("tap 确定");
        assertTrue(checked, checked.contains("tvWorden TextView \"Hell!o\" [#00FF00 0-4 #FF0000 4-6]"));
        app.step("tap 删除");
        app.step("tap 删除");
        app.step("tap o");
        String right = app.step("tap !");
        assertTrue(right, right.contains("tvWorden TextView \"Hello!\""));
        right = app.step("tap 确定");
        assertTrue(right, right.contains("tvWorden TextView \"Hello!\" [#00FF00 0-6]"));
        String original = app.step("tap 看原文");
        assertTrue(original, original.contains("tvShowen TextView \"你好！\"\n      tvTxtcn TextView \"Hello!\""));
    }

    @Test
    public void wordPaperPlaysTheUnitsWordsWithBothRecordings() throws Exception {
        app.step("tap Hello!");
        String list = app.step("tap 单词纸质");
        assertTrue(list, list.contains("lvWordlist ListView [5 rows]") && list.contains("tvShowen TextView \"ruler\" [selected]\n      tvPhonetic TextView \"/ˈruːlə/\" [selected]\n      tvTxtcn TextView \"尺子\""));
        assertTrue(audio("dtw_ruler.wav").length() > 0 && audio("dtw_ruler_s.wav").length() > 0);
        String playing = app.step("tap ruler");
        assertTrue(playing, playing.contains("#0 [background shape_textview_p]\n      ivclickplay") && playing.contains("btAction Button \"暂停\""));
        String stopped = app.step("tap 暂停");
        assertTrue(stopped, stopped.contains("btAction Button \"播放\"") && !stopped.contains("ivclickplay"));
    }

    @Test
    public void wordOnlineMarksAWrongLetterAndMovesOnWhenAllAreRight() throws Exception {
        app.step("tap Hello!");
        app.step("tap 单词在线");
        String blanks = app.step("tap 开始");
        assertTrue(blanks, blanks.contains("tvWorden TextView \"_ _ _ _ _ \""));
        app.step("tap 暂停");
        for (String tile : new String[]{"r", "u", "l", "e", "e"}) app.step("tap " + tile);
        String wrong = app.step("tap 确定");
        assertTrue(wrong, wrong.contains("tvWorden TextView \"r u l e e \" [#00FF00 0-8 #FF0000 8-10]"));
        app.step("tap 删除");
        app.step("tap r");
        String right = app.step("tap 确定");
        assertTrue(right, right.contains("tvWorden TextView \"r u l e r \" [#00FF00 0-10]"));
        String next = app.step("wait 900");
        assertTrue(next, next.contains("tvWorden TextView \"_ _ _ _ _ _ \"") && next.contains("#1 [background shape_textview_p]\n      ivclickplay"));
    }

    @Test
    public void aLevelWithoutWordsGivesTheAppsMessage() throws Exception {
        app.step("tap Hello!");
        app.step("tap 一级");
        app.step("tap 二级");
        app.step("tap 三级");
        String none = app.step("tap 单词纸质");
        assertTrue(none, none.contains("toast: 没有符合的单词。"));
        assertFalse(none, none.contains("tvShowen"));
    }
}
