/*
 * Completion listener for the main phonetic screen that restores the play icon matching the view
 * that played.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticMain;

public class MainCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticMain main;
    public final ImageView view;

    public MainCompletionListener(PhoneticMain main, ImageView view) {
        this.main = main;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (main.destroyed) return;

        // Compares by reference with the three accent icons; any other view, such as a row icon,
        // gets ic_playdd.
        if (view == main.firstAccentIcon || view == main.secondAccentIcon || view == main.thirdAccentIcon) 
            view.setImageResource(R.drawable.ic_play_accent);
        else
            view.setImageResource(R.drawable.ic_playdd);
    }
}
