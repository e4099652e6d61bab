package com.nordetor.mjxgnyyqsb.columns.rhyme;

import android.view.View;
import android.widget.Button;

import com.nordetor.mjxgnyyqsb.R;

import app.core.feature.ui.video.VideoSettingsDialog;

/**
 * Opens the video settings dialog with the host's current values and shows the disabled icon while
 * it is open.
 */
public class rhymeMain$SettingsClickListener implements View.OnClickListener {
    public final Button button;
    public final rhymeMain host;
    
    public rhymeMain$SettingsClickListener(rhymeMain host, Button button) {
        this.host = host;
        this.button = button;
    }
    @Override
    public void onClick(View v) {
        // The callback switches back to the gray icon, so each open is paired with one restore.
        button.setCompoundDrawablesWithIntrinsicBounds(null, host.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        new VideoSettingsDialog(
                host.activity,
                new rhymeMain$SettingsClickListener$SettingsCallback(this),
                host.showTextMode,
                host.originalSound,
                host.readAlongText,
                host.onCompleteMode
                ).show();
    }
}
