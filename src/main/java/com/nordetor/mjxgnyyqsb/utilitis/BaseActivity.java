/*
 * Base activity that registers each instance in MainApp.activityStack, preloads five short sound
 * clips from MainApp.filesDir, routes runtime-permission requests through EasyPermissions and
 * turns WordUploadTask replies into handleJsonResult calls. requestPermissions stores the caller's
 * callback in the static permissionCallback, and onPermissionsGranted and onPermissionsDenied
 * report back through it, so only the most recent request across all activities gets an answer.
 * The play methods do nothing until onCreate has built the players and after onDestroy has
 * released them. Subclasses override handleJsonResult to act on parsed server replies.
 */
package com.nordetor.mjxgnyyqsb.utilitis;


import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.helper.PermissionHelper;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;

/**
 * Also serves as the WordUploadTask callback: onStart, onProgress and onCancelled2 are empty, and
 * only onComplete does work.
 */
public abstract class BaseActivity extends AppCompatActivity implements WordUploadTask.TaskCallback, EasyPermissions.PermissionCallbacks {
    /**
     * Number of permissions passed to the last requestPermissions call; onPermissionsGranted
     * reports success only when at least this many arrive granted in one callback.
     */
    public int permissionCount;
    /**
     * Static, so it is shared by every BaseActivity: each requestPermissions call replaces it, and
     * whichever activity receives the EasyPermissions result invokes it.
     */
    public static BaseActivity.PermissionCallback permissionCallback;
    /**
     * Callback this instance installed, kept so that onDestroy clears the static one only if it
     * still belongs to this activity.
     */
    private BaseActivity.PermissionCallback requestedCallback;
    /**
     * Text for the rationale and settings dialogs; requestPermissions sets it for audio or install
     * permissions, keeps the previous value for other permissions, and empties it when everything
     * is already granted.
     */
    public String rationaleMessage;
    /**
     * Pre-request dialog built in requestPermissions; its two button handlers dismiss it through
     * this field.
     */
    public AlertDialog alertDialog;
    /**
     * Back-key counter on MainActivity's HOME screen, cycling 0, 1, 2 and back to 0 in onKeyDown.
     */
    public int backPressCount;
    public NavController navController;
    public ImagePreviewFragment uiState;
    /**
     * Sound-effect players prepared in onCreate and released in onDestroy; wrongPlayer and
     * failPlayer play at volume 0.1, the others at 0.3.
     */
    public  MediaPlayer clickPlayer;
    public  MediaPlayer wrongPlayer;
    public  MediaPlayer rightPlayer;
    public  MediaPlayer successPlayer;
    public  MediaPlayer failPlayer;
    /**
     * Hands the system result to EasyPermissions, which then calls onPermissionsGranted and
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * Reports {0}, meaning granted, only when the granted list is as long as the request; for
     * example, asking for two permissions and getting one grant skips the callback here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (perms.size() >= this.permissionCount && permissionCallback != null) {
            permissionCallback.onPermissionResult(requestCode, new int[]{0});
        }

    }

    /**
     * A denied install-packages permission is reported straight to the callback with an empty
     * array and no settings dialog. Any other denial either reports the empty array or, when some
     * permission can no longer show a rationale, sends the user toward the app settings screen.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        for(int i=0;i<perms.size();i++){
            if(perms.get(i).contains("REQUEST_INSTALL_PACKAGES")){
                // With no callback set, the loop goes on and the install permission falls through
                // to the rationale check below.
                if(permissionCallback!=null){
                    permissionCallback.onPermissionResult(requestCode, new int[]{});
                    return;
                }
            }
        }
        PermissionHelper<? extends Activity> permissionRequest = PermissionHelper.newInstance(this);
        // the settings dialog is shown as soon as one permission fails the helper's check
        boolean permanentlyDenied = false;
        for (String p : perms) {
            if (!permissionRequest.shouldShowRequestPermissionRationale(p)) {
                permanentlyDenied = true;
                break;
            }
        }
        // Every denied permission can still be asked again, so the caller just receives an empty
        // result.
        if (!permanentlyDenied) {
            if (permissionCallback != null) {
                permissionCallback.onPermissionResult(requestCode, new int[]{});
            }
        } else {
            // Starts from rationaleMessage, or the library's default text when it is empty, then
            // appends a note that the user must grant the permission by hand in the settings
            // screen.
            String message = this.rationaleMessage;
            if (TextUtils.isEmpty(message)) {
                message = this.getString(R.string.rationale_ask_again);
            }
            message=message+ "\r\n您已拒绝此权限 , 需要手动前往设置界面为应用进行授权。";

            String title = "需要手动设置权限";
            if (TextUtils.isEmpty(title)) {
                title = this.getString(R.string.title_settings_dialog);
            }

            String positiveButton = "前往设置界面";
            if (TextUtils.isEmpty(positiveButton)) {
                positiveButton = this.getString(android.R.string.ok);
            }

            String negativeButton = "不使用该功能";
            if (TextUtils.isEmpty(negativeButton)) {
                negativeButton = this.getString(android.R.string.cancel);
            }

            // Uses request code 16061 instead of the caller's requestCode, and this path never
            // invokes permissionCallback.
            new AppSettingsDialog.Builder(this)
                    .setRationale(message)
                    .setTitle(title)
                    .setPositiveButton(positiveButton)
                    .setNegativeButton(negativeButton)
                    .setRequestCode(16061)
                    .build().show();
        }

    }

    /**
     * Registers this instance under its class name, so a newer instance of the same class replaces
     * the older entry; then it resets the back counter and prepares the sound players.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String activityName = this.getClass().getName();
        MainApp.activityStack.put(activityName, this);
        this.backPressCount = 0;
        this.clickPlayer = new MediaPlayer();
        // On a playback error each listener resets its player and reloads the same file so that a
        // later play call can start it; returning false lets MediaPlayer also fire its completion
        // listener.
        this.clickPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/click.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        this.wrongPlayer = new MediaPlayer();
        this.wrongPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/wrong.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        this.rightPlayer = new MediaPlayer();
        this.rightPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/right.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        this.successPlayer = new MediaPlayer();
        this.successPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/sucess.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        this.failPlayer = new MediaPlayer();
        this.failPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.filesDir + "/fail.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // All five loads share one try block, so an IOException on one file skips loading every
        // file after it.
        try {
            this.clickPlayer.setDataSource(MainApp.filesDir + "/click.mp3");
            this.clickPlayer.prepare();
            this.clickPlayer.setVolume(0.3F,0.3F);

            this.wrongPlayer.setDataSource(MainApp.filesDir + "/wrong.mp3");
            this.wrongPlayer.prepare();
            this.wrongPlayer.setVolume( 0.1F,0.1F);

            this.rightPlayer.setDataSource(MainApp.filesDir + "/right.mp3");
            this.rightPlayer.prepare();
            this.rightPlayer.setVolume( 0.3F,0.3F);

            this.successPlayer.setDataSource(MainApp.filesDir + "/sucess.mp3");
            this.successPlayer.prepare();
            this.successPlayer.setVolume( 0.3F,0.3F);

            this.failPlayer.setDataSource(MainApp.filesDir + "/fail.mp3");
            this.failPlayer.prepare();
            this.failPlayer.setVolume( 0.1F,0.1F);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes this instance from activityStack by value, and clears the static callback only if
     * this activity installed it, so a newer request from another activity keeps its callback.
     */
    @Override
    public void onDestroy() {
        MainApp.activityStack.values().remove(this);
        if (permissionCallback != null && permissionCallback == this.requestedCallback) {
            permissionCallback = null;
        }
        this.requestedCallback = null;
        this.finish();
        super.onDestroy();
        // Each player is stopped if it is playing, then released and set to null, so the play
        // methods' null checks skip it from then on.
        if (this.clickPlayer != null) {
            if (this.clickPlayer.isPlaying()) {
                this.clickPlayer.stop();
            }

            this.clickPlayer.release();
            this.clickPlayer = null;
        }

        if(wrongPlayer != null){
            if(wrongPlayer.isPlaying()){
                wrongPlayer.stop();
            }
            wrongPlayer.release();
            wrongPlayer = null;
        }
        if (this.rightPlayer != null) {
            if (this.rightPlayer.isPlaying()) {
                this.rightPlayer.stop();
            }

            this.rightPlayer.release();
            this.rightPlayer = null;
        }

        if (this.successPlayer != null) {
            if (this.successPlayer.isPlaying()) {
                this.successPlayer.stop();
            }

            this.successPlayer.release();
            this.successPlayer = null;
        }

        if (this.failPlayer != null) {
            if (this.failPlayer.isPlaying()) {
                this.failPlayer.stop();
            }

            this.failPlayer.release();
            this.failPlayer = null;
        }

    }

    /**
     * Progress events from WordUploadTask are ignored.
     */
    @Override
    public void onProgress(String message, int msgId, int progress) {
    }

     /**
      * Each play method rewinds to the start so that a repeated tap replays the clip from its
      * beginning; it does nothing when the player is gone or MainApp.settings.soundEnabled is
      * false.
      */
     public void playClickSound(){
        if (clickPlayer != null && MainApp.settings.soundEnabled) {
            clickPlayer.seekTo(0);
            clickPlayer.start();
        }
    }
    public void playSuccessSound() {
        if (successPlayer != null && MainApp.settings.soundEnabled) {
            successPlayer.seekTo(0);
            successPlayer.start();
        }
    }
    public void playRightSound() {
        if (rightPlayer != null && MainApp.settings.soundEnabled) {
            rightPlayer.seekTo(0);
            rightPlayer.start();
        }
    }
    public void playWrongSound(){
        if (wrongPlayer != null && MainApp.settings.soundEnabled) {
            wrongPlayer.seekTo(0);
            wrongPlayer.start();
        }
    }

    /**
     * Handles only the back key (code 4); any activity other than MainActivity is unregistered and
     * finished directly, and the press is reported as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        } else if (!this.getClass().getName().equals("com.nordetor.mjxgnyyqsb.MainActivity")) {
            MainApp.activityStack.values().remove(this);
            this.finish();
            return true;
        } else {
            // In MainActivity a popup that is showing swallows the back press with no sound and no
            // navigation.
            MainActivity mainActivity = (MainActivity)this;
            if(mainActivity.uiState.popupWindow != null){
                if(mainActivity.uiState.popupWindow.isShowing()){
                    return true;
                }
            }
            this.playClickSound();
            // On the HOME screen the first press only arms the counter, the second shows a toast
            // saying one more press exits, and the third opens the exit dialog and resets the
            // counter to 0; each case returns false.
            if ("HOME".equals(mainActivity.uiState.label)) {
                if (this.backPressCount == 0) {
                    this.backPressCount = 1;
                } else if (this.backPressCount == 1) {
                    Toast.makeText(this, "再按一次返回键将退出程序。", Toast.LENGTH_LONG).show();
                    this.backPressCount = 2;
                } else if (this.backPressCount == 2) {
                    mainActivity.showExitDialog();

                    this.backPressCount = 0;
                }
                return false;
            } else {
                // On any other screen the back key navigates up through onSupportNavigateUp.
                return mainActivity.onSupportNavigateUp();
            }
        }
    }

    /**
     * Cancel and start events from WordUploadTask are ignored.
     */
    @Override
    public void onCancelled2(String message) {
    }

    @Override
    public void onStart(String message) {
    }

    /**
     * Expects the body to be a JSON array of code, msg, retCode, cmd and data; a nonzero code
     * shows msg in a toast, and code 0 passes the rest to handleJsonResult.
     */
    @Override
    public void onComplete(WordUploadTask task, WordUploadTask.ResponseHolder responseHolder) {
           // An empty body, the literal reply wxappid error and unparsable JSON each end with a
           // toast and no handleJsonResult call.
           if (TextUtils.isEmpty(responseHolder.body)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
           }

        JSONArray jsonArray;
           try {
               if (responseHolder.body.equals("wxappid error")) {
                   Toast.makeText(this, "暂时无法使用微信，请尝试其他方式。", Toast.LENGTH_LONG).show();
                   return;
               }

               jsonArray = new JSONArray(responseHolder.body);
           } catch (JSONException e) {
               Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
               e.printStackTrace();
               return;
           }
        // A missing first element gives -1, so the reply is treated as an error and shows msg,
        // which defaults to an empty string. Example: [0,"ok",1,"login",[...]] with an empty
        // holder message calls handleJsonResult(1, "login", data, "ok", null).
        int code = jsonArray.optInt(0, -1);
        String msg = jsonArray.optString(1, "");
        if (code != 0) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else {
            int retCode = jsonArray.optInt(2, 0);
            String cmd = jsonArray.optString(3, "");
            JSONArray data = jsonArray.optJSONArray(4);
            // An empty message on the holder is replaced by the server's msg.
            if (responseHolder.message.equals("")) {
                responseHolder.message = msg;
            }

            this.handleJsonResult(retCode, cmd, data, responseHolder.message, null);
        }
    }

    /**
     * Hook for subclasses and empty here; from onComplete the byte array argument is always null.
     */
    public void handleJsonResult(int code, String cmd, JSONArray responseData, String message, byte[] data) {
    }

    /**
     * Installs callback as the shared result handler, then stops checking at the first permission
     * not yet granted, choosing a rationale for it when it is the audio or install permission. If
     * every permission is already granted it reports {0} at once, with no dialog.
     */
    public void requestPermissions(int requestCode, BaseActivity.PermissionCallback callback, String... permissions) {
        permissionCallback = callback;
        this.requestedCallback = callback;
        this.permissionCount = permissions.length;
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                if (permission.contains("RECORD_AUDIO")) {
                    this.rationaleMessage = "系统需要麦克风权限，才能完成录音功能。\r\n麦克风权限用于录制、回放您的语音，并为您的语音进行测评。";
                } else if (permission.contains("REQUEST_INSTALL_PACKAGES")) {
                    this.rationaleMessage = "系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。";
                }
                break;
            }
        }
        if (allGranted) {
            this.rationaleMessage = "";
            if (permissionCallback != null) {
                permissionCallback.onPermissionResult(requestCode, new int[]{0});
            }
            return;
        }

        // With MainApp.adsDisabled set, the code looks for the first permission the system says
        // needs a rationale; if none, it shows its own agree/refuse dialog before asking,
        // otherwise it requests only that one permission.
        if (MainApp.adsDisabled) {
            String permission = "";
            for (String a : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, a)) {
                    permission = a;
                    break;
                }
            }
            if (TextUtils.isEmpty(permission)) {
                AlertDialog.Builder bld = new AlertDialog.Builder(this);
                bld.setTitle(R.string.app_name);
                bld.setMessage(rationaleMessage != null ? rationaleMessage : getString(R.string.rationale_ask));
                // Agree starts the EasyPermissions request for every permission passed in; refuse
                // reports an empty result to the callback with no system request.
                bld.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper<? extends Activity> per = PermissionHelper.newInstance(BaseActivity.this);
                        String message = BaseActivity.this.rationaleMessage;
                        if (message == null) {
                            message = per.getContext().getString(R.string.rationale_ask);
                        }
                        EasyPermissions.requestPermissions(
                                new PermissionRequest.Builder(per.getHost(), requestCode, permissions).setRationale(message).setPositiveButtonText("去授权").setNegativeButtonText("取消").setTheme(-1).build());
                        alertDialog.dismiss();
                    }
                });
                bld.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (permissionCallback != null) {
                            permissionCallback.onPermissionResult(requestCode, new int[]{});
                        }
                        alertDialog.dismiss();
                    }
                });
                alertDialog = bld.create();
                alertDialog.show();
            } else {
                // Only the single permission found above goes into the request.
                String[] pers = {permission};
                PermissionHelper<? extends Activity> per = PermissionHelper.newInstance(this);
                String message = rationaleMessage;
                if (message == null) {
                    message = per.getContext().getString(R.string.rationale_ask);
                }
                PermissionRequest request = new PermissionRequest.Builder(per.getHost(), requestCode, pers).setRationale(message).setPositiveButtonText("去授权").setNegativeButtonText("取消").setTheme(-1).build();
                EasyPermissions.requestPermissions(request);
            }
        } else {
            // Without adsDisabled, all permissions are requested together through EasyPermissions
            // with the same rationale and button texts.
            PermissionHelper<? extends Activity> per = PermissionHelper.newInstance(this);
            String message = this.rationaleMessage;
            if(message == null){
                message = per.getContext().getString(R.string.rationale_ask);

            }
            PermissionRequest request= new PermissionRequest.Builder(per.getHost(), requestCode, permissions).setRationale(message).setPositiveButtonText("去授权").setNegativeButtonText("取消").setTheme(-1).build();
            EasyPermissions.requestPermissions(request);
        }
    }

    /**
     * Receives the result: {0} means granted, and an empty array means denied, refused in the
     * pre-request dialog, or an install permission that was rejected.
     */
    public interface PermissionCallback {
        void onPermissionResult(int requestCode, int[] grantResults);
    }
}
