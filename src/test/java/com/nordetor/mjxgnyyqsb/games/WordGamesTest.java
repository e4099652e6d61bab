package com.nordetor.mjxgnyyqsb.games;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.games.gameCross;
import com.nordetor.mjxgnyyqsb.columns.games.gameLink;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

/** 单词连连看 and 单词纵横 of book 11 (unit 1 free, units 2 and 3 locked), played as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class WordGamesTest {
    private final LiveApp app = new LiveApp();

    @Before
    public void noOrders() {
        StandInServer.reset();
    }

    /** Opens the level list of a game; an unbought book first shows the purchase prompt, which is closed. */
    private String levels(String game) throws Exception {
        String home = app.openBook(11);
        if (home.contains("btClose")) app.step("tap 关闭");
        app.step("tap llGames");
        return app.step("tap " + game);
    }

    @Test
    public void linkGameMatchedToTheEndIsRecordedAndNextLockedUnitAsksToBuy() throws Exception {
        levels("单词连连看");
        app.step("tap #0");
        List<gameLink.CardItem> pairs = faceUp(((gameLink) screen()).cards);
        app.step("tap " + pairs.get(0).frontText);
        String wrong = app.step("tap " + pairs.get(1).backText);
        app.step("wait 600");
        String end = "";
        for (gameLink.CardItem pair : pairs) {
            app.step("tap " + pair.frontText);
            end = app.step("tap " + pair.backText);
        }
        int total = pairs.size();
        String rate = String.format(Locale.ROOT, "正确率  %.2f%%", 100.0 * total / (total + 1));
        assertTrue(end, end.contains("== dialog") && end.contains("tvRate TextView \"" + rate + "\"") && end.contains("下一关"));
        String list = app.step("tap 下一关");
        assertTrue(list, list.contains("btSelect Button \"购买\""));
        assertTrue(list, list.matches("(?s).*tvTitle TextView \"Unit 1\"\\s+tvRate TextView \"" + 100 * total / (total + 1)
                + "%\"\\s+tvTime TextView \"0'\\d+\"\".*"));
        assertTrue(wrong, wrong.contains("正确率  0.00%"));
    }

    @Test
    public void levelModeGoesOnToTheNextLevelAndEndsWhenTimeRunsOut() throws Exception {
        StandInServer.markPaid(0, 11);
        levels("单词连连看");
        String board = app.step("tap 连续闯关");
        assertTrue(board, board.contains("第1关  剩下  --"));
        String end = "";
        for (gameLink.CardItem pair : faceUp(((gameLink) screen()).cards)) {
            app.step("tap " + pair.frontText);
            end = app.step("tap " + pair.backText);
        }
        assertTrue(end, end.contains("您一共连过了1关!"));
        board = app.step("tap 下一关");
        assertTrue(board, board.contains("第2关  剩下  --"));
        app.step("tap " + ((gameLink) screen()).cards.get(0).frontText);
        // level 2 has 60 s · 95 % of time (121's parameters)
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(57_100));
        end = app.step("show");
        assertTrue(end, end.contains("您一共连过了2关!") && !end.contains("下一关"));
        String list = app.step("tap 返回");
        assertTrue(list, list.contains("已连过2关") && list.contains("总正确率100%"));
    }

    @Test
    public void crosswordWithWrongLettersFailsAndSolvedAfterRetryWins() throws Exception {
        levels("单词纵横");
        String board = app.step("tap #0");
        List<TextView> slots = slots();
        assertTrue(board, slots.size() >= 2 && board.contains("_" + slots.size() + " TextView"));
        // the first two slots get each other's letters where they differ
        String first = letter(slots.get(0));
        int other = 1;
        while (other < slots.size() && letter(slots.get(other)).equals(first)) other++;
        String end = "";
        for (TextView slot : slots) {
            String put = slot == slots.get(0) ? letter(slots.get(other)) : slot == slots.get(other) ? first : letter(slot);
            end = app.step(dragTo(put));
        }
        int right = slots.size() - 2;
        assertTrue(end, end.contains("== dialog") && end.contains(String.format(Locale.ROOT, "正确率  %.2f%%", 100.0 * right / slots.size())));
        String list = app.step("tap 返回");
        assertTrue(list, list.contains("tvRate TextView \"" + 100 * right / slots.size() + "%\""));

        app.step("tap #0");
        slots = slots();
        String wrong = app.step(dragTo(other(slots)));
        String retried = app.step("tap 重来");
        assertTrue(wrong, wrong.contains("正确率  0.00%"));
        assertTrue(retried, retried.contains("正确率  --") && retried.contains("_" + slots.size() + " TextView"));
        for (TextView slot : slots) end = app.step(dragTo(letter(slot)));
        assertTrue(end, end.contains("正确率  100.00%") && end.contains("下一关"));
        list = app.step("tap 返回");
        assertTrue(list, list.contains("tvRate TextView \"100%\""));
    }

    @Test
    public void lockedLevelsAskToBuy() throws Exception {
        levels("单词纵横");
        String prompt = app.step("tap #1");
        assertTrue(prompt, prompt.contains("btSelect Button \"购买\"") && prompt.contains("== dialog"));
        app.step("tap 关闭");
        prompt = app.step("tap 连续闯关");
        assertTrue(prompt, prompt.contains("btSelect Button \"购买\""));
        assertFalse(prompt, prompt.contains("剩下"));
    }

    private static MainActivity activity() {
        return (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
    }

    private static Object screen() {
        return activity().uiState;
    }

    /** One tile of each pair. */
    private static List<gameLink.CardItem> faceUp(List<gameLink.CardItem> cards) {
        List<gameLink.CardItem> pairs = new ArrayList<>();
        for (gameLink.CardItem card : cards) if (card.faceUp) pairs.add(card);
        return pairs;
    }

    /** The crossword's empty cells in screen order (rows top down), which the screen numbers _1, _2, ... */
    private static List<TextView> slots() {
        gameCross cross = (gameCross) screen();
        List<TextView> slots = new ArrayList<>();
        for (int r = 0; r < cross.crossItemLayout.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) cross.crossItemLayout.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) ((ViewGroup) row.getChildAt(c)).getChildAt(0);
                if (cell.getTag() instanceof gameCross.CellTag && ((gameCross.CellTag) cell.getTag()).state == 1) slots.add(cell);
            }
        }
        return slots;
    }

    private static String letter(TextView slot) {
        return ((gameCross.CellTag) slot.getTag()).letter;
    }

    /** A letter in the tray that the first slot does not take. */
    private static String other(List<TextView> slots) {
        for (TextView slot : slots) if (!letter(slot).equals(letter(slots.get(0)))) return letter(slot);
        throw new AssertionError("every slot takes the same letter");
    }

    /** Drags the tray's piece of the letter (the last one on screen: the tray is under the grid) to the first empty cell. */
    private String dragTo(String letter) throws Exception {
        String screen = app.step("show");
        int count = screen.split("TextView \"" + letter + "\"\n", -1).length - 1;
        return "drag " + letter + "@" + count + " to _1";
    }
}
