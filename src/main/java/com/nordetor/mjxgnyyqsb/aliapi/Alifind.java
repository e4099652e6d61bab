/*
 * Lets the user authorize an Alipay account and then look up a payment on the server. Tapping the
 * button sends a funcid 43 request through WordUploadTask. onComplete parses the JSON array reply
 * and branches on the funcid echoed at index 2. For 43, it runs the Alipay SDK's AuthTask on a
 * worker thread, and the result comes back to resultHandler as message 2. A successful
 * authorization then either returns RESULT_OK or sends a funcid 93 request, depending on
 * MainApp.settings.sessionKey. The 93 reply opens PayBookDialog on the registered MainActivity and
 * closes this page.
 */
package com.nordetor.mjxgnyyqsb.aliapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.AuthTask;
import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import app.consent.WordUploadTask;
import app.core.base.feature.AuthResult;
import app.login.dialog.PayBookDialog;
import app.util.ViewUtils;

public class Alifind extends AppCompatActivity implements WordUploadTask.TaskCallback
{
    /**
     * Bound to the main looper so the Toast, finish() and the new task launch run on the UI
     * thread, although authV2 produces its result on a worker thread.
     */
    @SuppressLint("HandlerLeak")
    public final Handler resultHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            // Only code 2 is handled, which is the code the auth runnable in onComplete sets.
            if (msg.what == 2)
            {
                // msg.obj is the Map returned by authV2, so this cast is unchecked.
                @SuppressWarnings("unchecked")
                AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);

                // Both codes must match; any other combination takes the failure toast below.
                if (TextUtils.equals(authResult.resultStatus, "9000") && TextUtils.equals(authResult.resultCode, "200"))
                {
                    // 判断resultStatus 为9000且result_code为200则代表授权成功，具体状态码代表含义可参考授权接口文档
                    Uri oauthResult = Uri.parse("https://app.service.example?" + authResult.resultData);
                    // The fixed host only lets Uri split resultData as a query string, so
                    // "user_id=1&auth_code=x" yields userid "1" and authcode "x"; either is null
                    // if absent.
                    String userid = oauthResult.getQueryParameter("user_id");
                    String authcode = oauthResult.getQueryParameter("auth_code");
                    // If sessionKey contains neither marker, nothing further happens and this page
                    // stays open.
                    if (MainApp.settings.sessionKey.contains("FakeLogin"))
                    {
                        // Hands RESULT_OK and an Intent naming SplashActivity back to whichever
                        // activity started this one for a result.
                        Intent intent = new Intent();
                        intent.setClass(Alifind.this, SplashActivity.class);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                    else if (MainApp.settings.sessionKey.contains("ReLogin"))
                    {
                        // 传给服务端查询付费情况。
                        WordUploadTask task = new WordUploadTask(Alifind.this);
                        // funcid 93 is the value onComplete matches to open the payment dialog
                        // once the server echoes it back.
                        HashMap<String, String> map = ViewUtils.mapOfTwoPairs("funcid", String.valueOf(93),
                                                                              "aliuserid", userid);
                        map.put("authcode", authcode);
                        map.put("deviceid", MainApp.sessionToken);
                        task.addCommonParams(map);
                        task.requestMode = 1;
                        task.requestUrl = "https://app.service.example/v3/ALIpay/findpay";
                        // Runs off the UI thread; the reply arrives later through onComplete.
                        task.executeOnExecutor(WordUploadTask.THREAD_POOL);
                    }
                }
                else
                {
                    // 其他状态值则为授权失败
                    Toast.makeText(Alifind.this, "支付宝未能正常授权！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alifind);

        Button bt = findViewById(R.id.btFind);
        bt.setText("支付宝帐号授权");
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 调取支付宝授权
                WordUploadTask task = new WordUploadTask(Alifind.this);
                // funcid 43 selects the authorization branch in onComplete when the server echoes
                // it at index 2.
                String funcid = String.valueOf(43);
                HashMap<String, String> map = new HashMap<>();
                map.put("funcid", funcid);
                task.addCommonParams(map);
                task.requestMode = 1;
                task.requestUrl = "https://app.service.example/v3/ALIpay/findaliauth";
                task.executeOnExecutor(WordUploadTask.THREAD_POOL);
            }
        });

        // 点击文字返回
        TextView tvPrivatePolicy = findViewById(R.id.tvPrivatePolicy);
        tvPrivatePolicy.getPaint().setAntiAlias(true);
        String content2 = "不同意跳转到支付宝授权（点此返回）"; // 文本内容
        SpannableString msp2 = new SpannableString(content2);
        // The range starts at the only "点" (index 12) and spans 4 chars, so 12..16 covers "点此返回"
        // and leaves out the closing bracket.
        msp2.setSpan(new StyleSpan(Typeface.ITALIC), content2.indexOf("点"), content2.indexOf("点") + "点此返回".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 倾斜
        // Putting CloseSpan on the same range makes only those four characters clickable.
        msp2.setSpan(new CloseSpan(), content2.indexOf("点"), content2.indexOf("点") + "点此返回".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 闭合
        tvPrivatePolicy.setText(msp2);
        // Without a LinkMovementMethod, the ClickableSpan would never receive taps.
        tvPrivatePolicy.setMovementMethod(LinkMovementMethod.getInstance()); // 开始响应点击事件
        tvPrivatePolicy.setHighlightColor(getResources().getColor(android.R.color.transparent)); // 设置点击后的颜色为透明，否则会一直出现高亮

        TextView tvBottom = findViewById(R.id.tvBottom);
        tvBottom.setText(getString(R.string.app_name));
        Drawable drawable = getResources().getDrawable(R.drawable.logo_bar);
        // setCompoundDrawables draws using the drawable's own bounds, so the logo needs an
        // explicit 36×36 pixel size here.
        drawable.setBounds(0, 0, 36, 36);
        tvBottom.setCompoundDrawables(drawable, null, null, null);
    }

    // 点击文字关闭
    public class CloseSpan extends ClickableSpan
    {
        public CloseSpan()
        {

        }

        /**
         * Styles the span like a link: blue and underlined.
         */
        @Override
        public void updateDrawState(@NonNull TextPaint ds)
        {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE); // 设置文本颜色
            ds.setUnderlineText(true); // 是否有下划线
        }

        /**
         * Closes the page without starting authorization.
         */
        @Override
        public void onClick(@NonNull View widget)
        {
            // 关闭
            finish();
        }
    }


    /**
     * Progress, start and cancel events trigger no action here; only onComplete drives this page.
     */
    @Override
    public void onProgress(String socketName, int taskIndex, int progressValue)
    {
    }

    @Override
    public void onStart(String socketName)
    {
    }

    @Override
    public void onCancelled2(String cancelReason)
    {
    }

    @Override
    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder responseHolder)
    {
        // An empty body stops processing after a toast.
        if (TextUtils.isEmpty(responseHolder.body))
        {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }

        final String authInfo;
        JSONArray json;
        try
        {
            // The reply is a JSON array: index 0 is the status, index 2 the funcid, and index 4
            // the payload array.
            json = new JSONArray(responseHolder.body);
        }
        catch (JSONException e)
        {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }

        // A missing index 0 reads as -1, so it takes the same not-found toast as any non-zero
        // status.
        if (json.optInt(0, -1) != 0)
        {
            Toast.makeText(this, "未找到您的付费信息，请确认您选择的课本是否正确。", Toast.LENGTH_LONG).show();
            return;
        }

        // A missing funcid defaults to 0, which matches neither branch, so nothing happens.
        int funcId = json.optInt(2, 0);
        if (funcId == 43)
        {
            // 弹出授权对话框
            authInfo = json.optJSONArray(4).optString(0, "");

            // authV2 blocks until the user finishes in the SDK, so it runs on its own thread and
            // reports back through resultHandler.
            Runnable authRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // 构造AuthTask 对象
                    AuthTask authTask = new AuthTask(Alifind.this);
                    // 调用授权接口，获取授权结果
                    Map<String, String> result = authTask.authV2(authInfo, true);

                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = result;
                    resultHandler.sendMessage(msg);
                }
            };

            // 必须异步调用
            Thread authThread = new Thread(authRunnable);
            authThread.start();
        }
        else if (funcId == 93)
        {
            // 弹出付款对话框
            MainActivity container = (MainActivity) MainApp.activityStack.get("com.nordetor.mjxgnyyqsb.MainActivity");
            // If no MainActivity is registered, no dialog is shown, but the page still closes.
            if (container != null)
            {
                new PayBookDialog(container, json.optJSONArray(4)).show2();
            }
            finish();
        }
    }
}
