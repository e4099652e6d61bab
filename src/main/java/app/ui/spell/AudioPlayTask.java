package app.ui.spell;

import com.nordetor.mjxgnyyqsb.columns.abdc.AbdcMain;

import java.io.File;
import java.io.FileInputStream;

/**
 * Plays a file through the host's player. Any failure is reported through callback.onPlaybackComplete.
 */
public class AudioPlayTask implements Runnable {
    public final AbdcMain host;
    public final File audioFile;
    public final AbdcMain.PlaybackCallback callback;

    public AudioPlayTask(AbdcMain host, File audioFile, AbdcMain.PlaybackCallback callback) {
        this.host = host;
        this.audioFile = audioFile;
        this.callback = callback;
    }

    @Override
    public void run() {
        try (FileInputStream fis = new FileInputStream(this.audioFile)) {
            // The file is opened before the player is touched. A missing file therefore reports
            // onPlaybackComplete and leaves current playback running.
            if (this.host.player.isPlaying()) {
                this.host.player.stop();
            }

            this.host.player.reset();
            this.host.player.setDataSource(fis.getFD());
            this.host.player.prepare();
            this.host.player.start();
        } catch (Exception e) {
            e.printStackTrace();
            this.callback.onPlaybackComplete();
        }

    }
}
