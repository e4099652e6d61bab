package com.nordetor.mjxgnyyqsb.buy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.host.LiveApp;
import com.nordetor.mjxgnyyqsb.qcode.Qcodepay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BuyBookTest {
    private static final String LOCKED = "您尚未购买相应的学习内容";

    private final LiveApp app = new LiveApp();

    @Before
    public void noOrders() {
        StandInServer.reset();
    }

    @Test
    public void purchasePageShowsPriceFeaturesAndOrderHistory() throws Exception {
        assertTrue(app.openBook(11).contains(LOCKED));
        String page = app.step("tap 购买");
        assertTrue(page, page.contains("tvSubBarTitle TextView \"激活使用\""));
        assertTrue(page, page.contains("原价：29.90") && page.contains("￥19.90"));
        assertTrue(page, page.contains("单词学习：读音释义例句，趣背单词") && page.contains("共3个单元，其中1个单元免费试用"));
        assertTrue(page, page.contains("购买后本书的全部单元和学习功能即可使用"));
        assertTrue(app.step("tap 历史订单").contains("toast: 您没有任何历史订单。"));
    }

    @Test
    public void listPriceShowsOnlyWhenAboveTheSalePrice() throws Exception {
        app.openBook(12);
        String page = app.step("tap 购买");
        assertTrue(page, page.contains("￥19.90"));
        assertFalse(page, page.contains("原价"));
    }

    @Test
    public void noBookChosenAsksForOneInsteadOfAPrice() throws Exception {
        app.openBook(0);
        assertFalse(app.step("tap 关闭").contains("请选择年级和课本"));
        app.step("drawer");
        String home = app.step("tap 激活使用");
        assertTrue(home, home.contains("请选择年级和课本"));
        assertFalse(home, home.contains("￥"));
    }

    @Test
    public void cancelledWeChatPaymentLeavesTheBookLocked() throws Exception {
        app.openBook(11);
        app.step("tap 购买");
        String result = app.step("tap 微信支付");
        assertTrue(result, result.contains("== WXPayEntryActivity") && result.contains("支付取消，正在返回。"));
        assertTrue(app.step("wait 1500").contains(LOCKED));
    }

    @Test
    public void cancelledAlipayPaymentLeavesTheBookLocked() throws Exception {
        app.openBook(11);
        app.step("tap 购买");
        String result = app.step("tap 支付宝支付");
        assertTrue(result, result.contains("== Alipayresult") && result.contains("支付失败，正在返回。"));
        assertTrue(app.step("wait 1500").contains(LOCKED));
    }

    @Test
    public void unpaidQrCodeLeavesTheBookLocked() throws Exception {
        app.openBook(11);
        app.step("tap 购买");
        String codes = app.step("tap 扫码支付");
        assertTrue(codes, codes.contains("微信扫码付款") && codes.contains("支付宝扫码付款"));
        assertTrue(app.step("tap btWXComplete").contains("支付出现问题，请稍后再试，点击返回。"));
        app.step("tap btWXComplete");
        assertTrue(app.step("wait 1000").contains(LOCKED));
    }

    @Test
    public void confirmedPaymentUnlocksTheBookAfterTheRestart() throws Exception {
        app.openBook(11);
        app.step("tap 购买");
        app.step("tap 扫码支付");
        // the user scans the Alipay code and pays it
        String tradeNo = ((Qcodepay) MainApp.activityStack.get(Qcodepay.class.getName())).aliPayCode;
        StandInServer.markPaid(tradeNo);
        assertTrue(app.step("tap btAliComplete").contains("支付成功，正在返回。"));
        String home = app.step("wait 1500");
        assertFalse(home, home.contains(LOCKED));
        assertTrue(home, home.contains("\"退出\""));
        app.step("drawer");
        String page = app.step("tap 激活使用");
        assertTrue(page, page.contains("本书您已购买") && page.contains("支付金额：￥19.90") && page.contains("打分支持"));
        assertFalse(page, page.contains("\"微信支付\"") || page.contains("\"支付宝支付\""));
        String history = app.step("tap 历史订单");
        assertTrue(history, history.contains("单号：" + tradeNo) && history.contains("支付方式：支付宝扫码"));
    }
}
