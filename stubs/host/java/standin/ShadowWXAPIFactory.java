/*
 * Stand-in for the WeChat app, which is not on this machine: a Robolectric shadow of the WeChat SDK's WXAPIFactory
 * (registered in robolectric.properties) whose IWXAPI plays WeChat's part. WeChat counts as installed; a request the
 * SDK would hand to WeChat is answered the way WeChat answers, by starting the app's entry activity with the
 * response, and handleIntent gives that response to the activity's handler. A payment (PayReq) is answered as
 * cancelled by the user, since no one can pay here. A sign-in (SendAuth.Req) is granted by the account signed in on
 * the phone's WeChat (LoginApi.WECHAT_USER): an auth code for it, with the state the app sent. Other requests get no
 * answer until a stand-in is written for them (a branch in sendReq and its response type in RESPONSES).
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.function.Function;

@Implements(WXAPIFactory.class)
public class ShadowWXAPIFactory {
    /** The extra that names the response's command type. */
    private static final String TYPE = "standin.wx.type";
    /** How each command type's response is read back from the intent. */
    private static final Map<Integer, Function<Bundle, BaseResp>> RESPONSES = Map.of(
            ConstantsAPI.COMMAND_PAY_BY_WX, PayResp::new,
            ConstantsAPI.COMMAND_SENDAUTH, SendAuth.Resp::new);

    @Implementation
    protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature, int launchMode) {
        return new WeChat(context);
    }

    /** What the SDK's IWXAPI does with WeChat, done by the stand-in. */
    static final class WeChat implements IWXAPI {
        private final Context context;

        WeChat(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean registerApp(String appId, long flags) {
            return true;
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean openWXApp() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq request) {
            if (request instanceof PayReq) {
                PayResp response = new PayResp();
                response.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                response.prepayId = ((PayReq) request).prepayId;
                response.extData = ((PayReq) request).extData;
                return answer(response, "wxapi.WXPayEntryActivity");
            }
            if (request instanceof SendAuth.Req) {
                SendAuth.Resp response = new SendAuth.Resp();
                response.errCode = BaseResp.ErrCode.ERR_OK;
                response.state = ((SendAuth.Req) request).state;
                response.code = LoginApi.issueCode(LoginApi.WECHAT_USER);
                return answer(response, "wxapi.WXEntryActivity");
            }
            return false;
        }

        @Override
        public boolean sendResp(BaseResp response) {
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            Function<Bundle, BaseResp> reader = extras == null ? null : RESPONSES.get(extras.getInt(TYPE, -1));
            if (reader == null) {
                return false;
            }
            handler.onResp(reader.apply(extras));
            return true;
        }

        @Override
        public void detach() {
        }

        @Override
        public void setLogImpl(ILog log) {
        }

        /** Starts the app's entry activity (e.g. "wxapi.WXPayEntryActivity") with the response, as WeChat does. */
        private boolean answer(BaseResp response, String entryActivity) {
            Bundle extras = new Bundle();
            response.toBundle(extras);
            extras.putInt(TYPE, response.getType());
            context.startActivity(new Intent().setClassName(context, context.getPackageName() + "." + entryActivity)
                    .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
    }
}
