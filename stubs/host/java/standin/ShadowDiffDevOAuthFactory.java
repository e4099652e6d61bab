/*
 * Stand-in for WeChat's QR-code sign-in on another device (the WeChat SDK's diffdev part talks to WeChat's servers,
 * which are not on this machine): a Robolectric shadow of DiffDevOAuthFactory (registered in robolectric.properties)
 * whose IDiffDevOAuth does WeChat's part. auth() checks the signature against the app id's ticket (LoginApi), shows
 * the listener a QR code image (PNG) for a new code id, then, once the owner has scanned it with the phone's WeChat
 * (SCAN_MILLIS later), reports the scan and finishes with an auth code for LoginApi.WECHAT_USER. A wrong signature
 * finishes with WechatAuth_Err_NormalErr; stopAuth() stops a sign-in that has not finished.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@Implements(DiffDevOAuthFactory.class)
public class ShadowDiffDevOAuthFactory {
    /** How long the owner takes to scan the code and confirm in WeChat. */
    static final long SCAN_MILLIS = 2000;

    @Implementation
    protected static IDiffDevOAuth getDiffDevOAuth() {
        return new QrSignIn();
    }

    static final class QrSignIn implements IDiffDevOAuth {
        private final List<OAuthListener> listeners = new ArrayList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public boolean auth(String appId, String scope, String nonce, String timestamp, String signature, OAuthListener listener) {
            addListener(listener);
            String codeId = LoginApi.qrCodeId(appId, nonce, timestamp, signature);
            handler.post(() -> {
                if (codeId == null) {
                    finish(OAuthErrCode.WechatAuth_Err_NormalErr, null);
                    return;
                }
                try {
                    String text = "https://open.weixin.qq.com/connect/confirm?uuid=" + codeId;
                    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
                    BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_BYTE_BINARY);
                    for (int y = 0; y < 240; y++) {
                        for (int x = 0; x < 240; x++) {
                            image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                        }
                    }
                    File file = File.createTempFile("wxqrcode", ".png");
                    file.deleteOnExit();
                    ImageIO.write(image, "png", file);
                    byte[] png = Files.readAllBytes(file.toPath());
                    for (OAuthListener l : new ArrayList<>(listeners)) {
                        l.onAuthGotQrcode(file.getPath(), png);
                    }
                } catch (Exception e) {
                    finish(OAuthErrCode.WechatAuth_Err_NormalErr, null);
                    return;
                }
                handler.postDelayed(() -> {
                    for (OAuthListener l : new ArrayList<>(listeners)) {
                        l.onQrcodeScanned();
                    }
                    finish(OAuthErrCode.WechatAuth_Err_OK, LoginApi.issueCode(LoginApi.WECHAT_USER));
                }, SCAN_MILLIS);
            });
            return true;
        }

        private void finish(OAuthErrCode errCode, String authCode) {
            for (OAuthListener l : new ArrayList<>(listeners)) {
                l.onAuthFinish(errCode, authCode);
            }
        }

        @Override
        public boolean stopAuth() {
            handler.removeCallbacksAndMessages(null);
            return true;
        }

        @Override
        public void addListener(OAuthListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeListener(OAuthListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void removeAllListeners() {
            listeners.clear();
        }

        @Override
        public void detach() {
            stopAuth();
            removeAllListeners();
        }
    }
}
