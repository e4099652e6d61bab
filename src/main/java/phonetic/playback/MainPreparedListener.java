/*
 * Prepared listener for the main screen: it starts playback and shows the pause icon that matches
 * the view.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticMain;

public class MainPreparedListener implements MediaPlayer.OnPreparedListener {

    public final PhoneticMain main;
    public final ImageView view;

    public MainPreparedListener(PhoneticMain main, ImageView view) {
        this.main = main;
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();

        ImageView imageView = view;
        // Reference comparison mirrors MainCompletionListener, so the accent icons get
        // ic_pause_accent and every other view gets ic_pausedd.
        if (imageView == main.firstAccentIcon || imageView == main.secondAccentIcon || imageView == main.thirdAccentIcon) 
            imageView.setImageResource(R.drawable.ic_pause_accent);
        else
            imageView.setImageResource(R.drawable.ic_pausedd);
    }
}
