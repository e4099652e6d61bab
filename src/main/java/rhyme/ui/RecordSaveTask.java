/*
 * Handles the end of a sentence recording on the rhyme page. It resets the record controls,
 * converts the merged PCM file to WAV, plays the WAV back and, when the sentence's scoringMode is
 * above zero, requests a score. UI work is posted to the UI thread in order, and each posted step
 * rechecks isPaused, which is also checked before any work. playState becomes 2 at once, then 3
 * when playback is set up, or 0 if no WAV exists or loading fails.
 */
package rhyme.ui;

import android.view.View;

import com.nordetor.mjxgnyyqsb.columns.rhyme.rhymeMain;

import java.io.IOException;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;
import book.model.BookGlobals;

public class RecordSaveTask implements AudioRecorder.Callback {
    public final rhymeMain.RecordListener holder;
    public final String basePath;
    public final rhymeMain.Sentence recordInfo;
    public final String recordName;

    @Override
    public void onMergeComplete()
    {
        String wavPath;

        if (holder.owner.isPaused)
        {
            return;
        }
        // Set on the calling thread before the UI is posted, so the owner sees the recording as
        // finished at once.
        holder.owner.playState = 2;
        holder.owner.activity.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                if (holder.owner.isPaused)
                {
                    return;
                }
                // Passing recordDuration as both values fills the progress display to its end.
                holder.owner.updateProgressDisplay(holder.owner.recordDuration, holder.owner.recordDuration);
                holder.owner.recordText.setText("\u70B9\u51FB\u5F55\u97F3");
                holder.owner.recordIcon.setImageLevel(1);
            }

        });
        // Convert the raw PCM recording to a WAV file for scoring and playback
        String s = ViewUtils.buildString(new StringBuilder(), basePath, "_out.pcm");
        wavPath = (new StringBuilder()).append(basePath).append(".wav").toString();
        ApiUtil.pcmToWav(s, wavPath, true);
        // Without a WAV the page falls back to state 0 and shows the no-recording label.
        if (ViewUtils.fileExists(wavPath))
        {
            holder.owner.activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    if (holder.owner.isPaused)
                    {
                        return;
                    }
                    holder.owner.playState = 3;
                    // When scoring will follow, the spinner is shown and the old score text is
                    // cleared before playback starts.
                    if (recordInfo.scoringMode > 0)
                    {
                        holder.owner.scoreProgress.setVisibility(View.VISIBLE);
                        holder.owner.scoreText.setText("");
                    }
                    (holder.owner.audioPlayer).reset();
                    try
                    {
                        (holder.owner.audioPlayer).setDataSource(wavPath);
                        (holder.owner.audioPlayer).prepare();
                    }
                    catch (IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        // A load failure returns to state 0 without starting playback or changing
                        // the play-recording labels.
                        holder.owner.playState = 0;
                        return;
                    }
                    (holder.owner.audioPlayer).start();
                    holder.owner.playRecordText.setText("\u70B9\u51FB\u505C\u6B62");
                    holder.owner.playRecordIcon.setImageLevel(0);
                }

            });
            // A scoringMode of zero or below skips the score request but still plays the recording
            // back. The request follows the posted wait for it, so a quick score is not cleared.
            if (recordInfo.scoringMode > 0)
            {
                rhymeMain page = holder.owner;
                // The listener is bound to currentRecordId as it is now; the request carries the
                // sentence's phonetic text, recordName, the WAV path and BookGlobals.maxCount.
                new AudioScoreRequest(recordInfo.phonetic, recordName, wavPath, BookGlobals.maxCount, "pcm", page.new ScoreResultListener(page.currentRecordId));
            }
        }
        else
        {
            // Set on the calling thread; only the label changes wait for the UI thread.
            holder.owner.playState = 0;
            holder.owner.activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    holder.owner.playRecordText.setText("\u65E0\u5F55\u97F3");
                    holder.owner.playRecordIcon.setImageLevel(0);
                }

            });
        }
    }

    public RecordSaveTask(rhymeMain.RecordListener recordlistener, String s, rhymeMain.Sentence sentenceitem, String s1)
    {
        holder = recordlistener;
        basePath = s;
        recordInfo = sentenceitem;
        recordName = s1;
    }
}
