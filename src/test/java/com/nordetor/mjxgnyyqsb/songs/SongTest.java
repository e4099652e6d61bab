package com.nordetor.mjxgnyyqsb.songs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * 视频学习 of book 11 (unit 1: the text "Hello!" and "Hello song", free, and "Goodbye song", locked), 经典童谣 (the
 * rhyme book 137: unit 1 free with "Twinkle, twinkle" free and "Row your boat" locked, unit 2 locked) and 单词精讲
 * (unit 1's words).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SongTest {
    private final LiveApp app = new LiveApp();

    @Before
    @After
    public void unpaid() {
        StandInServer.reset();
    }

    /** Home of book 11, past the purchase reminder, then the tile asked. */
    private String tile(String name) throws Exception {
        if (app.openBook(11).contains("btClose")) app.step("tap 关闭");
        return app.step("tap " + name);
    }

    /** Waits until the screen shows the text, at most 5 s. */
    private String waitFor(String text) throws Exception {
        String screen = app.step("wait 100");
        for (int i = 0; i < 10 && !screen.contains(text); i++) screen = app.step("wait 500");
        return screen;
    }

    @Test
    public void aTextPlaysWithItsSentencesAndFollowReadingScoresOne() throws Exception {
        String units = tile("视频学习");
        assertTrue(units, units.contains("tven TextView \"Unit 1 Hello!\"") && units.contains("[3 rows]"));
        String songs = app.step("tap #0");
        assertTrue(songs, songs.contains("tvFree TextView \"免费\"") && songs.contains("tvSectionName TextView \"Hello song\""));
        String player = app.step("tap #0");
        assertTrue(player, player.contains("vvVideo CustomVideoView [playing]") && player.contains("tab_tvlyric TextView \"课文\""));
        assertTrue(player, player.contains("tvSubBarTitle TextView \"Hello!\"") && player.contains("你好，我是萨拉。"));
        app.step("tap Hi, I'm Sarah.");
        String panel = app.step("tap 跟读");
        assertTrue(panel, panel.contains("tvPronunText TextView \"Hi, I'm Sarah.\"") && panel.contains("无录音"));
        app.step("tap 点击录音");
        app.step("allow");
        String scored = waitFor("读得很好");
        assertTrue(scored, scored.contains("读得很好！") && scored.contains("tvPlayrecord TextView \"播放录音\""));
        String list = app.step("back");
        assertTrue(list, list.contains("lvSectionlist ListView [3 rows]"));
    }

    @Test
    public void aLockedSongOpensThePurchasePrompt() throws Exception {
        tile("视频学习");
        app.step("tap #0");
        String locked = app.step("tap #2");
        assertTrue(locked, locked.contains("btSelect Button \"购买\"") && !locked.contains("vvVideo"));
    }

    @Test
    public void theEndOfItemSettingOpensTheNextSong() throws Exception {
        tile("视频学习");
        app.step("tap #0");
        app.step("tap #0");
        app.step("tap 设置");
        app.step("tap 下一个");
        app.step("tap 确定");
        String song = waitFor("Hello song");
        assertTrue(song, song.contains("tvSubBarTitle TextView \"Hello song\"") && song.contains("tab_tvlyric TextView \"歌词\""));
        assertTrue(song, song.contains("aiImage AutoSwitchImageView"));
        // the song's second line is not scored
        app.step("tap I'm fine, thank you.");
        assertTrue(app.step("tap 跟读").contains("tvScore TextView \"本句不打分。\""));
    }

    @Test
    public void aRhymePlaysFollowReadingScoresAndBackLeadsToItsList() throws Exception {
        String units = tile("经典童谣");
        // the hidden unit and the list's closing row are not shown
        assertTrue(units, units.contains("lvUnitlist ListView [2 rows]") && units.contains("Rhymes 2: Animals"));
        String rhymes = app.step("tap #0");
        assertTrue(rhymes, rhymes.contains("tvSectionName TextView \"Twinkle, twinkle\"") && rhymes.contains("ivLock"));
        String player = app.step("tap #0");
        assertTrue(player, player.contains("vvVideo CustomVideoView [playing]") && player.contains("一闪一闪小星星，"));
        assertTrue(player, player.contains("tvSubBarTitle TextView \"Twinkle, twinkle\""));
        app.step("tap How I wonder what you are!");
        app.step("tap 跟读");
        app.step("tap 点击录音");
        app.step("allow");
        String scored = waitFor("读得很好");
        assertTrue(scored, scored.contains("读得很好！"));
        String list = app.step("back");
        assertTrue(list, list.contains("tvSectionName TextView \"Row your boat\""));
    }

    @Test
    public void lockedRhymesOpenThePurchasePromptAlsoAtTheEndOfARhyme() throws Exception {
        tile("经典童谣");
        assertTrue(app.step("tap #1").contains("btSelect Button \"购买\""));
        app.step("tap 关闭");
        app.step("tap #0");
        app.step("tap #0");
        app.step("tap 设置");
        app.step("tap 下一个");
        app.step("tap 确定");
        String next = waitFor("btSelect");
        assertTrue(next, next.contains("btSelect Button \"购买\"") && next.contains("tvSubBarTitle TextView \"Twinkle, twinkle\""));
    }

    @Test
    public void aUnitsWordVideosPlayOneAfterTheOther() throws Exception {
        tile("单词精讲");
        assertTrue(app.step("tap #1").contains("btSelect Button \"购买\""));
        app.step("tap 关闭");
        String words = app.step("tap #0");
        assertTrue(words, words.contains("lvWords ListView [6 rows]") && words.contains("tvWordcn TextView \"/haɪ/ int. 你好；嗨\""));
        String first = app.step("tap #0");
        assertTrue(first, first.contains("== FilmPlayPortrait") && first.contains("video_title TextView \"hello\""));
        assertTrue(first, first.contains("videoview FullScreenVideoView [playing]"));
        app.step("tap 返回");
        String second = app.step("tap #1");
        assertTrue(second, second.contains("video_title TextView \"hi\"") && second.contains("[playing]"));
        app.step("back");
        String units = app.step("tap ivBack");
        assertFalse(units, units.contains("lvWords"));
        assertTrue(units, units.contains("tven TextView \"Unit 1 Hello!\""));
    }
}
