/*
 * Builds a tips dialog with up to three pairs of texts, a randomly chosen animated title, and a
 * Back button that dismisses it. Each of the six strings fills its own TextView, or hides that
 * view when the string is empty. All the work happens in the constructor, and the dialog and
 * contentView are public fields. TipsDismissListener declares no methods.
 */
package game.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.utilitis.GifView;

import java.util.Objects;
import java.util.Random;

import app.consent.ResourceTables;

public class GameTipsDialog {
    public final View contentView;
    public final Dialog dialog;
    public final TipsDismissListener listener;

    @SuppressLint("InflateParams")
    public GameTipsDialog(Context context, String str1, String str2, String str3,
                          String txt1, String txt2, String txt3, TipsDismissListener listener1) {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_gametips, null);
        dialog = new Dialog(context, R.style.DialogTools);
        // An empty string sets its view to GONE, so the view takes no layout space; a null string
        // throws NullPointerException from equals. The str values fill the tvw views and the txt
        // values fill the tvh views, in matching order.
        if (str1.equals("")) {
            contentView.findViewById(R.id.tvwWord1).setVisibility(View.GONE);
        } else {
            ((TextView) contentView.findViewById(R.id.tvwWord1)).setText(str1);
        }
        if (str2.equals("")) {
            contentView.findViewById(R.id.tvwWord2).setVisibility(View.GONE);
        } else {
            ((TextView) contentView.findViewById(R.id.tvwWord2)).setText(str2);
        }
        if (str3.equals("")) {
            contentView.findViewById(R.id.tvwWord3).setVisibility(View.GONE);
        } else {
            ((TextView) contentView.findViewById(R.id.tvwWord3)).setText(str3);
        }
        if (txt1.equals("")) {
            contentView.findViewById(R.id.tvhWord1).setVisibility(View.GONE);
        } else {
            ((TextView) contentView.findViewById(R.id.tvhWord1)).setText(txt1);
        }
        if (txt2.equals("")) {
            contentView.findViewById(R.id.tvhWord2).setVisibility(View.GONE);
        } else {
            ((TextView) contentView.findViewById(R.id.tvhWord2)).setText(txt2);
        }
        if (txt3.equals("")) {
            contentView.findViewById(R.id.tvhWord3).setVisibility(View.GONE);
        } else {
            ((TextView) contentView.findViewById(R.id.tvhWord3)).setText(txt3);
        }

        GifView idTitle = contentView.findViewById(R.id.ivTitle);
        Random random = new Random();
        // The index runs from 0 to length-1, and an empty buttonResIds makes nextInt throw
        // IllegalArgumentException.
        idTitle.setMovieResource(ResourceTables.buttonResIds[random.nextInt(ResourceTables.buttonResIds.length)]);

        Button btBack = contentView.findViewById(R.id.btBack);
        this.listener = listener1;
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing guard stops a repeated tap from acting after dismissal.
                // requireNonNull throws NullPointerException when no listener was passed, but only
                // after the dialog has closed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    Objects.requireNonNull(listener);
                }
            }
        });
    }

    public interface TipsDismissListener {
    }
}
