/*
 * Shows HTML text in a scrolling view under a logo title, with two buttons. Agree only dismisses
 * the dialog. Reject dismisses it and then calls MainApp.exitApp(). show() installs the view and
 * sizes the window to 0.88 of MainApp.readCount and MainApp.screenHeight.
 */
package app.consent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

/**
 * description: 隐私政策
 */
public class PolicyDialog {

    public final View view;
    public final Dialog dialog;

    /**
     * 构造函数
     *
     * @param context 内容
     */
    @SuppressLint("InflateParams")
    public PolicyDialog(Context context, String message) {
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_policy, null);
        TextView titleView = view.findViewById(R.id.tvTitle);
        // The logo is squared to the 28dp dimension, because compound drawables need explicit
        // bounds; if the logo is null, the title shows no icon.
        Drawable logo = context.getResources().getDrawable(R.drawable.logo_bar);
        int dx = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        if (null != logo) {
            logo.setBounds(0, 0, dx, dx);
        }
        titleView.setCompoundDrawables(logo, null, null, null);
        TextView policyContent = view.findViewById(R.id.tvPolicy);
        // Scrolling movement lets long text scroll inside the fixed-height window set in show().
        policyContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        policyContent.setText(Html.fromHtml(message));
        Button btAgree = view.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        // Reject dismisses the window before calling exitApp, so the dialog is closed whatever
        // exitApp does next.
        Button btReject = view.findViewById(R.id.btReject);
        btReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                MainApp.exitApp();
            }
        });
    }

    public void show() {
        if ((null != dialog) && (null != dialog.getWindow())) {
            dialog.getWindow().setContentView(view);
            // Example: readCount 1080 and screenHeight 2000 give a 950 by 1760 px window.
            dialog.getWindow().setLayout((int) (0.88 * MainApp.readCount), (int) (0.88 * MainApp.screenHeight));
            // Being cancelable lets the back key close the dialog without running either button's
            // action, so in that case the app keeps running.
            dialog.setCancelable(true);
            dialog.show();
        }
    }
}
