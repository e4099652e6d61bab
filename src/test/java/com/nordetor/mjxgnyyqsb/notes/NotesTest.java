package com.nordetor.mjxgnyyqsb.notes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.notes.notesMain;
import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** 学霸笔记 of book 11 (notes.json: unit 1 free with two notes, unit 2 locked with one, unit 3 locked with two). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class NotesTest {
    private final LiveApp app = new LiveApp();

    private String units(int userId) throws Exception {
        MainApp.settings.userId = userId;
        if (app.openBook(11).contains("btClose")) app.step("tap 关闭");
        return app.step("tap 学霸笔记");
    }

    private static String lastPage() {
        notesMain page = (notesMain) ((MainActivity) MainApp.activityStack.get(MainActivity.class.getName())).uiState;
        return shadowOf(page.webView).getLastLoadData().data;
    }

    @Test
    public void pagesThroughAUnitsNotesAndItsMenuWithThePicturesKept() throws Exception {
        String units = units(9201);
        assertTrue(units, units.contains("tven TextView \"Unit 1 Hello!\"") && units.contains("免费"));
        String list = app.step("tap Unit 1 Hello!");
        assertTrue(list, list.contains("lvSectionlist ListView [2 rows]") && list.contains("\"自我介绍\""));
        String first = app.step("tap 问候用语");
        assertTrue(first, first.contains("tvTitle TextView \"问候用语\"") && first.contains("btPre Button \"返回笔记列表\""));
        assertTrue(lastPage(), lastPage().contains("/files/note_hello.png?unit=1101"));
        String second = app.step("tap 下一篇笔记");
        assertTrue(second, second.contains("tvTitle TextView \"自我介绍\"") && second.contains("btNext Button \"返回笔记列表\""));
        String menu = app.step("tap 目录");
        assertTrue(menu, menu.contains("MenuDropDownListView [2 rows]"));
        String again = app.step("tap 问候用语");
        assertTrue(again, again.contains("tvTitle TextView \"问候用语\"") && again.contains("btNext Button \"下一篇笔记\""));
        // the picture downloaded on the first showing is shown from book11/Notes/ from then on
        assertTrue(lastPage(), lastPage().contains("file:///" + MainApp.filesDir + "/book11/Notes/note_hello.png"));
        String back = app.step("tap 返回笔记列表");
        assertTrue(back, back.contains("lvSectionlist ListView [2 rows]"));
    }

    @Test
    public void aUnitWithOneNoteOpensItAndPagesToTheNextUnit() throws Exception {
        StandInServer.markPaid(9202, 11);
        units(9202);
        String note = app.step("tap Unit 2 Colours");
        assertTrue(note, note.contains("tvTitle TextView \"颜色单词\"") && note.contains("btPre Button \"上一单元笔记\"")
                && note.contains("btNext Button \"下一单元笔记\""));
        String next = app.step("tap 下一单元笔记");
        assertTrue(next, next.contains("tvSubBarTitle TextView \"Unit 3\"") && next.contains("\"身体部位\""));
        app.step("back");
        app.step("tap Unit 2 Colours");
        app.step("tap 目录");
        String unit1 = app.step("tap Unit 1 Hello!");
        assertTrue(unit1, unit1.contains("lvSectionlist ListView [2 rows]") && unit1.contains("\"问候用语\""));
    }

    @Test
    public void aLockedUnitAsksToBuy() throws Exception {
        units(9203);
        String locked = app.step("tap Unit 2 Colours");
        assertTrue(locked, locked.contains("您尚未购买") && locked.contains("btSelect Button \"购买\""));
        assertFalse(locked, locked.contains("颜色单词"));
    }
}
