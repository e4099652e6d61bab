/*
 * Builds an update prompt around HTML message text whose height is capped at 0.6 of the screen. OK
 * and cancel dismiss the dialog and report true or false through SplashActivity.UpdateCallback.
 * The market button opens the app's store page and leaves the dialog open. The constructor
 * inflates the view and creates the dialog but does not install the view or show the dialog; both
 * are held in public fields.
 */
package app.consent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.application.MainApp;

/**
 * description: 升级弹窗
 */
public class UpdateDialog {
    public final Dialog dialog;
    public final View view;
    /**
     * Receives true from OK and false from cancel, each only when the dialog was showing at the
     * tap.
     */
    public final SplashActivity.UpdateCallback callback;
    /**
     * Kept so the market button can read the package name and start the store activity after
     * construction.
     */
    public final Context context;

    /**
     * 构造函数
     *
     * @param context  内容
     * @param message  升级内容
     * @param type     按钮类型：2 时隐藏取消按钮
     * @param callback 回调函数
     */
    @SuppressLint("InflateParams")
    public UpdateDialog(Context context, String message, int type, SplashActivity.UpdateCallback callback) {
        this.callback = callback;
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        dialog = new Dialog(context, R.style.DialogTools);
        //动态调整高度
        TextView messageView = view.findViewById(R.id.tvDetail);
        messageView.setText(Html.fromHtml(message));
        // Measured height is known only after layout, so the cap is applied in a one-shot global
        // layout listener that removes itself before checking.
        messageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                messageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Example: with screenHeight 2000 the cap is 1200 px; a 1500 px message is clamped
                // to 1200 px and made scrollable, while a 700 px one keeps its size.
                int maxHeight = (int) (0.6 * MainApp.screenHeight);
                int mesHeight = messageView.getMeasuredHeight();
                if (mesHeight > maxHeight) {
                    messageView.setHeight(maxHeight);
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
        Button okButton = view.findViewById(R.id.btOK);
        Button cancelButton = view.findViewById(R.id.btCancel);
        Button marketButton = view.findViewById(R.id.btMarket);
        // Type 2 hides cancel, leaving OK and the market button; any other type keeps all three
        // buttons.
        switch (type) {
            case 2:
                cancelButton.setVisibility(View.GONE);
                break;
            default:
        }
        cancelButton.setText("取消");
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The showing check makes repeated taps report at most once, because a later tap
                // finds the dialog already dismissed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    callback.更新结果反馈(true);
                }
            }
        });
        //跳转市场
        marketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store page is keyed by this app's own package name taken from the context.
                String packageName = UpdateDialog.this.context.getPackageName();
                try {
                    //跳转到市场
                    String str = "market://details?id=" + packageName;
                    Uri uri = Uri.parse(str);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The new-task flag lets the store activity start even when the context is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpdateDialog.this.context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(UpdateDialog.this.context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    callback.更新结果反馈(false);
                }
            }
        });
        // The footer labels are fixed strings, independent of the message passed in.
        TextView tvCompany = view.findViewById(R.id.tvCompany);
        tvCompany.setText("Example Corp");
        TextView tvCopyright = view.findViewById(R.id.tvCopyright);
        tvCopyright.setText("CopyRight©" + " 2020-2023 粤ICP备00000000号");
    }
}
