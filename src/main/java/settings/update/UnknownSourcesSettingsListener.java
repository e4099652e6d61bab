/*
 * Dialog button handler that opens the system screen for allowing installs from unknown sources,
 * scoped to this app through a "package:" URI, then closes the page's dialog.
 */
package settings.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.nordetor.mjxgnyyqsb.columns.settings.sysInfo;

import app.util.ViewUtils;

public class UnknownSourcesSettingsListener implements android.content.DialogInterface.OnClickListener {
    public final sysInfo settings;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse(ViewUtils.newBuilder("package:").append(settings.activity.getPackageName()).toString()));
        // Request code 3 identifies this launch when the result comes back to sysInfo.
        settings.launchForResult(intent, 3);
        settings.dialog.dismiss();
    }

    public UnknownSourcesSettingsListener(sysInfo sysinfo)
    {
        settings = sysinfo;
    }
}
