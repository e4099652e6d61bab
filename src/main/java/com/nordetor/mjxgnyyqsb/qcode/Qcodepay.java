/*
 * Shows a WeChat QR code and an Alipay QR code side by side so the user can pay a sale price
 * passed in the launching intent. onCreate fires one code request per provider. handleJsonResult
 * dispatches each reply by funcid: 47 and 48 draw the WeChat and Alipay codes, and 9 and 12 carry
 * the payment-status answers. Each provider's button first triggers a status query using the trade
 * code saved from its code reply. After a result has changed the button's caption, the button
 * instead leaves through goToAdvertDelayed. A return flag checked in onResume also leaves the
 * screen once the user comes back from the promotion screen.
 */
package com.nordetor.mjxgnyyqsb.qcode;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import java.util.HashMap;

import org.json.JSONArray;

import app.consent.CommonDialog;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

/**
 * Single screen holding both payment flows, each with its own image, hint text, confirm button and
 * trade code.
 */
public class Qcodepay extends BaseActivity
{

    public ImageView wxQrImage ;
    public Button wxCompleteButton ;
    public ImageView aliQrImage ;
    public Button aliCompleteButton ;

    public TextView wxCodeHint ;
    public TextView aliCodeHint ;

    /**
     * Trade codes taken from element 2 of the code replies. They stay null until a reply for that
     * provider arrives, and the matching click listener checks them before querying.
     */
    public String wxPayCode ;
    public String aliPayCode ;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcodepay);

        //获取saleprice
        Intent aintent = getIntent();
        // May be null if the launching intent did not supply it; it is passed through unchanged to
        // both code requests.
        String saleprice = aintent.getStringExtra("saleprice") ;

        // The two request blocks differ only in funcid (47 for WeChat, 48 for Alipay) and URL. The
        // funcid is what lets handleJsonResult tell the replies apart.
        WordUploadTask wordUpload3 = new WordUploadTask(this) ;
        String fun1 = String.valueOf(47) ;
        String deviceid1 = MainApp.sessionToken;
        String mobileinfo1 = ViewUtils.getMobileInfo();
        HashMap map3  = ApiUtil.singletonMap( "funcid", fun1 );
        // Adds the current book's identifying parameters to the request map before the price and
        // device fields.
        ApiUtil.putBookParams(MainApp.currentBook.curBookIndex, map3, "bookid", "marketid", "C");
        map3.put("saleprice", saleprice ) ;
        map3.put( "deviceid", deviceid1 );
        map3.put( "mobileinfo", mobileinfo1 );
        wordUpload3.addCommonParams( map3 );
        // Both requests use the same requestMode as each other, and each task object is built
        // fresh and run only once.
        wordUpload3.requestMode = 1 ;
        wordUpload3.requestUrl = "https://pay.example/v3/WXpay/getpaycode" ;
        wordUpload3.executeOnExecutor(WordUploadTask.THREAD_POOL);


        WordUploadTask wordUpload2 = new WordUploadTask(this) ;
        String fun2 = String.valueOf(48) ;
        String deviceid2 = MainApp.sessionToken;
        String mobileinfo2 = ViewUtils.getMobileInfo();
        HashMap map2  = ApiUtil.singletonMap( "funcid", fun2 );
        ApiUtil.putBookParams(MainApp.currentBook.curBookIndex, map2, "bookid", "marketid", "C");
        map2.put("saleprice", saleprice ) ;
        map2.put( "deviceid", deviceid2 );
        map2.put( "mobileinfo", mobileinfo2 );
        wordUpload2.addCommonParams( map2 );
        wordUpload2.requestMode = 1 ;
        wordUpload2.requestUrl = "https://pay.example/v3/ALIpay/getpaycode" ;
        wordUpload2.executeOnExecutor(WordUploadTask.THREAD_POOL);

        // Views are looked up after the requests are started; the reply handler writes to these
        // fields, so they must be assigned before any reply is handled.
        wxQrImage = (ImageView) this.findViewById(R.id.ivWXCode);
        aliQrImage = (ImageView) this.findViewById(R.id.ivALICode);
        wxCompleteButton = (Button) this.findViewById(R.id.btWXComplete);
        aliCompleteButton = (Button) this.findViewById(R.id.btAliComplete);

        wxCodeHint = (TextView) this.findViewById(R.id.tvWXCode);
        aliCodeHint = (TextView) this.findViewById(R.id.tvALICode);

        // This caption doubles as state: the click listeners compare against it to decide between
        // querying the payment and leaving the screen.
        wxCompleteButton.setText("完成支付后请点击确认");
        wxCompleteButton.setOnClickListener(new WxClickListener());
        aliCompleteButton.setText("完成支付后请点击确认");
        aliCompleteButton.setOnClickListener(new AliClickListener());

        // The QR images stay hidden and the hints show a waiting message until a successful code
        // reply replaces them.
        wxQrImage.setVisibility(View.INVISIBLE);
        aliQrImage.setVisibility(View.INVISIBLE);

        wxCodeHint.setText("正在生成付款码");
        aliCodeHint.setText("正在生成付款码");

    }

    @Override
    public void handleJsonResult(int funcid, String errMsg, JSONArray results, String stringResult, byte[] byteResult)
    {
        if(funcid==47){
            //这是微信支付的功能信息
            int statusCode1 = results.optInt( 0, -1 ) ;
            String statusMessage1 = results.optString( 1, "" ) ;
            // The trade code is stored before the status check, so it is kept even when no QR
            // image is drawn.
            wxPayCode = results.optString(2 , "") ;
            String codeUrl1 = results.optString(3 , "") ;
            if(statusCode1==0 && statusMessage1.equalsIgnoreCase("success")){
                //创建二微码
                Bitmap 推广码 = ViewUtils.loadDrawableBitmap(this , R.drawable.ic_wechatg, 400 , 400 , true) ;
                // The QR image is 400 by 400 pixels, black on a transparent background, with the
                // 400 by 400 provider logo bitmap and a 0.2F factor passed in as the overlay.
                Bitmap qrBtm1 = ViewUtils.createQrCodeWithLogo( codeUrl1,
                        400, 400, "UTF-8", "H", "1",
                        getResources().getColor(R.color.colorBlack), getResources().getColor(android.R.color.transparent), 推广码, 0.2F);

                wxQrImage.setImageBitmap(qrBtm1);
                wxQrImage.setVisibility(View.VISIBLE);
                wxCodeHint.setText("微信扫码付款");
            }

            return ;
        }
        if(funcid==48){
            //这是支付宝支付的功能信息
            int statusCode1 = results.optInt( 0, -1 ) ;
            String statusMessage1 = results.optString( 1, "" ) ;
            aliPayCode = results.optString(2 , "") ;
            String codeUrl1 = results.optString(3 , "") ;
            if(statusCode1==0 && statusMessage1.equalsIgnoreCase("success")){
                //创建二微码
                Bitmap 推广码1 = ViewUtils.loadDrawableBitmap(this , R.drawable.ic_alig, 400 , 400 , true) ;

                Bitmap qrBtm2 = ViewUtils.createQrCodeWithLogo( codeUrl1,
                        400, 400, "UTF-8", "H", "1",
                        getResources().getColor(R.color.colorBlack), getResources().getColor(android.R.color.transparent), 推广码1, 0.2F);
                aliQrImage.setImageBitmap(qrBtm2);
                aliQrImage.setVisibility(View.VISIBLE);
                aliCodeHint.setText("支付宝扫码付款");
            }

            return ;
        }

        if(funcid==9 ){
            //这是点击完成支付后的信息
            String pay_status = results.optString( 0, "" ) ;
            int pay_flag = results.optInt( 1, 0 ) ;
            String msgH = results.optString( 2, "" ) ;
            String msgS = results.optString( 3, "" ) ;
            // On success the caption changes, so a later tap on this button leaves the screen
            // instead of querying again.
            if( pay_status.equals("SUCCESS") ){
                wxCompleteButton.setText("支付成功，正在返回。如未能返回请点击。") ;
                // The dialog appears only when the flag is 1 and both texts are non-empty.
                // Otherwise the screen leaves by itself after one second.
                if( pay_flag==1 && !TextUtils.isEmpty(msgH) && !TextUtils.isEmpty(msgS)){
                    CommonDialog dialog = new CommonDialog(
                            this,
                            msgH,
                            msgS,
                            CommonDialog.ButtonMode.OK_CANCEL,
                            new CommonDialog.CommonDialogListener() {
                                @Override
                                public void onButtonClick(Dialog dialog, int buttonId, Object data) {
                                    // Button id 1 sets the return flag and opens the promotion
                                    // screen, and onResume uses that flag to leave this screen
                                    // afterwards. Any other button leaves after one second.
                                    if (buttonId == 1) {
                                        ViewUtils.setReturnFlag( Qcodepay.this, 1);
                                        ViewUtils.startPromotion(Qcodepay.this);
                                    }
                                    else {
                                        goToAdvertDelayed(1000);
                                    }
                                }

                                @Override
                                public void onDismiss(Dialog dialog, int buttonId, Object data) {
                                }

                                @Override
                                public void onCancel(Dialog dialog, Object data) {
                                    goToAdvertDelayed(1000);
                                }
                            } , false , true , null ) ;
                    dialog.show() ;
                }
                else{
                    goToAdvertDelayed( 1000 ) ;
                }
            }
            else {
                // On failure the caption also changes, so the next tap leaves the screen instead
                // of retrying.
                wxCompleteButton.setText("支付出现问题，请稍后再试，点击返回。") ;
            }

        }
        if(funcid == 12 ){
            //这是点击完成支付后的信息
            String pay_status = results.optString( 0, "" ) ;
            int pay_flag = results.optInt( 1, 0 ) ;
            String msgH = results.optString( 2, "" ) ;
            String msgS = results.optString( 3, "" ) ;
            // Alipay accepts any of three status strings as paid: "TRADE_SUCCESS",
            // "TRADE_FINISHED" or "SUCCESS".
            if( pay_status.equals("TRADE_SUCCESS")||pay_status.equals("TRADE_FINISHED") || pay_status.equals("SUCCESS")){
                aliCompleteButton.setText("支付成功，正在返回。如未能返回请点击。") ;
                // Same dialog and return-flag handling as the WeChat status branch.
                if( pay_flag==1 && !TextUtils.isEmpty(msgH) && !TextUtils.isEmpty(msgS)){
                    CommonDialog dialog = new CommonDialog(
                            this,
                            msgH,
                            msgS,
                            CommonDialog.ButtonMode.OK_CANCEL,
                            new CommonDialog.CommonDialogListener() {
                                @Override
                                public void onButtonClick(Dialog dialog, int buttonId, Object data) {
                                    if (buttonId == 1) {
                                        ViewUtils.setReturnFlag( Qcodepay.this, 1);
                                        ViewUtils.startPromotion(Qcodepay.this);
                                    }
                                    else {
                                        goToAdvertDelayed(1000);
                                    }
                                }

                                @Override
                                public void onDismiss(Dialog dialog, int buttonId, Object data) {
                                }

                                @Override
                                public void onCancel(Dialog dialog, Object data) {
                                    goToAdvertDelayed(1000);
                                }
                            } , false , true , null ) ;
                    dialog.show() ;
                }
                else{
                    goToAdvertDelayed( 1000 ) ;
                }
            }
            else {
                // As with WeChat, a failed status turns the button into a way back out.
                aliCompleteButton.setText("支付出现问题，请稍后再试，点击返回。") ;
            }
        }
    }



    /****
     * 点击完成支付按钮
     */
    public class WxClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Button button = (Button) v;
            String caption = button.getText().toString();
            // The caption tells the two roles apart. If it is still the one from onCreate, the tap
            // queries the payment; any other caption means a result already arrived and the tap
            // leaves.
            if (caption.equals("完成支付后请点击确认")) {

                // If the code reply has not arrived or held an empty code, the tap does nothing.
                if( wxPayCode!=null && wxPayCode.length()>0){
                    // The trade code is put in shared settings before the query runs, so the query
                    // uses the code of the provider that was tapped.
                    MainApp.settings.tradeNo = wxPayCode ;
                    WordUploadTask handler = new WordUploadTask(Qcodepay.this ) ;
                    // The query is tagged with funcid 9 so its reply reaches the WeChat status
                    // branch of handleJsonResult.
                    handler.queryWxPayment( String.valueOf( 9 ) ) ;
                }


            }
            else {
                goToAdvertDelayed(500);

            }
        }
    }

    /****
     * 点击完成支付按钮
     */
    public class AliClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Button button = (Button) v;
            String caption = button.getText().toString();
            if (caption.equals("完成支付后请点击确认")) {
                if( aliPayCode!=null && aliPayCode.length()>0){
                    MainApp.settings.tradeNo = aliPayCode ;
                    WordUploadTask handler = new WordUploadTask(Qcodepay.this ) ;
                    // Tagged with funcid 12 so the reply reaches the Alipay status branch.
                    handler.queryAliPay( String.valueOf( 12 ) ) ;
                }
            }
            else {
                goToAdvertDelayed(500);
            }
        }
    }

    /**
     * Waits milSeconds, then closes every activity the app tracks and restarts at the splash
     * screen with hasadv set to 0.
     */
    public final void goToAdvertDelayed( int milSeconds ){

        // The Handler is bound to the looper of the calling thread. All callers here are UI
        // callbacks, so the delayed task runs on the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                MainApp.instance.finishAllActivities();
                // The application context is used because this activity is finished just before
                // the start call.
                Intent bintent = new Intent(getApplicationContext(), SplashActivity.class);
                bintent.putExtra("hasadv", 0);
                startActivity(bintent);

            }
        }, milSeconds);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A return flag of 1 means the user went to the promotion screen from the success dialog.
        // On coming back, the screen leaves after half a second.
        if( ViewUtils.getReturnFlag( Qcodepay.this )==1){
            goToAdvertDelayed(500);
        }

    }


}
