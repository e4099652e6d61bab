/*
 * Shows two switches in a dialog and stores their boolean states only when the user confirms. The
 * constructor seeds both the switches and the public fields from the caller's values, and each
 * switch listener keeps its field in step. OK writes both fields to a private preferences file and
 * then closes the dialog, while the other button only closes it.
 */
package app.ui.spell;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordetor.mjxgnyyqsb.R;

public class SettingsDialog implements View.OnClickListener {

    public final Dialog dialog;
    public final Context context;
    public final View dialogView;
    /**
     * Pending values; toggling a switch without pressing OK leaves the stored preferences
     * unchanged.
     */
    public boolean letterSound, wordAnimate;


    public SettingsDialog(Context ctx, boolean letterSoundEnabled, boolean wordAnimateEnabled) {
        context = ctx;
        dialogView = View.inflate(context, R.layout.dialog_abdcsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);


        Button btOK = dialogView.findViewById(R.id.btOK);
        Button btCancel = dialogView.findViewById(R.id.btCancel);
        Switch swLetterSound = dialogView.findViewById(R.id.swLetterSound);
        Switch swWordAnimate = dialogView.findViewById(R.id.swWordAnimate);

        // The switches are set before their listeners attach, so the initial setChecked calls fire
        // no callback.
        letterSound = letterSoundEnabled;
        wordAnimate = wordAnimateEnabled;
        swLetterSound.setChecked(letterSound);
        swWordAnimate.setChecked(wordAnimate);

        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                letterSound = isChecked;
            }
        });

        swWordAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wordAnimate = isChecked;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            SharedPreferences abdcFiles = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor abdcEditor = abdcFiles.edit();
            abdcEditor.putBoolean("AbdcLetterSound", letterSound);
            abdcEditor.putBoolean("AbdcWordAnimate", wordAnimate);
            // apply() writes in the background, so the dismissal that follows does not wait for
            // the disk write.
            abdcEditor.apply();
            dialog.dismiss();
        }
        // Runs for every click: after OK the dialog is no longer showing, so this only closes it
        // for Cancel.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
