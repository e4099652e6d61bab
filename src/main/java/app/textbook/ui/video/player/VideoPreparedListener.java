/*
 * Once the media player is prepared, it sizes the video view to the stream, starts playback and
 * resumes at any saved position. It also schedules the controls to hide and shows the total
 * duration. Finally it starts a one-second timer that posts message 1 to the activity's handler.
 */
package app.textbook.ui.video.player;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyyqsb.columns.video.FilmPlayOnActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频准备完成监听器类
 * 功能：处理视频准备完成后的播放初始化逻辑
 */
public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    
    public final FilmPlayOnActivity activity;
    
    /**
     * Kept so that a repeated onPrepared cancels the previous timer instead of running a second
     * ticker.
     */
    private Timer timer;
    
    /**
     * 构造函数
     * @param activity 视频播放Activity
     */
    public VideoPreparedListener(FilmPlayOnActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onPrepared(MediaPlayer player) {
        // 设置视频尺寸
        activity.videoView.setVideoWidth(player.getVideoWidth());
        activity.videoView.setVideoHeight(player.getVideoHeight());
        
        // 开始播放
        activity.videoView.start();
        
        // 跳转到保存的位置
        if (activity.savedPosition != 0) {
            // A savedPosition of 0 means starting from the beginning, so no seek is made.
            activity.videoView.seekTo(activity.savedPosition);
        }
        
        // 延时隐藏控件
        activity.handler.removeCallbacks(activity.hideControlsRunnable);
        // Removing first leaves a single pending hide, so the controls hide 5000 ms after the most
        // recent preparation.
        activity.handler.postDelayed(activity.hideControlsRunnable, 5000);
        
        // 设置总时长
        activity.total_time.setText(activity.formatTime(activity.videoView.getDuration()));
        
        // 每秒向 handler 发送消息 1
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task holds its own timer, so it cancels the right one even after the field has been
        // replaced.
        final Timer current = timer;
        current.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stops ticking once the activity is finishing, so no more messages go to its
                // handler.
                if (activity.isFinishing()) {
                    current.cancel();
                    return;
                }
                activity.handler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }
}
