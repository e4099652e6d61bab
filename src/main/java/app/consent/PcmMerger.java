/*
 * Joins PCM chunk files, in list order, into one file named after the recorder's outputPath plus
 * "_out.pcm", then deletes the chunks. On success it sets the recorder's outputPath to null and
 * calls the recorder's callback from whatever thread executes run, which is this merger's own
 * thread after start.
 */
package app.consent;

import android.util.Log;

import app.util.ViewUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PcmMerger extends Thread {
    @Override
    public void run() {
        List<String> filePaths = this.filePaths;
        String oFilePath = ViewUtils.appendPair(new StringBuilder(), recorder.outputPath, "_out.pcm");
        File[] fileList = new File[filePaths.size()];
        for (int i = 0, n = filePaths.size(); i < n; i++) {
            fileList[i] = new File(filePaths.get(i));
        }
        File output = new File(oFilePath);
        boolean success = false;
        // An old output file must be deleted first. If that delete fails, nothing is merged and
        // the failure path runs.
        if (!output.exists() || output.delete()) {
            // Concatenate the recorded chunks into one file, then remove the chunks.
            try {
                byte[] buffer = new byte[4096];
                OutputStream os = new BufferedOutputStream(new FileOutputStream(oFilePath));
                for (int j = 0, n = fileList.length; j < n; j++) {
                    // A missing chunk throws FileNotFoundException, which is an IOException, so
                    // the merge fails with a partial output. No chunk is deleted, because deletion
                    // happens only after all copying.
                    InputStream is = new BufferedInputStream(new FileInputStream(fileList[j]));
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    is.close();
                }
                os.close();
                // The results of these deletes are ignored, so success is set even if a chunk
                // remains.
                for (int i = 0, n = filePaths.size(); i < n; i++) {
                    File file = new File(filePaths.get(i));
                    if (file.exists()) {
                        file.delete();
                    }
                }
                success = true;
                // "hh" is a 12-hour clock with no AM/PM marker, and the time is appended straight
                // after the message text.
                String time = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault()).format(new Date());
                Log.i("PcmToWav", ViewUtils.newBuilder("mergePCMFiles success!").append(time).toString());
            } catch (IOException e) {
                String message = e.getMessage();
                if (message == null) message = "NULL MESSAGE";
                Log.e("PcmToWav", message);
            }
        }
        if (!success) {
            Log.e("uyuAudioRecorder", "mergePCMFiles fail");
            // On failure outputPath stays set and the callback never runs.
            return;
        }
        // This is cleared before the callback runs, so the callback already sees outputPath as
        // null.
        recorder.outputPath = null;
        AudioRecorder.Callback callback = recorder.callback;
        if (callback != null) {
            callback.onMergeComplete();
        }
    }

    public final AudioRecorder recorder;
    public final List<String> filePaths;

    public PcmMerger(AudioRecorder recorder, List<String> filePaths) {
        super();
        this.recorder = recorder;
        this.filePaths = filePaths;
    }
}
