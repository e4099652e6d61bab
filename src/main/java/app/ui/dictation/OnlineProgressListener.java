/*
 * Counts finished downloads for the online text dictation screen and advances its loading bar by
 * one for each result. Progress callbacks are ignored.
 */
package app.ui.dictation;

import app.consent.FileDownloadTask;

import com.nordetor.mjxgnyyqsb.columns.tingxie.DtTextOnline;

public class OnlineProgressListener implements FileDownloadTask.DownloadListener {
    public final DtTextOnline online;

    public OnlineProgressListener(DtTextOnline outer) {
        online = outer;
    }

    @Override
    public void onResult(String result) {
        online.loadedCount++;
        online.loadingBar.setProgress(online.loadedCount);
        // Checking with >= still closes the popup if extra results arrive, and setting the field
        // to null makes sure it is dismissed only once.
        if (online.loadedCount >= online.pendingCount && online.popupWindow != null) {
            online.popupWindow.dismiss();
            online.popupWindow = null;
        }
    }

    @Override
    public void onProgress(Integer... progress) {
    }
}
