/*
 * Builds a modal settings dialog for word reading. It shows two switches and two sliders seeded
 * from the global MainApp.settings, keeps edits in its own four fields and writes them back only
 * when OK is pressed. The constructor inflates the layout and wires the listeners; show() must be
 * called afterwards to attach that view and display the dialog. On OK the values go both into the
 * in-memory UserSession and into the "YSMJFiles" shared preferences.
 */
package app.ui.word.audio;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.util.Locale;

import book.model.UserSession;

public class WordSettingsDialog implements android.view.View.OnClickListener {
    public final Context context;
    public final View contentView;
    public final Dialog dialog;
    /**
     * Working copies of the settings, changed by the listeners and committed only on OK; closing
     * any other way leaves MainApp.settings untouched.
     */
    public boolean letterSound;
    public boolean autoNext;
    /**
     * Equals the interval slider's progress, 0 to 8, once the user moves it.
     */
    public int interval;
    /**
     * Stored one above the repeat slider's progress, so slider moves give 1 to 5.
     */
    public int repeat;

    public WordSettingsDialog(Context context1)
    {
        boolean flag;
        context = context1;
        contentView = View.inflate(context, R.layout.dialog_wordsettings, null);
        // The dialog's content is not set here; show() attaches contentView to the window.
        dialog = new Dialog(context, R.style.DialogTools);
        Button button = (Button)contentView.findViewById(R.id.btOK);
        Button button1 = (Button)contentView.findViewById(R.id.btCancel);
        Switch switch1 = (Switch)contentView.findViewById(R.id.swLetterSound);
        Switch switch2 = (Switch)contentView.findViewById(R.id.swAutonext);
        SeekBar seekbar = (SeekBar)contentView.findViewById(R.id.sbInterval);
        SeekBar seekbar1 = (SeekBar)contentView.findViewById(R.id.sbRepeat);
        final TextView tvInterval = (TextView)contentView.findViewById(R.id.tvInterval);
        final TextView tvRepeat = (TextView)contentView.findViewById(R.id.tvRepeat);
        // Each working value comes from a UserSession field with another name: notifyEnabled,
        // offlineMode, retryCount and pageSize hold letter sound, auto-next, interval and repeat.
        // onClick writes them back the same way.
        letterSound = MainApp.settings.notifyEnabled;
        autoNext = MainApp.settings.offlineMode;
        interval = MainApp.settings.retryCount;
        repeat = MainApp.settings.pageSize;
        flag = letterSound;
        switch1.setChecked(flag);
        flag = autoNext;
        switch2.setChecked(flag);
        // Slider bounds: interval progress runs 0 to 8 and repeat progress 0 to 4.
        seekbar.setMax(8);
        seekbar1.setMax(4);
        seekbar.setProgress(interval);
        Object aobj[] = new Object[1];
        aobj[0] = Integer.valueOf(interval);
        tvInterval.setText(String.format(Locale.CHINESE, "\u8BFB\u97F3\u95F4\u9694\uFF1A%d\u79D2", aobj));
        // The repeat slider is zero-based while the repeat count starts at one
        int i = repeat - 1;
        seekbar1.setProgress(i);
        aobj = new Object[1];
        aobj[0] = Integer.valueOf(repeat);
        tvRepeat.setText(String.format(Locale.CHINESE, "\u91CD\u590D\u6B21\u6570\uFF1A%d\u6B21", aobj));
        // The switch listeners only update the working fields; nothing is saved until OK.
        switch1.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundbutton, boolean flag1)
            {
                letterSound = flag1;
            }
        });
        switch2.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundbutton, boolean flag1)
            {
                autoNext = flag1;
            }
        });
        seekbar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar2, int j, boolean flag1)
            {
                Object aobj1[] = new Object[1];
                aobj1[0] = Integer.valueOf(j);
                tvInterval.setText(String.format(Locale.CHINESE, "\u8BFB\u97F3\u95F4\u9694\uFF1A%d\u79D2", aobj1));
                // The progress value j is used directly, so the label and field always agree with
                // the slider.
                interval = j;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar2)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar2)
            {
            }

});
        seekbar1.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar2, int j, boolean flag1)
            {
                // Progress 0 gives repeat 1 and progress 4 gives repeat 5, undoing the minus one
                // applied when seeding.
                int k = j + 1;
                Object aobj1[] = new Object[1];
                aobj1[0] = Integer.valueOf(k);
                tvRepeat.setText(String.format(Locale.CHINESE, "\u91CD\u590D\u6B21\u6570\uFF1A%d\u6B21", aobj1));
                repeat = k;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar2)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar2)
            {
            }

});
        // Both buttons share onClick, which tells them apart by view id.
        button.setOnClickListener(this);
        button1.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // Only OK commits: it copies the working values into the shared session object and
        // persists them.
        if (view.getId() == R.id.btOK)
        {
            UserSession usersession = MainApp.settings;
            usersession.notifyEnabled = letterSound;
            usersession.offlineMode = autoNext;
            usersession.retryCount = interval;
            usersession.pageSize = repeat;
            // Mode 0 is Context.MODE_PRIVATE. apply() writes asynchronously, but the session
            // object above already holds the new values.
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("YSMJFiles", 0).edit();
            editor.putBoolean("LetterSound", letterSound);
            editor.putBoolean("AutoNext", autoNext);
            editor.putInt("AutoNextInterval", interval);
            editor.putInt("AutoNextRepeat", repeat);
            editor.apply();
            dialog.dismiss();
        }
        // A cancel click reaches only this check, which closes the dialog without saving.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    public void show()
    {
        // getWindow() is checked because the content and size are set on the window directly.
        if (dialog != null && dialog.getWindow() != null)
        {
            dialog.getWindow().setContentView(contentView);
            // Width is 0.88 times MainApp.readCount, truncated to int; -2 is WRAP_CONTENT for the
            // height.
            dialog.getWindow().setLayout((int)((double)MainApp.readCount * 0.88D), -2);
            // Not cancelable, so back presses do not close it; only the two buttons do.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
