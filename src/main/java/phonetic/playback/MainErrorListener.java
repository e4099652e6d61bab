/*
 * Error listener for the main screen that only resets the player and returns false, so completion
 * still fires.
 */
package phonetic.playback;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticMain;

public class MainErrorListener implements MediaPlayer.OnErrorListener {

    public MainErrorListener(PhoneticMain main) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        return false;
    }
}
