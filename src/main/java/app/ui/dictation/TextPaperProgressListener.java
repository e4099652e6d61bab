/*
 * Counts finished downloads for the paper text dictation screen and advances its loadProgress bar
 * by one for each result. Progress callbacks are ignored.
 */
package app.ui.dictation;

import app.consent.FileDownloadTask;

import com.nordetor.mjxgnyyqsb.columns.tingxie.DtTextPaper;

public class TextPaperProgressListener implements FileDownloadTask.DownloadListener {
    public final DtTextPaper paper;

    public TextPaperProgressListener(DtTextPaper outer) {
        paper = outer;
    }

    @Override
    public void onResult(String result) {
        paper.loadedCount++;
        paper.loadProgress.setProgress(paper.loadedCount);
        // Checking with >= still closes the popup if extra results arrive, and setting the field
        // to null makes sure it is dismissed only once.
        if (paper.loadedCount >= paper.pendingCount && paper.popupWindow != null) {
            paper.popupWindow.dismiss();
            paper.popupWindow = null;
        }
    }

    @Override
    public void onProgress(Integer... progress) {
    }
}
