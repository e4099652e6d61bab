/*
 * Plays an audio file through the hbWordMain's shared mediaPlayer, stopping and resetting whatever
 * it was playing first. If opening, loading or preparing the file fails, it prints the trace and
 * reports through the finished callback.
 */
package app.reader.recording;

import com.nordetor.mjxgnyyqsb.columns.huiben.hbWordMain;

import java.io.File;
import java.io.FileInputStream;

public class AudioPlayTask implements Runnable {
    public final hbWordMain activity;
    public final File file;
    public final hbWordMain.OnPlayFinishedListener errorCallback;

    public AudioPlayTask(hbWordMain activity, File file, hbWordMain.OnPlayFinishedListener errorCallback){
        this.activity = activity;
        this.file = file;
        this.errorCallback = errorCallback;
    }
    @Override
    public void run() {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            if (activity.mediaPlayer.isPlaying()) {
                activity.mediaPlayer.stop();
            }
            // reset() returns the player to its idle state, which setDataSource needs even right
            // after stop().
            activity.mediaPlayer.reset();
            activity.mediaPlayer.setDataSource(fileInputStream.getFD());
            activity.mediaPlayer.prepare();
            activity.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback.onFinished();
        }
    }
}
