/*
 * Builds a settings dialog whose radio groups and check box edit a working copy of four settings:
 * text mode, original or recorded voice, continue-text flag and on-complete mode. Each change
 * listener only updates its matching field, and this class stores nothing until OK. OK writes all
 * four values to the YSMJFiles preferences, reports them through SettingsCallback with type 1 and
 * dismisses the dialog. Cancel reports type 0 with placeholder values. show() must be called to
 * display the dialog.
 */
package app.textbook.ui.video.player;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

/**
 * 视频设置对话框类
 * 功能：管理视频播放设置对话框，包括字幕显示、配音模式、播放完成动作等设置
 */
public class VideoSettingsDialog implements View.OnClickListener {
    
    public final Context context;
    public final Dialog dialog;
    public final View view;
    public final SettingsCallback callback;
    
    // 设置值
    public int showTextMode;      // 显示文本模式
    /**
     * Shared codes for this field: 1 selects rbRecycle, 2 selects rbPlayNext, and anything else
     * selects rbStop; the listener stores rbStop back as 0.
     */
    public int onCompleteMode;    // 完成时动作模式
    public boolean originalSound; // 是否原声
    /**
     * Mirrors cbContinue and is saved under VideoReadTextContinue.
     */
    public boolean continueText;  // 是否继续显示文本
    
    /**
     * 构造函数
     * @param context 上下文
     * @param callback 设置回调接口
     * @param showTextMode 显示文本模式
     * @param originalSound 是否原声
     * @param continueText 是否继续显示文本
     * @param onCompleteMode 完成时动作模式
     */
    public VideoSettingsDialog(Context context, SettingsCallback callback,
                              int showTextMode, boolean originalSound, 
                              boolean continueText, int onCompleteMode) {
        this.context = context;
        this.callback = callback;
        this.view = View.inflate(context, R.layout.dialog_videosettings, null);
        this.dialog = new Dialog(context, R.style.DialogTools);
        
        // 初始化视图组件
        Button btOK = (Button) view.findViewById(R.id.btOK);
        Button btCancel = (Button) view.findViewById(R.id.btCancel);
        RadioGroup rgText = (RadioGroup) view.findViewById(R.id.rgText);
        RadioGroup rgVoice = (RadioGroup) view.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = (RadioGroup) view.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = (CheckBox) view.findViewById(R.id.cbContinue);
        
        // 初始化设置值
        this.showTextMode = showTextMode;
        this.onCompleteMode = onCompleteMode;
        this.originalSound = originalSound;
        this.continueText = continueText;
        
        // 设置初始选中状态
        switch (showTextMode) {
            // Values other than 1 or 2 fall to the both-languages button, but the field keeps the
            // value passed in until the user changes the group.
            case 1: rgText.check(R.id.rbEn); break;
            case 2: rgText.check(R.id.rbZh); break;
            default: rgText.check(R.id.rbENZH); break;
        }
        
        // These checks run before any listener is attached, so setting the initial selection does
        // not rewrite the fields.
        switch (onCompleteMode) {
            case 1: rgOnComplete.check(R.id.rbRecycle); break;
            case 2: rgOnComplete.check(R.id.rbPlayNext); break;
            default: rgOnComplete.check(R.id.rbStop); break;
        }
        
        rgVoice.check(originalSound ? R.id.rbOrigin : R.id.rbRecord);
        cbContinue.setChecked(continueText);
        
        // 设置事件监听器
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbEn) {
                    VideoSettingsDialog.this.showTextMode = 1;
                } else if (checkedId == R.id.rbZh) {
                    VideoSettingsDialog.this.showTextMode = 2;
                } else {
                    VideoSettingsDialog.this.showTextMode = 0;
                }
            }
        });
        
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbRecycle) {
                    VideoSettingsDialog.this.onCompleteMode = 1;
                } else if (checkedId == R.id.rbPlayNext) {
                    VideoSettingsDialog.this.onCompleteMode = 2;
                } else {
                    VideoSettingsDialog.this.onCompleteMode = 0;
                }
            }
        });
        
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbOrigin counts as recorded voice.
                VideoSettingsDialog.this.originalSound = checkedId == R.id.rbOrigin;
            }
        });
        
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VideoSettingsDialog.this.continueText = isChecked;
            }
        });
        
        // 设置按钮点击事件
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            // 保存设置到SharedPreferences
            SharedPreferences sp = context.getApplicationContext()
                                         .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // These keys hold the stored copies of the four settings; apply() updates the
            // in-memory preferences at once and writes to disk asynchronously.
            editor.putInt("VideoShowTextMode", showTextMode);
            editor.putInt("OnCompleteMode", onCompleteMode);
            editor.putBoolean("VideoOriginalSound", originalSound);
            editor.putBoolean("VideoReadTextContinue", continueText);
            editor.apply();
            
            // 通知设置已改变
            callback.onSettingsChanged(1, showTextMode, originalSound, continueText, onCompleteMode);
            dialog.dismiss();
        }
        
        // Handles Cancel: while the dialog is showing, it reports type 0, whose other arguments
        // are placeholders, and then dismisses the dialog.
        if (dialog != null && dialog.isShowing()) {
            callback.onSettingsChanged(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }
    
    /**
     * 显示设置对话框
     */
    public void show() {
        // Does nothing if the dialog has no window, so the view is never attached in that case.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // The width is 88% of MainApp.readCount, truncated to an int; e.g. 1080 gives 950 px.
            // The height wraps the content.
            dialog.getWindow().setLayout((int) (MainApp.readCount * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Non-cancelable, so back presses and outside taps do not close the dialog; only the
            // OK and Cancel buttons do.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
    
    /**
     * 设置变化回调接口
     */
    public interface SettingsCallback {
        /**
         * 设置变化时调用
         * @param type 0=取消，1=确认
         * @param showTextMode 显示文本模式
         * @param originalSound 是否原声
         * @param continueText 是否继续显示文本
         * @param onCompleteMode 完成时动作模式
         */
        void onSettingsChanged(int type, int showTextMode, boolean originalSound, 
                              boolean continueText, int onCompleteMode);
    }
}
