/*
 * Releases the recording screen's players, recorder and timers when its dialog is dismissed, then
 * reports the score to the item's callback. Because item.dialog is set to null first, a later
 * dismiss call does nothing.
 */
package app.roleselect;

import android.content.DialogInterface;

public class PlaybackDismissListener implements DialogInterface.OnDismissListener {
    public final SentenceRecordDialog item;

    public PlaybackDismissListener(SentenceRecordDialog item) {
        this.item = item;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleanup and the score report run only while the item still holds a dialog that has a
        // window.
        if (item.dialog != null && item.dialog.getWindow() != null) {
            item.dialog = null;
            if (item.originalPlayer != null) {
                if (item.originalPlayer.isPlaying()) {
                    item.originalPlayer.stop();
                }
                item.originalPlayer.release();
                item.originalPlayer = null;
            }
            if (item.recordPlayer != null) {
                if (item.recordPlayer.isPlaying()) {
                    item.recordPlayer.stop();
                }
                item.recordPlayer.stop();
                item.recordPlayer.release();
                item.recordPlayer = null;
            }
            if (item.recorder != null) {
                item.recorder.release();
                item.recorder = null;
            }
            if (item.recordTimer != null) {
                item.recordTimer.cancel();
                item.recordTimer = null;
            }
            if (item.playbackTimer != null) {
                item.playbackTimer.cancel();
            }

            // 推导当前语音评测得星级
            double star = item.score;
            // The score is passed to the callback unchanged, as a double.
            item.callback.updateScore(star);
        }
    }
}
