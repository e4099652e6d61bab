/*
 * Shows a custom toast containing a VolumnView, placed at the bottom of the screen and 100 px up,
 * and updates its progress on every call. The toast and its view are built on the first call and
 * reused afterwards.
 */
package app.textbook.ui.video.player;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.video.VolumnView;

/**
 * 音量提示类
 * 功能：显示音量调节时的自定义Toast提示
 */
public class VolumeToast {
    public Context context;
    public Toast toast;
    public VolumnView volumeView;
    
    /**
     * 构造函数
     * @param context 上下文
     */
    public VolumeToast(Context context) {
        this.context = context;
    }
    
    /**
     * 显示音量提示
     * @param progress 音量进度
     */
    public void showVolume(float progress) {
        // volumeView is only assigned here, so it stays null until the first call to showVolume.
        if (toast == null) {
            toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.vv_ling, null);
            volumeView = (VolumnView) view.findViewById(R.id.volumnView);
            toast.setView(view);
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // Because the same toast is reused, later calls change the displayed progress instead of
        // creating another toast.
        volumeView.setProgress(progress);
        toast.show();
    }
}
