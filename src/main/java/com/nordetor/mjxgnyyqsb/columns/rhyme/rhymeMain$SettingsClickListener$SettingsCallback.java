package com.nordetor.mjxgnyyqsb.columns.rhyme;

import com.nordetor.mjxgnyyqsb.R;

import app.core.feature.ui.video.VideoSettingsDialog;

/**
 * Applies the dialog's choices to the host fragment.
 */
public class rhymeMain$SettingsClickListener$SettingsCallback implements VideoSettingsDialog.SettingsCallback {
    public final rhymeMain$SettingsClickListener clickListener;

    public rhymeMain$SettingsClickListener$SettingsCallback(rhymeMain$SettingsClickListener clickListener) {
        this.clickListener=clickListener;
    }

        @Override
        public void onSettingsChanged(int result, int showText, boolean originalSound, boolean readAlongText, int onComplete) {
            // The icon is restored first, so this also runs when result is 0 and nothing is
            // applied.
            clickListener.button.setCompoundDrawablesWithIntrinsicBounds(null, clickListener.host.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
            if (result == 0) return;
            boolean modifyTextMode = false;
            clickListener.host.originalSound = originalSound;
            clickListener.host.onCompleteMode = onComplete;
            clickListener.host.readAlongText = readAlongText;
            if (showText != clickListener.host.showTextMode) {
                modifyTextMode = true;
                clickListener.host.showTextMode = showText;
            }
            // Only a text mode change updates sentences and refreshes the list. The other three
            // settings are stored without a redraw.
            if (modifyTextMode) {
                // sentenceCount must not exceed sentences.size(), or get(i) throws.
                for (int i = 0; i < clickListener.host.sentenceCount; i++) {

                    clickListener.host.sentences.get(i).textMode = clickListener.host.showTextMode;
                }
                clickListener.host.sentenceAdapter.notifyDataSetChanged();
            }
        }
}
