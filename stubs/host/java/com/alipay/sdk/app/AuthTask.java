/*
 * Stand-in for the Alipay app's account authorisation, which is not on this machine, in the host only (as PayTask:
 * stubs/host comes before the Alipay SDK on the class path of the tests and the start command; the app is built
 * with the real SDK). authV2 answers as Alipay does when the account signed in on the phone's Alipay
 * (standin.LoginApi.ALIPAY_USER) grants the request: resultStatus "9000" and a result with result_code 200, the
 * request's app_id and target_id, the user_id and a one-time auth_code. A request without app_id, target_id or sign
 * is refused as Alipay refuses it: resultStatus "4000".
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import standin.LoginApi;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    public synchronized Map<String, String> authV2(String authInfo, boolean showLoading) {
        Uri request = Uri.parse("alipay://auth?" + authInfo);
        String appId = request.getQueryParameter("app_id");
        String targetId = request.getQueryParameter("target_id");
        Map<String, String> result = new HashMap<>();
        result.put("memo", "");
        if (appId == null || targetId == null || request.getQueryParameter("sign") == null) {
            result.put("resultStatus", "4000");
            result.put("result", "");
            result.put("memo", "系统繁忙，请稍后再试");
            return result;
        }
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&app_id=" + appId + "&auth_code="
                + LoginApi.issueCode(LoginApi.ALIPAY_USER) + "&scope=kuaijie&user_id=" + LoginApi.ALIPAY_USER
                + "&target_id=" + targetId);
        return result;
    }
}
