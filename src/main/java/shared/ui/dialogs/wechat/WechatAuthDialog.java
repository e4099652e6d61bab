package shared.ui.dialogs.wechat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import java.security.MessageDigest;
import java.util.Locale;

import app.res.styleable.ApiUtil;

/**
 * WeChat sign-in by QR code on another device: shows the QR code the WeChat SDK fetches for the ticket,
 * and reports the auth code once it is scanned and confirmed.
 */
public class WechatAuthDialog implements OAuthListener {
    public final String appId;
    public final String ticket;
    public final AuthCallback callback;
    public final Dialog dialog;
    public final ImageView qrView;
    public final IDiffDevOAuth oauth = DiffDevOAuthFactory.getDiffDevOAuth();

    public WechatAuthDialog(Context context, String appId, String appSecret, String ticket, AuthCallback callback) {
        this.appId = appId;
        this.ticket = ticket;
        this.callback = callback;
        dialog = new Dialog(context);
        dialog.setTitle("请使用微信扫码登录");
        qrView = new ImageView(context);
        dialog.setContentView(qrView);
        dialog.setOnDismissListener(d -> oauth.stopAuth());
    }

    public void show() {
        String nonce = ApiUtil.randomString(16);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signature = sha1("appid=" + appId + "&noncestr=" + nonce + "&sdk_ticket=" + ticket + "&timestamp=" + timestamp);
        dialog.show();
        oauth.auth(appId, "snsapi_userinfo", nonce, timestamp, signature, this);
    }

    @Override
    public void onAuthGotQrcode(String path, byte[] image) {
        qrView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        qrView.setContentDescription("微信登录二维码");
    }

    @Override
    public void onQrcodeScanned() {
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
        dialog.setOnDismissListener(null);
        dialog.dismiss();
        callback.onResult(errCode, authCode);
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public interface AuthCallback {
        void onResult(OAuthErrCode errCode, String authCode);
    }
}
