package com.nordetor.mjxgnyyqsb.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.video.videoMain;
import com.nordetor.mjxgnyyqsb.columns.wordvideo.FilmPlayPortrait;
import com.nordetor.mjxgnyyqsb.host.Host;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import standin.StandInServer;

/**
 * Videos of book 11 (unit 1: "Hello!" with 3 sentences and "Hello song", free, and "Goodbye song", locked; unit 3: one
 * video).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class VideoTest {
    private final LiveApp app = new LiveApp();

    @Before
    @After
    public void unpaid() {
        StandInServer.reset();
    }

    /** Home of book 11, past the purchase reminder. */
    private void home() throws Exception {
        if (app.openBook(11).contains("btClose")) app.step("tap 关闭");
    }

    /** The player of unit 1's first video. */
    private String player() throws Exception {
        home();
        app.step("tap 视频");
        app.step("tap #0");
        return app.step("tap #0");
    }

    private static videoMain page() {
        return (videoMain) ((MainActivity) MainApp.activityStack.get(MainActivity.class.getName())).uiState;
    }

    /** The video's position. */
    private static int position() {
        return page().videoView.getCurrentPosition();
    }

    @Test
    public void playsAUnitVideoAndFollowsItsSentences() throws Exception {
        String player = player();
        assertTrue(player, player.contains("vvVideo CustomVideoView [playing]"));
        assertTrue(player, player.contains("Hello! I'm Mike.") && player.contains("你好，我是萨拉。"));
        assertFalse(app.step("tap 播放").contains("[playing]"));
        app.step("tap Hi, I'm Sarah.");
        assertEquals(1, page().currentIndex);
        assertEquals(700, position());
        app.step("tap 下一句");
        assertEquals(1400, position());
        app.step("tap 上一句");
        assertEquals(700, position());

        // the player plays on from the sentence into the next one
        String on = app.step("wait 800");
        assertEquals(2, page().currentIndex);
        assertTrue(on, on.contains("sbVideo SeekBar [progress 1500/2000]") && on.contains("tvProgress TextView \"0:01.500\""));
        assertTrue(on, on.contains("#2 [background shape_wordquestion]"));
    }

    @Test
    public void theLoopSettingReplaysTheVideoAtItsEnd() throws Exception {
        player();
        app.step("tap 设置");
        app.step("tap 循环");
        app.step("tap 确定");
        String again = app.step("wait 2500");
        assertTrue(again, again.contains("vvVideo CustomVideoView [playing]") && !again.contains("progress 2000/2000"));
        assertTrue(again, position() > 0 && position() < 1000);
    }

    @Test
    public void followReadScoresTheSentenceAndTheRecordingReplacesTheSoundtrack() throws Exception {
        player();
        app.step("tap Hi, I'm Sarah.");
        String panel = app.step("tap 跟读");
        assertTrue(panel, panel.contains("tvPronunText TextView \"Hi, I'm Sarah.\"") && panel.contains("无录音"));
        app.step("tap 点击录音");
        String scored = app.step("allow");
        for (int i = 0; i < 10 && !scored.contains("读得很好"); i++) scored = app.step("wait 500");
        assertTrue(scored, scored.contains("读得很好！"));
        assertTrue(scored, scored.contains("tvPlayrecord TextView \"播放录音\""));

        // out of follow mode, with 原声 off (the default), the sentence is heard in the user's own voice
        app.step("tap 关闭");
        app.step("tap Hi, I'm Sarah.");
        assertEquals(0f, shadowOf(page().videoView.mediaPlayer).getLeftVolume(), 0);
        String recording = page().sentences.get(1).audioPath;
        assertTrue(recording, recording.endsWith("/0_11010102.wav") && new File(recording).length() > 44);
        assertEquals(DataSource.toDataSource(recording), shadowOf(page().mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(page().mediaPlayer).getState());
    }

    @Test
    public void fullScreenReturnsToThePlayerAtItsPosition() throws Exception {
        player();
        String full = app.step("tap 全屏");
        assertTrue(full, full.contains("== FilmPlayOnActivity") && full.contains("video_title TextView \"Hello!\""));
        app.step("tap 播放/暂停");
        app.step("set seekbar 50");
        String back = app.step("tap 返回");
        assertTrue(back, back.contains("== MainActivity") && back.contains("btFullScreen"));
        assertEquals(1000, position());
        assertEquals(1, page().currentIndex);
    }

    @Test
    public void settingsChangeTheTextAndOpenTheNextVideoAtTheEnd() throws Exception {
        StandInServer.markPaid(0, 11);
        player();
        app.step("tap 设置");
        app.step("tap 英");
        app.step("tap 下一个");
        String saved = app.step("tap 确定");
        assertFalse(saved, saved.contains("你好，我是萨拉。"));
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", 0).getInt("OnCompleteMode", 0));
        // at its end the text gives way to the unit's next items, the songs (heard with pictures)
        String next = app.step("wait 2000");
        assertTrue(next, next.contains("tvSubBarTitle TextView \"Hello song\"") && next.contains("aiImage AutoSwitchImageView"));
    }

    @Test
    public void aUnitWithOneVideoOpensItsPlayer() throws Exception {
        StandInServer.markPaid(0, 11);
        home();
        app.step("tap 视频");
        String player = app.step("tap #2");
        assertTrue(player, player.contains("tvSubBarTitle TextView \"Look at me\"") && player.contains("This is my face."));
    }

    @Test
    public void favouritesListTheAddedVideoUntilItIsRemoved() throws Exception {
        StandInServer.markPaid(0, 11);
        assertTrue(player().contains("btAddsong Button \"收藏\""));
        assertTrue(app.step("tap 收藏").contains("toast: 收藏成功。"));
        app.step("back");
        app.step("back");
        app.step("back");
        String favorites = app.step("tap 收藏夹");
        assertTrue(favorites, favorites.contains("tvSectionName TextView \"Hello!\""));
        String player = app.step("tap #0");
        assertTrue(player, player.contains("Hi, I'm Sarah.") && player.contains("btAddsong Button \"取消\""));
        assertTrue(app.step("tap 取消").contains("toast: 取消收藏成功。"));
        String left = app.step("back");
        assertFalse(left, left.contains("tvSectionName TextView \"Hello!\""));
        assertTrue(left, left.contains("tvTips TextView"));
    }

    @Test
    public void searchFindsAVideoByAWordAndOpensIt() throws Exception {
        home();
        app.step("tap 找视频");
        app.step("type edInput sarah");
        String found = app.step("tap 查找");
        if (found.contains("btClose")) found = app.step("tap 关闭");
        assertTrue(found, found.contains("tvSectionName TextView \"Hello!\"") && found.contains("[1 rows]"));
        String player = app.step("tap #0");
        assertTrue(player, player.contains("vvVideo CustomVideoView [playing]") && player.contains("Goodbye!"));
        String again = app.step("back");
        assertTrue(again, again.contains("edInput EditText \"sarah\"") && again.contains("tvSectionName TextView \"Hello!\""));
    }

    @Test
    public void aSearchWithNoResultSaysSo() throws Exception {
        home();
        app.step("tap 找视频");
        app.step("type edInput zebra");
        String none = app.step("tap 查找");
        if (none.contains("btClose")) none = app.step("tap 关闭");
        assertTrue(none, none.contains("tvTips TextView \"没有找到视频。\"") && none.contains("lvSectionlist ListView [0 rows]"));
    }

    @Test
    public void thePortraitPlayerShowsTheWordVideoAndClosesAtItsEnd() throws Exception {
        Host.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmPlayPortrait.class)
                .putExtra("title", "apple").putExtra("url", StandInServer.fileUrl("video.mp4"));
        FilmPlayPortrait portrait = Robolectric.buildActivity(FilmPlayPortrait.class, intent).setup().get();
        ShadowVideoView video = shadowOf(portrait.videoView);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getVideoPath());
        player.prepare();
        video.setDuration(player.getDuration());
        video.getOnPreparedListener().onPrepared(player);
        assertEquals("apple", ((TextView) portrait.findViewById(R.id.video_title)).getText().toString());
        assertEquals("00:02", portrait.durationText.getText().toString());
        assertTrue(portrait.videoView.isPlaying());
        video.getOnCompletionListener().onCompletion(player);
        assertTrue(portrait.isFinishing());
    }
}
