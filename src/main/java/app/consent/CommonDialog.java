/*
 * Builds a modal message dialog from the dialog_common layout with a title, a message and up to
 * three buttons, and reports clicks, dismissal and cancellation to one listener. The constructor
 * inflates the views, hides buttons according to ButtonMode and wires the handlers; show() then
 * attaches the content to the window, sizes it and displays it. buttonIndex is shared state: each
 * click stores the clicked button's tag there, and the dismiss handler reads it later.
 */
package app.consent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

public class CommonDialog {
    public final Dialog dialog;
    public final View contentView;
    /**
     * Index of the last clicked button (0 cancel, 1 OK, 2 close). It stays 0 if the dialog is
     * dismissed without a click, so onDismiss sees that case the same as cancel.
     */
    public int buttonIndex;
    public final CommonDialogListener listener;

    public enum ButtonMode {OK_ONLY, CANCEL_ONLY, CLOSE_ONLY, OK_CANCEL, OK_CLOSE, OK_CANCEL_CLOSE}

    /**
     * This class passes null as extraInfo to all three callbacks.
     */
    public interface CommonDialogListener {
        void onButtonClick(Dialog dialog, int buttonIndex, Object extraInfo);

        void onDismiss(Dialog dialog, int buttonIndex, Object extraInfo);

        void onCancel(Dialog dialog, Object extraInfo);
    }

    @SuppressLint("InflateParams")
    public CommonDialog(Context context,
                        String title,
                        String text,
                        ButtonMode buttonMode,
                        CommonDialogListener listener,
                        boolean transparentStyle,
                        boolean autoClose,
                        Object extra) {
        this.listener = listener;
        buttonIndex = 0;
        dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);

        ((TextView) contentView.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) contentView.findViewById(R.id.tvMessage)).setText(text);

        Button btCancel = contentView.findViewById(R.id.btCancel);
        Space spCancel = contentView.findViewById(R.id.spCancel);
        Button btClose = contentView.findViewById(R.id.btClose);
        Space spClose = contentView.findViewById(R.id.spClose);
        Button btOk = contentView.findViewById(R.id.btOK);

        // Each mode hides the unused buttons with GONE so the row collapses. OK_CANCEL_CLOSE has
        // no case and keeps all three. For example, OK_CLOSE hides only cancel and its spacer,
        // leaving OK and close; CLOSE_ONLY hides cancel and OK but leaves both spacers.
        switch (buttonMode) {
            case OK_ONLY:
                btCancel.setVisibility(View.GONE);
                spCancel.setVisibility(View.GONE);
                btClose.setVisibility(View.GONE);
                spClose.setVisibility(View.GONE);
                break;
            case CANCEL_ONLY:
                spCancel.setVisibility(View.GONE);
                btClose.setVisibility(View.GONE);
                spClose.setVisibility(View.GONE);
                btOk.setVisibility(View.GONE);
                break;
            case CLOSE_ONLY:
                btCancel.setVisibility(View.GONE);
                btOk.setVisibility(View.GONE);
                break;
            case OK_CANCEL:
                btClose.setVisibility(View.GONE);
                spClose.setVisibility(View.GONE);
                break;
            case OK_CLOSE:
                btCancel.setVisibility(View.GONE);
                spCancel.setVisibility(View.GONE);
                break;
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index comes from the Integer tag set on each button below.
                buttonIndex = (int) v.getTag();
                // The listener hears of the click before any auto-close, so onButtonClick runs
                // ahead of onDismiss for the same click.
                if (CommonDialog.this.listener != null)
                    CommonDialog.this.listener.onButtonClick(dialog, buttonIndex, null);
                // Without autoClose the dialog stays open after a click, and the caller must
                // dismiss it.
                if (autoClose)
                    dialog.dismiss();
            }
        };
        btOk.setTag(1);
        btOk.setOnClickListener(clickListener);
        btClose.setTag(2);
        btClose.setOnClickListener(clickListener);
        btCancel.setTag(0);
        btCancel.setOnClickListener(clickListener);

        // Reports the stored buttonIndex, so after an auto-close the listener learns which button
        // closed the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (CommonDialog.this.listener != null)
                    CommonDialog.this.listener.onDismiss((Dialog) dialog, buttonIndex, null);
            }
        });
        // show() makes the dialog non-cancelable, so back presses and outside touches do not reach
        // this handler; it fires only when cancel() is called on the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (CommonDialog.this.listener != null)
                    CommonDialog.this.listener.onCancel((Dialog) dialog, null);
            }
        });
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            window.setContentView(contentView);
            WindowManager.LayoutParams parms = window.getAttributes();
            // The width is 90 percent of MainApp.readCount, truncated to an int; for 1000 it gives
            // 900.
            parms.width = (int) (MainApp.readCount * 0.9);
            parms.gravity = Gravity.CENTER;
            window.setAttributes(parms);
            dialog.getWindow().setDimAmount(0.7f);
            dialog.show();
        }
    }
}
