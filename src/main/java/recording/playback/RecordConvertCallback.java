/*
 * Callback for a finished recording merge. It converts the merged PCM file to WAV and resets the
 * exercise's record flags. On the UI thread it then switches the score panel to a waiting state
 * and plays the WAV back, stopping and resetting the media player first. Alongside that, it sends
 * the WAV with the English word text and unit id for scoring, and the exercise's AnswerCallback
 * receives the reply. No work is done while the activity is finishing or the exercise is paused.
 */
package recording.playback;

import android.view.View;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.exercise.exerType8;

import java.io.IOException;
import java.util.Locale;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class RecordConvertCallback implements AudioRecorder.Callback
{
    public final exerType8.RecordClickListener owner;
    public final String recordPath;
    public final String outputName;

    public RecordConvertCallback(exerType8.RecordClickListener owner, String recordPath, String outputName) {
        this.owner = owner;
        this.recordPath = recordPath;
        this.outputName = outputName;
    }
    @Override
    public void onMergeComplete()
    {
        if (!owner.exercise.activity.isFinishing()&&!owner.exercise.isPaused) {
            // Paths come from recordPath: "/a/rec" reads "/a/rec_out.pcm" and writes "/a/rec.wav".
            // The conversion finishes before any UI work is posted.
            String sourceFile=ViewUtils.concat(new StringBuilder(), recordPath, "_out.pcm");
            String outFile=recordPath + ".wav";
            ApiUtil.convertPcmToWav(sourceFile, outFile, true);
            // These flags are reset before the file check, so they change even when no WAV is
            // produced.
            owner.exercise.recordState=0b010;
            owner.exercise.answered=false;
            owner.exercise.recordFinished=false;
            if(ViewUtils.fileExists(outFile)){
                // Views are touched only inside runOnUiThread.
                owner.exercise.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the activity can finish, or the exercise pause,
                        // between posting and running.
                        if (!owner.exercise.activity.isFinishing()&&!owner.exercise.isPaused) {
                            owner.exercise.scoreLayout.setVisibility(View.VISIBLE);
                            owner.exercise.scoreProgress.setVisibility(View.VISIBLE);
                            owner.exercise.commentView.setVisibility(View.INVISIBLE);
                            owner.exercise.scoreText.setText("正在评分，请稍候...");
                            owner.exercise.recordState=0b011;
                            owner.exercise.recordHintText.setText("正在播放您的录音。");
                            // MediaPlayer must be back in the idle state through stop and reset
                            // before a new data source can be set.
                            if (owner.exercise.mediaPlayer.isPlaying())
                                owner.exercise.mediaPlayer.stop();
                            owner.exercise.mediaPlayer.reset();
                            try {
                                owner.exercise.mediaPlayer.setDataSource(outFile);
                                owner.exercise.mediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Nothing will play, so the completion listener never runs: its
                                // reset of the record controls is done here instead.
                                owner.exercise.recordState = 0;
                                owner.exercise.recordFinished = true;
                                owner.exercise.recordIcon.setImageResource(R.drawable.ic_record);
                                owner.exercise.refreshImageLevel(owner.exercise.playRecordIcon);
                                if (owner.exercise.answered) {
                                    owner.exercise.recordHintText.setText(owner.exercise.recordAttempts >= 3
                                            ? "您的录音机会已用完。"
                                            : String.format(Locale.CHINESE, "点击录音，%d秒后自动结束",
                                                    owner.exercise.recordSeconds));
                                }
                                return;
                            }
                            // clickedViewId marks the play-record control as the source of this
                            // playback before it starts.
                            if (!owner.exercise.mediaPlayer.isPlaying()) {
                                owner.exercise.clickedViewId = R.id.tvPlayrecordText;
                                owner.exercise.mediaPlayer.start();
                            }
                        }
                    }
                });
                // A score is requested only for a WAV that exists, and after the wait for it is
                // posted, so a quick reply is not overwritten by "正在评分".
                new AudioScoreRequest(
                        owner.exercise.wordEnView.getText().toString(),
                        outputName, outFile,
                        owner.exercise.unitInfo._id, "pcm",
                        owner.exercise.new AnswerCallback());
            }
        }
    }
}
