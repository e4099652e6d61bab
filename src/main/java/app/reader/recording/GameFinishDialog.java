/*
 * Builds a game-finish dialog from the dialog_gamefinish layout, fills in the completion time and
 * rate, and picks an animated title at random. finishType decides the buttons: 1 keeps both back
 * and next, while every other value hides the next button and its spacer so only back remains.
 * Each button dismisses the dialog and passes its choice to the ResultListener; taps that arrive
 * once the dialog is gone are ignored.
 */
package app.reader.recording;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.utilitis.GifView;

import java.util.Random;

import app.consent.ResourceTables;

public class GameFinishDialog {
    @SuppressLint("InflateParams")
    public GameFinishDialog(Context context, String completeTime,
                     String completeRate, int finishType,
                     final GameFinishDialog.ResultListener listener) {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_gamefinish, null);
        dialog = new Dialog(context, R.style.DialogTools);
        TextView textView;
        textView = (TextView) view.findViewById(R.id.tvTime);
        textView.setText(completeTime);
        textView = (TextView) view.findViewById(R.id.tvRate);
        textView.setText(completeRate);

        Button buttonBack;
        Button buttonNext;
        GifView gifView;
        Random random;

        buttonBack = (Button) view.findViewById(R.id.btBack);
        buttonNext = (Button) view.findViewById(R.id.btNext);
        buttonNext.setText("我还要玩");
        this.listener = listener;
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops a second tap from reaching the listener after the dialog has already
                // closed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    listener.onChoice(false);
                }
            }
        });

        // Case order does not matter in a Java switch: -1 and 1 are matched first, and default
        // catches every other value, such as 0 or 2.
        switch (finishType) {
            case -1:
                gifView = (GifView) view.findViewById(R.id.ivTitle);
                random = new Random();
                // -1 draws its title animation from textResIds, and the other cases draw from
                // buttonResIds, choosing an index uniformly; for example, a length of 4 gives 0 to
                // 3.
                gifView.setMovieResource(ResourceTables.textResIds[random.nextInt(ResourceTables.textResIds.length)]);
                // Hide the second button.
                buttonNext.setVisibility(View.GONE);
                Space middleSpace = (Space) view.findViewById(R.id.spMiddle);
                middleSpace.setVisibility(View.GONE);
                break;
            default:
                gifView = (GifView) view.findViewById(R.id.ivTitle);
                random = new Random();
                gifView.setMovieResource(ResourceTables.buttonResIds[random.nextInt(ResourceTables.buttonResIds.length)]);
                // Hide the second button.
                buttonNext.setVisibility(View.GONE);
                Space middleSpace0 = (Space) view.findViewById(R.id.spMiddle);
                middleSpace0.setVisibility(View.GONE);
                break;
            case 1:
                gifView = (GifView) view.findViewById(R.id.ivTitle);
                random = new Random();
                gifView.setMovieResource(ResourceTables.buttonResIds[random.nextInt(ResourceTables.buttonResIds.length)]);
                // Only this case wires the next button, so onChoice(true) can only be reported
                // when finishType is 1.
                buttonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            listener.onChoice(true);
                        }
                    }
                });
                break;
        }
    }
    /**
     * Receives true from the next button and false from the back button.
     */
    public interface ResultListener{
        void onChoice(boolean continueGame);
    };
    public final View view;
    public final Dialog dialog;
    public final ResultListener listener;
}
