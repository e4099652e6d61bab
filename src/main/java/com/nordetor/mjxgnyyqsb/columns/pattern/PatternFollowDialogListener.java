package com.nordetor.mjxgnyyqsb.columns.pattern;

/**
 * Receives the result of PatternSettingsDialog: ok is 1 for OK (the chosen values) and 0 for Cancel.
 */
public interface PatternFollowDialogListener {
    void onSettingsChanged(int ok, int showTextMode, boolean originalSound, boolean readTextContinue, int completeMode);
}
