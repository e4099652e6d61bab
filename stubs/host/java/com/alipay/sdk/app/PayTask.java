/*
 * Stand-in for the Alipay app, which is not on this machine, in the host only: stubs/host is on the class path of the
 * tests and the start command before the app's classes, so this class takes the place of the Alipay SDK's PayTask
 * there (the app itself is built and shipped with the real SDK). A Robolectric shadow can't do it: the SDK's
 * obfuscated PayTask fails Robolectric's bytecode instrumentation. payV2 answers what the SDK answers when the user
 * leaves the payment without paying, resultStatus "6001" (cancelled by the user), since no one can pay here.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
