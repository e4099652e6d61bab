/*
 * Error listener for exercise audio that resets the exercise's shared player and restores the
 * accent play icon.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticExercise;

public class ExerciseErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticExercise exercise;
    public final ImageView view;

    public ExerciseErrorListener(PhoneticExercise exercise, ImageView view) {
        this.exercise = exercise;
        this.view = view;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Resets exercise.mediaPlayer rather than the player passed in, and runs even when the
        // exercise is destroyed.
        exercise.mediaPlayer.reset();
        view.setImageResource(R.drawable.ic_play_accent);
        // Returning false makes MediaPlayer also call the completion listener.
        return false;
    }
}
