package com.nordetor.mjxgnyyqsb.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    private final LiveApp app = new LiveApp();
    /** The audio the app's players were given, in order. */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void openDictionaryOfABoughtBook() throws Exception {
        openDictionary(true);
    }

    private void openDictionary(boolean bought) throws Exception {
        StandInServer.reset();
        if (bought) {
            StandInServer.markPaid(0, 11);
        }
        app.openBook(11);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        if (!bought) {
            app.step("tap 关闭");
        }
        app.step("tap 词典");
    }

    private String lookUp(String word) throws Exception {
        app.step("type edInput " + word);
        return app.step("tap 查询");
    }

    private static String audioDir() {
        return MainApp.filesDir + "/book11/audio/";
    }

    @Test
    public void knownWordShowsItsEntryWithDownloadedAudioAndPicture() throws Exception {
        String entry = lookUp("tomato");
        assertTrue(entry, entry.contains("tvWord TextView \"tomato 美: /təˈmeɪ.toʊ/  英:/təˈmɑː.təʊ/\""));
        assertTrue(entry, entry.contains("【释义】") && entry.contains("n. 西红柿；番茄"));
        assertTrue(entry, entry.contains("I like tomato soup.") && entry.contains("我喜欢番茄汤。"));
        assertTrue(entry, entry.contains("【变化】") && entry.contains("【搭配】") && entry.contains("btAddword Button"));
        assertTrue(new File(audioDir() + "tomato_1.wav").length() > 44);
        assertTrue(new File(audioDir() + "dict_tomato.png").length() > 0);

        played.clear();
        app.step("tap tvWord");
        assertEquals(List.of(DataSource.toDataSource(audioDir() + "tomato.wav")), played);
    }

    @Test
    public void wordOnlyTheTranslatorKnowsGetsItsMeaningsExamplesAndSpokenAudio() throws Exception {
        String entry = lookUp("happy");
        assertTrue(entry, entry.contains("tvWord TextView \"happy\""));
        assertTrue(entry, entry.contains("adj. 快乐的") && entry.contains("adj. 幸福的"));
        assertTrue(entry, entry.contains("We are happy today.") && entry.contains("我们今天很快乐。"));
        assertTrue(entry, entry.contains("【近义词】") && entry.contains("glad;"));
        assertTrue(entry, entry.contains("edInput EditText \"happy\""));

        File spoken = new File(audioDir() + MainApp.currentBook.dictionary.audioFile);
        assertTrue(spoken.getName(), spoken.getName().endsWith(".mp3") && spoken.length() > 44);
        assertEquals("RIFF", new String(Files.readAllBytes(spoken.toPath()), 0, 4, "US-ASCII"));
        assertTrue(played.toString(), played.contains(DataSource.toDataSource(spoken.getPath())));
    }

    @Test
    public void chineseAndEnglishFallBackToTheServerTranslation() throws Exception {
        String idiom = lookUp("画蛇添足");
        assertTrue(idiom, idiom.contains("tvWord TextView \"画蛇添足 [huà shé tiān zú]\""));
        assertTrue(idiom, idiom.contains("【译文】") && idiom.contains("gild the lily"));
        assertTrue(idiom, idiom.contains("【成语】") && idiom.contains("来源：《战国策·齐策二》"));

        String swim = lookUp("swim");
        assertTrue(swim, swim.contains("tvWord TextView \"swim (英音)[swɪm]/(美音)[swɪm]；\""));
        assertTrue(swim, swim.contains("游泳；游过；") && swim.contains("第三人称单数：swims"));
    }

    @Test
    public void unknownWordIsReported() throws Exception {
        String entry = lookUp("xyzzy");
        assertTrue(entry, entry.contains("tvWord TextView \"xyzzy  抱歉，没有查到这个单词。\""));
    }

    @Test
    public void plusAddsTheWordToTheWordBook() throws Exception {
        lookUp("cat");
        String added = app.step("tap +");
        assertTrue(added, added.contains("toast: 添加单词“cat”成功。"));
        assertTrue(MainApp.currentBook.showHints);
        app.step("back");
        String book = app.step("tap 单词本");
        assertTrue(book, book.contains("单词本（1/1页）") && book.contains("tvWord TextView \"cat\""));
        String card = app.step("tap #0");
        assertTrue(card, card.contains("单词本（第1/1个）") && card.contains("The cat is on the desk."));
        String removed = app.step("tap 移出单词本");
        assertTrue(removed, removed.contains("toast: 移出单词“cat”成功。"));
        String empty = app.step("back");
        assertTrue(empty, empty.contains("您尚未添加单词到单词本。"));
    }

    @Test
    public void emptyQueryIsRefusedAndTheLastEntryShowsAgainOnReentry() throws Exception {
        lookUp("cat");
        app.step("back");
        String again = app.step("tap 词典");
        assertTrue(again, again.contains("tvWord TextView \"cat 美: /kæt/  英:/kæt/\""));

        played.clear();
        String refused = lookUp("   ");
        assertTrue(refused, refused.contains("tvWord TextView \"cat 美: /kæt/  英:/kæt/\""));
        assertFalse(refused, refused.contains("btClear"));
        assertTrue(played.isEmpty());
    }

    @Test
    public void everyFifthLookupOfAnUnboughtBookShowsThePurchasePrompt() throws Exception {
        String prompt = "您尚未购买相应的学习内容";
        MainApp.instance.mAddIndex = 4;
        assertFalse(lookUp("cat").contains(prompt));
        openDictionary(false);
        MainApp.instance.mAddIndex = 4;
        assertFalse(lookUp("cat").contains(prompt));
        assertTrue(lookUp("cat").contains(prompt));
        app.step("tap 关闭");
        assertFalse(lookUp("cat").contains(prompt));
    }
}
