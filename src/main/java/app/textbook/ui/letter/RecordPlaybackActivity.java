package app.textbook.ui.letter;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.letter.LetterMain;

/**
 * Restores the idle record state once playback of the recording has completed.
 */
public class RecordPlaybackActivity implements MediaPlayer.OnCompletionListener {

    public final LetterMain letterMain;
    public final String idleText;

    public RecordPlaybackActivity(LetterMain letterMain, String idleText) {
        this.letterMain = letterMain;
        this.idleText = idleText;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // While isPaused is set the completion is ignored and the controls stay as they are.
        if (letterMain.isPaused)
            return;
        MediaPlayer recordPlayer = letterMain.recordPlayer;
        if (recordPlayer != null) {
            // Resetting here leaves the player idle, so the next setDataSource call is accepted.
            recordPlayer.reset();
            letterMain.recordState = 0;
            letterMain.recordButton.setImageResource(R.drawable.ic_record);
            letterMain.refreshImageLevel(letterMain.playButton);
            letterMain.autoSaveRecord = true;
            // The idle text is shown only when recorded is true.
            if (letterMain.recorded)
                letterMain.recordHintView.setText(idleText);
        }
    }
}
