package com.nordetor.mjxgnyyqsb.columns.video;

import android.view.View;
import android.widget.Button;

import com.nordetor.mjxgnyyqsb.R;

import app.ui.feature.textbook.settings.VideoSettingsDialog;

public class videoMain$4 implements View.OnClickListener {
    public final Button button;
    public final videoMain main;
    public videoMain$4(videoMain this$, Button button) {
        this.main = this$;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Shows the disabled icon while the dialog is open; videoMain$4$1 switches it back.
        button.setCompoundDrawablesWithIntrinsicBounds(null, main.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        // The dialog starts from videoMain's current settings.
        new VideoSettingsDialog(main.activity, new videoMain$4$1(this),
                main.textMode, main.originalSound, main.readTextContinue,
                main.onCompleteMode).show();
    }
}
