package com.nordetor.mjxgnyyqsb.huiben;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.host.Host;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** 绘本故事 of book 11: the free picture book "Mimi the Cat" and the locked "A Colourful Day", used as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PictureBookTest {
    private final LiveApp app = new LiveApp();

    /** The picture books of book 11; an unbought book first shows the purchase prompt, which is closed. */
    private String books() throws Exception {
        String home = app.openBook(11);
        if (home.contains("btClose")) app.step("tap 关闭");
        return app.step("tap 绘本故事");
    }

    /** The word list of the free picture book. */
    private String words() throws Exception {
        books();
        app.step("tap #0");
        return app.step("tap llMenu");
    }

    @Test
    public void freeBookIsReadPageByPageAndARecordedLineGetsItsStars() throws Exception {
        String books = books();
        assertTrue(books, books.contains("gvHBbook AutoRowHeightGridView [2 rows]"));
        String page1 = app.step("tap #0");
        assertTrue(page1, page1.contains("tvTitle TextView \"Hello, Mimi/3\"") && page1.contains("tv1 TextView \"Hello! I am Mimi.\"")
                && page1.contains("tv2 TextView \"你好！我是咪咪。\""));
        String page2 = app.step("set vpHBMain 1");
        assertTrue(page2, page2.contains("tvTitle TextView \"Mimi's friends/3\"") && page2.contains("tv1 TextView \"Bob is a dog.\""));
        assertFalse(page2, page2.contains("iv_s4"));
        app.step("tap record_iv");
        app.step("allow");
        String scored = app.step("wait 3500");
        assertTrue(scored, scored.contains("iv_s4 ImageView") && scored.contains("iv_s6 ImageView") && scored.contains("hf_iv ImageView"));
        assertFalse(scored, scored.contains("iv_s1 ImageView"));
        app.step("tap hf_iv");
        String last = app.step("set vpHBMain 2");
        assertTrue(last, last.contains("tvTitle TextView \"Goodbye/3\"") && last.contains("btWordlist Button \"单词列表\""));
        String list = app.step("tap 单词列表");
        assertTrue(list, list.contains("lvWordlist ListView [6 rows]"));
    }

    @Test
    public void silentLineGetsOneStar() throws Exception {
        books();
        app.step("tap #0");
        Host.silentMicrophone(true);
        app.step("tap record_iv");
        app.step("allow");
        String scored = app.step("wait 3500");
        assertTrue(scored, scored.contains("iv_s4 ImageView") && scored.contains("iv_s1 ImageView") && scored.contains("iv_s2 ImageView"));
        assertFalse(scored, scored.contains("iv_s5 ImageView"));
    }

    @Test
    public void twoWordsAreLearnedThroughReadingAndSpelling() throws Exception {
        String list = words();
        assertTrue(list, list.contains("lvWordlist ListView [6 rows]") && list.contains("tv3 TextView \"n. 猫\""));
        String cat = app.step("tap 学习");
        assertTrue(cat, cat.contains("趣背单词（第1/6个）") && cat.contains("tvWorden TextView \"cat\""));
        String read = app.step("tap 继续");
        assertTrue(read, read.contains("单词读音（第1/6个）") && read.contains("点击录音，2秒后自动结束"));
        app.step("tap rlRecord");
        app.step("allow");
        String scored = app.step("wait 3000");
        assertTrue(scored, scored.contains("tvScore TextView \"得分：100.0\""));
        String write = app.step("tap 继续");
        assertTrue(write, write.contains("单词拼写（第1/6个）") && write.contains("tvWorden TextView \"_ _ _ \""));
        for (String letter : new String[]{"c", "a", "t"}) app.step("tap " + letter);
        String right = app.step("tap 确定");
        assertTrue(right, right.contains("得分：100.0"));
        String dog = app.step("tap 下一个");
        assertTrue(dog, dog.contains("趣背单词（第2/6个）") && dog.contains("tvWorden TextView \"dog\""));
        app.step("tap 继续");
        app.step("tap 继续");
        for (String letter : new String[]{"d", "o", "o"}) app.step("tap " + letter);
        String wrong = app.step("tap 确定");
        assertTrue(wrong, wrong.contains("得分：66.7"));
    }

    @Test
    public void matchingGameWithAWrongPairEndsWithItsRateAndPlaysAgain() throws Exception {
        words();
        String board = app.step("tap 游戏");
        assertTrue(board, board.contains("正确率  --") && board.contains("TextView \"n. 朋友\""));
        app.step("tap cat");
        String wrong = app.step("tap n. 狗");
        assertTrue(wrong, wrong.contains("正确率  0.00%"));
        app.step("wait 600");
        String[][] pairs = {{"cat", "n. 猫"}, {"dog", "n. 狗"}, {"hello", "int. 你好"}, {"friend", "n. 朋友"},
                {"little", "adj. 小的"}, {"goodbye", "int. 再见"}};
        String end = "";
        for (String[] pair : pairs) {
            app.step("tap " + pair[0]);
            end = app.step("tap " + pair[1]);
        }
        assertTrue(end, end.contains("== dialog") && end.contains("tvRate TextView \"正确率  85.71%\"") && end.contains("我还要玩"));
        String again = app.step("tap 我还要玩");
        assertTrue(again, again.contains("正确率  --") && again.contains("TextView \"cat\""));
        String list = app.step("tap ivBack");
        assertTrue(list, list.contains("lvWordlist"));
    }

    @Test
    public void secondBookAsksToBuyUntilTheTextbookIsBought() throws Exception {
        books();
        String locked = app.step("tap #1");
        assertTrue(locked, locked.contains("您尚未购买") && locked.contains("btSelect Button \"购买\""));
        assertFalse(locked, locked.contains("vpHBMain"));
        StandInServer.markPaid(0, 11);
        books();
        String bought = app.step("tap #1");
        assertTrue(bought, bought.contains("tvTitle TextView \"Red and blue/1\"") && bought.contains("The sky is blue."));
    }
}
