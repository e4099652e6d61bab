/*
 * Shows a non-cancelable end-of-game dialog with a time text, a rate text, an animated title
 * chosen at random, and Back and Next buttons. The constructor inflates the layout, fills the
 * texts, picks the title and wires the buttons. show() then attaches the view to the dialog
 * window, sizes the window and displays it. Each button dismisses the dialog and reports the
 * choice through GameFinishCallback: Next reports true and Back reports false. The flag argument
 * decides whether Next is offered at all.
 */
package game.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.GifView;

import java.util.Random;

import app.consent.ResourceTables;

public class GameFinishDialog {
    public final View contentView;
    public final Dialog dialog;
    public final GameFinishCallback listener;

    @SuppressLint("InflateParams")
    public GameFinishDialog(Context context, String time, String rate, int flag, GameFinishCallback callback) {
        // The layout is inflated without a parent, so its root layout params are dropped; show()
        // sets the window size instead.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_gamefinish, null);
        dialog = new Dialog(context, R.style.DialogTools);
        TextView tvTime = contentView.findViewById(R.id.tvTime);
        tvTime.setText(time);
        TextView tvRate = contentView.findViewById(R.id.tvRate);
        tvRate.setText(rate);
        Button btBack = contentView.findViewById(R.id.btBack);
        Button btNext = contentView.findViewById(R.id.btNext);
        this.listener = callback;

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After dismissal isShowing is false, so a repeated tap does nothing and cannot
                // reach the callback a second time.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    listener.onFinishChoice(false);
                }
            }
        });

        // A flag of 1 keeps Next and draws the title from buttonResIds. A flag of -1 draws it from
        // textResIds, and any other value draws from buttonResIds; both of these hide Next.
        // nextInt(length) gives an index from 0 to length-1, for example 0 to 4 for five entries,
        // and throws IllegalArgumentException on an empty table.
        if (flag == 1) {
            GifView idTitle = contentView.findViewById(R.id.ivTitle);
            Random random = new Random();
            idTitle.setMovieResource(ResourceTables.buttonResIds[random.nextInt(ResourceTables.buttonResIds.length)]);

            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        listener.onFinishChoice(true);
                    }
                }
            });
        } else {
            GifView idTitle = contentView.findViewById(R.id.ivTitle);
            Random random = new Random();
            if (flag == -1) {
                idTitle.setMovieResource(ResourceTables.textResIds[random.nextInt(ResourceTables.textResIds.length)]);
            } else {
                idTitle.setMovieResource(ResourceTables.buttonResIds[random.nextInt(ResourceTables.buttonResIds.length)]);
            }
            // GONE takes the spacer and Next out of the layout, so they reserve no space and only
            // Back can close the dialog.
            Space space = contentView.findViewById(R.id.spMiddle);
            space.setVisibility(View.GONE);
            btNext.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // The width is 88% of MainApp.readCount, truncated by the int cast, so 1000 gives 880;
            // the height wraps the content.
            dialog.getWindow().setLayout((int) (MainApp.readCount * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The back key and taps outside the dialog do not close it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public interface GameFinishCallback {
        void onFinishChoice(boolean toNext);
    }
}
