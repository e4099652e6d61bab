package com.nordetor.mjxgnyyqsb.columns.video;

import com.nordetor.mjxgnyyqsb.R;

import app.ui.feature.textbook.settings.VideoSettingsDialog;

/**
 * Receives the result of the settings dialog opened by videoMain$4 and copies the chosen values
 * back into videoMain.
 */
public class videoMain$4$1 implements VideoSettingsDialog.SettingsCallback {
    public final videoMain$4 parent;

    public videoMain$4$1(videoMain$4 this$) {
        this.parent = this$;
    }

    @Override
    public void onSettingsChanged(int result, int textMode, boolean hasOriginVoice,
                                  boolean isTextContinue, int onCompleteMode) {
        // Restores the gray icon before checking the result. onClick swapped it to the disabled
        // icon, so cancelling must undo that too.
        parent.button.setCompoundDrawablesWithIntrinsicBounds(null,
                parent.main.getResources().getDrawable(R.drawable.ic_settings_gray), null,
                null);
        // 0 means nothing is applied; the icon has already been restored.
        if (result == 0) {
            return;
        }
        parent.main.originalSound = hasOriginVoice;
        parent.main.onCompleteMode = onCompleteMode;
        parent.main.readTextContinue = isTextContinue;
        // Sentences are updated and the list redrawn only when the text mode actually changes.
        if (textMode != parent.main.textMode) {
            parent.main.textMode = textMode;
            for (int i = 0; i < parent.main.sentenceCount; i++) {
                parent.main.sentences.get(i).textMode = parent.main.textMode;
            }
            parent.main.sentenceAdapter.notifyDataSetChanged();
        }
    }
}
