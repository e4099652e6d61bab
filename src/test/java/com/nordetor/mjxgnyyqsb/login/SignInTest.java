package com.nordetor.mjxgnyyqsb.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.nordetor.mjxgnyyqsb.host.LiveApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LoginApi;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String LOCKED_TOOLBAR = "action_menu_back ActionMenuItemView \"购买\"";

    private final LiveApp app = new LiveApp();

    /** First start: consent, then the first login (the agreement box first), then Home; later starts skip both. */
    private String firstLogin(String service, String grant) throws Exception {
        app.open();
        String login = app.step("tap 同意");
        assertTrue(login, login.contains("cbAgree CheckBox") && login.contains("btCancel Button \"取消\""));
        app.step("tap " + service);
        assertTrue(app.step("tap 登录").contains("toast: 请先阅读《隐私政策》和《许可协议》，并勾选“同意”。"));
        app.step("tap cbAgree");
        app.step("tap 登录");
        return app.step("tap " + grant);
    }

    @Test
    public void firstLoginWithWeChatGoesHomeAndIsNotAskedAgain() throws Exception {
        String home = firstLogin("微信登录", "微信账号授权");
        assertTrue(home, home.contains("== MainActivity") && home.contains("请选择年级和课本"));
        String again = app.open();
        assertTrue(again, again.contains("== MainActivity"));
        assertFalse(again, again.contains("cbAgree"));
    }

    @Test
    public void firstLoginWithAlipayGoesHomeAfterAnUnfinishedTry() throws Exception {
        app.open();
        app.step("tap 同意");
        app.step("tap 支付宝登录");
        app.step("tap cbAgree");
        assertTrue(app.step("tap 登录").contains("== Alifind"));
        String asked = app.step("tap 点此返回");
        assertTrue(asked, asked.contains("登录未完成，请重新登录。") && asked.contains("cbAgree"));
        String home = firstLogin("支付宝登录", "支付宝帐号授权");
        assertTrue(home, home.contains("== MainActivity") && home.contains("请选择年级和课本"));
    }

    @Test
    public void cancelledFirstLoginEndsTheApp() throws Exception {
        app.open();
        app.step("tap 同意");
        assertTrue(app.step("tap 取消").contains("(the app has exited)"));
    }

    @Test
    public void firstLoginLinksOpenTheirDocuments() throws Exception {
        app.open();
        app.step("tap 同意");
        assertTrue(app.step("tap 用户协议").contains("tvLicense TextView \"用户协议"));
        app.step("tap btAgree");
        assertTrue(app.step("tap 隐私政策").contains("tvPolicy TextView \"隐私政策"));
        app.step("tap btAgree");
        assertTrue(app.step("tap 儿童隐私保护指引").contains("tvPolicy TextView \"儿童"));
    }

    @Test
    public void weChatAnswerWithAnotherStateIsRefused() throws Exception {
        app.open();
        app.step("tap 同意");
        app.step("tap 微信登录");
        app.step("tap cbAgree");
        app.step("tap 登录");
        // another sign-in answer reaches the page: its state is not the one the app sent
        SendAuth.Req other = new SendAuth.Req();
        other.scope = "snsapi_userinfo";
        other.state = "FakeLogin12345678";
        WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), null, true).sendReq(other);
        String page = app.step("show");
        assertTrue(page, page.contains("toast: 微信验证失败。") && page.contains("== WXEntryActivity"));
        assertFalse(page, page.contains("== MainActivity"));
    }

    /** From Home (book 0), the re-login dialog opened by a tap on the drawer's user id line, with the service chosen. */
    private String reLogin(String service) throws Exception {
        app.openBook(0);
        app.step("tap 关闭");
        app.step("drawer");
        String dialog = app.step("tap tvUserID");
        assertFalse(dialog, dialog.contains("cbAgree"));
        return app.step("tap " + service);
    }

    @Test
    public void weChatReLoginRestoresTheChosenBook() throws Exception {
        LoginApi.paidBy(LoginApi.WECHAT_USER, 1001, 11);
        reLogin("微信登录");
        app.step("tap 登录");
        String list = app.step("tap 微信账号授权");
        assertTrue(list, list.contains("tvBookName TextView \"人教PEP版 三年级上册\"") && list.contains("tvUserID TextView \"1001\""));
        app.step("tap #1");
        String home = app.step("tap 登录");
        assertTrue(home, home.contains("tvBarTitle TextView \"人教PEP版 三年级上册\""));
        assertFalse(home, home.contains(LOCKED_TOOLBAR));
        assertTrue(app.step("drawer").contains("ID：C1001-B11"));
    }

    @Test
    public void alipayReLoginListsOnlyItsAccountsRecords() throws Exception {
        LoginApi.paidBy(LoginApi.WECHAT_USER, 1001, 11);
        reLogin("支付宝登录");
        app.step("tap 登录");
        String list = app.step("tap 支付宝帐号授权");
        assertTrue(list, list.contains("您没有付费记录，无需重新登录。"));
        assertFalse(list, list.contains("人教PEP版 三年级上册"));
    }

    @Test
    public void qrCodeReLoginRestoresTheChosenBook() throws Exception {
        LoginApi.paidBy(LoginApi.WECHAT_USER, 1002, 12);
        reLogin("微信登录");
        String code = app.step("tap 微信扫码登录");
        assertTrue(code, code.contains("ImageView \"微信登录二维码\""));
        // the owner scans the code with WeChat
        String list = app.step("wait " + 2000);
        assertTrue(list, list.contains("tvBookName TextView \"人教PEP版 三年级下册\""));
        app.step("tap #1");
        String home = app.step("tap 登录");
        assertTrue(home, home.contains("tvBarTitle TextView \"人教PEP版 三年级下册\""));
        assertFalse(home, home.contains(LOCKED_TOOLBAR));
    }

    @Test
    public void recordBoundToTwoOtherDevicesIsRefused() throws Exception {
        reLogin("微信登录");
        String thisPhone = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        LoginApi.paidBy(LoginApi.WECHAT_USER, 1002, 12, "phoneA", "phoneB");
        LoginApi.paidBy(LoginApi.WECHAT_USER, 1004, 21, "phoneA", thisPhone);
        app.step("tap 登录");
        String list = app.step("tap 微信账号授权");
        assertTrue(list, list.contains("tvUserID TextView \"1002\"") && list.contains("[disabled]"));
        assertTrue(app.step("tap #1").contains("toast: 本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。"));
        assertTrue(app.step("tap 登录").contains("toast: 您没有选择付费记录，登录失败。"));
        app.step("drawer");
        app.step("tap tvUserID");
        app.step("tap 微信登录");
        app.step("tap 登录");
        app.step("tap 微信账号授权");
        app.step("tap #2");
        String home = app.step("tap 登录");
        assertTrue(home, home.contains("tvBarTitle TextView \"新概念青少版 入门级A\""));
    }
}
