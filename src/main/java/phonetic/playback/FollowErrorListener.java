/*
 * Error listener for follow-along audio that resets the player and restores the icon recorded in
 * follow.playingIcon.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticFollow;

public class FollowErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticFollow follow;

    public FollowErrorListener(PhoneticFollow follow) {
        this.follow = follow;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (follow.destroyed) return false;

        mp.reset();

        // playingIcon is set by FollowPreparedListener; clearing it after the reset keeps a stale
        // icon from being changed again.
        ImageView imageView = follow.playingIcon;
        if (imageView != null) {
            imageView.setImageResource(imageView.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
            follow.playingIcon = null;
        }
        // Returning false lets MediaPlayer go on to call the completion listener.
        return false;
    }
}
