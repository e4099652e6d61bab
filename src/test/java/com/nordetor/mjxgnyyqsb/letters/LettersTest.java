package com.nordetor.mjxgnyyqsb.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import app.consent.ResourceTables;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LettersTest {
    private final LiveApp app = new LiveApp();

    /** Home of book 11 for a user of the test's own, then the tile. */
    private String tile(int userId, String title) throws Exception {
        MainApp.settings.userId = userId;
        String home = app.openBook(11);
        if (home.contains("btClose")) app.step("tap 关闭");
        return app.step("tap " + title);
    }

    /** Bytes of the clip of a letter in a group of Letter.data (ResourceTables.sampleOffsets). */
    private static int clip(int group, char letter) {
        int i = 26 * group + letter - 'A';
        return ResourceTables.sampleOffsets[i + 1] - ResourceTables.sampleOffsets[i];
    }

    @Test
    public void letterWordSpellsItselfThenRecordsAndScores() throws Exception {
        String units = tile(9101, "趣学字母");
        assertTrue(units, units.contains("字母 Aa") && units.contains("字母 Cc") && !units.contains("字母 Dd"));
        app.step("tap 字母 Aa");
        String words = app.step("wait 500");
        assertTrue(words, words.contains("gvWords AutoRowHeightGridView [3 rows]") && words.contains("apple"));
        String letter = app.step("tap A");
        assertTrue(letter, letter.contains("vvBrush") && letter.contains("ivPlayVideo ImageView"));
        app.step("tap 返回");
        String apple = app.step("tap apple");
        assertTrue(apple, apple.contains("tvWorden TextView \"apple\"") && apple.contains("n. 苹果") && !apple.contains("vvBrush"));
        // The word's first audio spells it from Letter.data (inner letters group 2, the last one group 3) first.
        File spelled = new File(MainApp.filesDir + "/TempLetter");
        assertEquals(clip(2, 'A') + 2 * clip(2, 'P') + clip(2, 'L') + clip(3, 'E'), spelled.length());
        app.step("wait 2500");
        String panel = app.step("tap 继续");
        assertTrue(panel, panel.contains("点击录音，2秒后自动结束") && panel.contains("btNxt Button \"下一个\""));
        app.step("tap 点击录音");
        app.step("allow");
        String scored = app.step("wait 3000");
        assertTrue(scored, scored.contains("tvScore TextView \"得分：100.0\"") && scored.contains("正在播放您的录音。"));
        // ant's audio is lost: its page plays nothing, neither apple's audio nor a spelling of ant before it.
        assertTrue(new File(MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/l5090103.wav").delete());
        String next = app.step("tap 下一个");
        assertTrue(next, next.contains("tvWorden TextView \"ant\"") && next.contains("btNxt Button \"继续\""));
        assertEquals(clip(2, 'A') + 2 * clip(2, 'P') + clip(2, 'L') + clip(3, 'E'), spelled.length());
    }

    @Test
    public void lockedLetterUnitAsksToBuyAndAnEmptyUnitSaysSo() throws Exception {
        tile(9102, "趣学字母");
        String locked = app.step("tap 字母 Bb");
        assertTrue(locked, locked.contains("您尚未购买") && !locked.contains("gvWords"));
        app.step("tap 关闭");
        String empty = app.step("tap 字母 Cc");
        assertTrue(empty, empty.contains("tvTitle TextView \"数据整理中...\"") && empty.contains("gvWords AutoRowHeightGridView [0 rows]"));
    }

    @Test
    public void letterInductionPlaysTheLetterFullScreenAndLocksTheFourth() throws Exception {
        String letters = tile(9103, "字母入门");
        assertTrue(letters, letters.contains("tt_tv TextView \"Aa\"") && letters.contains("gridView AutoRowHeightGridView [26 rows]"));
        String second = app.step("tap Bb");
        assertTrue(second, second.contains("tt_tv TextView \"Bb\""));
        String locked = app.step("tap Dd");
        assertTrue(locked, locked.contains("您尚未购买") && locked.contains("tt_tv TextView \"Bb\""));
        app.step("tap 关闭");
        String full = app.step("tap 全屏");
        assertTrue(full, full.contains("== FilmPlayOnActivity") && full.contains("\"Bb\""));
    }

    @Test
    public void abdcReadsSpellsAndLevelsWordsUntilNoneIsLeft() throws Exception {
        StandInServer.markPaid(9104, 11);
        tile(9104, "爱背单词");
        app.step("tap Hello!");
        app.step("tap Colours");
        app.step("tap 没背过");
        String chosen = app.step("tap 有印象");
        assertTrue(chosen, chosen.contains("您已经选择了14个单词。"));
        String hello = app.step("tap 开始背单词");
        assertTrue(hello, hello.contains("爱背单词（第1/14个）") && hello.contains("tvWorden TextView \"hello\"")
                && hello.contains("tvWordcn TextView \"int. 你好；喂\"") && hello.contains("/həˈləʊ/"));
        app.step("tap 读");
        app.step("tap 点击录音");
        app.step("allow");
        String read = app.step("wait 3000");
        assertTrue(read, read.contains("tvScore TextView \"得分：100.0\""));
        app.step("tap 返回");
        String spell = app.step("tap 拼");
        assertTrue(spell, spell.contains("tvWorden TextView \"_ _ _ _ _ \"") && spell.contains("tvWordcn TextView \"int. 你好；喂\""));
        for (String letter : new String[]{"h", "e", "l", "l", "o"}) app.step("tap " + letter);
        String right = app.step("tap 确定");
        assertTrue(right, right.contains("tvWorden TextView \"h e l l o \" [#00FF00 0-10]"));
        app.step("tap 删除");
        app.step("tap h");
        String wrong = app.step("tap 确定");
        assertTrue(wrong, wrong.contains("\"h e l l h \" [#00FF00 0-8 #FF0000 8-10]"));
        app.step("tap 返回");
        String hi = app.step("tap 3");
        assertTrue(hi, hi.contains("爱背单词（第2/14个）") && hi.contains("\"hi\""));
        String name = app.step("tap 1");
        assertTrue(name, name.contains("爱背单词（第3/14个）") && name.contains("\"name\""));
        String goodbye = app.step("tap 5");
        assertTrue(goodbye, goodbye.contains("爱背单词（第3/13个）") && goodbye.contains("\"goodbye\""));
        // Only the word set to 有印象 (hi) is at that level now: setting it to 很熟悉 ends the list.
        app.step("tap ivBack");
        app.step("tap Hello!");
        String count = app.step("tap 有印象");
        assertTrue(count, count.contains("您已经选择了1个单词。"));
        String one = app.step("tap 开始背单词");
        assertTrue(one, one.contains("爱背单词（第1/1个）") && one.contains("\"hi\""));
        String done = app.step("tap 5");
        assertTrue(done, done.contains("恭喜背完所有单词！") && done.contains("lvUnitlist"));
        // The levels are kept by the server: after a restart, Hello! has 2 of its 6 words at 很熟悉 (name, hi).
        LiveApp again = new LiveApp();
        if (again.openBook(11).contains("btClose")) again.step("tap 关闭");
        String units = again.step("tap 爱背单词");
        assertTrue(units, units.contains("\"2/6\""));
    }

    @Test
    public void abdcSettingsTurnTheLetterSoundsOff() throws Exception {
        tile(9106, "爱背单词");
        app.step("tap Hello!");
        app.step("tap 没背过");
        String hello = app.step("tap 开始背单词");
        assertTrue(hello, hello.contains("tvWorden TextView \"hello\" [#00FF00"));
        String settings = app.step("tap ivMenu");
        assertTrue(settings, settings.contains("swLetterSound") && settings.contains("swWordAnimate"));
        app.step("tap 字母读音");
        app.step("tap 确定");
        String hi = app.step("tap 1");
        assertTrue(hi, hi.contains("tvWorden TextView \"hi\"") && !hi.contains("\"hi\" [#00FF00"));
    }

    @Test
    public void abdcUnitsTakenOutOfAllKeepTheOthers() throws Exception {
        StandInServer.markPaid(9107, 11);
        tile(9107, "爱背单词");
        app.step("tap 没背过");
        app.step("tap 有印象");
        String all = app.step("tap 全部单元");
        assertTrue(all, all.contains("您已经选择了21个单词。"));
        String others = app.step("tap Hello!"); // its 6 words go, the other units' stay
        assertTrue(others, others.contains("您已经选择了15个单词。"));
    }

    @Test
    public void abdcWithoutWordsAtTheChosenLevelsDoesNotStart() throws Exception {
        tile(9105, "爱背单词");
        String locked = app.step("tap Colours");
        assertTrue(locked, locked.contains("您尚未购买"));
        app.step("tap 关闭");
        app.step("tap Hello!");
        String none = app.step("tap 开始背单词");
        assertTrue(none, none.contains("您没有勾选要背的单词类别。") && !none.contains("btRead"));
        app.step("tap 很熟悉");
        none = app.step("tap 开始背单词");
        assertTrue(none, none.contains("您所选的单元里已经没有很熟悉的单词了！") && !none.contains("btRead"));
    }
}
