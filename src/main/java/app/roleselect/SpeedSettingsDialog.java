/*
 * Dialog for reading speed, text language and voice source. The constructor inflates the layout,
 * sets the seek bar, speed label and two radio groups from the passed values, then wires listeners
 * that only update the three public fields. Nothing is stored until OK: onClick then writes the
 * fields to the "YSMJFiles" preferences and reports them to the SettingsListener with state 1,
 * while the cancel button reports state 0 with zeroed values.
 */
package app.roleselect;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;

import java.util.Locale;

import app.util.ViewUtils;

public class SpeedSettingsDialog implements View.OnClickListener {
    public final Context context;
    public final Dialog dialog;
    public final View contentView;
    public final SettingsListener listener;
    /**
     * Pending choices: they hold the passed values until a control changes them, and onClick reads
     * them only when OK is pressed.
     */
    public int speed,showChinese;
    public boolean originalSound;
    public SpeedSettingsDialog(Context context,final SettingsListener listener, int speed,
                               int showChinese, boolean originalSound) {
        this.context=context;
        this.listener=listener;
        contentView=View.inflate(context, R.layout.dialog_diandusettings,null);
        dialog=new Dialog(context,R.style.DialogTools);
        final Button okButton=(Button)contentView.findViewById(R.id.btOK);
        Button cancelButton=(Button)contentView.findViewById(R.id.btCancel);
        SeekBar speedBar=(SeekBar)contentView.findViewById(R.id.sbSpeed);
        final TextView speedText=(TextView)contentView.findViewById(R.id.tvSpeed);
        RadioGroup textGroup=(RadioGroup)contentView.findViewById(R.id.rgText);
        RadioGroup voiceGroup=(RadioGroup)contentView.findViewById(R.id.rgVoice);
        this.speed =speed;
        this.showChinese =showChinese;
        this.originalSound =originalSound;

        // The seek bar starts at speed 3
        speedBar.setProgress(speed -3);
        // The label shows speed in tenths with one decimal, then a band word: speed 10 gives
        // "语速：1.0 正常", and speed 14 falls in the below-16 band, giving "语速：1.4 较快".
        String speedString=String.format(Locale.CHINESE,"语速：%.1f",(double) this.speed / 10);
        if(this.speed <6){
            speedString=ViewUtils.newBuilder(speedString)
                    .append(" 很慢").toString();
        }else if(this.speed <8){
            speedString=ViewUtils.newBuilder(speedString)
                    .append(" 较慢").toString();
        }else if(this.speed <10){
            speedString=ViewUtils.newBuilder(speedString)
                    .append(" 稍慢").toString();
        }else if(this.speed ==10){
            speedString=ViewUtils.newBuilder(speedString)
                    .append(" 正常").toString();
        }else if(this.speed <13){
            speedString=ViewUtils.newBuilder(speedString)
                    .append(" 稍快").toString();
        }else if(this.speed <16){
            speedString=ViewUtils.newBuilder(speedString)
                    .append(" 较快").toString();
        }else{
            speedString=ViewUtils.newBuilder(speedString)
                    .append(" 很快").toString();
        }
        speedText.setText(speedString);

        // Mode 1 checks rbEn, mode 2 checks rbZh, and every other value, including 0, checks
        // rbENZH.
        int resId=R.id.rbENZH;
        if(this.showChinese ==1) resId=R.id.rbEn;
        else if(this.showChinese ==2) resId=R.id.rbZh;
        textGroup.check(resId);
        resId= this.originalSound ?R.id.rbOrigin:R.id.rbRecord;
        voiceGroup.check(resId);

        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This reverses the constructor's setProgress(speed - 3): progress 0 is speed 3
                // and progress 7 is speed 10. The bands repeat the constructor's, so a change to
                // them must be made in both places.
                SpeedSettingsDialog.this.speed =progress+3;
                String str=(String.format(Locale.CHINESE,"语速：%.1f",
                        (double) SpeedSettingsDialog.this.speed / 10));
                if(SpeedSettingsDialog.this.speed<6){
                    str=ViewUtils.newBuilder(str)
                            .append(" 很慢").toString();
                }else if(SpeedSettingsDialog.this.speed<8){
                    str=ViewUtils.newBuilder(str)
                            .append(" 较慢").toString();
                }else if(SpeedSettingsDialog.this.speed<10){
                    str=ViewUtils.newBuilder(str)
                            .append(" 稍慢").toString();
                }else if(SpeedSettingsDialog.this.speed==10){
                    str=ViewUtils.newBuilder(str)
                            .append(" 正常").toString();
                }else if(SpeedSettingsDialog.this.speed<13){
                    str=ViewUtils.newBuilder(str)
                            .append(" 稍快").toString();
                }else if(SpeedSettingsDialog.this.speed<16){
                    str=ViewUtils.newBuilder(str)
                            .append(" 较快").toString();
                }else{
                    str=ViewUtils.newBuilder(str)
                            .append(" 很快").toString();
                }
                speedText.setText(str);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        textGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps back to the codes the constructor reads, with rbENZH or any other id
                // becoming 0; a passed value outside 0 to 2 is therefore kept only until this
                // group changes.
                if(checkedId==R.id.rbEn){
                    SpeedSettingsDialog.this.showChinese =1;
                }else if(checkedId==R.id.rbZh){
                    SpeedSettingsDialog.this.showChinese =2;
                }else{
                    SpeedSettingsDialog.this.showChinese =0;
                }
            }
        });

        voiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbOrigin, which here means rbRecord, sets false.
                SpeedSettingsDialog.this.originalSound =checkedId==R.id.rbOrigin;
            }
        });

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v)
    {
        if(v.getId()==R.id.btOK){
            SharedPreferences sp=context.getApplicationContext().
                    getSharedPreferences("YSMJFiles",Context.MODE_PRIVATE);
            // apply() writes to disk asynchronously, and the listener below gets the in-memory
            // values right away, so it does not wait for the write.
            SharedPreferences.Editor spd=sp.edit();
            spd.putInt("Diandu2Speed", speed);
            spd.putInt("Diandu2ShowCN", showChinese);
            spd.putBoolean("Diandu2OriginalSound", originalSound);
            spd.apply();
            // State 1 signals accepted settings. Dismissing here on the UI thread clears
            // isShowing, which keeps the check below from also sending state 0 for the same click.
            listener.onSettingsApplied(1, speed, showChinese,originalSound);
            dialog.dismiss();
        }
        // Still showing means the dialog was cancelled
        if(dialog!=null&&dialog.isShowing()){
            // A cancel reports state 0 with zeroed values, and the pending choices are not saved.
            listener.onSettingsApplied(0,0,0,false);
            dialog.dismiss();
        }
    }

    public interface SettingsListener {
        void onSettingsApplied(int state, int speed, int cnMode, boolean originalSound);
    }
}
