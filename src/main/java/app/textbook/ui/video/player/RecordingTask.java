/*
 * Runs when an audio recording has been merged. It marks the recording as finished and converts
 * the merged PCM file to WAV. If the WAV exists, it plays it back on the UI thread and, for
 * sentences with a positive scoreType, submits it for scoring. All shared state lives on
 * owner.host: recordState, the media player and the record and playback views. recordState moves
 * to 2 when merging ends, to 3 once the WAV is found and playback is set up, and to 0 when no WAV
 * exists or it fails to prepare.
 */
package app.textbook.ui.video.player;

import android.view.View;

import com.nordetor.mjxgnyyqsb.columns.video.videoMain;

import java.io.IOException;

import app.consent.AudioRecorder;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;
import app.consent.AudioScoreRequest;

public class RecordingTask implements AudioRecorder.Callback {

    // 录音结束：转换为 wav，需要评分时提交评分，然后播放录音
    @Override
    public void onMergeComplete() {
        owner.host.recordState = 2;
        owner.host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.host.updateProgress(owner.host.duration, owner.host.duration);
                owner.host.recordText.setText("点击录音");
                owner.host.recordIcon.setImageLevel(1);
            }
        });
        // Both paths derive from filePath: the merged recording is read from filePath + "_out.pcm"
        // and the WAV is written to filePath + ".wav"; e.g. "/x/r1" gives /x/r1_out.pcm and
        // /x/r1.wav.
        String inputPcmPath = new StringBuilder().append(this.filePath).append("_out.pcm").toString();
        final String outputWavPath = new StringBuilder().append(this.filePath).append(".wav").toString();
        ApiUtil.convertPcmToWav(inputPcmPath, outputWavPath, true);
        // Conversion success is judged only by whether the WAV file exists afterwards.
        if (ViewUtils.fileExists(outputWavPath)) {
            owner.host.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.host.recordState = 3;
                    if (recordInfo.scoreType > 0) {
                        owner.host.scoreProgress.setVisibility(View.VISIBLE);
                        owner.host.scoreText.setText("");
                    }
                    // reset() returns the shared player to its idle state, so setDataSource can be
                    // called whatever it was doing before.
                    owner.host.mediaPlayer.reset();
                    try {
                        owner.host.mediaPlayer.setDataSource(outputWavPath);
                        owner.host.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Back to idle as the player's onError listener does; state 3 would
                        // keep the record button and the seek bar locked.
                        owner.host.recordState = 0;
                        owner.host.playRecordText.setText("无录音");
                        owner.host.playRecordIcon.setImageLevel(0);
                        return;
                    }
                    owner.host.mediaPlayer.start();
                    owner.host.playRecordText.setText("点击停止");
                    owner.host.playRecordIcon.setImageLevel(0);
                }
            });
            if (recordInfo.scoreType > 0) {
                // A score request is made only when scoreType > 0. Its callback takes the
                // recordKey current at this moment, so a later recording does not change which one
                // the result belongs to. It follows the posted wait for it, so a quick score is
                // not cleared.
                new AudioScoreRequest(recordInfo.phonetic, outputName, outputWavPath, owner.host.unitInfo._id, "pcm", owner.host.new ScoreCallback(owner.host.recordKey));
            }
            // Returning here skips the no-recording branch below, which would otherwise reset the
            // state to 0.
            return;
        }
        // No WAV was produced, so the state goes back to idle and the playback control shows the
        // no-recording label.
        owner.host.recordState = 0;
        owner.host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.host.playRecordText.setText("无录音");
                owner.host.playRecordIcon.setImageLevel(0);
            }
        });
    }

    public final videoMain.RecordClickListener owner;
    /**
     * Base path without extension; both the PCM input and the WAV output are built from it.
     */
    public final String filePath;
    public final videoMain.SentenceItem recordInfo;
    /**
     * Passed unchanged to the score request, together with the WAV path.
     */
    public final String outputName;

    public RecordingTask(final videoMain.RecordClickListener owner, final String filePath, final videoMain.SentenceItem recordInfo, final String outputName) {
        this.owner = owner;
        this.filePath = filePath;
        this.recordInfo = recordInfo;
        this.outputName = outputName;
    }
}
