/*
 * Shows the first-launch privacy consent dialog: a title with the app name, two lines with
 * tappable document links, the caller's message, and agree and reject buttons. The choice is kept
 * in agreed, and the dismiss listener reads it to either move the splash activity on to the main
 * screen or exit the app. Each link fetches its document through WordUploadTask.requestHtml and,
 * on a valid reply, opens LicenseDialog, PolicyDialog or KidsDialog with the returned content.
 */
package app.consent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import app.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * 隐私政策对话框
 * */
@SuppressWarnings({"deprecation", "MalformedFormatString"})
public class WelcomeDialog {
    public final Context context;
    public final Dialog dialog;
    public final View view;
    // Must be a SplashActivity.DismissListener when non-null, because onDismiss casts it to reach
    // the splash activity.
    public final DismissCallback callback;
    // Becomes 1 when agree is pressed, otherwise stays 0; the dismiss listener reads it.
    public int agreed;

    // Has no methods; it only lets the splash screen's listener be passed in and cast back in
    // onDismiss.
    public interface DismissCallback { }

    @SuppressLint("InflateParams")
    public WelcomeDialog(Context context, String message, DismissCallback callback) {
        this.context = context;
        this.callback = callback;
        agreed = 0;

        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);
        //标题文字
        TextView tvWelcome = view.findViewById(R.id.tvWelcome);
        // The title reads 欢迎使用 followed by the app_name string and a full stop.
        String textTitle = ViewUtils.newBuilder("欢迎使用")
                .append(context.getString(R.string.app_name)).append("。")
                .toString();
        tvWelcome.setText(textTitle);
        //第一层文字
        TextView tvPolicy = view.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);
        // Span offsets are character indices into this string with an exclusive end: 8 to 12
        // covers 用户协议 and 13 to 17 covers 隐私政策, so rewording means recomputing them.
        SpannableString message1 = new SpannableString("您可以阅读完整版用户协议和隐私政策。");
        message1.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message1.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The LinkSpan type picks which document a tap fetches: 1 for the user agreement, 2 for
        // the privacy policy.
        message1.setSpan(new LinkSpan(1), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message1.setSpan(new LinkSpan(2), 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(message1);
        // Without LinkMovementMethod the ClickableSpans would draw but not respond to taps.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the default background flash on a tapped link.
        tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        //第二层文字
        TextView tvKids = view.findViewById(R.id.tvKids);
        tvKids.getPaint().setAntiAlias(true);
        SpannableString message2 = new SpannableString("更多儿童信息保护的内容，详见儿童隐私保护指引。");
        // Indices 14 to 22 cover 儿童隐私保护指引, stopping before the final full stop.
        message2.setSpan(new StyleSpan(Typeface.BOLD), 14, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Type 3 fetches the children's privacy guide.
        message2.setSpan(new LinkSpan(3), 14, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvKids.setText(message2);
        tvKids.setMovementMethod(LinkMovementMethod.getInstance());
        tvKids.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        Button btAgree = view.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss, because dismiss triggers onDismiss, which reads this flag.
                agreed = 1;
                if (dialog.isShowing()) { dialog.dismiss(); }
            }
        });

        Button btReject = view.findViewById(R.id.btReject);
        btReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing runs onDismiss first; with a callback set and agreed still 0 it also
                // calls exitApp, so exit is requested from both places.
                if(dialog.isShowing()) { dialog.dismiss(); }
                MainApp.exitApp();
            }
        });

        TextView tvInfo = view.findViewById(R.id.tvInfo);
        // The caller's message fills tvInfo as plain text.
        tvInfo.setText(message);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // With no callback, dismissal neither proceeds nor exits.
                if(callback != null) {
                    SplashActivity.DismissListener listener = (SplashActivity.DismissListener)callback;
                    // Any dismissal that did not come through the agree button ends in exit.
                    if(agreed == 1) {
                        listener.splashActivity.proceedToMain();
                    } else {
                        MainApp.exitApp();
                    }
                }
            }
        });
    }

    // An inner class, so clicks can use the outer dialog's context for toasts and for the new
    // dialogs.
    public class LinkSpan extends ClickableSpan {
        public final int type;

        public LinkSpan(int type) {
            super();
            this.type = type;
        }

        @Override
        public void onClick(View view) {
            // Each type sends a different document id to requestHtml and accepts only a reply
            // whose element 2 echoes it: type 1 sends 102, type 2 sends 101, type 3 sends 108.
            if(type == 1) {         //用户协议
                WordUploadTask task = new WordUploadTask(new WordUploadTask.TaskCallback() {
                    @Override
                    public void onStart(String text) { }

                    @Override
                    public void onProgress(String text, int progress, int total) { }

                    @Override
                    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder wrapper) {
                        // An empty body, unparsable JSON or a nonzero status each shows a toast
                        // and stops; a nonzero status shows the server's own message from element
                        // 1.
                        if(TextUtils.isEmpty(wrapper.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray jsonArray;
                        try { jsonArray = new JSONArray(wrapper.body); }
                        catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int return1 = jsonArray.optInt(0, -1);
                        String message = jsonArray.optString(1, "");
                        if(return1 != 0) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int return2 = jsonArray.optInt(2, 0);
                        // Copies the reply's message into the response holder only when the holder
                        // has none.
                        if(wrapper.message.equals("")) { wrapper.message = message; }
                        JSONArray array = jsonArray.optJSONArray(4);

                        // The first entry of element 4 goes to LicenseDialog; any other code or a
                        // missing array leaves the tap with no visible result.
                        if(return2 == 102 && array != null) {
                            String licensePath = array.optString(0, "");

                            LicenseDialog dialog = new LicenseDialog(context, licensePath);
                            dialog.show();
                        }
                    }

                    // A cancelled request is ignored, so the link simply does nothing.
                    @Override
                    public void onCancelled2(String text) { }
                });
                // The second argument is the license_file string resource; the reply is handled in
                // onComplete above.
                task.requestHtml(String.valueOf(102), context.getString(R.string.license_file));
            } else if(type == 2) {      //隐私政策
                WordUploadTask task = new WordUploadTask(new WordUploadTask.TaskCallback() {
                    @Override
                    public void onStart(String text) { }

                    @Override
                    public void onProgress(String text, int progress, int total) { }

                    @Override
                    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder wrapper) {
                        if(TextUtils.isEmpty(wrapper.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray jsonArray;
                        try { jsonArray = new JSONArray(wrapper.body); }
                        catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int return1 = jsonArray.optInt(0, -1);
                        String message = jsonArray.optString(1, "");
                        if(return1 != 0) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int return2 = jsonArray.optInt(2, 0);
                        if(wrapper.message.equals("")) { wrapper.message = message; }
                        JSONArray array = jsonArray.optJSONArray(4);

                        // The same checks as the user agreement branch apply, but the reply must
                        // carry 101 and the content goes to PolicyDialog.
                        if(return2 == 101 && array != null) {
                            String licensePath = array.optString(0, "");

                            PolicyDialog dialog = new PolicyDialog(context, licensePath);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onCancelled2(String text) { }
                });
                task.requestHtml(String.valueOf(101), context.getString(R.string.policy_file));
            } else if(type == 3) {      //儿童隐私
                WordUploadTask task = new WordUploadTask(new WordUploadTask.TaskCallback() {
                    @Override
                    public void onStart(String text) { }

                    @Override
                    public void onProgress(String text, int progress, int total) { }

                    @Override
                    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder wrapper) {
                        if(TextUtils.isEmpty(wrapper.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray jsonArray;
                        try { jsonArray = new JSONArray(wrapper.body); }
                        catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int return1 = jsonArray.optInt(0, -1);
                        String message = jsonArray.optString(1, "");
                        if(return1 != 0) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int return2 = jsonArray.optInt(2, 0);
                        if(wrapper.message.equals("")) { wrapper.message = message; }
                        JSONArray array = jsonArray.optJSONArray(4);

                        // Here the code must be 108, and the first entry of element 4 reaches
                        // KidsDialog, which renders it as HTML.
                        if(return2 == 108 && array != null) {
                            String licensePath = array.optString(0, "");

                            KidsDialog dialog = new KidsDialog(context, licensePath);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onCancelled2(String text) { }
                });
                task.requestHtml(String.valueOf(108), context.getString(R.string.kids_file));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Link text uses colorLink and an underline on top of the default span drawing.
            ds.setColor(context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);
        }
    }

}
