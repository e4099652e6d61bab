/*
 * Wraps the platform VideoView to track whether the player is still preparing or seeking, to
 * resume playback after each seek, and to show or hide an optional ProgressBar while the player
 * buffers. Every constructor calls initListeners, which installs prepared, info and error
 * listeners. The prepared listener stores the MediaPlayer and its duration, then forwards to any
 * listener given through setMyPreparedListener. The preparing and seeking flags are plain fields
 * that these callbacks and the public methods set, so callers read them to learn the current
 * state.
 */
package com.nordetor.mjxgnyyqsb.utilitis;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * A VideoView that keeps track of preparing and seeking state,
 * supports a fixed video size and an optional loading ProgressBar.
 */
public class CustomVideoView extends VideoView {
    /**
     * A thin subclass of MediaController that only forwards its constructors.
     */
    public static class MyMediaController extends MediaController{
        public MyMediaController(Context context) {
            super(context);
        }

        public MyMediaController(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public MyMediaController(Context context, boolean useFastForward) {
            super(context, useFastForward);
        }
    }

    public final Context context;
    public MediaPlayer.OnPreparedListener preparedListener;
    public ProgressBar progressBar;
    public MediaPlayer mediaPlayer;
    public MyMediaController mediaController;
    /**
     * A value of 0 or less in either field leaves that dimension to normal measuring.
     */
    public int videoWidth, videoHeight;
    public String videoPath;
    public boolean seeking;
    public boolean seekPending;
    public int duration;
    public boolean preparing;

    public CustomVideoView(Context context) {
        super(context);
        this.context = context;
        initListeners();
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initListeners();
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initListeners();
    }
    public CustomVideoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle,defStyleRes);
        this.context = context;
        initListeners();
    }
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void attachMediaController(){
        // An existing controller is reused, so repeated calls attach the same one.
        if( mediaController == null ) {
            // Initiates a new media controller if one is not set
            mediaController = new MyMediaController(context);
            mediaController.setMinimumHeight(0);
         }
        setMediaController(mediaController);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call measures first, and the chosen size then overrides it. Example: with
        // videoWidth 640 and a width spec of 1080, the measured width becomes 640.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        /*
         * Uses the set video size if it is given,
         * otherwise uses the measured size.
         */
        width = videoWidth > 0 ? videoWidth : width;
        height = videoHeight > 0 ? videoHeight : height;

        setMeasuredDimension(width, height);
    }

    @Override
    public void seekTo(int position) {
        /*
         * Within 100ms of the current playback position,
         * just resume playback instead of seeking.
         */
        if( !seekPending && Math.abs(position-getCurrentPosition()) < 100 ) {
            start();
            return;
        }
        seekPending = false;
        // seeking stays true until the seek-complete listener installed in onPrepared clears it,
        // or until onError does.
        seeking = true;
        super.seekTo(position);
    }

    public void setMyPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setVideoPath(String path) {
        // Marks the view as preparing until onPrepared or onError clears the flag.
        preparing = true;
        videoPath = path;
        super.setVideoPath(path);
    }

    public void setProgressVisibility(ProgressBar progressBar, int visibility){
        // Passing null keeps the previously stored bar, so later calls can toggle it without
        // passing it again.
        if( progressBar != null ) {
            this.progressBar = progressBar;
        }
        if( this.progressBar != null ) {
            this.progressBar.setVisibility(visibility);
        }
    }
    public final void initListeners() {
        seeking = false;
        preparing = true;
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if( progressBar != null ) {
                    // If a ProgressBar is set, hide it
                    progressBar.setVisibility(View.GONE);
                }
                mediaPlayer = mp;
                duration = mediaPlayer.getDuration();
                preparing = false;
                // Resumes playback once a seek has completed
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        start();
                        seeking = false;
                    }
                });
                // Execute optional OnPreparedListener
                if( preparedListener != null ) {
                    preparedListener.onPrepared(mediaPlayer);
                }
            }
        });
        setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start shows the bar, and buffering end hides it only while the player
                // is playing. Every info event is reported as handled by returning true.
                if ( what == MediaPlayer.MEDIA_INFO_BUFFERING_START ) {
                    if (progressBar == null){
                        return true;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    return true;
                } else if ( what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mp.isPlaying()) {
                    if (progressBar == null){
                        return true;
                    }
                    progressBar.setVisibility(View.GONE);
                    return true;
                }
                return true;
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Tells the media controller that we aren't seeking in case it was
                seeking = false;
                // Tells the CustomVideoView that we aren't preparing in case it was
                preparing = false;
                // Not handled here, so VideoView's default error handling still runs
                return false;
            }
        });
    }
}
