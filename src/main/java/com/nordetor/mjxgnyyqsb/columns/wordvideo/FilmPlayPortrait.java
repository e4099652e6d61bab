package com.nordetor.mjxgnyyqsb.columns.wordvideo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.columns.video.FilmPlayOnActivity;

import app.ui.video.PlaybackCompletionListener;
import app.ui.video.PlaybackPreparedListener;

/**
 * The upright full-screen player of the word videos (extras "title" and "url"): FilmPlayOnActivity's screen, whose
 * player is prepared and finished by the portrait listeners of app.ui.video.
 */
public class FilmPlayPortrait extends FilmPlayOnActivity {
    public View firstView, secondView;
    public TextView timeText, durationText;
    public int startPosition;
    public Runnable hideRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstView = topLayout;
        secondView = bottomLayout;
        timeText = play_time;
        durationText = total_time;
        startPosition = savedPosition;
        hideRunnable = hideControlsRunnable;
        videoView.setOnPreparedListener(new PlaybackPreparedListener(this));
        videoView.setOnCompletionListener(new PlaybackCompletionListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        startPosition = savedPosition;
    }

    public static class AnimationEndListener extends NoOpAnimationListener {
    }
}
