/*
 * Opens the system settings screen where the user can allow this package to install unknown apps,
 * then closes the splash activity's permission dialog.
 */
package app.feature;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.nordetor.mjxgnyyqsb.SplashActivity;

public class UnknownSourcesClickListener implements DialogInterface.OnClickListener
{
	public final SplashActivity activity;

	public UnknownSourcesClickListener(SplashActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		//打开设置界面
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(new StringBuilder("package:").append(activity.getPackageName()).toString()));
		// The settings result returns to the activity under request code 3.
		activity.startActivityForResult(intent, 3);

		activity.permissionDialog.dismiss();
	}
}
