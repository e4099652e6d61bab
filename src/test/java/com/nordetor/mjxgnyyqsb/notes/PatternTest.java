package com.nordetor.mjxgnyyqsb.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.pattern.patternMain;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** 重点句型 of book 11 (notes.json: unit 1 free with three sentences, the second with a follow video; units 2, 3 locked). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PatternTest {
    private final LiveApp app = new LiveApp();

    private String units() throws Exception {
        if (app.openBook(11).contains("btClose")) app.step("tap 关闭");
        return app.step("tap 重点句型");
    }

    /** The follow reading of unit 1's second sentence. */
    private String follow() throws Exception {
        units();
        app.step("tap Unit 1 Hello!");
        app.step("tap What's your name?");
        return app.step("tap 继续");
    }

    /** The screen once it shows the text, looked at every half second for up to ten seconds. */
    private String waitFor(String text) throws Exception {
        String screen = app.step("wait 500");
        for (int i = 0; i < 20 && !screen.contains(text); i++) screen = app.step("wait 500");
        return screen;
    }

    @Test
    public void sentencePlaysIsScoredAndLeadsToTheNext() throws Exception {
        units();
        String list = app.step("tap Unit 1 Hello!");
        assertTrue(list, list.contains("tvShowen TextView \"Hello, I'm Sarah.\"") && list.contains("tvTxtcn TextView \"再见！\""));
        String sentence = app.step("tap Hello, I'm Sarah.");
        assertTrue(sentence, sentence.contains("tvnotes TextView \"I'm = I am\"") && sentence.contains("btNxt Button \"下一个\""));
        patternMain page = (patternMain) ((MainActivity) MainApp.activityStack.get(MainActivity.class.getName())).uiState;
        assertEquals(R.id.ivAudio0, page.lastClickedId);
        assertTrue(new File(MainApp.filesDir + "/book11/pattern/p1.wav").length() > 0);
        app.step("tap 点击录音");
        app.step("allow");
        String scored = app.step("wait 4000");
        assertTrue(scored, scored.contains("tvScore TextView \"得分：100.0\""));
        String next = app.step("tap 下一个");
        assertTrue(next, next.contains("tvWorden TextView \"What's your name?\"") && next.contains("btNxt Button \"继续\""));
        app.step("tap 上一个");
        app.step("tap 下一个");
        app.step("tap 继续");
        app.step("back");
        app.step("back");
        app.step("tap Goodbye!");
        String last = app.step("tap 返回列表");
        assertTrue(last, last.contains("lvSectionlist ListView [3 rows]"));
    }

    @Test
    public void followReadsTheVideoWithTheChangedSettings() throws Exception {
        String follow = follow();
        assertTrue(follow, follow.contains("vvVideo VideoView [playing]") && follow.contains("tvWordcn TextView \"你叫什么名字？\""));
        app.step("tap 设置");
        app.step("tap 英");
        app.step("tap 循环");
        String set = app.step("tap 确定");
        assertFalse(set, set.contains("你叫什么名字？"));
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE)
                .getInt("PatternShowTextMode", 0) + RuntimeEnvironment.getApplication()
                .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getInt("PatternCompleteMode", 0));
        // 连续: the recording starts when the video has played through
        String asked = app.step("wait 2500");
        assertTrue(asked, asked.contains("tvDuration TextView \"第1遍\"") && asked.contains("permission asked"));
        String recording = app.step("allow");
        assertTrue(recording, recording.contains("正在录音"));
        String scored = waitFor("得分");
        assertTrue(scored, scored.contains("第1遍得分：100.0"));
        // 循环: once the recording has been played back, the video plays again and the second repetition follows
        String again = waitFor("第2遍");
        assertTrue(again, again.contains("正在录音"));
    }

    @Test
    public void recordingBeforeTheVideoHasPlayedIsNotScored() throws Exception {
        follow();
        app.step("tap 点击录音");
        app.step("allow");
        String played = app.step("wait 4000");
        assertTrue(played, played.contains("tvScore TextView\n") && played.contains("tvPlayrecordText TextView \"点击停止\""));
    }

    @Test
    public void aLockedUnitAsksToBuy() throws Exception {
        units();
        String locked = app.step("tap Unit 3 Look at me");
        assertTrue(locked, locked.contains("您尚未购买"));
        assertFalse(locked, locked.contains("lvSectionlist"));
    }
}
