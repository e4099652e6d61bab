package com.nordetor.mjxgnyyqsb.columns.diandu;

import com.nordetor.mjxgnyyqsb.application.MainApp;

import app.roleselect.FocusSelectionTask;
import app.roleselect.SentenceRecordDialog;
import app.util.ViewUtils;

/**
 * The sentence recorder's callback for one row of DianduMain. When the dialog closes, a row the user
 * has recorded moves to the user's side (type 0), where its stars and the record-again button show
 * and its recording can be played, and the list keeps that row in view.
 */
public class DianduTextSelectorTask implements SentenceRecordDialog.RecordCallback {
    public final DianduMain.ItemPlayListener playListener;

    public DianduTextSelectorTask(DianduMain.ItemPlayListener playListener) {
        this.playListener = playListener;
    }

    @Override
    public void updateScore(double score) {
        DianduMain main = playListener.main;
        DianduMain.SpeechItem item = main.section.dialogdatalist.get(playListener.position);
        if (!ViewUtils.fileExists(main.mediaBaseDir + MainApp.settings.userId + "_" + item.id + ".wav")) return;
        // 0 means nothing was recorded in this dialog, so the stars stay; -1 is a take without a score.
        if (score != 0) item.stars = score > 80 ? 3 : (score > 60 ? 2 : (score > 30 ? 1 : 0));
        item.type = 0;
        item.speakState = 2;
        main.dialogAdapter.notifyDataSetChanged();
        main.dialogListView.post(new FocusSelectionTask(this));
    }
}
