/*
 * Prepared listener for the reading screen: it starts playback and shows ic_pausedd on the given
 * view.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticRead;

public class ReadPreparedListener implements MediaPlayer.OnPreparedListener {

    public final ImageView view;

    public ReadPreparedListener(PhoneticRead read, ImageView view) {
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        view.setImageResource(R.drawable.ic_pausedd);
    }
}
