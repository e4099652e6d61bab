/*
 * Completion listener for follow-along audio that restores the play icon on the view that was
 * playing.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticFollow;

public class FollowCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticFollow follow;
    public final ImageView view;

    public FollowCompletionListener(PhoneticFollow follow, ImageView view) {
        this.follow = follow;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (follow.destroyed) return;
        // The hf_iv view uses ic_playdd and every other view uses ic_play_accent; a null view is
        // skipped.
        if (view != null) view.setImageResource(view.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
    }
}
