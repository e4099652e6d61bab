/*
 * Prepared listener for exercise audio: it starts playback as soon as the source is ready and
 * shows the accent pause icon.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticExercise;

public class ExercisePreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView view;

    public ExercisePreparedListener(PhoneticExercise exercise, ImageView view) {
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        view.setImageResource(R.drawable.ic_pause_accent);
    }
}
