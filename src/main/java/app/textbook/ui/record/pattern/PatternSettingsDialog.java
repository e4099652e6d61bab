package app.textbook.ui.record.pattern;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.pattern.PatternFollowDialogListener;

/**
 * Dialog for configuring playback preferences in the pattern follow module.
 * Lets the user pick the caption language, original sound or recording,
 * the behavior on completion and whether reading continues.
 * The choices are saved to shared preferences and passed to the callback.
 */
public class PatternSettingsDialog implements View.OnClickListener {
  /**
   * Mode for caption display.
   */
  public int showTextMode;
  /**
   * Whether the original sound is selected instead of the recording.
   */
  public boolean originalSound;
  /**
   * Whether reading the text continues.
   */
  public boolean readTextContinue;
  /**
   * Behavior when playback completes.
   */
  public int completeMode; // 0 = stop, 1 = repeat, 2 = play next
  /**
   * Dialog instance.
   */
  public final Dialog dialog;
  /**
   * Execution context used for resource access.
   */
  public final Context context;
  /**
   * Root view displayed inside the dialog.
   */
  public final View view;
  /**
   * Receiver of the result when a button is clicked.
   */
  public final Callback callback;

  /**
   * Receiver of the dialog result.
   */
  public interface Callback {
  }

  /**
   * Creates a new pattern settings dialog instance.
   *
   * @param context context used to inflate the layout and create the dialog
   * @param callback dialog callback bound to the action buttons
   * @param initialShowText caption display mode for sentences
   * @param initialOriginalSound original sound preference
   * @param initialReadOnComplete continue reading preference
   * @param initialCompleteMode completion mode preference
   */
  public PatternSettingsDialog(Context context, Callback callback, int initialShowText,
      boolean initialOriginalSound,
      boolean initialReadOnComplete, int initialCompleteMode) {
    this.context = context;
    this.callback = callback;
    // The layout is inflated without a parent, so its root layout parameters are not applied here.
    view = View.inflate(context, R.layout.dialog_videosettings, null);
    dialog = new Dialog(context, R.style.DialogTools);
    Button btOk = (Button) view.findViewById(R.id.btOK);
    Button btCancel = (Button) view.findViewById(R.id.btCancel);
    RadioGroup rgText = (RadioGroup) view.findViewById(R.id.rgText);
    RadioGroup rgVoice = (RadioGroup) view.findViewById(R.id.rgVoice);
    RadioGroup rgComplete = (RadioGroup) view.findViewById(R.id.rgOnComplete);
    CheckBox cbReadText = (CheckBox) view.findViewById(R.id.cbContinue);
    RadioButton rbPlayNext = (RadioButton) view.findViewById(R.id.rbPlayNext);
    // The play-next option is hidden, but a stored complete mode of 2 still checks it below. That
    // value is kept on OK unless the user picks another option.
    rbPlayNext.setVisibility(View.GONE);
    showTextMode = initialShowText;
    completeMode = initialCompleteMode;
    originalSound = initialOriginalSound;
    readTextContinue = initialReadOnComplete;
    // Caption modes map 0 to both languages, 1 to English and 2 to Chinese. Any other stored value
    // falls back to both languages.
    int textSelection = R.id.rbENZH;
    if (showTextMode == 1) {
      textSelection = R.id.rbEn;
    } else if (showTextMode == 2) {
      textSelection = R.id.rbZh;
    }
    // The initial selections are applied before the listeners are attached, so they do not run the
    // listeners. The fields already hold the initial values.
    rgText.check(textSelection);
    int completeSelection = R.id.rbStop;
    if (completeMode == 1) {
      completeSelection = R.id.rbRecycle;
    } else if (completeMode == 2) {
      completeSelection = R.id.rbPlayNext;
    }
    rgComplete.check(completeSelection);
    rgVoice.check(originalSound ? R.id.rbOrigin : R.id.rbRecord);
    cbReadText.setChecked(readTextContinue);
    rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // This is the reverse of the mapping above. Any other id, including the both-languages
        // button, stores 0.
        if (checkedId == R.id.rbEn) {
          showTextMode = 1;
        } else if (checkedId == R.id.rbZh) {
          showTextMode = 2;
        } else {
          showTextMode = 0;
        }
      }
    });
    rgComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the repeat and play-next buttons give a nonzero mode. Any other id stores 0, which
        // means stop.
        if (checkedId == R.id.rbRecycle) {
          completeMode = 1;
        } else if (checkedId == R.id.rbPlayNext) {
          completeMode = 2;
        } else {
          completeMode = 0;
        }
      }
    });
    rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the original-sound button means the recording is used.
        originalSound = (checkedId == R.id.rbOrigin);
      }
    });
    cbReadText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        readTextContinue = isChecked;
      }
    });
    // Both buttons share onClick, which tells them apart by view id.
    btOk.setOnClickListener(this);
    btCancel.setOnClickListener(this);
  }

  // Triggered by UI events.
  @Override
  public void onClick(View view) {
    // The callback must also implement PatternFollowDialogListener, or the casts below throw
    // ClassCastException.
    if (view.getId() == R.id.btOK) {
      // The values go to the app-wide "YSMJFiles" preferences, so later screens read the same
      // keys.
      SharedPreferences prefs = context.getApplicationContext()
          .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("PatternShowTextMode", showTextMode);
      editor.putInt("PatternCompleteMode", completeMode);
      editor.putBoolean("PatternOriginalSound", originalSound);
      editor.putBoolean("PatternReadTextContinue", readTextContinue);
      // apply() writes to disk asynchronously, so the listener gets the chosen values directly
      // instead of reading them back from preferences.
      editor.apply();
      ((PatternFollowDialogListener) callback).onSettingsChanged(1, showTextMode, originalSound, readTextContinue,
          completeMode);
      dialog.dismiss();
    }
    // Dismissing on the UI thread clears isShowing. After OK this branch is skipped, so the
    // listener is called only once. Cancel reports code 0 with zeroed values.
    if (dialog != null && dialog.isShowing()) {
      ((PatternFollowDialogListener) callback).onSettingsChanged(0, 0, false, false, 0);
      dialog.dismiss();
    }
  }

}
