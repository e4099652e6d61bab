package com.nordetor.mjxgnyyqsb.words;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.host.Host;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class WordStudyTest {
    private final LiveApp app = new LiveApp();

    /** Book 11's word units for a user of the test's own (the stand-in keeps each user's scores and word book). */
    private String units(int userId) throws Exception {
        MainApp.settings.userId = userId;
        String home = app.openBook(11);
        if (home.contains("btClose")) app.step("tap 关闭");
        return app.step("tap 单词学习");
    }

    /** The word card of the given row of Unit 1 (free). */
    private String word(int userId, int row) throws Exception {
        units(userId);
        app.step("tap Unit 1");
        return app.step("tap #" + row);
    }

    @Test
    public void unitsShowTheirWordsAndALockedUnitAsksToBuy() throws Exception {
        String units = units(8101);
        assertTrue(units, units.contains("tvTitle TextView \"Unit 1\"") && units.contains("tvDonecount TextView \"0/6\""));
        assertTrue(units, units.contains("免费") && units.contains("ivLock"));
        String list = app.step("tap Unit 1");
        assertTrue(list, list.contains("lvWords ListView [6 rows]") && list.contains("tvWordcn TextView \"/həˈləʊ/int. 你好；喂\""));
        app.step("back");
        String locked = app.step("tap Unit 2");
        assertTrue(locked, locked.contains("您尚未购买") && locked.contains("btSelect Button \"购买\""));
        assertFalse(locked, locked.contains("lvWords"));
    }

    @Test
    public void boughtBookOpensItsLockedUnits() throws Exception {
        StandInServer.markPaid(8102, 11);
        units(8102);
        String list = app.step("tap Unit 2");
        assertTrue(list, list.contains("lvWords ListView [8 rows]") && list.contains("\"red\""));
    }

    @Test
    public void wordCardShowsExamplesSynonymNoteAndPhrases() throws Exception {
        String hello = word(8103, 0);
        assertTrue(hello, hello.contains("单词（第1/6个）") && hello.contains("Hello, I'm Sarah.") && hello.contains("你好，我是萨拉。"));
        String similar = app.step("tap (查看辨析)");
        assertTrue(similar, similar.contains("近义词辨析:hello / hi") && similar.contains("hi 更随便"));
        app.step("tap 返回");
        app.step("back");
        app.step("tap #3");
        String phrase = app.step("tap say goodbye(点击查看)");
        assertTrue(phrase, phrase.contains("tvTitle TextView \"say goodbye\"") && phrase.contains("说再见"));
    }

    @Test
    public void followReadingScoresTheRecording() throws Exception {
        word(8104, 0);
        String read = app.step("tap 继续");
        assertTrue(read, read.contains("读音（第1/6个）") && read.contains("点击录音，2秒后自动结束"));
        app.step("tap 点击录音");
        app.step("allow");
        String scored = app.step("wait 3000");
        assertTrue(scored, scored.contains("tvScore TextView \"得分：100.0\"") && scored.contains("本人最高得分：100.0"));
        word(8104, 0);
        String again = app.step("tap 继续");
        assertTrue(again, again.contains("本人最高得分：100.0"));
    }

    @Test
    public void aDeniedMicrophoneIsAskedForAgainOnTheNextTap() throws Exception {
        word(8106, 0);
        app.step("tap 继续");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        app.step("tap 点击录音");
        app.step("tap 去授权");
        app.step("deny");
        String again = app.step("tap 点击录音");
        assertTrue(again, again.contains("系统需要麦克风权限"));
    }

    @Test
    public void silentRecordingIsNotScored() throws Exception {
        word(8105, 0);
        app.step("tap 继续");
        Host.silentMicrophone(true);
        app.step("tap 点击录音");
        app.step("allow");
        String failed = app.step("wait 3000");
        assertTrue(failed, failed.contains("-5：打分失败，请重试。") && failed.contains("tvScore TextView \"得分：\""));
        assertFalse(failed, failed.contains("本人最高得分"));
    }

    @Test
    public void spellingScoresRightWrongAndPeekedAnswersAndKeepsTheBest() throws Exception {
        word(8106, 1);
        app.step("tap 继续");
        String write = app.step("tap 继续");
        assertTrue(write, write.contains("拼写（第2/6个）") && write.contains("tvWorden TextView \"_ _ \""));
        app.step("tap h");
        app.step("tap i");
        String right = app.step("tap 确定");
        assertTrue(right, right.contains("得分：100.0") && right.contains("本人最高得分：100.0"));
        app.step("tap 清空");
        app.step("tap h");
        app.step("tap h");
        String wrong = app.step("tap 确定");
        assertTrue(wrong, wrong.contains("得分：50.0") && wrong.contains("本人最高得分：100.0"));
        app.step("tap 清空");
        String peek = app.step("tap 点此偷看");
        assertTrue(peek, peek.contains("tvSpy TextView \"hi\""));
        app.step("tap h");
        app.step("tap i");
        String peeked = app.step("tap 确定");
        assertTrue(peeked, peeked.contains("得分：66.7"));
    }

    @Test
    public void lastWordsExerciseEndsTheUnitWithItsSummary() throws Exception {
        word(8107, 5);
        app.step("tap 继续");
        app.step("tap 继续");
        for (String letter : new String[]{"p", "e", "n", "c", "i", "l"}) app.step("tap " + letter);
        app.step("tap 确定");
        String exercise = app.step("tap 继续");
        assertTrue(exercise, exercise.contains("运用练习 6/6") && exercise.contains("“n. 铅笔”用英语说是 _____。"));
        assertTrue(exercise, exercise.contains("btNxt Button \"结束\""));
        String tip = app.step("tap 点击提示");
        assertTrue(tip, tip.contains("提示：这个单词以 p 开头，共 6 个字母。"));
        app.step("tap C. pencil");
        String summary = app.step("tap 结束");
        assertTrue(summary, summary.contains("掌握单词：0/6") && summary.contains("拼写得分：16") && summary.contains("运用得分：13"));
    }

    @Test
    public void wordBookKeepsTheAddedWordUntilItIsRemoved() throws Exception {
        word(8108, 0);
        String added = app.step("tap 加入单词本");
        assertTrue(added, added.contains("toast: 添加单词“hello”成功。"));
        app.step("back");
        app.step("back");
        app.step("back");
        String book = app.step("tap 单词本");
        assertTrue(book, book.contains("单词本（1/1页）") && book.contains("tvWord TextView \"hello\""));
        String card = app.step("tap #0");
        assertTrue(card, card.contains("单词本（第1/1个）") && card.contains("(来自：人教PEP版 三年级上册）"));
        String removed = app.step("tap 移出单词本");
        assertTrue(removed, removed.contains("toast: 移出单词“hello”成功。"));
        String empty = app.step("back");
        assertTrue(empty, empty.contains("您尚未添加单词到单词本。"));
    }
}
