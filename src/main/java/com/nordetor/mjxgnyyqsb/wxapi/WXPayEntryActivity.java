/*
 * Shows the outcome of a WeChat Pay request and then sends the user back to SplashActivity.
 * onCreate and onNewIntent pass each intent to wxApi, whose pay callback lands in onResp; on
 * success, it waits one second and asks the server for the payment status through WordUploadTask,
 * and the reply arrives in onComplete. Failure, cancel and a confirmed server result all end in
 * returnToAdvert, which after a delay calls MainApp.instance.finishAllActivities and starts
 * SplashActivity. The back button text doubles as state: the click handler acts only while the
 * failure text is showing, and at most once per 3 seconds counted from lastReturnTime.
 */
package com.nordetor.mjxgnyyqsb.wxapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;

import app.consent.CommonDialog;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, WordUploadTask.TaskCallback {

	public Button backButton;
	public IWXAPI wxApi;
	public static final int NONE = 0;
	/**
	 * Set when returnToAdvert schedules a return, or backdated in onComplete; clicks within 3000
	 * ms of it are ignored. It starts at 0, so the first click passes the time check.
	 */
	public long lastReturnTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxpay_result);
		backButton = (Button) findViewById(R.id.ButtonBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long clickTime = System.currentTimeMillis();
				if(clickTime - lastReturnTime >3000) {		// 3秒允许点击一次。
					// Must stay identical to the failure text set in onResp, or this button stops
					// reacting.
					if(backButton.getText().toString().equals("支付失败，正在返回。如未能返回请点击。")) {		// 仅在失败情况下允许点击返回。
						returnToAdvert(1000);
					}
				}
			}
		});
	    // Unlike the static field in WXEntryActivity, this instance belongs to this activity only.
	    wxApi = WXAPIFactory.createWXAPI(this,MainApp.userName);
        wxApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		int errCode; //0为支付成功，-1为支付失败，-2为支付取消。

		// Only pay responses are handled, and error codes other than 0, -1 and -2 leave the button
		// text unchanged.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			errCode = resp.errCode;
			if(errCode == 0) {
				backButton.setText("正在支付，请稍候......");
				final WXPayEntryActivity activity = this;
				// The Handler is created on the UI thread, so the runnable runs there. Request
				// type 9 must match case 9 in onComplete.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						WordUploadTask task = new WordUploadTask(activity);
						task.queryWxPayment(String.valueOf(9));
					}
				}, 1000);	// 延时1秒执行
			} else if(errCode == -1) {
				backButton.setText("支付失败，正在返回。如未能返回请点击。");
				returnToAdvert(1000);
			} else if(errCode == -2) {
				backButton.setText("支付取消，正在返回。如未能返回请点击。");
				returnToAdvert(1000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The pay result is read through ApiUtil rather than from this activity, so a stored value
		// of 1 sends the user back after 500 ms on every resume.
		if(ApiUtil.getPayResult(this) == 1) {			// 如果先前获得过付账信息，直接返回。
			returnToAdvert(500);
		}
	}

	@Override
	public void onStart(String action) {

	}

	@Override
	public void onProgress(String action, int progress, int ex) {

	}

	@Override
	public void onComplete(WordUploadTask object, WordUploadTask.ResponseHolder result) {
		if(TextUtils.isEmpty(result.body)) {
			Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
			return ;
		}
		try {
			JSONArray inArray = new JSONArray(result.body);
			// Same layout as the login reply: index 0 is the status, index 1 the message toasted
			// when the status is nonzero, index 2 the type and index 4 the payload.
			int ret = inArray.optInt(0,-1);
			if(ret!=0) {
				Toast.makeText(this,inArray.optString(1,""),Toast.LENGTH_LONG).show();
				return;
			}
			int type = inArray.optInt(2,0);
			switch(type) {
				case 9:		// 查询付费信息
					JSONArray result_array= inArray.optJSONArray(4);
					// The payload is read as [result, result code, error code, error message].
					// ["SUCCESS",0,"",""] returns home after 1 s, while ["SUCCESS",1,"E1","msg"]
					// first shows a dialog built from the code and message.
					String str_res = result_array.optString(0,"");		//付款结果	SUCCESS表示成功
					int result_code = result_array.optInt(1,0);
					String err_code = result_array.optString(2,"");
					String err_msg = result_array.optString(3,"");
					if (str_res.equals("SUCCESS")) {					// 成功支付了
						backButton.setText("支付成功，正在返回。如未能返回请点击。");
						if(result_code == 1 && !TextUtils.isEmpty(err_code) && !TextUtils.isEmpty(err_msg)) {
							CommonDialog commonDialog = new CommonDialog(this, err_code, err_msg, CommonDialog.ButtonMode.OK_CANCEL,
									new CommonDialog.CommonDialogListener() {
										@Override
										public void onCancel(Dialog dialog, Object data) {
											returnToAdvert(1000);
										}
										@Override
										public void onButtonClick(Dialog dialog, int action, Object data) {
											// Action 1 stores the pay result, clears it and stays
											// on this page; any other action returns after 1 s.
											if(action == 1) {
												ApiUtil.setPayResult(WXPayEntryActivity.this, 1);
												ApiUtil.clearPayResult(WXPayEntryActivity.this);
												return ;
											} else {
												returnToAdvert(1000);											// 用户不确认直接返回首页。
											}
										}
										@Override
										public void onDismiss(Dialog dialog, int action, Object data) {
										}
									}, false, true, null);
							commonDialog.show();
							// Leaves the switch with the dialog open, so returning is left to the
							// dialog's callbacks.
							break;
						} else {
							returnToAdvert(1000);								// 直接返回首页。
						}
					} else {
						backButton.setText("支付出现问题，请稍后再试，点击返回。");
						// Backdating by 3000 ms puts lastReturnTime at the edge of the window, so
						// the time check no longer holds back the next click.
						lastReturnTime  = System.currentTimeMillis() - 3000;	// 允许立即点击
					}
					break;
				default:
					Toast.makeText(this,"服务器获取数据错误。",Toast.LENGTH_LONG).show();
					break;
			}
		} catch (JSONException e) {
			Toast.makeText(this,"解析数据错误。",Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * lastReturnTime is recorded at once, not when the runnable runs, so clicks during the delay
	 * are throttled; each call posts its own return.
	 */
	public final void returnToAdvert(int delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				MainApp.instance.finishAllActivities();
				Intent backIntent = new Intent(getApplicationContext(), SplashActivity.class);
				backIntent.putExtra("hasadv", 0);
				startActivity(backIntent);
			}
		}, delay);
		lastReturnTime = System.currentTimeMillis();
	}

	@Override
	public void onCancelled2(String action) {

	}

}
