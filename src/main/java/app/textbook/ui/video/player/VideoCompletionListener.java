/*
 * When the video finishes, it restores the play button image, resets the time label to 00:00 and
 * the seek bar to 0, and then finishes the activity. Reaching the end of the video therefore
 * always closes the player screen.
 */
package app.textbook.ui.video.player;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.video.FilmPlayOnActivity;

/**
 * 视频播放完成监听器类
 * 功能：处理视频播放完成后的UI状态恢复并结束页面
 */
public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    
    public final FilmPlayOnActivity activity;
    
    /**
     * 构造函数
     * @param activity 视频播放Activity
     */
    public VideoCompletionListener(FilmPlayOnActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onCompletion(MediaPlayer player) {
        // 播放完成，恢复播放按钮状态
        activity.playButton.setImageResource(R.drawable.video_btn_down);
        
        // 重置时间显示
        activity.play_time.setText("00:00");
        
        // 重置进度条
        activity.seekBar.setProgress(0);
        
        // 结束页面
        activity.finish();
    }
}
