/*
 * Opens the file as a stream and hands its descriptor to the audio player, first stopping and
 * resetting any current playback. Any failure, including a missing or unreadable file, ends in the
 * completion callback, so the caller is not left waiting for playback that never starts.
 */
package app.textbook.ui.letter;

import com.nordetor.mjxgnyyqsb.columns.letter.LetterMain;

import java.io.File;
import java.io.FileInputStream;

/**
 * Plays a file with the audio player; if playback cannot be started the
 * callback is notified instead.
 */
public class PlayFileRunnable implements Runnable {

    public final LetterMain letterMain;
    public final File file;
    public final LetterMain.PlayCompletedCallback callback;

    public PlayFileRunnable(LetterMain letterMain, File file, LetterMain.PlayCompletedCallback callback) {
        this.letterMain = letterMain;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            if (letterMain.audioPlayer.isPlaying())
                letterMain.audioPlayer.stop();
            // Reset is needed before setDataSource, which the player accepts only in its idle
            // state.
            letterMain.audioPlayer.reset();
            letterMain.audioPlayer.setDataSource(inputStream.getFD());
            letterMain.audioPlayer.prepare();
            letterMain.audioPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onPlayCompleted();
        }
    }
}
