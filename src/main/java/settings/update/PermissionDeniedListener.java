/*
 * Dialog button handler for a refused permission: it shows a short toast (duration 0 is
 * Toast.LENGTH_SHORT) on the settings page's activity, then dismisses that page's dialog.
 */
package settings.update;

import android.content.DialogInterface;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.columns.settings.sysInfo;

public class PermissionDeniedListener implements android.content.DialogInterface.OnClickListener {
    public final sysInfo settings;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        Toast.makeText(settings.activity, "\u60A8\u62D2\u7EDD\u4E86\u6743\u9650\u7533\u8BF7\uFF0C\u65E0\u6CD5\u4E0B\u8F7D\u66F4\u65B0\u3002", 0).show();
        settings.dialog.dismiss();
    }

    public PermissionDeniedListener(sysInfo sysinfo)
    {
        settings = sysinfo;
    }
}
