package com.nordetor.mjxgnyyqsb.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.host.LiveApp;
import com.nordetor.mjxgnyyqsb.utilitis.PagerIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import book.model.UserSession;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DrawerPagesTest {
    private final LiveApp app = new LiveApp();

    /** Book 11 (not bought) open, its purchase prompt closed, then the drawer item. */
    private String open(int bookId, String item) throws Exception {
        app.openBook(bookId);
        app.step("tap 关闭");
        app.step("drawer");
        return app.step("tap " + item);
    }

    private static MainActivity activity() {
        return (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
    }

    @Test
    public void settingsAreSavedAtOnceAndReadAtTheNextStart() throws Exception {
        String page = open(11, "系统设置");
        assertTrue(page, page.contains("tvBarTitle TextView \"系统设置\""));
        assertTrue(page, page.contains("swSound Switch \"按键音效\" [checked]"));
        app.step("tap swSound");
        app.step("tap swLetterSound");
        app.step("set sbInterval 5");
        app.step("set sbRepeat 2");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("OpenAudio", true));
        assertEquals(5, prefs.getInt("AutoNextInterval", 0));
        assertEquals(3, prefs.getInt("AutoNextRepeat", 1));

        // the feedback sounds follow the switch
        MainActivity activity = activity();
        activity.clickPlayer.pause();
        activity.playClickSound();
        assertFalse(activity.clickPlayer.isPlaying());

        // a new process: MainApp reads the preferences at start
        UserSession.current = null;
        RuntimeEnvironment.getApplication().onCreate();
        app.open();
        app.step("tap 关闭");
        app.step("drawer");
        page = app.step("tap 系统设置");
        assertTrue(page, page.contains("swSound Switch \"按键音效\"\n"));
        assertTrue(page, page.contains("swLetterSound Switch \"字母发音\"\n"));
        assertTrue(page, page.contains("swAutonext Switch \"自动连播\" [checked]"));
        assertTrue(page, page.contains("读音间隔：5秒") && page.contains("sbInterval SeekBar [progress 5/8]"));
        assertTrue(page, page.contains("重复次数：3次") && page.contains("sbRepeat SeekBar [progress 2/4]"));

        app.step("tap swSound");
        activity = activity();
        activity.clickPlayer.pause();
        activity.playClickSound();
        assertTrue(activity.clickPlayer.isPlaying());
    }

    @Test
    public void productInfoShowsTheAppTheBookAndItsTexts() throws Exception {
        String page = open(11, "产品信息");
        assertTrue(page, page.contains("版本：1.0.5(10000500)"));
        assertTrue(page, page.contains("当前课本：人教PEP版 三年级上册 小学英语 · 三年级上册"));
        assertTrue(page, page.contains("用户ID：C0-B11"));
        page = app.step("wait 300");
        assertTrue(page, page.contains("ivQRCode ImageView"));
        assertNotNull(((ImageView) activity().findViewById(R.id.ivQRCode)).getDrawable());

        assertFalse(page, page.contains("《隐私政策》"));
        page = app.step("tap 隐私政策");
        assertTrue(page, page.contains("《隐私政策》") && page.contains("《儿童个人信息保护规则》"));
        String policy = app.step("tap 《隐私政策》");
        assertTrue(policy, policy.contains("tvPolicy TextView \"隐私政策\\n\\n本应用只在您使用学习功能时处理必要的信息"));
        app.step("tap 同意");
        String kids = app.step("tap 《儿童个人信息保护规则》");
        assertTrue(kids, kids.contains("未满十四周岁的儿童"));
        app.step("tap 同意");
        String license = app.step("tap 用户协议");
        assertTrue(license, license.contains("tvLicense TextView \"用户协议"));
        app.step("tap 同意");
        page = app.step("tap 隐私政策");
        assertFalse(page, page.contains("《隐私政策》") || page.contains("《儿童个人信息保护规则》"));

        String books = app.step("tap 当前课本");
        assertTrue(books, books.contains("tvSubBarTitle TextView \"选择课本\""));
        assertTrue(books, books.contains("gvBooks GridView"));
    }

    @Test
    public void contactUsGivesTheWeChatServiceAServiceCodeAndTheReport() throws Exception {
        String page = open(11, "联系我们");
        assertTrue(page, page.contains("tvWXCode TextView \"微信扫码添加客服，工作日 9:00-18:00 在线\""));
        assertTrue(page, page.contains("tvEmail TextView \"客服邮箱：service@standin.example\""));
        assertNotNull(((ImageView) activity().findViewById(R.id.ivWXCode)).getDrawable());
        assertTrue(new File(MainApp.filesDir, "wxservice_qcode.jpg").length() > 0);

        page = app.step("tap 客服服务码");
        Matcher code = Pattern.compile("tvService TextView \"(\\d+)\"").matcher(page);
        assertTrue(page, code.find());
        assertEquals(6, code.group(1).length());
        page = app.step("tap 客服服务码");
        assertTrue(page, page.contains("tvService TextView \"******\""));

        page = app.step("tap 投诉举报");
        assertTrue(page, page.contains("tvReport TextView \"投诉举报\\n\\n如发现不良信息"));
        page = app.step("tap 微信客服");
        assertFalse(page, page.contains("tvWXCode"));
    }

    @Test
    public void serviceCodeRefusedByTheServerShowsItsMessage() throws Exception {
        open(99, "联系我们");
        String page = app.step("tap 客服服务码");
        assertTrue(page, page.contains("toast: 没有这本课本：99"));
        assertTrue(page, page.contains("tvService TextView \"******\""));
    }

    @Test
    public void marketListsTheAppsWithTheirDownloadedImages() throws Exception {
        String page = open(11, "应用市场");
        assertTrue(page, page.contains("lvApps ListView [2 rows]"));
        assertTrue(page, page.contains("tvAppTitle TextView \"单词闯关\"") && page.contains("tvAppTitle TextView \"英语绘本馆\""));
        for (String name : new String[]{"app1_1.png", "app1_2.png", "app2_1.png", "app2_2.png"}) {
            assertTrue(name, new File(MainApp.filesDir + "/app/" + name).length() > 0);
        }
        ListView list = activity().findViewById(R.id.lvApps);
        ViewPager pager = list.getChildAt(0).findViewById(R.id.vpAppImg);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        pager.setCurrentItem(1, false);
        assertEquals(1, ((PagerIndicator) list.getChildAt(0).findViewById(R.id.piAppImg)).currentPage);

        page = app.step("tap 扫码下载（点击放大）");
        assertTrue(page, page.contains("== popup\n  ivBigimg ImageView"));
    }

    @Test
    public void marketFromTheHomeBannerShowsOnlyItsApp() throws Exception {
        app.openBook(11);
        app.step("tap 关闭");
        // as HomeFragment's banner of type 1 navigates
        Bundle args = new Bundle();
        args.putString("packagename", "com.standin.storybook");
        activity().navController.navigate(R.id.id_AppMarket, args, null);
        String page = app.step("show");
        assertTrue(page, page.contains("lvApps ListView [1 rows]"));
        assertTrue(page, page.contains("英语绘本馆") && !page.contains("单词闯关"));
    }
}
