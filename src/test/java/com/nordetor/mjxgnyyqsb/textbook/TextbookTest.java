package com.nordetor.mjxgnyyqsb.textbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** 课文详解: the unit's text played sentence by sentence, follow-reading with a score, the settings, the word card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TextbookTest {
    private final LiveApp app = new LiveApp();
    /** The audio the app's players were given, in order. */
    private final List<DataSource> played = new ArrayList<>();
    private String text;

    @Before
    public void openTheTextOfUnit1() throws Exception {
        StandInServer.reset();
        StandInServer.markPaid(0, 11);
        app.openBook(11);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        String units = app.step("tap 课文详解");
        assertTrue(units, units.contains("tven TextView \"Hello!\"") && units.contains("tvcn TextView \"看看我\""));
        text = app.step("tap Hello!");
    }

    @Test
    public void theTextPlaysThroughAndATappedWordOpensItsCardUntilReturn() throws Exception {
        assertTrue(text, text.contains("tvSubBarTitle TextView \"课文详解\"") && text.contains("lvTextlist ListView [4 rows]"));
        assertTrue(text, text.contains("tvTextcn TextView \"你好！我是迈克。\"") && text.contains("I'm 是 I am 的缩写，用来介绍自己。"));

        app.step("tap ivPlay");
        String card = app.step("tap name");
        assertTrue(card, card.contains("tvWorden TextView \"name\"") && card.contains("tvPhonetic TextView \"/neɪm/\""));
        assertTrue(card, card.contains("v. 给……取名") && card.contains("They named the cat Tom.") && card.contains("复数 names"));
        String paused = app.step("wait 1500");
        assertFalse(paused, paused.contains("tvTexten TextView \"Goodbye!\" [selected]"));

        String back = app.step("tap 返回");
        assertFalse(back, back.contains("tvWorden"));
        String end = app.step("wait 2500");
        assertTrue(end, end.contains("tvTexten TextView \"Goodbye!\" [selected]") && end.contains("[progress 500/500]"));
    }

    @Test
    public void aFollowedSentenceIsScoredAndTheOwnVoiceSettingPlaysIt() throws Exception {
        app.step("tap 设置");
        app.step("tap 连续播放");
        app.step("tap 确定");
        app.step("tap Hello! I'm Mike.");
        app.step("wait 700");
        app.step("tap 跟读");
        String recording = app.step("allow");
        assertTrue(recording, recording.contains("tvRecord TextView \"点击停止\"") && recording.contains("/2500]"));
        String scored = app.step("wait 3000");
        assertTrue(scored, scored.contains("tvScore TextView \"得分：100.0——读得很好！\"") && scored.contains("\"得分：100.0\""));

        app.step("wait 2000");
        app.step("tap 设置");
        app.step("tap 我的录音");
        app.step("tap 中文");
        String chinese = app.step("tap 确定");
        assertFalse(chinese, chinese.contains("Hello! I'm Mike."));
        assertTrue(chinese, chinese.contains("你好！我是迈克。"));
        app.step("tap 嗨！我是萨拉。");
        played.clear();
        app.step("tap 你好！我是迈克。");
        String recorded = MainApp.filesDir + "/book11/mp3/" + MainApp.settings.userId + "_110101.wav";
        assertEquals(List.of(DataSource.toDataSource(recorded)), played);
    }
}
