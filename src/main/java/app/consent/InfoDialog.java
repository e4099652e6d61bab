/*
 * Builds a modal dialog whose controls depend on an integer type. Type 3 shows a text field in
 * place of the message. Type 12 shows a read-only, link-clickable message with only a back button,
 * and caps its height. Every other type shows confirm, cancel and close buttons. The constructor
 * inflates and wires the view, and show() installs it in the dialog window with a width scaled
 * from MainApp.readCount. Each button click reports a result code, the type and the field text to
 * the Callback, then dismisses the dialog.
 */
package app.consent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

/**
 * description: InfoDialog
 */
public class InfoDialog implements View.OnClickListener {

    /**
     * The inflated root view; show() installs it as the window content, so it must be fully built
     * first, which the constructor guarantees.
     */
    public final View view;
    public final TextView messageView;
    /**
     * Read in onClick for every result, so for types other than 3 the callback gets the text of
     * this hidden field, which stays empty unless something else sets it.
     */
    public final EditText inputView;
    public final Callback callback;
    /**
     * Chooses the layout variant in the constructor and the width factor in show(), and is passed
     * back unchanged to the callback.
     */
    public final int type;
    public final Dialog dialog;

    /**
     * 构造函数
     *
     * @param context  内容
     * @param message  主要文字
     * @param title    标题文字
     * @param type     3.输入文本 12.返回 其余为确认，取消
     * @param callback 回调函数
     */
    @SuppressLint("InflateParams")
    public InfoDialog(Context context, String message, String title, Bitmap pic, int type, Callback callback) {
        this.callback = callback;
        this.type = type;
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_infor, null);
        messageView = view.findViewById(R.id.tvDetail);
        TextView titleView = view.findViewById(R.id.tvTitle);
        inputView = view.findViewById(R.id.edText);
        Button okButton = view.findViewById(R.id.btOK);
        Button cancelButton = view.findViewById(R.id.btCancel);
        Button closeButton = view.findViewById(R.id.btClose);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        closeButton.setText("关闭");
        String msg = message;
        // The message is parsed as HTML before the type checks, so its text is set even when type
        // 3 then hides it.
        messageView.setText(Html.fromHtml(msg));
        titleView.setText(title);
        // Types 3 and 12 are exclusive, so exactly one of messageView and inputView stays visible
        // for any type.
        if (type == 3) {
            messageView.setVisibility(View.GONE);
            inputView.setHint("请填写文本");
        } else {
            inputView.setVisibility(View.GONE);
        }
        if (type == 12) {
            closeButton.setVisibility(View.GONE);
            okButton.setVisibility(View.INVISIBLE);
            cancelButton.setText("返回");
            // Without a link movement method, links in the HTML message would display but not
            // respond to taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            //动态调整高度
            messageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes the height check run once, on the first
                    // layout pass, instead of after every later layout, including the one its own
                    // setHeight triggers.
                    messageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Example: with screenHeight 2000 the cap is 1600 px; a message measured at
                    // 1900 px is clamped to 1600 px and scrolls within it, while a 900 px message
                    // keeps its size.
                    int maxHeight = (int) (0.8 * MainApp.screenHeight);
                    int mesHeight = messageView.getMeasuredHeight();
                    if (mesHeight > maxHeight) {
                        messageView.setHeight(maxHeight);
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });
        } else {
            okButton.setText("确认");
            cancelButton.setText("取消");
        }
    }

    @Override
    public void onClick(View v) {
        // Result codes: 1 for OK, 0 for cancel (the back button in type 12), and 2 for any other
        // clicked id, which here is the close button.
        int ok = 0;
        int id = v.getId();
        if (id == R.id.btOK) {
            ok = 1;
        } else if (id == R.id.btCancel) {
            ok = 0;
        } else {//btClose
            ok = 2;
        }
        if (null != callback) {
            // The callback runs before dismiss, so it still sees the dialog showing and the field
            // text intact.
            callback.onResult(ok, type, inputView.getText().toString());
        }
        if ((null != dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show() {
        if ((null != dialog) && (null != dialog.getWindow())) {
            dialog.getWindow().setContentView(view);
            if (type == 12) {
                // Example: with readCount 1080, type 12 gets a 1026 px wide window and other types
                // 950 px; the height always wraps the content.
                dialog.getWindow().setLayout((int) (0.95 * MainApp.readCount), WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                dialog.getWindow().setLayout((int) (0.88 * MainApp.readCount), WindowManager.LayoutParams.WRAP_CONTENT);
            }
            // The back key can close the dialog without going through onClick, so in that case no
            // result reaches the callback.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * Receives result 1, 0 or 2, the constructor's type, and the current text of the input field.
     */
    public interface Callback {
        void onResult(int result, int type, String input);
    }
}
