/*
 * Prepared listener for the fast-speaking screen: it starts playback, records the view as
 * sayfast.currentIcon and shows ic_pausedd.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticSayfast;

public class SayfastPreparedListener implements MediaPlayer.OnPreparedListener {

    public final PhoneticSayfast sayfast;
    public final ImageView view;

    public SayfastPreparedListener(PhoneticSayfast sayfast, ImageView view) {
        this.sayfast = sayfast;
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        // Recorded so SayfastErrorListener can restore this icon; the view is not null-checked
        // here.
        sayfast.currentIcon = view;
        view.setImageResource(R.drawable.ic_pausedd);
    }
}
