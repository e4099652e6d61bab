/*
 * Binds a settings screen of three switches and two seek bars to fields of MainApp.settings and
 * saves each change to the "YSMJFiles" shared preferences. onViewCreated first copies the current
 * field values into the controls and only then attaches the listeners. Each listener updates the
 * shared settings field and then writes the same value under its own key. The seek bars use an
 * offset for the repeat count: progress 0 to 4 stands for 1 to 5 repeats, while interval progress
 * is used directly as seconds.
 */
package com.nordetor.mjxgnyyqsb.columns.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.util.Locale;

import app.consent.ImagePreviewFragment;

// 声音的开关
public class SoundSetting extends ImagePreviewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // label is set here, before super.onViewCreated runs. The layout is inflated with
        // attachToRoot false because the fragment's container is left to attach the returned view.
        label = "SoundSetting";
        return inflater.inflate(R.layout.fragment_soundsetting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The superclass call comes first; activity and rootView are used right after it for the
        // title and every view lookup.
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText( "系统设置","使用设置");
        Switch swOpenSound = rootView.findViewById(R.id.swSound);
        Switch swLesson = rootView.findViewById(R.id.swLetterSound);
        Switch swAutonext = rootView.findViewById(R.id.swAutonext);
        SeekBar sbInterval = rootView.findViewById(R.id.sbInterval);
        SeekBar sbRepeat = rootView.findViewById(R.id.sbRepeat);

        TextView tvInterval = rootView.findViewById(R.id.tvInterval);// 间隔
        TextView tvRepeat = rootView.findViewById(R.id.tvRepeat);

        // Initial states are applied before any listener is attached, so filling the screen
        // neither rewrites the preferences nor plays the click sound.
        swOpenSound.setChecked(MainApp.settings.soundEnabled);
        swLesson.setChecked(MainApp.settings.notifyEnabled);
        swAutonext.setChecked(MainApp.settings.offlineMode);

        // Interval progress runs from 0 to 8 and repeat progress from 0 to 4.
        sbInterval.setMax(8);
        sbRepeat.setMax(4);


        // Interval progress equals retryCount, so a stored 3 puts the thumb at 3 and shows
        // "读音间隔：3秒".
        sbInterval.setProgress(MainApp.settings.retryCount);
        tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", MainApp.settings.retryCount));

        // Progress is stored one lower than the repeat count: pageSize 3 gives progress 2, while
        // the label still shows 3.
        sbRepeat.setProgress(MainApp.settings.pageSize - 1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", MainApp.settings.pageSize));

        swOpenSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton smpButton, boolean checked) {
                // The flag is stored before the click sound plays, and the sound plays only when
                // the switch is turned on.
                MainApp.settings.soundEnabled = checked;
                // Every listener opens the same "YSMJFiles" file; apply() writes in the
                // background, so the in-memory settings field is the value the rest of the code
                // sees at once.
                SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
                editor.putBoolean("OpenAudio", MainApp.settings.soundEnabled);
                editor.apply();
                if (checked) activity.playClickSound();
            }
        });

        swLesson.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the sound switch, this switch plays the click before updating its flag
                // and plays it on both on and off.
                activity.playClickSound();
                MainApp.settings.notifyEnabled = isChecked;
                SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
                editor.putBoolean("LetterSound", MainApp.settings.notifyEnabled);
                editor.apply();
            }
        });

        swAutonext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton smpButton, boolean checked) {
                activity.playClickSound();
                MainApp.settings.offlineMode = checked;
                SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
                // offlineMode is saved under the key "AutoNext".
                editor.putBoolean("AutoNext", MainApp.settings.offlineMode);
                editor.apply();
            }
        });

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 处理进度变化
                String text = String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
                tvInterval.setText(text);
                // onProgressChanged fires at every step, whether from a drag or from code, so each
                // intermediate value is saved. The fromUser flag is not checked.
                MainApp.settings.retryCount = progress;
                SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
                // retryCount is saved under the key "AutoNextInterval".
                editor.putInt("AutoNextInterval", MainApp.settings.retryCount );
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Nothing happens when dragging starts or stops, because each value is already saved
            // in onProgressChanged.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 处理进度变化
                int repeat = progress + 1;
                String text = String.format(Locale.CHINESE, "重复次数：%d次", repeat);
                tvRepeat.setText(text);
                // The repeat count, not the raw progress, goes into pageSize and "AutoNextRepeat":
                // progress 4 saves 5.
                MainApp.settings.pageSize = repeat;
                SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
                editor.putInt("AutoNextRepeat", repeat );
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
