/*
 * Hosts the WeChat entry page. onCreate builds a login screen and then passes the launching intent
 * to the shared wxApi, and onNewIntent does the same for later callbacks; the SDK answers through
 * onResp. A matching re-login starts a WordUploadTask with this activity as its callback, and the
 * server reply reaches onComplete, which opens a payment dialog on the MainActivity kept in
 * MainApp.activityStack. A broadcast receiver re-registers the app with WeChat only between
 * onResume and onPause.
 */
package com.nordetor.mjxgnyyqsb.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;

import app.consent.WordUploadTask;
import app.login.dialog.PayBookDialog;
import app.login.wxlogin.WxLoginClickListener;

/**
 * Receives WeChat callbacks for this app: auth responses are matched against
 * MainApp.settings.sessionKey, share responses close the page, and a re-login triggers a payment
 * query whose reply arrives in onComplete.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler, WordUploadTask.TaskCallback {

	/**
	 * Static, so the instance built in onCreate stays reachable from the receiver and other code
	 * after this activity ends; every onCreate replaces it.
	 */
	public static IWXAPI wxApi;
	/**
	 * Non-null only between onResume and onPause; onPause unregisters and clears it, so one
	 * receiver is registered at a time.
	 */
	public BroadcastReceiver receiver;
	public Button loginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, MainApp.userName, true);
		wxApi.registerApp(MainApp.userName);
		setContentView(R.layout.activity_wxentry);
		TextView text;
		ImageView ivWX;

		ConstraintLayout main = findViewById(R.id.container);
		// When sessionKey contains "Share", the page only receives a share callback, so the login
		// layout is hidden; the views below are still set up either way.
		if(MainApp.settings.sessionKey.contains("Share")){
			main.setVisibility(View.GONE);
		}
		else{
			main.setVisibility(View.VISIBLE);
		}

		loginButton =main.findViewById(R.id.btLogin);
		ivWX = main.findViewById(R.id.ivWX);
		setTitle("登录");

		text = main.findViewById(R.id.tvPrivatePolicy);
		text.getPaint().setAntiAlias(true);
		String target="不同意跳转到微信授权（点此返回）";
		// Traced on target: the full-width opening bracket sits at index 10, so 11 to 15 (end
		// exclusive) covers exactly the four characters before the closing bracket.
		int start = 11;//“点此返回”可点击部分的起始位置
		int end = start + 4;
		SpannableString spannableString = new SpannableString(target);
		StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
		spannableString.setSpan(styleSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		PrivacySpan priClickSpan = new PrivacySpan();
		// The italic span and the click span cover the same range; the LinkMovementMethod set
		// below is what lets the ClickableSpan receive taps.
		spannableString.setSpan(priClickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(spannableString);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		// A transparent highlight keeps a tap on the link from leaving a coloured background.
		text.setHighlightColor(getResources().getColor(android.R.color.transparent));
		loginButton.setImeActionLabel("微信账号授权",EditorInfo.IME_ACTION_DONE);
		loginButton.setOnClickListener(new WxLoginClickListener(this));
		Drawable wx = getResources().getDrawable(R.drawable.ic_wechatw);
		// Places the icon 24 px from the left, with both width and height equal to the dp36
		// dimension; if that dimension is 108 px, the bounds are 24..132 by 0..108.
		wx.setBounds(24,0,24+getResources().getDimensionPixelSize(R.dimen.App_size_dp36),getResources().getDimensionPixelSize(R.dimen.App_size_dp36));
		loginButton.setCompoundDrawables(wx,null,null,null);
		loginButton.setEnabled(true);
		loginButton.setText("微信账号授权");
		ivWX.setVisibility(View.VISIBLE);

		TextView tvBottom = main.findViewById(R.id.tvBottom);
		tvBottom.setText(getString(R.string.app_name));
		Drawable drawable = getResources().getDrawable(R.drawable.logo_bar);
		drawable.setBounds(0,0,36,36);//必须设置图片大小，否则不显示
		tvBottom.setCompoundDrawables(drawable,null,null,null);

		// For a WeChat callback, handleIntent dispatches into onReq or onResp; any exception is
		// only printed and the page stays open.
		try {
			Intent intent = getIntent();
			wxApi.handleIntent(intent, this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the newest callback when this activity is
		// reused instead of recreated.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onReq(BaseReq req) {
		req.getType();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses that are not ERR_OK, such as a cancel or a denial, fall through with no
		// message, and the page stays open.
		if(resp.errCode == BaseResp.ErrCode.ERR_OK){
			switch (resp.getType()) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				String state = authResp.state;
				String code = authResp.code;
				// The state must equal the current sessionKey exactly, so a reply to any other
				// request gets the failure toast; a matching state that contains neither marker
				// does nothing.
				if(state.equals(MainApp.settings.sessionKey)){
					if(state.contains("FakeLogin")){			// 是登陆过程
						Intent regIntent = new Intent();
						regIntent.setClass(this, SplashActivity.class);
						// RESULT_OK with this intent reaches the caller's onActivityResult if the
						// caller started this page for a result.
						setResult(RESULT_OK, regIntent);
						finish();
					}
					else if(state.contains("ReLogin")){		// 是重新登陆过程，向服务器查询付费信息
						WordUploadTask task = new WordUploadTask(this);
						// Request type 93 is the value onComplete expects back at index 2 of the
						// reply; the auth code from WeChat travels with it.
						task.queryPayment(String.valueOf(93),code);
					}
				}else{
					Toast.makeText(this, "微信验证失败。", Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				Toast.makeText(this, "微信分享成功。", Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Each resume builds a fresh receiver, and every refresh broadcast from WeChat
		// re-registers the app under MainApp.userName.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				wxApi.registerApp(MainApp.userName);
			}
		};
		registerReceiver(receiver,
				new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
	}

	@Override
	public void onStart(String action) {

	}

	@Override
	public void onProgress(String action, int progress, int ex) {

	}

	@Override
	public void onComplete(WordUploadTask object, WordUploadTask.ResponseHolder result) {
		// A null or empty body stops here with a toast and leaves the page open.
		if(TextUtils.isEmpty(result.body)) {
			Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
			return ;
		}
		try {
			JSONArray inArray = new JSONArray(result.body);
			// The reply is a JSON array: index 0 is the status (read as -1 if missing), index 2
			// the request type (0 if missing) and index 4 the payload array; for example,
			// [0,"",93,null,[...]] reaches case 93, while [1,...] shows the not-found toast.
			int ret = inArray.optInt(0,-1);
			if(ret!=0) {
				Toast.makeText(this,"未找到您的付费信息，请确认您选择的课本是否正确。",Toast.LENGTH_LONG).show();
				return;
			}
			int type = inArray.optInt(2,0);
			switch(type) {
				case 93:		// 查询付费信息
					// Looked up by class name; if MainActivity is not in the stack, no dialog
					// appears, but this page still finishes.
					MainActivity mainActivity=((MainActivity)MainApp.activityStack.get(MainActivity.class.getName()));
					if(mainActivity!=null) {
						JSONArray result_array= inArray.optJSONArray(4);
						PayBookDialog PayBookDialog=new PayBookDialog(mainActivity,result_array);
						PayBookDialog.show2();
					}
					finish();
					break;
				default:
					Toast.makeText(this,"服务器获取数据错误。",Toast.LENGTH_LONG).show();
					break;
			}
		} catch (JSONException e) {
			// A body that is not a JSON array shows the parse-error toast and keeps the page open.
			Toast.makeText(this,"解析数据错误。",Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onCancelled2(String action) {

	}

	/**
	 * 点击后关闭当前页面
	 */
	public class PrivacySpan extends ClickableSpan{
        @Override
        public void onClick(View widget) {
			finish();
        }

        // 重写该方法可以改变字体样式
        @Override
        public void updateDrawState(TextPaint ds) {
            // The base call first applies the paint's link colour and underline, and the two lines
            // below then override them.
            super.updateDrawState(ds);
			ds.setColor(Color.BLUE);				// 字体颜色
            ds.setUnderlineText(true);				// 设置下划线
        }
    }
}
