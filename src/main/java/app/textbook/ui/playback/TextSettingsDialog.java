/*
 * Builds the reading-settings dialog view and seeds its seek bars, radio groups and checkboxes
 * from the values passed in. Listeners then keep six working fields in step with the controls.
 * Nothing is saved while the user edits: only the OK button writes the fields to the YSMJFiles
 * preferences and reports them through SettingsListener with doSave 1. The cancel button reports
 * doSave 0 with zeroed values and closes the dialog, but only while the dialog is showing.
 */
package app.textbook.ui.playback;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;

import java.util.Locale;

import app.util.ViewUtils;

public class TextSettingsDialog implements View.OnClickListener {

    public final Context context;
    public final View view;
    public final Dialog dialog;
    public final SettingsListener listener;

    /**
     * Working speed, shown divided by 10 and equal to the seek bar position plus 3, so a speed of
     * 10 reads as 1.0.
     */
    public int speed;
    /**
     * Working follow-along pause in seconds, equal to the seek bar position plus 1.
     */
    public int readTime;

    /**
     * 1 for the rbEn choice, 2 for rbZh, 0 for rbENZH.
     */
    public int textMode;
    public boolean originalSound;
    public boolean showDetail;
    public boolean continueReading;

    public TextSettingsDialog(Context context, SettingsListener listener,
                              int speed, int readTime, int textMode,
                              boolean originalSound, boolean showDetail, boolean continueReading) {
        this.context = context;
        this.listener = listener;

        view = View.inflate(context, R.layout.dialog_textsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button btOK = view.findViewById(R.id.btOK);
        Button btCancel = view.findViewById(R.id.btCancel);

        final SeekBar sbSpeed = view.findViewById(R.id.sbSpeed);
        final TextView tvSpeed = view.findViewById(R.id.tvSpeed);

        final SeekBar sbReadTime = view.findViewById(R.id.sbReadTime);
        final TextView tvReadTime = view.findViewById(R.id.tvReadTime);

        RadioGroup rgText = view.findViewById(R.id.rgText);
        RadioGroup rgVoice = view.findViewById(R.id.rgVoice);

        CheckBox cbDetail = view.findViewById(R.id.cbDetail);
        CheckBox cbContinue = view.findViewById(R.id.cbContinue);

        this.speed = speed;
        this.readTime = readTime;
        this.textMode = textMode;
        this.originalSound = originalSound;
        this.showDetail = showDetail;
        this.continueReading = continueReading;

        // The listeners are attached only after this seeding, so these setters fire no callbacks.
        // That is why the label is built here by hand, using the same banding as the listener.
        sbSpeed.setProgress(this.speed - 3);
        // Banding example: speed 7 shows 0.7 with the second band's word, 10 shows 1.0 with the
        // normal word, and 16 or more gets the fastest word. Bands break at 6, 8, 10, 11, 13 and
        // 16.
        String msg = String.format(Locale.CHINESE, "语速：%.1f", this.speed / 10.0);
        if (this.speed < 6) {
            msg = ViewUtils.newBuilder(msg).append(" 很慢").toString();
        } else if (this.speed < 8) {
            msg = ViewUtils.newBuilder(msg).append(" 较慢").toString();
        } else if (this.speed < 10) {
            msg = ViewUtils.newBuilder(msg).append(" 稍慢").toString();
        } else if (this.speed == 10) {
            msg = ViewUtils.newBuilder(msg).append(" 正常").toString();
        } else if (this.speed < 13) {
            msg = ViewUtils.newBuilder(msg).append(" 稍快").toString();
        } else if (this.speed < 16) {
            msg = ViewUtils.newBuilder(msg).append(" 较快").toString();
        } else {
            msg = ViewUtils.newBuilder(msg).append(" 很快").toString();
        }
        tvSpeed.setText(msg);

        // A readTime of 5 puts the bar at position 4; the label shows whole seconds.
        sbReadTime.setProgress(this.readTime - 1);
        msg = String.format(Locale.CHINESE, "跟读预留时长：%d秒", this.readTime);
        tvReadTime.setText(msg);

        // Any textMode other than 1 or 2 displays as rbENZH, but the field keeps its value until
        // the user picks a button. An unknown mode is therefore saved back unchanged if left
        // untouched.
        if (this.textMode == 1) {
            rgText.check(R.id.rbEn);
        } else if (this.textMode == 2) {
            rgText.check(R.id.rbZh);
        } else {
            rgText.check(R.id.rbENZH);
        }

        rgVoice.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);

        cbDetail.setChecked(showDetail ? true : false);
        cbContinue.setChecked(continueReading ? true : false);

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the seeding offset: position 0 is speed 3 and position 7 is speed 10.
                TextSettingsDialog.this.speed = progress + 3;
                String msg = String.format(Locale.CHINESE, "语速：%.1f", TextSettingsDialog.this.speed / 10.0);
                if (TextSettingsDialog.this.speed < 6) {
                    msg = ViewUtils.newBuilder(msg).append(" 很慢").toString();
                } else if (TextSettingsDialog.this.speed < 8) {
                    msg = ViewUtils.newBuilder(msg).append(" 较慢").toString();
                } else if (TextSettingsDialog.this.speed < 10) {
                    msg = ViewUtils.newBuilder(msg).append(" 稍慢").toString();
                } else if (TextSettingsDialog.this.speed == 10) {
                    msg = ViewUtils.newBuilder(msg).append(" 正常").toString();
                } else if (TextSettingsDialog.this.speed < 13) {
                    msg = ViewUtils.newBuilder(msg).append(" 稍快").toString();
                } else if (TextSettingsDialog.this.speed < 16) {
                    msg = ViewUtils.newBuilder(msg).append(" 较快").toString();
                } else {
                    msg = ViewUtils.newBuilder(msg).append(" 很快").toString();
                }
                tvSpeed.setText(msg);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbReadTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Position 0 means 1 second, so readTime never drops below 1 while the bar drives
                // it.
                TextSettingsDialog.this.readTime = progress + 1;
                String msg = String.format(Locale.CHINESE, "跟读预留时长：%d秒", TextSettingsDialog.this.readTime);
                tvReadTime.setText(msg);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbEn or rbZh, including rbENZH, maps to 0.
                TextSettingsDialog.this.textMode = checkedId == R.id.rbEn ? 1 : (checkedId == R.id.rbZh ? 2 : 0);
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // True only for rbOrigin; any other checked id, including rbRecord, sets false.
                TextSettingsDialog.this.originalSound = (checkedId == R.id.rbOrigin);
            }
        });
        cbDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextSettingsDialog.this.showDetail = isChecked;
            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextSettingsDialog.this.continueReading = isChecked;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            // 保存到配置文件
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes the file in the
            // background. The listener receives the values directly, so it need not read them
            // back.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("TextSpeed", speed);
            editor.putInt("ReadTime", readTime);
            editor.putInt("ShowTextMode", textMode);
            editor.putBoolean("OriginalSound", originalSound);
            editor.putBoolean("ShowTextDetail", showDetail);
            editor.putBoolean("ReadTextContinue", continueReading);
            // 提交编辑内容
            editor.apply();

            // 通知应用新设置
            listener.onApplySettings(1, speed, readTime, textMode, originalSound, showDetail, continueReading);

            // The click runs on the UI thread, so this dismiss clears isShowing at once. The check
            // below is then skipped after OK, and the listener is not called a second time with
            // zeros.
            dialog.dismiss();
        }
        // Reached on Cancel. While the dialog is showing, the listener gets doSave 0 and all-zero
        // values that carry no settings; if the dialog is not showing, the click does nothing.
        if (dialog != null && dialog.isShowing()) {
            listener.onApplySettings(0, 0, 0, 0, false, false, false);
            dialog.dismiss();
        }
    }

    /**
     * Receives the dialog's outcome. Implementations must check doSave, because the cancel call
     * passes zero or false for every setting.
     */
    public interface SettingsListener {
        public void onApplySettings(int doSave, int textSpeed, int readTime, int textMode,
                                    boolean originalSound, boolean showDetail, boolean continueReading);
    }
}
