/*
 * Once the media player is prepared, sizes the portrait video view to the video and starts
 * playback, seeking to startPosition if it is non-zero. It then schedules hideRunnable, shows the
 * formatted duration and starts a timer that sends message 1 to the screen's handler every second
 * until the screen finishes.
 */
package app.ui.video;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyyqsb.columns.wordvideo.FilmPlayPortrait;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    public final FilmPlayPortrait portrait;
    private Timer progressTimer;

    public PlaybackPreparedListener(FilmPlayPortrait controller) {
        portrait = controller;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        portrait.videoView.setVideoWidth(mp.getVideoWidth());
        portrait.videoView.setVideoHeight(mp.getVideoHeight());

        portrait.videoView.start();

        if (portrait.startPosition != 0) {
            portrait.videoView.seekTo(portrait.startPosition);
        }

        // Removing any pending hideRunnable first means repeated preparation restarts the 5000 ms
        // delay instead of queuing a second one.
        portrait.handler.removeCallbacks(portrait.hideRunnable);
        portrait.handler.postDelayed(portrait.hideRunnable, 5000);

        portrait.durationText.setText(portrait.formatTime(portrait.videoView.getDuration()));
        // Cancelling the previous timer keeps a repeated preparation from leaving two timers that
        // both send message 1.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        final Timer current = new Timer();
        progressTimer = current;
        current.schedule(new TimerTask() {
            public void run() {
                // Ends the timer thread once the screen is closing.
                if (portrait.isFinishing()) {
                    current.cancel();
                    return;
                }
                portrait.handler.sendEmptyMessage(1);
            }
        }, 0L, 1000L);
    }
}
