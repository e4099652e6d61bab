/*
 * Handles the WeChat login button: it disables the button, and if WeChat is available it sends an
 * authorization request for user-info scope through the shared WXEntryActivity API.
 */
package app.login.wxlogin;

import android.view.View;

import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import app.res.styleable.ApiUtil;

public class WxLoginClickListener implements View.OnClickListener {
    public final WXEntryActivity activity;

    public WxLoginClickListener(WXEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loginButton.setEnabled(false);
        if (ApiUtil.isWxAvailable(WXEntryActivity.wxApi)) {
            // Ask WeChat to authorize access to the user's profile
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // WeChat echoes state back in its reply, so the session key lets the response be
            // matched to this request.
            req.state = MainApp.settings.sessionKey;
            WXEntryActivity.wxApi.sendReq(req);
        }
    }
}
