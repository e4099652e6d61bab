package com.nordetor.mjxgnyyqsb.columns.settings;

import android.app.Dialog;
import android.content.Intent;

/**
 * The system page (nav id_sysInfo, titled 系统设置: the settings of SoundSetting) as the update
 * listeners of settings.update see it: the dialog they close and the settings page they open.
 */
public class sysInfo extends SoundSetting {
    public Dialog dialog;

    public void launchForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
