/*
 * Confirms an Alipay payment after the app returns from it. onCreate reads the RESULT extra:
 * anything but "9000" shows a failure message and schedules a return. Otherwise a 5-second
 * countdown runs, and its end triggers a server query whose reply onComplete checks for a trade
 * status. goToAdvert closes every activity after a delay, reopens SplashActivity and stamps
 * lastAttemptTime. The back button uses that stamp to ignore taps closer than 3 seconds apart.
 */
package com.nordetor.mjxgnyyqsb.aliapi;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import org.json.JSONArray;
import org.json.JSONException;

import app.consent.CommonDialog;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class Alipayresult extends AppCompatActivity implements WordUploadTask.TaskCallback
{
    /**
     * Fallback funcId when index 2 is missing; it matches no branch, so the reply ends in the
     * server-error toast.
     */
    public static final int DEFAULT_CODE = 0;

    public Button backButton; // 返回按钮
    /**
     * Set by goToAdvert and by the failed-trade branch; the back button acts only when more than
     * 3000 ms have passed since it.
     */
    public long lastAttemptTime; // 上次尝试时间
    public CountDownTimer countDownTimer; // 支付宝支付结果定时器

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipayresult);
        backButton = findViewById(R.id.ButtonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                String text = backButton.getText().toString();
                // Acts only while one of the two failure texts is shown, so taps during the
                // countdown or after success do nothing. For example, after goToAdvert stamps t=0,
                // a tap at 2500 ms is ignored and one at 3100 ms schedules another return.
                if (currentTime - lastAttemptTime > 3000 && (text.equals("支付失败，正在返回。如未能返回请点击。") || text.equals("支付出现问题，请稍后再试，点击返回。")) )
                {
                    goToAdvert(1000);
                }
            }
        });

        countDownTimer = null;
        // 这里检查上次的支付结果
        if (!TextUtils.equals(getIntent().getStringExtra("RESULT"), "9000"))
        {
           backButton.setText("支付失败，正在返回。如未能返回请点击。");
           goToAdvert(1000);
        }
        else
        {
            backButton.setText("正在支付，请稍候......");
            // Runs 5000 ms with 1000 ms ticks; onTick shows whole seconds left, so 3400 ms
            // remaining displays 3.
            countDownTimer = new CountDownTimer(5000, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    String str = ViewUtils.concatWithInt("正在确认支付，请稍候（", (int)(millisUntilFinished / 1000), "）秒，不要退出本页面。");
                    backButton.setText(str);
                }

                @Override
                public void onFinish()
                {
                    // 向服务端查询支付结果
                    WordUploadTask alipayTask = new WordUploadTask(Alipayresult.this);
                    // onComplete handles the reply when its index 2 holds 12.
                    alipayTask.queryAliPay(String.valueOf(12));
                }
            }.start();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling here stops onFinish from sending the query after the page is destroyed.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Checked on every resume, including the first one right after onCreate, so a status of 1
        // schedules a return after 500 ms.
        if (ApiUtil.getLoginStatus(Alipayresult.this) == 1)
        {
            goToAdvert(500);
        }
    }


    @Override
    public void onProgress(String socketName, int taskIndex, int progressValue)
    {
    }

    @Override
    public void onStart(String socketName)
    {
    }

    @Override
    public void onCancelled2(String socketName)
    {
    }

    @Override
    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder responseHolder)
    {
        if (TextUtils.isEmpty(responseHolder.body))
        {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }

        JSONArray json;
        try
        {
            json = new JSONArray(responseHolder.body);
        }
        catch (JSONException e)
        {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }

        if (json.optInt(0, -1) != 0)
        {
            // A non-zero status shows the server's message from index 1.
            Toast.makeText(this, json.optString(1, ""), Toast.LENGTH_LONG).show();
            return;
        }

        int funcId = json.optInt(2, DEFAULT_CODE);
        if (funcId == 12)
        {
            // The payload holds, in order, the trade status, minuteCount, the dialog title and the
            // dialog content.
            JSONArray array = json.optJSONArray(4);
            String tradeStatus = array.optString(0, "");
            int minuteCount = array.optInt(1, 0);
            String dialogTitle = array.optString(2, "");
            String dialogContent = array.optString(3, "");

            if (tradeStatus.equals("TRADE_SUCCESS") || tradeStatus.equals("TRADE_FINISHED") || tradeStatus.equals("SUCCESS"))
            {
                backButton.setText("支付成功，正在返回。如未能返回请点击。");
                // The dialog appears only when minuteCount is exactly 1 and both texts are
                // non-empty; otherwise the page returns after 1 s.
                if (minuteCount == 1 && !TextUtils.isEmpty(dialogTitle) && !TextUtils.isEmpty(dialogContent))
                {
                    CommonDialog dialog = new CommonDialog(this, dialogTitle, dialogContent, CommonDialog.ButtonMode.OK_CANCEL, new CommonDialog.CommonDialogListener()
                    {
                        @Override
                        public void onButtonClick(Dialog d, int action, Object o)
                        {
                            // Action 1 records the paid flag and clears the pending order without
                            // calling goToAdvert; any other action returns.
                            if (action == 1)
                            {
                                ApiUtil.setPaidFlag(Alipayresult.this, 1);
                                ApiUtil.clearPendingOrder(Alipayresult.this);
                            }
                            else
                            {
                                goToAdvert(1000);
                            }
                        }

                        @Override
                        public void onCancel(Dialog d, Object o)
                        {
                            goToAdvert(1000);
                        }

                        @Override
                        public void onDismiss(Dialog d, int action, Object o)
                        {
                        }
                    }, false, true, null);
                    dialog.show();
                }
                else
                {
                    goToAdvert(1000);
                }
            }
            else
            {
                backButton.setText("支付出现问题，请稍后再试，点击返回。");
                // Backdating by 3000 ms lets the back button accept a tap almost at once after
                // this failure.
                lastAttemptTime = System.currentTimeMillis() - 3000;
            }
        }
        else
        {
            Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
        }
    }

    public final void goToAdvert(int delay)
    {
        // new Handler() binds to the calling thread's looper; every caller here runs on the UI
        // thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // All pages are finished before SplashActivity is started, with hasadv set to 0.
                MainApp.instance.finishAllActivities(); // 结束所有页面
                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                intent.putExtra("hasadv", 0); // 不用广告了
                startActivity(intent);
            }
        }, delay);

        // The stamp is taken when the return is scheduled, not when it runs, so the 3-second tap
        // gap starts immediately.
        lastAttemptTime = System.currentTimeMillis();
    }
}
