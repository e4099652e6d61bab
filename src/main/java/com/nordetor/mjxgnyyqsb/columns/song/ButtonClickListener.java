/*
 * Handles taps on a settings button of the song player fragment. It swaps the button to a disabled
 * icon and opens a VideoSettingsDialog seeded with the fragment's current settings. In the
 * callback it restores the gray icon and, unless the result is 0, copies the chosen options back
 * into the fragment; when the text display mode changed it re-tags every sentence and refreshes
 * the sentence adapter.
 */
package com.nordetor.mjxgnyyqsb.columns.song;

import android.view.View;
import android.widget.Button;

import com.nordetor.mjxgnyyqsb.R;

import app.textbook.ui.video.player.VideoSettingsDialog;

class ButtonClickListener implements View.OnClickListener {
    private final songMain fragment;
    private final Button button;

    public ButtonClickListener(final songMain fragment,
                               final Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onClick(final View v) {
        // The icon goes back to gray only inside the dialog callback below.
        button.setCompoundDrawablesWithIntrinsicBounds(null,
                fragment.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        new VideoSettingsDialog(fragment.activity, new VideoSettingsDialog.SettingsCallback() {
            @Override
            public void onSettingsChanged(final int result, final int showText, final boolean continuePlay,
                                          final boolean continueMP3, final int CompleteMode) {
                button.setCompoundDrawablesWithIntrinsicBounds(null,
                        fragment.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
                // A result of 0 leaves every fragment setting untouched once the icon is restored.
                if (result == 0) {
                    return;
                }
                fragment.originalSound = continuePlay;
                fragment.onCompleteMode = CompleteMode;
                fragment.readTextContinue = continueMP3;
                if (showText != fragment.showTextMode) {
                    fragment.showTextMode = showText;
                    // Only the first sentenceCount entries are re-tagged, so sentences must hold
                    // at least that many items.
                    for (int i = 0; i < fragment.sentenceCount; i++){
                        fragment.sentences.get(i).viewType = fragment.showTextMode;
                    }
                    fragment.sentenceAdapter.notifyDataSetChanged();
                }

            }
        }, fragment.showTextMode, fragment.originalSound, fragment.readTextContinue, fragment.onCompleteMode).show();
    }
}
