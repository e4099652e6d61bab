/*
 * Handles the refusing button of SplashActivity's permission dialog. It shows a short toast saying
 * the app cannot be used, closes that dialog and exits the app through MainApp.
 */
package app.feature;

import android.content.DialogInterface;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.application.MainApp;

/**
 * Click listener for denying permission
 */
public class DenyPermissionClickListener implements DialogInterface.OnClickListener
{
	public final SplashActivity activity;

	public DenyPermissionClickListener(SplashActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Toast.makeText(activity, "您拒绝了权限申请，无法使用应用。", Toast.LENGTH_SHORT).show();
		activity.permissionDialog.dismiss();
		MainApp.exitApp(); //拒绝授权，则退出应用。
	}
}
