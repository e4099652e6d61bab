/*
 * Shows HTML text in a scrolling view under a title with a logo. A single agree button only
 * dismisses the dialog. show() installs the view and sizes the window from MainApp.readCount and
 * MainApp.screenHeight.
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
 * description: 免责声明
 */
public class LicenseDialog {

    public final View view;
    public final Dialog dialog;

    /**
     * 构造函数
     *
     * @param context 内容
     */
    @SuppressLint("InflateParams")
    public LicenseDialog(Context context, String message) {
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_license, null);
        TextView titleView = view.findViewById(R.id.tvTitle);
        // Compound drawables are drawn only with explicit bounds, so the logo is squared to the
        // 28dp dimension in pixels. A null logo leaves the title with no icon.
        Drawable logo = context.getResources().getDrawable(R.drawable.logo_bar);
        int dx = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        if (null != logo) {
            logo.setBounds(0, 0, dx, dx);
        }
        titleView.setCompoundDrawables(logo, null, null, null);
        TextView licenseContent = view.findViewById(R.id.tvLicense);
        // The text view has a fixed size from the window layout, so scrolling movement is what
        // lets long text be read past its first screen.
        licenseContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        licenseContent.setText(Html.fromHtml(message));
        Button btAgree = view.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The showing check keeps a second tap from dismissing an already closed dialog.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void show() {
        if ((null != dialog) && (null != dialog.getWindow())) {
            dialog.getWindow().setContentView(view);
            // Both sides use 0.88: for example, readCount 1080 and screenHeight 2000 give a 950 by
            // 1760 px window.
            dialog.getWindow().setLayout((int) (0.88 * MainApp.readCount), (int) (0.88 * MainApp.screenHeight));
            // The back key can also close the dialog, with the same effect as agree.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

}
