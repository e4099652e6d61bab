package com.nordetor.mjxgnyyqsb.phonetic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PhonicsTest {
    private final LiveApp app = new LiveApp();

    /** The phonics steps of book 11 for a user of the test's own. */
    private String steps(int userId) throws Exception {
        MainApp.settings.userId = userId;
        String home = app.openBook(11);
        if (home.contains("btClose")) app.step("tap 关闭");
        return app.step("tap 自然拼读");
    }

    @Test
    public void stepPlaysItsCombinationsVideosAndLocksTheLaterOnes() throws Exception {
        String steps = steps(8201);
        assertTrue(steps, steps.contains("lvPindu ListView [3 rows]") && steps.contains("第一步 元音字母") && steps.contains("锁定"));
        assertFalse(steps, steps.contains("全部"));
        String grid = app.step("tap 第一步 元音字母");
        assertTrue(grid, grid.contains("gridView AutoRowHeightGridView [5 rows]") && grid.contains("tt_tv TextView \"a\""));
        assertTrue(grid, grid.contains("video_view VideoView [playing]"));
        String e = app.step("tap e");
        assertTrue(e, e.contains("tt_tv TextView \"e\"") && e.contains("video_view VideoView [playing]"));
        String full = app.step("tap 全屏");
        assertTrue(full, full.contains("FilmPlayOnActivity") && full.contains("video_title TextView \"e\""));
        app.step("back");
        String locked = app.step("tap o");
        assertTrue(locked, locked.contains("您尚未购买") && locked.contains("tt_tv TextView \"e\""));
        app.step("tap 关闭");
        // The first back may only hide the video's controls (shown when a video ends).
        if (app.step("back").contains("gridView")) app.step("back");
        String lockedStep = app.step("tap 第二步 辅音组合");
        assertTrue(lockedStep, lockedStep.contains("您尚未购买") && !lockedStep.contains("gridView"));
    }

    @Test
    public void boughtBookOpensEveryStepAndCombination() throws Exception {
        StandInServer.markPaid(8202, 11);
        String steps = steps(8202);
        assertFalse(steps, steps.contains("锁定"));
        String grid = app.step("tap 第二步 辅音组合");
        assertFalse(grid, grid.contains("锁定"));
        String ph = app.step("tap ph");
        assertTrue(ph, ph.contains("tt_tv TextView \"ph\"") && !ph.contains("您尚未购买"));
    }
}
