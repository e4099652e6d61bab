/*
 * Runs once the recorder finishes merging a take: converts the merged PCM file to WAV and, if the
 * WAV passes validation, sends it for scoring and plays it back through the host dialog's shared
 * MediaPlayer. Both steps read and write the dialog's recordState, scored and recordReady flags.
 */
package app.ui.spell;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;
import com.nordetor.mjxgnyyqsb.R;

import java.io.IOException;
import java.util.Locale;

/**
 * Converts the recorded PCM to WAV, submits it for scoring and plays it back.
 */
public class RecordPlaybackCallback implements AudioRecorder.Callback {

    public final WordReviewDialog.RecordClickListener owner;
    public final String baseName;
    /**
     * Sent to the score request as its own argument, separate from the local WAV path built from
     * baseName.
     */
    public final String wavName;

    public RecordPlaybackCallback(WordReviewDialog.RecordClickListener owner,
                                  String baseName, String wavName) {
        this.owner = owner;
        this.baseName = baseName;
        this.wavName = wavName;
    }

    @Override
    public void onMergeComplete() {
        // Skips conversion entirely once the activity is finishing or the dialog is dismissed.
        if (owner.host.activity.isFinishing() || owner.host.dismissed) return;

        // With baseName "/x/rec", this reads "/x/rec_out.pcm" and writes "/x/rec.wav".
        String pcm = baseName + "_out.pcm";
        String wav = baseName + ".wav";

        ApiUtil.convertPcmToWav(pcm, wav, true);

        // Clears scored and recordReady before a new score is requested. If the WAV fails
        // validation, state stays at 2 and recordReady stays false.
        owner.host.recordState = 2;
        owner.host.scored = false;
        owner.host.recordReady = false;

        if (ViewUtils.isWavValid(wav)) {
            // Passes the displayed word text, wavName, the local WAV path and the reader rank,
            // plus a ScoreCallback bound to the host dialog instance.
            new AudioScoreRequest(owner.host.wordText.getText().toString(),
                    wavName, wav, owner.host.word.readerRank, "pcm",
                    owner.host.new ScoreCallback());

            owner.host.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the dialog can be dismissed between posting and
                    // running.
                    if (owner.host.activity.isFinishing() || owner.host.dismissed) return;
                    owner.host.recordState = 3;
                    owner.host.recordText.setText("\u6b63\u5728\u64ad\u653e\u60a8\u7684\u5f55\u97f3\u3002");
                    if (owner.host.mediaPlayer.isPlaying()) {
                        owner.host.mediaPlayer.stop();
                    }
                    // reset returns the player to its idle state, which setDataSource requires
                    // after an earlier stop or playback.
                    owner.host.mediaPlayer.reset();
                    try {
                        owner.host.mediaPlayer.setDataSource(wav);
                        // prepare is synchronous, so a load failure surfaces here as IOException.
                        owner.host.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Back to idle as PlayClickListener does on a load failure; state 3
                        // would block every later tap.
                        owner.host.recordState = 0;
                        owner.host.recordReady = true;
                        owner.host.recordButton.setImageResource(R.drawable.ic_record);
                        owner.host.updatePlayIcon(owner.host.playRecordButton);
                        owner.host.recordText.setText(String.format(Locale.CHINESE,
                                "点击录音，%d秒后自动结束", owner.host.recordSeconds));
                        return;
                    }
                    // Records the play-record text as the last clicked view before starting, so
                    // later taps can tell the recording is what is playing.
                    if (!owner.host.mediaPlayer.isPlaying()) {
                        owner.host.lastClickedId = R.id.tvPlayrecordText;
                        owner.host.mediaPlayer.start();
                    }
                }
            });
        }
    }
}
