/*
 * Builds a product information screen for the current book. It shows a version line, the book
 * cover read from files under filesDir + "/app/", the book name and a user ID line. A QR code
 * image is cached in that same folder and drawn on a background thread the first time. The rows
 * and policy links share one click handler that acts on the view id. The license, policy and
 * kids-file rows start a WordUploadTask request with the codes 102, 101 and 108. onDataReceived
 * opens a matching dialog when a reply with one of those codes arrives.
 */
package com.nordetor.mjxgnyyqsb.columns.settings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

import app.consent.ImagePreviewFragment;
import app.consent.KidsDialog;
import app.consent.LicenseDialog;
import app.consent.PolicyDialog;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class productInfo extends ImagePreviewFragment {
    /**
     * Kept as fields because the click handler toggles these views after onViewCreated has
     * returned.
     */
    public TextView policy1Text , policy2Text ;
    public String appDir;
    public ImageView arrowIcon;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "ProductInfo";
        return inflater.inflate(R.layout.fragment_productinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText( MainApp.currentBook.selectHint,"产品信息");

        LinearLayout layout_policy = rootView.findViewById(R.id.llPolicy);
        LinearLayout layout_license = rootView.findViewById(R.id.llLicense);
        LinearLayout layout_product = rootView.findViewById(R.id.llProduct);
        LinearLayout layout_recommend = rootView.findViewById(R.id.llRecommend);
        TextView tvView = rootView.findViewById(R.id.tvVersion);
        policy1Text = rootView.findViewById(R.id.tvPolicy_1);
        policy2Text = rootView.findViewById(R.id.tvPolicy_2);
        arrowIcon = rootView.findViewById(R.id.ivPolicyArrow);

        // If the app folder cannot be created, setup stops here, leaving the screen without text,
        // images or click listeners.
        appDir = ViewUtils.concat(new StringBuilder(), MainApp.filesDir, "/app/");
        File file = new File(appDir);
        if (!file.exists()) {
            if (!file.mkdirs()) return;
        }

        // 显示版本信息
        tvView.setText("版本：1.0.5(10000500)");
        // 显示书本信息
        Bitmap bitmap = BitmapFactory.decodeFile(appDir + MainApp.currentBook.facePath);
        // decodeFile returns null when the cover file is missing or unreadable, and the ImageView
        // is then left without an image.
        ImageView sourceImage = rootView.findViewById(R.id.ivBook);
        sourceImage.setImageBitmap(bitmap);
        String text = "当前课本：" + MainApp.currentBook.selectHint + " " + MainApp.currentBook.emptyHint;
        TextView textUser = rootView.findViewById(R.id.tvBook);
        textUser.setText(text);
        // Joins the user and book index, e.g. userId 42 and book index 5 give "用户ID：C42-B5".
        text = "用户ID：C" + MainApp.settings.userId + "-B" + MainApp.currentBook.curBookIndex;
        textUser = rootView.findViewById(R.id.tvUser);
        textUser.setText(text);

        // One handler instance serves every clickable view and picks its action from the view id.
        ProductInfoClickHandler clickHandler = new ProductInfoClickHandler();
        layout_policy.setOnClickListener(clickHandler );
        layout_license.setOnClickListener(clickHandler );

        policy1Text.setOnClickListener(clickHandler);
        policy2Text.setOnClickListener(clickHandler);
        // setFlags replaces all paint flags with the underline flag alone, which clears
        // anti-aliasing; the next line turns it back on.
        policy1Text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        policy1Text.getPaint().setAntiAlias(true);
        policy2Text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        policy2Text.getPaint().setAntiAlias(true);

        ImageView img = rootView.findViewById(R.id.ivProduct);
        // For book index 137 the product arrow is hidden and the row gets no listener; the handler
        // repeats this check before navigating.
        if (MainApp.currentBook.curBookIndex == 137){
            img.setVisibility(View.INVISIBLE);
        }else{
            img.setVisibility(View.VISIBLE);
            layout_product.setOnClickListener(clickHandler );
        }

        // The recommend row is hidden only when ads are disabled and the current book is not
        // loaded; otherwise it is clickable.
        if (MainApp.adsDisabled && !MainApp.currentBook.isLoaded){
            layout_recommend.setVisibility(View.GONE);
        }else {
            layout_recommend.setOnClickListener(clickHandler);
        }

        textUser = rootView.findViewById(R.id.tvAppname);
        textUser.setText(getString(R.string.app_name));

        ImageView qrCode = rootView.findViewById(R.id.ivQRCode);
        // Hidden until a cached or newly made QR image is available.
        qrCode.setVisibility(View.INVISIBLE);
        File qr = new File( ViewUtils.concat(new StringBuilder(), appDir, "img_appqcode.jpg"));
        if (!qr.exists()) {
            final Resources res = getResources();
            // QR drawing and file writing run off the main thread; the result reaches the view
            // through post.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // createNewFile returns false if the file already exists, and then nothing
                        // is drawn and the view stays hidden for this visit.
                        if (qr.createNewFile()) {
                            Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.logo_bar);
                            String url = "https://app.vendor.example/v3/Ufiles/wxlink?appid=com.example.reader&source=com.example.reader";
                            // The code is drawn from the link with the logo_bar resource and the
                            // colorPrimaryDark color.
                            final Bitmap qrImage = ApiUtil.createQrCode(url,
                                    200, 200, "UTF-8", "H", "0",
                                    res.getColor(R.color.colorPrimaryDark),
                                    0, logo, 0.2F);
                            if (qrImage != null) {
                                FileOutputStream fos = new FileOutputStream(qr);
                                // The finally block closes the stream even when compress or flush
                                // throws.
                                try {
                                    qrImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                                // 在 UI 线程更新 ImageView
                                qrCode.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Uses the in-memory bitmap directly, so the new file is
                                        // not read back.
                                        qrCode.setImageBitmap(qrImage);
                                        qrCode.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                // A null QR result deletes the empty file so the next visit tries
                                // again.
                                qr.delete();
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        // On failure the file is removed, the error is logged and the QR view stays hidden.
                        qr.delete();
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }else {
            // On later visits the cached file is shown at once, without a thread.
            qrCode.setImageURI(Uri.fromFile(qr));
            qrCode.setVisibility(View.VISIBLE);
        }
    }


    public class ProductInfoClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            activity.playClickSound();
            int id = view.getId();
            // The policy row toggles both links. They hide only when both are visible; if only one
            // is visible, both are shown and the arrow points up.
            if (id == R.id.llPolicy) {
                if (policy1Text.getVisibility() == View.VISIBLE &&
                        policy2Text.getVisibility() == View.VISIBLE) {
                    policy1Text.setVisibility(View.GONE);
                    policy2Text.setVisibility(View.GONE);
                    arrowIcon.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    arrowIcon.setImageResource(R.drawable.ic_arrow_up);
                    policy1Text.setVisibility(View.VISIBLE);
                    policy2Text.setVisibility(View.VISIBLE);
                }
                // Returns early so a policy-row click never reaches the request branches below.
                return;
            }
            WordUploadTask task ;
            if(id == R.id.llLicense ){
                task = new WordUploadTask(activity);
                // Code 102 matches the LicenseDialog branch in onDataReceived.
                task.requestHtml(String.valueOf(102),getString(R.string.license_file));
                return;
            } else if(id == R.id.llProduct){
                // Repeats the 137 check, so this row never navigates for that book.
                if (MainApp.currentBook.curBookIndex != 137) {
                    activity.navController.navigate(R.id.id_selectBook, null, null);
                }
                return;
            }else if (id == R.id.llRecommend){
                // The API object is created and registered with MainApp.userName as the app id
                // before any request is sent.
                IWXAPI API = WXAPIFactory.createWXAPI(activity, MainApp.userName, true);
                API.registerApp(MainApp.userName);
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "https://mp.weixin.qq.com/s/1FM3ZfluPjCx5xKECUzYPw";
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = getString(R.string.app_name) + "App下载链接" ;     // 微信消息标题
                msg.description = msg.title ;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);         // 缩略图位图
                // The launcher icon is scaled to 96 by 96 before conversion to the thumbnail
                // bytes.
                Bitmap scale = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
                msg.thumbData = ApiUtil.bitmapToBytes(scale,true);         // 将位图转换为字节数组
                // sessionKey becomes "Share" followed by ApiUtil.randomString(8), a new value for
                // each share click.
                MainApp.settings.sessionKey = ViewUtils.newBuilder("Share").append(ApiUtil.randomString(8)).toString();

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = ApiUtil.buildTransaction("webpage");
                // WXSceneSession sends the link to a chat session.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                req.message = msg;
                API.sendReq(req);
                return;
            }else if( id == R.id.tvPolicy_1){
                // Code 101 matches the PolicyDialog branch, and 108 below matches KidsDialog.
                task = new WordUploadTask(activity);
                task.requestHtml(String.valueOf(101),getString(R.string.policy_file));
            }else if( id == R.id.tvPolicy_2){
                task = new WordUploadTask(activity);
                task.requestHtml(String.valueOf(108),getString(R.string.kids_file));
            }
        }
    }

    @Override
    public void onDataReceived(int cmd, String pList, JSONArray pStrs, String pFile, byte[] pData) {
        // Opens a dialog only for codes 101, 102 and 108 and ignores all others. A null pStrs
        // shows nothing, and optString gives "" when the array has no first element.
        if(cmd == 102){
            if (pStrs != null) {
                new LicenseDialog(activity,pStrs.optString(0, "")).show();
            }
        }else if(cmd == 101){
            if (pStrs != null) {
                new PolicyDialog(activity,pStrs.optString(0, "")).show();
            }
        }else if(cmd == 108){
            if (pStrs != null) {
                new KidsDialog(activity,pStrs.optString(0, "")).show();
            }
        }
    }
}
