package com.nordetor.mjxgnyyqsb.exercise;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.host.Host;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * 同步练习 and 错题本 of book 11, whose free unit 1 (Hello!) has ten exercises, one of each type that has a screen, in
 * this order: 1 choice, 2 picture choice, 4 listening, 7 fill-in, 8 reading aloud, 9 hint fill-in, 11 peek fill-in,
 * 14 missing letters, 15 reading, 16 cloze (stubs/data/exercises.json). Each item is marked 0-5 and the result page
 * gives 20 points a mark over the items (so one item alone shows twice its mark out of 100) and counts marks of 3 and
 * more as right.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // the phone of the console, whose item menu shows all ten items
public class ExerciseTest {
    private LiveApp app;

    @Before
    public void openBook() throws Exception {
        StandInServer.reset();
        app = new LiveApp();
        app.openBook(11);
        app.step("tap 关闭");
    }

    /** Starts unit 1's exercises and shows its item n (1-10). */
    private String startAt(int n) throws Exception {
        app.step("tap 同步练习");
        app.step("tap Hello!");
        String item = app.step("tap 开始测验");
        if (n > 1) {
            app.step("tap ivMenu");
            item = app.step("tap 第" + n + "题");
        }
        return item;
    }

    /** Keeps the item's answer (继续), goes to the last item and ends there: the result page. */
    private String finish() throws Exception {
        app.step("tap 继续");
        app.step("tap ivMenu");
        app.step("tap 第10题");
        return app.step("tap 结束");
    }

    @Test
    public void finishingScoresTheItemsAndTheUnitListShowsTheLastScore() throws Exception {
        String units = app.step("tap 同步练习");
        assertTrue(units, units.contains("tvDone TextView \"未测\""));
        app.step("tap Hello!");
        String item = app.step("tap 开始测验");
        assertTrue(item, item.contains("同步测验（选择题） 1/10"));
        app.step("tap B. cat");
        app.step("tap A. ruler"); // right after one wrong try: 4
        app.step("tap 继续");
        app.step("tap 继续"); // unanswered
        app.step("tap A. Hello!"); // right at once: 5
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"18.0\""));
        assertTrue(result, result.contains("tvRightrate TextView \"20.0%\""));
        app.step("tap 返回");
        units = app.step("tap ivBack");
        assertTrue(units, units.contains("tvDone TextView \"得分：18.0\""));
    }

    @Test
    public void theResultPageShowsUnderACommaDecimalLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            startAt(1);
            app.step("tap A. ruler");
            String result = finish();
            assertTrue(result, result.contains("tvScore TextView \"10,0\""));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void restartClearsTheAnswers() throws Exception {
        startAt(1);
        app.step("tap A. ruler");
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"10.0\""));
        String item = app.step("tap 重来");
        assertTrue(item, item.contains("同步测验（选择题） 1/10"));
        result = finish();
        assertTrue(result, result.contains("tvScore TextView \"0.0\""));
        assertTrue(result, result.contains("tvRightrate TextView \"0.0%\""));
    }

    @Test
    public void theLastAttemptComesBackAfterARestartAndCanBeFinishedAgain() throws Exception {
        startAt(1);
        app.step("tap A. ruler");
        finish();
        app = new LiveApp();
        app.openBook(11);
        app.step("tap 关闭");
        app.step("tap 同步练习");
        app.step("tap Hello!");
        String result = app.step("tap 查看成绩");
        assertTrue(result, result.contains("tvScore TextView \"10.0\""));
        app.step("tap ivMenu");
        app.step("tap 第2题");
        app.step("tap pencil.png");
        result = finish(); // a list from the server has no start time: finishing it again must not fail
        assertTrue(result, result.contains("tvScore TextView \"20.0\""));
        app.step("tap 返回");
        String units = app.step("tap ivBack");
        assertTrue(units, units.contains("tvDone TextView \"得分：20.0\""));
    }

    @Test
    public void aLockedUnitOpensTheBuyDialogUntilTheBookIsBought() throws Exception {
        app.step("tap 同步练习");
        String dialog = app.step("tap Colours");
        assertTrue(dialog, dialog.contains("== dialog") && dialog.contains("您尚未购买相应的学习内容"));
        app.step("tap 关闭");
        app.step("tap Hello!");
        app.step("tap ivMenu");
        String menu = app.step("tap Unit 2 Colours"); // a locked unit can't be chosen from the unit menu either
        assertTrue(menu, menu.contains("== popup") && menu.contains("tvTitle TextView \"Unit 1 Hello!\""));

        StandInServer.markPaid(0, 11);
        app = new LiveApp();
        app.openBook(11);
        app.step("tap 同步练习");
        String start = app.step("tap Colours");
        assertTrue(start, start.contains("tvTitle TextView \"Unit 2 Colours\""));
        assertTrue(start, start.contains("本次测验共2题。"));
    }

    @Test
    public void anExerciseAddedToTheMistakeBookIsDoneAgainThereAndTakenOut() throws Exception {
        startAt(3);
        String added = app.step("tap 加入错题本");
        assertTrue(added, added.contains("toast: 添加错题本成功。"));
        app.step("tap ivBack");
        app.step("tap ivBack");
        app.step("back");
        String book = app.step("tap 错题本");
        assertTrue(book, book.contains("您的错题本共1题。其中："));
        assertTrue(book, book.contains("听力选择题1题；"));
        String item = app.step("tap 开始测验");
        assertTrue(item, item.contains("同步测验（听力选择题） 1/1"));
        app.step("tap A. Hello!");
        String result = app.step("tap 结束");
        assertTrue(result, result.contains("tvTitle TextView \"错题本\""));
        assertTrue(result, result.contains("tvScore TextView \"100.0\""));
        app.step("tap 返回");
        app.step("tap 开始测验");
        String removed = app.step("tap 移出错题本");
        assertTrue(removed, removed.contains("toast: 移出错题本成功。"));
        book = app.step("tap ivBack");
        assertTrue(book, book.contains("您的错题本中还没有记录。"));
    }

    @Test
    public void choiceScoresTheFinalPickLessTheWrongTriesAndTheTip() throws Exception {
        String item = startAt(1);
        assertTrue(item, item.contains("ivExercise ImageView [image ruler.png]"));
        String tip = app.step("tap 点击提示");
        assertTrue(tip, tip.contains("tvTips TextView \"尺子是 ruler。\""));
        app.step("tap A. ruler"); // 60 + 40 * 1/2 = 80: 4
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"8.0\""));
        assertTrue(result, result.contains("tvRightrate TextView \"10.0%\""));
    }

    @Test
    public void pictureChoiceMarksThePickedPicture() throws Exception {
        String item = startAt(2);
        assertTrue(item, item.contains("tvQuestion TextView \"Which one is a pencil?\""));
        assertTrue(item, item.contains("[image eraser.png]"));
        app.step("tap eraser.png"); // wrong: 0 + 40 * 0/1
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"0.0\""));
        assertTrue(result, result.contains("tvRightrate TextView \"0.0%\""));
    }

    @Test
    public void listeningChoiceShowsTheTipOnceAnswered() throws Exception {
        startAt(3);
        String answered = app.step("tap A. Hello!");
        assertTrue(answered, answered.contains("tvTips TextView \"Sarah 说的是 Hello!\""));
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"10.0\""));
    }

    @Test
    public void fillInTakesAnyAcceptedAnswer() throws Exception {
        startAt(4);
        app.step("tap H");
        app.step("tap i");
        String checked = app.step("tap 确定");
        assertTrue(checked, checked.contains("TextView \"Hi\""));
        assertTrue(checked, checked.contains("正确答案：Hello/Hi"));
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"10.0\""));
    }

    @Test
    public void readingAloudIsRecordedAndScored() throws Exception {
        String item = startAt(5);
        assertTrue(item, item.contains("tvWorden TextView \"Hello! I'm Sarah.\""));
        app.step("tap 点击录音");
        app.step("allow");
        String scored = app.step("wait 3500");
        assertTrue(scored, scored.contains("tvScore TextView \"得分：100.0\""));
        assertTrue(scored, scored.contains("ivShield5 ImageView"));
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"10.0\""));
    }

    @Test
    public void aSilentRecordingGetsNoScore() throws Exception {
        Host.silentMicrophone(true);
        startAt(5);
        app.step("tap 点击录音");
        app.step("allow");
        String failed = app.step("wait 3500");
        assertTrue(failed, failed.contains("tvScore TextView \"得分：\""));
        assertTrue(failed, failed.contains("-5：打分失败，请重试。"));
        assertFalse(failed, failed.contains("ivShield5 ImageView"));
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"0.0\""));
    }

    @Test
    public void hintFillInWithAWrongWordIsWrong() throws Exception {
        startAt(6);
        String tip = app.step("tap 点击提示");
        assertTrue(tip, tip.contains("tvTips TextView \"尺子\""));
        app.step("tap r");
        app.step("tap u");
        app.step("tap l");
        app.step("tap e");
        String checked = app.step("tap 确定");
        assertTrue(checked, checked.contains("正确答案：【ruler】"));
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"0.0\""));
    }

    @Test
    public void peekFillInShowsEveryAnswerSetAndTakesTheOther() throws Exception {
        startAt(7);
        String peek = app.step("tap 点击偷看");
        assertTrue(peek, peek.contains("【bag】/【book】"));
        app.step("tap b");
        app.step("tap o");
        app.step("tap o");
        app.step("tap k");
        app.step("tap 确定");
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"10.0\""));
    }

    @Test
    public void missingLettersFillTheBlanksFromTheLeft() throws Exception {
        String item = startAt(8);
        assertTrue(item, item.contains("tvQuestion TextView \"r_l_r\""));
        app.step("tap u");
        String filled = app.step("tap e");
        assertTrue(filled, filled.contains("tvQuestion TextView \"ruler\""));
        app.step("tap 确定");
        String result = finish();
        assertTrue(result, result.contains("tvScore TextView \"10.0\""));
    }

    @Test
    public void readingComprehensionMarksTheShareOfRightAnswers() throws Exception {
        startAt(9);
        app.step("tap A. Red.");
        app.step("tap B. A cat.");
        String checked = app.step("tap 确认");
        assertTrue(checked, checked.contains("文中说 I have a blue pen。"));
        app.step("tap ivMenu");
        app.step("tap 第10题");
        app.step("tap ivMenu");
        app.step("tap 第9题"); // opened again with its picks kept: 继续 keeps its mark
        String result = finish(); // 1 of 2: round(2.5) = 3, right
        assertTrue(result, result.contains("tvScore TextView \"6.0\""));
        assertTrue(result, result.contains("tvRightrate TextView \"10.0%\""));
    }

    @Test
    public void clozeIsMarkedOnConfirm() throws Exception {
        String item = startAt(10);
        assertTrue(item, item.contains("Hello! _____ name is Chen Jie."));
        app.step("tap A. My");
        app.step("tap A. meet");
        String checked = app.step("tap 确认");
        assertTrue(checked, checked.contains("Nice to meet you 是见面用语。"));
        String result = app.step("tap 结束");
        assertTrue(result, result.contains("tvScore TextView \"10.0\""));
    }
}
