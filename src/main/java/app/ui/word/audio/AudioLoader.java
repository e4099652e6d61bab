/*
 * Runnable that plays one audio file through the word screen's shared mPlayer. It stops any
 * current playback, resets the player, sets the file's descriptor as the data source, prepares
 * synchronously and starts. The callback runs only when a step throws, for example when the file
 * is missing.
 */
package app.ui.word.audio;

import com.nordetor.mjxgnyyqsb.columns.word.WordMain;

import java.io.File;
import java.io.FileInputStream;

public class AudioLoader implements Runnable {

    public final WordMain main;
    public final File file;
    public final WordMain.OnFinishedListener callback;

    public AudioLoader(WordMain word, File audio, WordMain.OnFinishedListener listen) {
        main = word;
        file = audio;
        callback = listen;
    }

    public void run() {
        try (FileInputStream fis = new FileInputStream(file)) {
            if (main.mPlayer.isPlaying()) {
                main.mPlayer.stop();
            }
            // MediaPlayer accepts a new data source only in the idle state, which reset brings it
            // to.
            main.mPlayer.reset();
            main.mPlayer.setDataSource(fis.getFD());
            main.mPlayer.prepare();
            main.mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFinished();
        }
    }
}
