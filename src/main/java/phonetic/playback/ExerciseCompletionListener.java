/*
 * Completion listener for exercise audio: when playback ends, the given icon returns to the accent
 * play image, unless the exercise screen is already destroyed.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticExercise;

public class ExerciseCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticExercise exercise;
    public final ImageView view;

    public ExerciseCompletionListener(PhoneticExercise exercise, ImageView view) {
        this.exercise = exercise;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (exercise.destroyed) return;
        view.setImageResource(R.drawable.ic_play_accent);
    }
}
