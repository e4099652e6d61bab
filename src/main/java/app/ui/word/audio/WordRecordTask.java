/*
 * Reacts to a finished word recording. When the recorder reports its merge complete, it converts
 * the merged PCM file to WAV, sends that WAV for scoring and plays it back on the UI thread. It
 * reads and updates state held by the listener's owner (recordState, scored, countdownPending, the
 * media player and views), so each stage first checks that the activity is not finishing and the
 * owner is not released.
 */
package app.ui.word.audio;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.word.WordRead;

import java.io.IOException;
import java.util.Locale;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class WordRecordTask implements AudioRecorder.Callback {
    public final WordRead.RecordClickListener holder;
    /**
     * Path prefix shared by both files: the merged input is baseName + "_out.pcm" and the
     * converted output is baseName + ".wav".
     */
    public final String baseName;
    /**
     * Passed to AudioScoreRequest as its second argument, between the shown English text and the
     * WAV path.
     */
    public final String recordPath;

    @Override
    public void onMergeComplete()
    {
        String s;
        // Bails out before any file work if the screen is closing or the owner has released its
        // resources, so nothing writes to torn-down state.
        if (holder.owner.activity.isFinishing() || holder.owner.released)
        {
            return;
        }
        // Convert the raw PCM recording to a WAV file for scoring and playback
        s = ViewUtils.buildString(new StringBuilder(), baseName, "_out.pcm");
        String s1 = (new StringBuilder()).append(baseName).append(".wav").toString();
        ApiUtil.pcmToWav(s, s1, true);
        // These owner fields change before the WAV is checked, so they hold even when conversion
        // yields no file.
        holder.owner.recordState = 2;
        holder.owner.scored = false;
        holder.owner.countdownPending = false;
        // Only an existing WAV is scored and played; if conversion produced none, the method ends
        // with recordState left at 2.
        if (ViewUtils.fileExists(s1))
        {
            // Construction alone starts the request; its result goes to a new ScoreResultListener
            // of the owner, keyed by the unit's _id.
            new AudioScoreRequest(holder.owner.englishText.getText().toString(), recordPath, s1, holder.owner.unitInfo._id, "pcm", holder.owner.new ScoreResultListener());
            // Playback touches views and the MediaPlayer, so it is posted to the UI thread and
            // rechecks finishing and released, which may have changed by the time it runs.
            holder.owner.activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    if (holder.owner.activity.isFinishing())
                        return;
                    if (!holder.owner.released) {
                        holder.owner.recordState = 3;
                        holder.owner.recordTextView.setText("\u6B63\u5728\u64AD\u653E\u60A8\u7684\u5F55\u97F3\u3002");
                        // Stopping and resetting returns the player to its idle state, so
                        // setDataSource is legal even if an earlier clip was still playing.
                        if (holder.owner.mediaPlayer.isPlaying())
                            holder.owner.mediaPlayer.stop();
                        holder.owner.mediaPlayer.reset();
                        try {
                            holder.owner.mediaPlayer.setDataSource(s1);
                            // prepare() is synchronous, so the local WAV is fully loaded before
                            // start() is called.
                            holder.owner.mediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Back to idle as AudioPlayClickListener does on a load failure;
                            // state 3 would block every later tap.
                            holder.owner.recordState = 0;
                            holder.owner.countdownPending = true;
                            holder.owner.recordIcon.setImageResource(R.drawable.ic_record);
                            holder.owner.refreshImageLevel(holder.owner.playRecordIcon);
                            holder.owner.recordTextView.setText(String.format(Locale.CHINESE,
                                    "点击录音，%d秒后自动结束", holder.owner.recordSeconds));
                            return;
                        }
                        if (!holder.owner.mediaPlayer.isPlaying())
                        {
                            // Marks the play-recording text as the last clicked control before
                            // this playback begins.
                            holder.owner.lastClickedId = R.id.tvPlayrecordText;
                            holder.owner.mediaPlayer.start();
                        }
                    }
                }
            });
        }
    }

    public WordRecordTask(WordRead.RecordClickListener recordclicklistener, String s, String s1)
    {
        holder = recordclicklistener;
        baseName = s;
        recordPath = s1;
    }
}
