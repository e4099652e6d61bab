/*
 * Download listener whose result and progress callbacks do nothing, so a download using it runs
 * without any feedback.
 */
package phonetic.playback;

import app.consent.FileDownloadTask;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticRead;

public class ReadCallbackStub implements FileDownloadTask.DownloadListener {

    public ReadCallbackStub(PhoneticRead read) {}

    @Override
    public void onResult(String result) {}

    @Override
    public void onProgress(Integer... progress) {}
}
