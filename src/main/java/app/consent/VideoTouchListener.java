/*
 * Toggles a video between playing and paused when its view is touched.
 */
package app.consent;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.nordetor.mjxgnyyqsb.utilitis.CustomVideoView;

public class VideoTouchListener implements View.OnTouchListener {
    public final CustomVideoView videoView;

    public VideoTouchListener(CustomVideoView videoView) {
        this.videoView = videoView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The event action is not checked, so each event this listener receives flips the state.
        // Returning false lets the view handle the event too.
        if (videoView.isPlaying())
            videoView.pause();
        else
            videoView.start();
        return false;
    }
}
