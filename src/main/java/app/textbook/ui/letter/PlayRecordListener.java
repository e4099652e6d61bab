/*
 * Handles a tap on the play control by loading and starting the saved recording. It acts only in
 * idle record state 0, with a player and an existing file. If loading fails, it restores the idle
 * controls and the countdown hint so the user can record again.
 */
package app.textbook.ui.letter;

import android.view.View;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.letter.LetterMain;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Plays back the saved recording when nothing is being recorded or played.
 */
public class PlayRecordListener implements View.OnClickListener {

    public final LetterMain letterMain;
    public final String filePath;

    public PlayRecordListener(LetterMain letterMain, String filePath) {
        this.letterMain = letterMain;
        this.filePath = filePath;
    }

    @Override
    public void onClick(View view) {
        if (letterMain.recordState != 0)
            return;
        if (letterMain.recordPlayer == null)
            return;

        File saveFile = new File(filePath);
        if (!saveFile.exists())
            return;

        // State 3 is set before loading, so a second tap during playback returns at the first
        // check.
        letterMain.recordState = 3;
        if (letterMain.recordPlayer.isPlaying())
            letterMain.recordPlayer.stop();

        try {
            letterMain.recordPlayer.reset();
            letterMain.recordPlayer.setDataSource(filePath);
            letterMain.recordPlayer.prepare();
        } catch (IOException e) {
            letterMain.recordButton.setImageResource(R.drawable.ic_record);
            letterMain.refreshImageLevel(letterMain.playButton);
            letterMain.autoSaveRecord = true;
            letterMain.recordState = 0;
            String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", letterMain.recordSeconds);
            letterMain.recordHintView.setText(hint);
            return;
        }
        // Image level 0 is set only after a successful prepare, just before playback starts.
        letterMain.playButton.setImageLevel(0);
        letterMain.recordPlayer.start();
    }
}
