/*
 * Downloads a URL to a file path on a background thread, reports percent progress, and ends with
 * one string that is either the path or a message starting with "ERR_". doInBackground reads the
 * URL and the path from its first two arguments. onProgressUpdate and onPostExecute pass those
 * values to the listener when it is not null.
 */
package app.consent;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask {

    public final DownloadListener listener;

    @Override
    public Object doInBackground(Object[] objects) {
        String[] parts = {(String) objects[0], (String) objects[1]};
        String furl = parts[0];
        String path = parts[1];
        String finalResult = "";
        String errPrefix = "ERR_";
        int flen = 0;
        int count;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            URL url = new URL(furl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // Only status 200 writes a file. Any other status gives an ERR_ message with the code
            // and reason.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength is -1 when the length is unknown. In that case no progress is
                // published and the empty-content check below does not fire.
                flen = urlConnection.getContentLength();
                is = urlConnection.getInputStream();
                os = new FileOutputStream(path);
                byte[] buffer = new byte[1024];
                long total = 0;
                while ((count = is.read(buffer)) != -1) {
                    // On cancel the chunk just read is not written. The partial file stays on disk
                    // and the result is ERR_CANCELLED.
                    if (isCancelled()) {
                        is.close();
                        finalResult = errPrefix + "CANCELLED";
                        break;
                    }
                    total += count;
                    if (flen > 0) {
                        // total is a long, so total * 100 cannot overflow. For example, 512 of
                        // 2048 bytes gives 25.
                        publishProgress(new Integer[]{(int) (total * 100 / flen)});
                    }
                    os.write(buffer, 0, count);
                }
            } else {
                finalResult = errPrefix + "Server returned HTTP " + urlConnection.getResponseCode()
                        + " " + urlConnection.getResponseMessage();
            }
        } catch (Exception e) {
            finalResult = errPrefix + e.toString();
        } finally {
            try {
                if (os != null) {
                    os.flush();
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignore1) {
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Only a declared length of 0 counts as empty. The file is deleted, and the result is
        // ERR_FAIL_DELFILE if that fails, otherwise ERR_FILE_SIZE.
        if (finalResult.isEmpty()) {
            // A response without content leaves no usable file.
            if (flen == 0) {
                File file = new File(path);
                if (file.isFile() && file.exists() && !file.delete()) {
                    return errPrefix + "FAIL_DELFILE";
                }
                return errPrefix + "FILE_SIZE";
            }
            return path;
        } else {
            return finalResult;
        }
    }

    @Override
    public void onPostExecute(Object o) {
        String result = (String) o;
        if (listener != null) listener.onResult(result);
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        Integer[] progressValues = (Integer[]) values;
        super.onProgressUpdate(progressValues);
        if (listener != null) listener.onProgress(progressValues);
    }

    public FileDownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    public interface DownloadListener {
        void onProgress(Integer... progress);

        void onResult(String result);
    }
}
