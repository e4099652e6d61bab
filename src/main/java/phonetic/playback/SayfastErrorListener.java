/*
 * Error listener for the fast-speaking screen that resets the player and restores the icon
 * recorded in sayfast.currentIcon.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticSayfast;

public class SayfastErrorListener implements MediaPlayer.OnErrorListener {

    public final PhoneticSayfast sayfast;

    public SayfastErrorListener(PhoneticSayfast sayfast) {
        this.sayfast = sayfast;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (sayfast.destroyed) {
            return false;
        }

        mp.reset();

        // currentIcon is set by SayfastPreparedListener; a null value means no icon needs
        // restoring.
        ImageView imageView = sayfast.currentIcon;
        if (imageView != null) {
            imageView.setImageResource(
                    imageView.getId() == R.id.hf_iv
                            ? R.drawable.ic_playdd
                            : R.drawable.ic_play_accent);
            // Cleared so a later error does not change this icon again.
            sayfast.currentIcon = null;
        }

        // Returning false lets MediaPlayer call the completion listener afterwards.
        return false;
    }
}
