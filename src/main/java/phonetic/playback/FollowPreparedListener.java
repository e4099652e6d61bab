/*
 * Prepared listener for follow-along audio: it starts playback and, when a view is given, records
 * it as follow.playingIcon.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticFollow;

public class FollowPreparedListener implements MediaPlayer.OnPreparedListener {

    public final PhoneticFollow follow;
    public final ImageView view;

    public FollowPreparedListener(PhoneticFollow follow, ImageView view) {
        this.follow = follow;
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (view != null) {
            // Recorded so that FollowErrorListener can restore this icon if playback later fails.
            follow.playingIcon = view;
            // Same rule as completion: hf_iv gets ic_pausedd and other views get ic_pause_accent.
            view.setImageResource(view.getId() == R.id.hf_iv ? R.drawable.ic_pausedd : R.drawable.ic_pause_accent);
        }
    }
}
