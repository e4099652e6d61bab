/*
 * Shows server-supplied HTML about children's privacy in a scrollable dialog, with a logo in the
 * title and an agree button that only dismisses it. The constructor builds the view; show()
 * attaches it and sizes the window.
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

/*
 * 儿童隐私相关对话框
 * */
@SuppressWarnings({"deprecation"})
public class KidsDialog {
    public final Dialog dialog;
    public final View view;

    @SuppressLint("InflateParams")
    public KidsDialog(Context context, String htmlSpan) {
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_kids, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        Drawable drawable = context.getResources().getDrawable(R.drawable.logo_bar);
        int size = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        // setCompoundDrawables draws with the drawable's own bounds, so they are fixed here to the
        // App_size_dp28 square.
        if(drawable != null) { drawable.setBounds(0, 0, size, size); }
        tvTitle.setCompoundDrawables(drawable, null, null, null);
        TextView tvPrivacy = view.findViewById(R.id.tvPolicy);
        // Lets long policy text scroll inside the TextView.
        tvPrivacy.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvPrivacy.setText(Html.fromHtml(htmlSpan));
        Button btAgree = view.findViewById(R.id.btAgree);  //同意按钮
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog.isShowing()) { dialog.dismiss(); }
            }
        });
    }

    public void show()  {
        if(dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // The window takes 88% of MainApp.readCount as width and 88% of MainApp.screenHeight
            // as height; a height of 2000 px gives 1760.
            dialog.getWindow().setLayout((int)(MainApp.readCount * 0.88),
                (int)(MainApp.screenHeight * 0.88));
            // Back can also close the dialog, which has the same effect as agree.
            dialog.setCancelable(true);
            dialog.show();
        }
    }
}
