package com.nordetor.mjxgnyyqsb.drawer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.host.LiveApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** The toolbar item (退出 / 首页 / 购买) and the back key on the drawer's pages and on Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BackKeyTest {
    private static final String HOME = "gvFunctions AutoRowHeightGridView";

    @Test
    public void drawerPagesGoBackHomeAndThreeBacksOnHomeEndTheApp() throws Exception {
        LiveApp app = new LiveApp();
        StandInServer.markPaid(0, 11);
        String home = app.openBook(11);
        assertTrue(home, home.contains("action_menu_back ActionMenuItemView \"退出\""));
        for (String item : new String[]{"系统设置", "产品信息", "联系我们", "应用市场"}) {
            app.step("drawer");
            String page = app.step("tap " + item);
            assertTrue(item + page, page.contains("action_menu_back ActionMenuItemView \"首页\""));
            assertTrue(item + page, app.step("back").contains(HOME));
        }
        app.step("drawer");
        app.step("tap 系统设置");
        assertTrue(app.step("tap 首页").contains(HOME));

        String dialog = app.step("tap 退出");
        assertTrue(dialog, dialog.contains("您将退出英语同步学习。"));
        app.step("tap 取消");
        assertFalse(app.step("back").contains("您将退出"));
        assertTrue(app.step("back").contains("toast: 再按一次返回键将退出程序。"));
        dialog = app.step("back");
        assertTrue(dialog, dialog.contains("tvTitle TextView \"确定要退出吗？\""));
        assertTrue(app.step("tap 确认").contains("(the app has exited)"));
    }

    @Test
    public void unboughtBookToolbarItemOffersThePurchase() throws Exception {
        LiveApp app = new LiveApp();
        app.openBook(11);
        app.step("tap 关闭");
        app.step("drawer");
        String page = app.step("tap 产品信息");
        assertTrue(page, page.contains("action_menu_back ActionMenuItemView \"购买\""));
        String prompt = app.step("tap 购买");
        assertTrue(prompt, prompt.contains("您尚未购买相应的学习内容。") && prompt.contains("btSelect Button \"购买\""));
    }
}
