/*
 * Plays the video given in the launching intent's "url" extra and lays gesture and button controls
 * over it. Touches on the video view go to videoTouchListener. It sorts each drag into a
 * horizontal seek, a brightness change on the left half or a volume change on the right half, and
 * treats a near-stationary tap as a request to show or hide the top and bottom bars.
 * toggleControls, the seek bar and the main-thread handler share hideControlsRunnable, which hides
 * the bars five seconds after they appear. Swipe distances are scaled by the cached screen size,
 * and pausing restores the brightness read at creation.
 */
package com.nordetor.mjxgnyyqsb.columns.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.res.styleable.ApiUtil;
import app.textbook.ui.video.player.ControlHideAnimListener;
import app.textbook.ui.video.player.VideoCompletionListener;
import app.textbook.ui.video.player.VideoPreparedListener;
import app.textbook.ui.video.player.VolumeHideAnimListener;
import app.textbook.ui.video.player.VolumeToast;

/**
 * @description 影片播放页面
 */
public class FilmPlayOnActivity extends BaseActivity implements View.OnClickListener {

    public TextView play_time, total_time;

    public ImageView playButton;

    public SeekBar seekBar;
    /**
     * The two control bars; toggleControls judges the state of both from topLayout's visibility
     * alone.
     */
    public View topLayout, bottomLayout;

    //屏幕高
    public float screenHeight = 0;

    //屏幕宽
    public float screenWidth = 0;

    /**
     * Set from the "time" extra only when that value is positive, and overwritten with the current
     * position in onPause.
     */
    public int savedPosition;
    public FullScreenVideoView videoView;

    public AudioManager audioManager;
    public VolumeToast volumeToast;
    /**
     * Read from the system setting with -1 as the fallback, and handed back to
     * ApiUtil.setScreenBrightness in onPause so swipe changes are undone when the screen is left.
     */
    public int originalBrightness;//进入播放器时屏幕的原始亮度

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the resource configuration, not newConfig. Both orientations store the display
        // width and height directly. Swipe distances are divided by these values.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_play);
        volumeToast = new VolumeToast(this);
        videoView = (FullScreenVideoView) findViewById(R.id.videoview);
        play_time = (TextView) findViewById(R.id.play_time);
        total_time = (TextView) findViewById(R.id.total_time);
        playButton = (ImageView) findViewById(R.id.play_btn);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        topLayout = findViewById(R.id.top_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        TextView videoTitle = (TextView) findViewById(R.id.video_title);
        TextView leftTv = (TextView) findViewById(R.id.left_tv);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Initial screen size; onConfigurationChanged refreshes it after rotation so swipe scaling
        // follows the current orientation.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Minimum distance a finger must move, from ApiUtil.dp2px with 18, before a move counts as
        // a swipe and before a release stops counting as a tap.
        touchSlop = ApiUtil.dp2px(this, 18.0f);
        originalBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);

        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                String playUrl = bundle.getString("url");
                String tltleMsg = bundle.getString("title");
                int pos = bundle.getInt("time", 0);
                if (pos > 0) {//断点播放
                    savedPosition = pos;
                }
                // The player listeners and the touch listener are attached only for a non-null,
                // non-empty URL; without one the video view gets none of them.
                if (null != playUrl && !playUrl.equals("")) {
                    videoTitle.setText(tltleMsg);
                    videoView.setVideoPath(playUrl);
                    videoView.requestFocus();
                    videoView.setOnPreparedListener(new VideoPreparedListener(this));
                    videoView.setOnCompletionListener(new VideoCompletionListener(this));
                    videoView.setOnTouchListener(videoTouchListener);
                }
            }
        }

        // The back label returns the current playback position both as the result code and as the
        // "result" extra, then closes the screen.
        leftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                int currentTime = videoView.getCurrentPosition();
                intent.putExtra("result", currentTime);
                setResult(currentTime, intent);
                finish();
            }
        });
    }

    //点击视频控制view隐藏、显示
    public boolean isClick = true;
    /**
     * Bound to the main looper, so handleMessage can update views directly. Message 1 refreshes
     * the time label and seek bar from videoView, and message 2 toggles the control bars.
     */
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (videoView.getCurrentPosition() > 0) {
                        play_time.setText(formatTime(videoView.getCurrentPosition()));
                        int currentTime = videoView.getCurrentPosition();
                        int totalTime = videoView.getDuration();
                        // Progress is a percentage of the duration, for example 90000 ms into a
                        // 600000 ms video gives 90000*100/600000 = 15.
                        int progress = currentTime * 100 / totalTime;
                        seekBar.setProgress(progress);

                        int bufferProgress = videoView.getBufferPercentage();

                        // Within the last 100 ms the display snaps back to 00:00 and zero
                        // progress, so a finished video shows as reset.
                        if (videoView.getCurrentPosition() > videoView.getDuration() - 100) {
                            play_time.setText("00:00");
                            seekBar.setProgress(0);
                        }
                        // Buffer percentage uses the same 0 to 100 scale as the main progress.
                        seekBar.setSecondaryProgress(bufferProgress);
                    } else {
                        play_time.setText("00:00");
                        seekBar.setProgress(0);
                    }
                    break;

                case 2:
                    toggleControls(FilmPlayOnActivity.this);
                    break;
            }
        }
    };

    /**
     * Posted with a 5000 ms delay; toggleControls removes any pending copy before posting a new
     * one.
     */
    public final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            toggleControls(FilmPlayOnActivity.this);
        }
    };
    public final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar sb) {
            // Cancelling the timed hide keeps the bars on screen while the thumb is being dragged.
            handler.removeCallbacks(hideControlsRunnable);
        }

        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            if (fromUser) {
                // Maps the 0 to 100 thumb position to milliseconds, e.g. progress 25 of a 600000
                // ms video seeks to 150000 ms. setProgress calls from code pass fromUser false and
                // do not seek.
                int curTime = videoView.getDuration() * progress / 100;
                videoView.seekTo(curTime);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
            // Restarts the five-second countdown once the drag ends.
            handler.postDelayed(hideControlsRunnable, 5000L);

        }
    };

    /**
     * Anchor of the last handled move, moved after each swipe step so every seek, brightness or
     * volume change uses only the distance since the previous step.
     */
    public float touchDownX;
    public float touchDownY;

    public int touchSlop;//最小滑动距离
    /**
     * Where the finger first went down, compared at release to tell a tap from a drag.
     */
    public int touchStartX;
    public int touchStartY;
    public final View.OnTouchListener videoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float curX = event.getX();
            float curY = event.getY();
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = curX;
                    touchDownY = curY;
                    touchStartX = (int) curX;
                    touchStartY = (int) curY;

                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = curX - touchDownX;
                    float deltaY = curY - touchDownY;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);
                    boolean isHorizontalMove = true;
                    // If both distances pass the slop the larger axis wins; otherwise the one axis
                    // that passes it is used. Any other case returns early without moving the
                    // anchor, so short moves add up until an axis crosses the slop.
                    if (absDeltaX > touchSlop && absDeltaY > touchSlop) {
                        if (absDeltaX < absDeltaY) {
                            isHorizontalMove = false;
                        } else {
                            isHorizontalMove = true;
                        }
                    } else if (absDeltaX < touchSlop && absDeltaY > touchSlop) {
                        isHorizontalMove = false;
                    } else if (absDeltaX > touchSlop && absDeltaY < touchSlop) {
                        isHorizontalMove = true;
                    } else {
                        return true;
                    }

                    if (isHorizontalMove) {          //快进快退
                        if (deltaX > 0) {
                            // Seek offset is the step's share of the screen width times the
                            // duration: a 108 px step on a 1080 px wide screen in a 600000 ms
                            // video moves 60000 ms.
                            int tempCurrPostion = videoView.getCurrentPosition() + (int) (absDeltaX / screenWidth * videoView.getDuration());
                            videoView.seekTo(tempCurrPostion);
                            seekBar.setProgress((tempCurrPostion * 100 / videoView.getDuration()));
                            play_time.setText(formatTime(tempCurrPostion));
                        } else if (deltaX < 0) {
                            int tempCurrPostion = videoView.getCurrentPosition() - (int) (absDeltaX / screenWidth * videoView.getDuration());
                            videoView.seekTo(tempCurrPostion);
                            seekBar.setProgress((tempCurrPostion * 100 / videoView.getDuration()));
                            play_time.setText(formatTime(tempCurrPostion));
                        }
                    } else {
                        //左侧调节亮度
                        if (curX < screenWidth / 2) {
                            if (deltaY > 0) {
                                // Three full 0 to 255 ranges per screen height, starting from the
                                // current system value: a 64 px step on a 1920 px tall screen
                                // gives (int)(64/1920*255*3) = 25. Dragging down lowers
                                // brightness, dragging up raises it.
                                int subBrightness = (int) (absDeltaY / screenHeight * 255 * 3);
                                int currBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
                                ApiUtil.setScreenBrightness(FilmPlayOnActivity.this, currBrightness - subBrightness);
                            } else if (deltaY < 0) {
                                int addBrightness = (int) (absDeltaY / screenHeight * 255 * 3);
                                int currBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
                                ApiUtil.setScreenBrightness(FilmPlayOnActivity.this, currBrightness + addBrightness);
                            }
                        } else {
                            // Right half adjusts the music stream with the same
                            // three-ranges-per-height scale, clamped to 0 below and to the stream
                            // maximum above.
                            if (deltaY > 0) {
                                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                // With a maximum of 15, a 64 px step on a 1920 px screen gives
                                // (int)(64/1920*15*3) = 1 step down.
                                int tempVolume = Math.max(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - (int) (absDeltaY / screenHeight * maxVolume * 3), 0);
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempVolume, 0);
                                // Percentage shown in the volume toast, e.g. volume 7 of 15 shows
                                // 700/15 = 46.
                                int percentage = (tempVolume * 100) / maxVolume;
                                volumeToast.showVolume(percentage);
                            } else if (deltaY < 0) {
                                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                int tempVolume = Math.min(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + (int) (absDeltaY / screenHeight * maxVolume * 3), maxVolume);
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempVolume, 0);
                                int percentage = (tempVolume * 100) / maxVolume;
                                volumeToast.showVolume(percentage);
                            }
                        }
                    }

                    // Moving the anchor here makes the next move event measure only its own
                    // increment.
                    touchDownX = curX;
                    touchDownY = curY;

                    break;
                case MotionEvent.ACTION_UP:
                    // A release farther than the slop from the down point on either axis counts as
                    // a drag and skips the toggle. isClick is set back to true afterwards for the
                    // next gesture.
                    if (Math.abs(curX - touchStartX) > touchSlop || Math.abs(curY - touchStartY) > touchSlop) {
                        isClick = false;
                    }

                    touchDownX = 0;
                    touchDownY = 0;
                    touchStartX = 0;
                    if (isClick) {
                        toggleControls(FilmPlayOnActivity.this);
                    }
                    isClick = true;
                    break;
            }

            // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming
            // to this listener.
            return true;
        }
    };

    /**
     * Called on taps, on message 2 and by hideControlsRunnable. Visible bars get their timed hide
     * cancelled and play leave animations with ControlHideAnimListener and VolumeHideAnimListener.
     * Hidden bars are made visible, play enter animations and get a hide scheduled five seconds
     * later.
     */
    public static void toggleControls(FilmPlayOnActivity pActivity) {
        if (pActivity.topLayout.getVisibility() == View.VISIBLE) {
            pActivity.handler.removeCallbacks(pActivity.hideControlsRunnable);
            // Clearing first stops a running enter or leave animation from overlapping the new
            // one.
            pActivity.topLayout.clearAnimation();
            Animation leave_top = AnimationUtils.loadAnimation(pActivity, R.anim.option_leave_from_top);
            leave_top.setAnimationListener(new ControlHideAnimListener(pActivity));
            pActivity.topLayout.startAnimation(leave_top);

            pActivity.bottomLayout.clearAnimation();
            Animation leave_bottom = AnimationUtils.loadAnimation(pActivity, R.anim.option_leave_from_bottom);
            leave_bottom.setAnimationListener(new VolumeHideAnimListener(pActivity));
            pActivity.bottomLayout.startAnimation(leave_bottom);
        } else {
            pActivity.topLayout.setVisibility(View.VISIBLE);
            pActivity.topLayout.clearAnimation();
            Animation enter_top = AnimationUtils.loadAnimation(pActivity, R.anim.option_entry_from_top);
            pActivity.topLayout.startAnimation(enter_top);

            pActivity.bottomLayout.setVisibility(View.VISIBLE);
            pActivity.bottomLayout.clearAnimation();
            Animation enter_bottom = AnimationUtils.loadAnimation(pActivity, R.anim.option_entry_from_bottom);
            pActivity.bottomLayout.startAnimation(enter_bottom);

            // Removing before posting keeps a single pending hide even when the bars are shown
            // repeatedly.
            pActivity.handler.removeCallbacks(pActivity.hideControlsRunnable);
            pActivity.handler.postDelayed(pActivity.hideControlsRunnable, 5000L);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play_btn) {
            // Chooses pause or start from the player's own state and swaps the button icon to
            // match.
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.drawable.video_btn_down);
            } else {
                videoView.start();
                playButton.setImageResource(R.drawable.video_btn_on);
            }
        }
    }

    /**
     * Empty bodies for all three AnimationListener callbacks.
     */
    public static class NoOpAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending message and callback, including hideControlsRunnable, so none runs
        // against the views after destruction.
        handler.removeMessages(0);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the brightness captured in onCreate and records the position at the moment of
        // pausing.
        ApiUtil.setScreenBrightness(FilmPlayOnActivity.this, originalBrightness);
        savedPosition = videoView.getCurrentPosition();
    }

    @SuppressLint("SimpleDateFormat")
    public final String formatTime(long milliseconds) {
        // An hours field appears only from one hour up: 3725000 ms gives 01:02:05, while 65000 ms
        // gives 01:05.
        SimpleDateFormat formatter = new SimpleDateFormat(milliseconds >= 3600000L ? "HH:mm:ss" : "mm:ss");
        // 按时长格式化，不受本地时区偏移影响
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = formatter.format(new Date(milliseconds));

        return time;
    }

}
