/*
 * Shows an intro video whose path comes from BookGlobals.keyword, with a cover panel and a play
 * icon over it. Tapping play hides the cover, shows a loading bar and the video frame, and adds a
 * prepared listener that hides the loading bar and starts playback. When playback ends and the
 * completion check allows it, the cover and play icon come back and the frame is hidden, ready for
 * the next tap.
 */
package com.nordetor.mjxgnyyqsb.columns.phonetic;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.nordetor.mjxgnyyqsb.R;

import app.consent.ImagePreviewFragment;
import book.model.BookGlobals;

public class PhoneticYulan extends ImagePreviewFragment {
    public FrameLayout videoContainer;
    public ProgressBar loadingBar;
    public VideoView videoView;
    public ImageView play;
    public MediaController mediaController;
    public RelativeLayout hyRl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "PhoneticYulan";
        return inflater.inflate(R.layout.fragment_phoneticyulan, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText("国际音标", "国际音标介绍");
        videoContainer=rootView.findViewById(R.id.flVideo);
        loadingBar=rootView.findViewById(R.id.pbLoading);
        videoView=rootView.findViewById(R.id.video_view);
        Button back_bt=rootView.findViewById(R.id.continue_bt);
        play=rootView.findViewById(R.id.play_iv);
        hyRl=rootView.findViewById(R.id.hy_rl);
        // The controller is anchored to the video view, so its playback controls show over the
        // video.
        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The path is set when the view is created, but start is called only from the prepared
        // listener added in the play click handler.
        videoView.setVideoPath(BookGlobals.keyword);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The cover view is restored only when isPaused is false. Otherwise the layout
                // stays as it is after playback ends.
                if (!isPaused) {
                    // Showing the controller at the end lets the user seek or replay right away
                    // while the cover comes back.
                    mediaController.show();
                    videoContainer.setVisibility(View.GONE);
                    play.setVisibility(View.VISIBLE);
                    hyRl.setVisibility(View.VISIBLE);
                }
            }
        });

        back_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes to the phonetic home screen whatever the playback state.
                activity.navController.navigate(R.id.id_phonetichome,null,null);
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                hyRl.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                // Each tap replaces any earlier prepared listener, so only one start call is
                // registered at a time.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Hiding the loading bar here keeps it visible for the whole time the
                        // video is preparing.
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();
                        videoView.requestFocus();
                    }
                });

            }
        });
    }
}
