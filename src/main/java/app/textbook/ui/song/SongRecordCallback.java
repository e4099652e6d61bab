package app.textbook.ui.song;

import android.view.View;

import com.nordetor.mjxgnyyqsb.columns.song.songMain;

import java.io.IOException;

import app.res.styleable.ApiUtil;
import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.util.ViewUtils;

/**
 * Runs when a sentence recording stops: resets the record controls, converts the
 * PCM output to WAV, optionally sends it for scoring and plays it back.
 */
public class SongRecordCallback implements AudioRecorder.Callback {

    public final songMain.RecordClickListener outer;
    public final String baseName;
    public final songMain.SentenceItem holder;
    public final String label;

    public SongRecordCallback(songMain.RecordClickListener outer, String baseName,
                              songMain.SentenceItem holder, String label) {
        this.outer = outer;
        this.baseName = baseName;
        this.holder = holder;
        this.label = label;
    }

    @Override
    public void onMergeComplete() {
        // Once isPaused is set, neither the controls nor the file are touched.
        if (this.outer.outer.isPaused) return;
        this.outer.outer.playState = 2;
        // View changes are posted to the UI thread because onMergeComplete runs on the recorder's
        // merge thread.
        this.outer.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SongRecordCallback.this.outer.outer.isPaused)
                    return;
                int sentenceDuration = SongRecordCallback.this.outer.outer.sentenceDuration;
                // Passing sentenceDuration as both values shows the progress as full.
                SongRecordCallback.this.outer.outer.updateProgress(sentenceDuration, sentenceDuration);
                SongRecordCallback.this.outer.outer.recordText.setText("点击录音");
                SongRecordCallback.this.outer.outer.recordIcon.setImageLevel(1);
            }
        });
        String pcmFile = ViewUtils.appendPair(new StringBuilder(), this.baseName, "_out.pcm");
        String wavPath = this.baseName + ".wav";
        ApiUtil.pcmToWav(pcmFile, wavPath, true);
        if (ViewUtils.fileNonEmpty(wavPath)) {
            SongRecordCallback.this.outer.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SongRecordCallback.this.outer.outer.isPaused)
                        return;
                    SongRecordCallback.this.outer.outer.playState = 3;
                    if (SongRecordCallback.this.holder.scoreType > 0) {
                        SongRecordCallback.this.outer.outer.scoreProgress.setVisibility(View.VISIBLE);
                        // The previous score text is cleared while the new score is pending.
                        SongRecordCallback.this.outer.outer.scoreText.setText("");
                    }
                    SongRecordCallback.this.outer.outer.SONGMAIN_AUDIOPLAYER.reset();
                    try {
                        SongRecordCallback.this.outer.outer.SONGMAIN_AUDIOPLAYER.setDataSource(wavPath);
                        SongRecordCallback.this.outer.outer.SONGMAIN_AUDIOPLAYER.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        SongRecordCallback.this.outer.outer.playState = 0;
                        return;
                    }
                    SongRecordCallback.this.outer.outer.SONGMAIN_AUDIOPLAYER.start();
                    SongRecordCallback.this.outer.outer.playRecordText.setText("点击停止");
                    SongRecordCallback.this.outer.outer.playRecordIcon.setImageLevel(0);
                }
            });
            // Only a scoreType above zero sends the recording for scoring. Zero or below only
            // plays it back. The request follows the posted wait for it, so a quick score is not
            // cleared.
            if (this.holder.scoreType > 0) {
                songMain main = this.outer.outer;
                // currentRecordId is read when the request is made, not when the score arrives.
                new AudioScoreRequest(this.holder.extraText, this.label, wavPath, main.unitInfo._id, "pcm", main.new ScoreCallback(main.currentRecordId));
            }
            // The early return means the no-recording state below applies only when the WAV is
            // missing or empty.
            return;
        }
        // Without a usable WAV, playState returns to 0 instead of 3, and the play control shows
        // that no recording exists.
        SongRecordCallback.this.outer.outer.playState = 0;
        SongRecordCallback.this.outer.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SongRecordCallback.this.outer.outer.playRecordText.setText("无录音");
                SongRecordCallback.this.outer.outer.playRecordIcon.setImageLevel(0);
            }
        });
    }
}
