package com.nordetor.mjxgnyyqsb.diandu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.diandu.DianduMain;
import com.nordetor.mjxgnyyqsb.host.Host;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** 课文点读: units, sections, the dialogue player, its settings and play modes, role follow-reading with stars. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DianduTest {
    private final LiveApp app = new LiveApp();

    /** Opens the first section of Unit 1 of book 11 (bought, or not and the purchase prompt closed). */
    private String openTalk(boolean bought) throws Exception {
        StandInServer.reset();
        if (bought) {
            StandInServer.markPaid(0, 11);
        }
        app.openBook(11);
        if (!bought) {
            app.step("tap 关闭");
        }
        app.step("tap 课文点读");
        app.step("tap Unit 1 Hello!");
        return app.step("tap Let's talk");
    }

    private static DianduMain.SpeechItem line(int position) {
        return MainApp.currentBook.selectedUnit.m_cursection.dialogdatalist.get(position);
    }

    @Test
    public void dialoguePlaysThroughAndFollowsTheSpeedTextAndPlayModeSettings() throws Exception {
        StandInServer.reset();
        StandInServer.markPaid(0, 11);
        app.openBook(11);
        String units = app.step("tap 课文点读");
        assertTrue(units, units.contains("tven TextView \"Unit 1 Hello!\"") && units.contains("tvcn TextView \"颜色\""));
        String sections = app.step("tap Unit 1 Hello!");
        assertTrue(sections, sections.contains("tvTitle TextView \"Let's talk\"") && sections.contains("对话（第4页）"));
        assertTrue(sections, sections.contains("学一学（第5-6页）"));

        String talk = app.step("tap Let's talk");
        assertTrue(talk, talk.contains("tvSubBarTitle TextView \"Let's talk\"") && talk.contains("角色：Mike; Sarah; "));
        String played = app.step("wait 2500");
        assertTrue(played, played.contains("lvContent ListView [4 rows]") && played.contains("They say goodbye."));
        assertTrue(played, played.contains("btPalyAudio Button \"播放\""));

        app.step("tap 设置");
        app.step("set sbSpeed 12");
        app.step("tap 英文");
        String english = app.step("tap 确定");
        assertTrue(english, english.contains("Hi, Mike! I'm Sarah.") && !english.contains("嗨，迈克！我是萨拉。"));
        String again = app.step("tap 设置");
        assertTrue(again, again.contains("语速：1.5 较快") && again.contains("rbEn RadioButton \"英文\" [checked]"));
        app.step("tap 取消");

        app.step("tap 单句循环");
        app.step("tap Hi, Mike! I'm Sarah.");
        String repeating = app.step("wait 1500");
        assertTrue(repeating, repeating.contains("btPalyAudio Button \"暂停\""));
        app.step("tap 单句");
        String stopped = app.step("wait 1500");
        assertTrue(stopped, stopped.contains("btPalyAudio Button \"播放\""));
    }

    @Test
    public void aChosenRoleFollowsItsSentenceAndTheScoreGivesStars() throws Exception {
        openTalk(true);
        app.step("wait 2500");
        app.step("tap 跟读");
        String roles = app.step("allow");
        assertTrue(roles, roles.contains("tvrolename TextView \"Sarah\"") && roles.contains("tvroleinfo TextView \"旁白\""));
        app.step("tap cbSelect");
        String chosen = app.step("tap 确定");
        assertTrue(chosen, chosen.contains("toast: 请您点击“Mike”发言的右上角录音图标跟读。"));
        assertTrue(chosen, chosen.contains("btRecord Button \"我来读Mike\""));
        assertEquals(1, line(0).speakState);
        assertEquals(0, line(1).speakState);

        String dialog = app.step("tap llUserRecord");
        assertTrue(dialog, dialog.contains("tvText TextView \"Hello! I'm Mike.\\n你好！我是迈克。\""));
        assertTrue(dialog, dialog.contains("点击录音，2秒后自动结束"));
        app.step("tap ivRecord");
        String scored = app.step("wait 2500");
        assertTrue(scored, scored.contains("tvScore TextView \"得分：100.0——读得很好！\""));

        String row = app.step("back");
        assertTrue(row, row.contains("ivUser ImageView") && row.contains("llRecordAgain") && row.contains("ivStarA_3"));
        assertEquals(3, line(0).stars);
        assertEquals(0, line(0).type);
    }

    @Test
    public void aSilentRecordingIsReportedWithoutAScore() throws Exception {
        openTalk(true);
        app.step("wait 2500");
        app.step("tap 跟读");
        app.step("allow");
        app.step("tap cbSelectAll");
        app.step("tap 确定");
        app.step("tap llUserRecord");
        Host.silentMicrophone(true);
        app.step("tap ivRecord");
        String failed = app.step("wait 2500");
        assertTrue(failed, failed.contains("tvScore TextView \"-5：打分失败，请重试。\""));

        app.step("back");
        assertEquals(0, line(0).stars);
        assertEquals(2, line(0).speakState);
    }

    @Test
    public void lockedUnitsAskForThePurchaseAndABoughtBookOpensThem() throws Exception {
        openTalk(false);
        app.step("back");
        app.step("back");
        String prompt = app.step("tap Unit 2 Colours");
        assertTrue(prompt, prompt.contains("您尚未购买相应的学习内容") && !prompt.contains("gvSectionlist"));
        app.step("tap 关闭");
        app.step("back");
        app.step("tap 课文详解");
        String textbookPrompt = app.step("tap Colours");
        assertTrue(textbookPrompt, textbookPrompt.contains("您尚未购买相应的学习内容") && !textbookPrompt.contains("lvTextlist"));

        StandInServer.markPaid(0, 11);
        app.openBook(11);
        app.step("tap 课文点读");
        String unlocked = app.step("tap Unit 2 Colours");
        assertTrue(unlocked, unlocked.contains("gvSectionlist") && unlocked.contains("对话（第14页）"));
        assertFalse(unlocked, unlocked.contains("您尚未购买"));
    }
}
