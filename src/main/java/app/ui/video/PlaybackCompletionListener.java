/*
 * When playback completes, resets the portrait screen's play button, time label ("00:00") and seek
 * bar to their starting state and then closes the screen. If the screen is already finishing, it
 * does nothing.
 */
package app.ui.video;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.wordvideo.FilmPlayPortrait;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final FilmPlayPortrait portrait;

    public PlaybackCompletionListener(FilmPlayPortrait controller) {
        portrait = controller;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (portrait.isFinishing()) {
            return;
        }

        portrait.playButton.setImageResource(R.drawable.video_btn_down);
        portrait.timeText.setText("00:00");
        portrait.seekBar.setProgress(0);
        portrait.finish();
    }
}
