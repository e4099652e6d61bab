/*
 * Contact page with three sections that fold open: a WeChat QR code, a generated service code and
 * an HTML report. Each section runs a WordUploadTask with its own request code, 98, 68 or 109, and
 * the fragment's onDataReceived dispatches on that code to fill the matching views. The QR reply
 * is drawn from a server string and cached as a JPEG under filesDir. serviceText's tag holds 0 or
 * 1 to record whether a service code is currently shown. Tapping the QR image shares a web page to
 * a WeChat chat.
 */
package com.nordetor.mjxgnyyqsb.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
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
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

import app.util.ViewUtils;
import app.res.styleable.ApiUtil;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;

public class ContactUs extends ImagePreviewFragment {
    public ImageView contactArrow;
    /**
     * Panel holding the QR image and text; it starts hidden and opens when the QR reply arrives.
     */
    public LinearLayout wxLayout;
    public ImageView wxCodeImage;
    public TextView wxCodeText;
    public ImageView  serviceArrow;
    public TextView  serviceText;
    public ImageView reportArrow;
    public TextView  reportText;
    public TextView emailText;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "ContactUs";
        return inflater.inflate(R.layout.fragment_contactus, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, "联系我们");

        LinearLayout contactUsTitleLayout = (LinearLayout) rootView.findViewById(R.id.llContactus);
        contactArrow = (ImageView) rootView.findViewById(R.id.ivContactArrow);
        wxLayout = (LinearLayout) rootView.findViewById(R.id.llWX);
        wxCodeImage = (ImageView) rootView.findViewById(R.id.ivWXCode);
        wxCodeText = (TextView) rootView.findViewById(R.id.tvWXCode);

        LinearLayout serviceTitleLayout = (LinearLayout) rootView.findViewById(R.id.llService);
        serviceArrow = (ImageView) rootView.findViewById(R.id.ivServiceArrow);
        serviceText = (TextView) rootView.findViewById(R.id.tvService);

        LinearLayout reportTitleLayout = (LinearLayout) rootView.findViewById(R.id.llReport);
        reportArrow = (ImageView) rootView.findViewById(R.id.ivReportArrow);
        reportText = (TextView) rootView.findViewById(R.id.tvReport);
        emailText = (TextView) rootView.findViewById(R.id.tvEmail);
        LinearLayout buyLayout = (LinearLayout) rootView.findViewById(R.id.llWXService);
        if (MainApp.adsDisabled)
            buyLayout.setVisibility(View.GONE);

        reportText.setMovementMethod(ScrollingMovementMethod.getInstance());
        reportText.setVisibility(View.GONE);
        wxLayout.setVisibility(View.GONE);
        // Tag 0 means no service code is shown, so the next tap requests one; onDataReceived sets
        // it to 1.
        serviceText.setTag(0);

        //获取微信二维码
        WordUploadTask wordTask = new WordUploadTask(activity);
        String requestCode = String.valueOf(98);
        HashMap<String, String> extras = new HashMap<>();
        extras.put("funcid", requestCode);
        extras.put("servtype", "1");
        wordTask.addCommonParams(extras);
        wordTask.requestMode = 1;
        wordTask.requestUrl = "https://app.service.example/v3/Ufiles/getqcode";
        wordTask.executeOnExecutor(WordUploadTask.THREAD_POOL);


        // Only toggles visibility; the QR content stays as filled by the reply to request 98.
        contactUsTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wxLayout.getVisibility() == View.VISIBLE) {
                    wxLayout.setVisibility(View.GONE);
                    contactArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    wxLayout.setVisibility(View.VISIBLE);
                    contactArrow.setImageResource(R.drawable.ic_arrow_up);
                }
            }
        });
        serviceTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With tag 0 a new code is requested; with tag 1 the tap masks the text and resets
                // the tag, so taps alternate between fetching and hiding.
                if ((int) serviceText.getTag() == 0) { //生成服务码
                    WordUploadTask wordTask = new WordUploadTask(activity);
                    String requestCode = String.valueOf(68);
                    HashMap<String, String> extras = ViewUtils.mapOfTwoPairs("funcid", requestCode, "marketid", "C");
                    extras.put("bookid", String.valueOf(MainApp.currentBook.curBookIndex));
                    extras.put("versdk", String.valueOf(Build.VERSION.SDK_INT));
                    extras.put("mobileinfo", ApiUtil.getMobileInfo());
                    extras.put("deviceid", MainApp.sessionToken);
                    //寻找一个六位数
                    Random rand = new Random();
                    // nextInt(899999) gives 0..899998, so the code lies between 100000 and 999998
                    // and always has six digits.
                    extras.put("servcode", String.valueOf(rand.nextInt(899999)+100000));
                    extras.put("innerversion", "10000500");
                    wordTask.addCommonParams(extras);

                    wordTask.requestMode = 1;
                    wordTask.requestUrl = "https://app.service.example/v3/Serve/servicecode";
                    wordTask.executeOnExecutor(WordUploadTask.THREAD_POOL);
                } else {
                    serviceText.setText("******");
                    serviceText.setTag(0);
                    serviceArrow.setImageResource(R.drawable.ic_arrow_down);
                }
            }
        });
        reportTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open report folds without a request; a closed one is fetched again on every tap
                // and shown when reply 109 arrives.
                if (reportText.getVisibility() == View.VISIBLE) {
                    reportText.setVisibility(View.GONE);
                    reportArrow.setImageResource(R.drawable.ic_arrow_down);
                }
                else {
                    new WordUploadTask(activity).requestHtml(String.valueOf(109), getString(R.string.report_file));
                }
            }
        });
    }

    @Override
    public void onDataReceived(int requestCode, String desc, JSONArray data, String path, byte[] dataStream) {
        if (requestCode == 68) { //获取服务码
            // Only a positive code is shown; a missing or non-positive first element leaves the
            // tag at 0, so the next tap asks again.
            int serviceCode = data.optInt(0, -1);
            if (serviceCode > 0) {
                serviceText.setText(String.valueOf(serviceCode));
                serviceText.setTag(1);
                serviceArrow.setImageResource(R.drawable.ic_arrow_up);
            }
        }
        else if (requestCode == 98) { //获取微信二维码
            // Reply fields are read by position: 0 is display text, 1 the cache file name, 2 the
            // QR content, 5 the email.
            String wxHanzi = data.optString(0, "");
            String wxString = data.optString(2, "");
            String fileName = data.optString(1, "");
            String timeExpired = data.optString(3, "");
            String phoneNumber = data.optString(4, "");
            String email = data.optString(5, "");
            wxCodeText.setText(wxHanzi);
            emailText.setText(email);
            // The cache file sits directly under filesDir using the server-supplied name.
            fileName = MainApp.filesDir + "/" + fileName;
            Bitmap qrCode = null;
            File file = new File(fileName);
            boolean inFilesDir = isInsideDir(new File(String.valueOf(MainApp.filesDir)), file);
            // A QR is built when the target is outside filesDir or not yet cached; only the inside
            // case is written to disk.
            if (!inFilesDir || !file.exists()) {
                try {
                    // If createNewFile reports the file already exists, nothing is drawn and
                    // qrCode stays null.
                    if (!inFilesDir || file.createNewFile()) {
                        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
                        int size = 240;
                        // 240-pixel QR, UTF-8, level "H" error correction, with the logo at 0.2
                        // scale over its center.
                        qrCode = ApiUtil.createQrCode(wxString, size, size, "UTF-8", "H", "1",
                                Color.BLACK, Color.WHITE, logo, 0.2F);
                        if (qrCode != null && inFilesDir) {
                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                qrCode.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                            } finally {
                                out.close();
                            }
                        } else if (inFilesDir) {
                            file.delete();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O failure removes any partial JPEG so later replies do not decode a
                    // broken cache.
                    if (inFilesDir)
                        file.delete();
                }
            }
            else
                qrCode = BitmapFactory.decodeFile(fileName);
            BitmapDrawable drawableCode = new BitmapDrawable(getResources(), qrCode);
            wxCodeImage.setImageDrawable(drawableCode);

            // Sharing is offered unless ads are disabled and the book is not loaded.
            if (!MainApp.adsDisabled || MainApp.currentBook.isLoaded) {
                wxCodeImage.setOnClickListener(new WxShareListener());
            }

            // The QR panel is opened as soon as the code is set.
            contactArrow.setImageResource(R.drawable.ic_arrow_up);
            wxLayout.setVisibility(View.VISIBLE);
        }
        else if (requestCode == 109) { //获取报告文件
            // First element of the reply is taken as HTML and rendered into the scrollable report
            // text.
            if (data != null) {
                String reportLine = data.optString(0, "");
                reportText.setText(Html.fromHtml(reportLine));
                reportText.setVisibility(View.VISIBLE);
                reportArrow.setImageResource(R.drawable.ic_arrow_up);
            }
        }
    }

    /**
     * Same canonical-path containment test as in the unit list: the trailing separator stops
     * prefix matches on sibling folders, and an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shares a fixed web page to a WeChat chat, registering the app with MainApp.userName as its
     * id.
     */
    public class WxShareListener
            implements View.OnClickListener {
        public void onClick(View v) {
            IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, MainApp.userName, true);
            wxApi.registerApp(MainApp.userName);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://mp.weixin.qq.com/s/EXAMPLE_ARTICLE_ID";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "App推荐";
            msg.description = ViewUtils.newBuilder("推荐使用").append(getString(R.string.app_name)).toString();
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
            // The launcher icon is scaled to 96x96 before being turned into thumbnail bytes.
            msg.thumbData = ApiUtil.bitmapToBytes(Bitmap.createScaledBitmap(thumb, 96, 96, true), true);
            // A fresh session key, "Share" plus 8 random characters, is stored in settings before
            // the request is sent.
            MainApp.settings.sessionKey = ViewUtils.newBuilder("Share").append(ApiUtil.randomString(8)).toString(); //随机码
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = ApiUtil.buildTransaction("webpage");
            req.message = msg;
            // WXSceneSession sends the page to a chat rather than to a timeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            wxApi.sendReq(req);
        }
    }
}
