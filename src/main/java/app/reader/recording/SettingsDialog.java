/*
 * Shows two switches, letter sound and word animation, set from the constructor arguments.
 * Toggling a switch only updates the matching public field, and nothing is stored until OK. OK
 * writes both values to the YSMJFiles shared preferences under HBLetterSound and HBWordAnimate and
 * closes the dialog. Cancel closes it without saving, and the fields keep whatever the switches
 * last showed.
 */
package app.reader.recording;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordetor.mjxgnyyqsb.R;

public class SettingsDialog implements View.OnClickListener{
    public SettingsDialog(Context context, boolean letterSound, boolean wordAnimate){
        this.context = context;
        contentView = View.inflate(context, R.layout.dialog_abdcsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btn;
        btn = (Button) contentView.findViewById(R.id.btOK);
        Button btnCancel = (Button) contentView.findViewById(R.id.btCancel);
        Switch swLetterSound = (Switch) contentView.findViewById(R.id.swLetterSound);
        Switch swWordAnimate = (Switch) contentView.findViewById(R.id.swWordAnimate);
        // The fields start equal to the arguments, so OK saves the initial values if the switches
        // are never touched.
        this.letterSound = letterSound;
        this.wordAnimate = wordAnimate;
        swLetterSound.setChecked(letterSound);
        swWordAnimate.setChecked(wordAnimate);
        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SettingsDialog.this.letterSound = checked;
            }
        });
        swWordAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SettingsDialog.this.wordAnimate = checked;
            }
        });
        btn.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            SharedPreferences sharedPreferences = context.getApplicationContext().
                    getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putBoolean("HBLetterSound", letterSound);
            ed.putBoolean("HBWordAnimate", wordAnimate);
            // apply() writes asynchronously and reports no failure; commit() would block and
            // return a success flag.
            ed.apply();
            dialog.dismiss();
        }
        // Every click reaches this check, so the cancel button also closes the dialog here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    };
    public final Dialog dialog;
    public final View contentView;
    public boolean letterSound;
    public boolean wordAnimate;
    public final Context context;
}
