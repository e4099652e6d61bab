package app.textbook.ui.letter;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.letter.LetterMain;

import java.io.IOException;
import java.util.Locale;

import app.res.styleable.ApiUtil;
import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import book.model.BookGlobals;
import app.util.ViewUtils;

/**
 * Runs when a letter recording stops: converts the PCM output to WAV, sends the
 * WAV for scoring and plays the recording back on the UI thread, as long as the
 * same word is still shown.
 */
public class LetterRecordCallback implements AudioRecorder.Callback {

    public final LetterMain.RecordClickListener mainHolder;

    /** Recording path without extension. */
    public final String fileBase;

    /** Label passed to the score request. */
    public final String playLabel;

    public LetterRecordCallback(LetterMain.RecordClickListener mainHolder, String fileBase, String playLabel) {
        this.mainHolder = mainHolder;
        this.fileBase = fileBase;
        this.playLabel = playLabel;
    }

    @Override
    public void onMergeComplete() {
        // Skip all work once the activity is finishing or isPaused is set. Both are checked again
        // on the UI thread, because they can change before the posted runnable runs.
        if (mainHolder.outer.activity.isFinishing() || mainHolder.outer.isPaused)
            return;

        String pcmPath = ViewUtils.appendPair(new StringBuilder(), fileBase, "_out.pcm");
        // The WAV sits next to the recording without the suffix. For example, fileBase "a/w1"
        // gives "a/w1.wav".
        String wavPath = fileBase + ".wav";

        ApiUtil.pcmToWav(pcmPath, wavPath, true);

        // State 2 is set before the WAV check. If the WAV is missing or empty, recordState stays 2
        // and nothing is played.
        mainHolder.outer.recordState = 2;
        mainHolder.outer.recorded = false;
        mainHolder.outer.autoSaveRecord = false;

        if (ViewUtils.fileNonEmpty(wavPath)) {
            // The word id is captured now. The UI runnable compares it with the current word, so a
            // late playback never plays over a different word.
            final int id = mainHolder.outer.currentWord.lessonTag;
            new AudioScoreRequest(
                    mainHolder.outer.wordEnView.getText().toString(),
                    playLabel,
                    wavPath, // full path
                    Integer.parseInt(BookGlobals.selectedId),
                    "pcm",
                    mainHolder.outer.new ScoreCallback(id));

            mainHolder.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mainHolder.outer.activity.isFinishing() || mainHolder.outer.isPaused)
                        return;
                    // the word changed while recording
                    if (mainHolder.outer.currentWord.lessonTag != id)
                        return;

                    mainHolder.outer.recordState = 3;
                    mainHolder.outer.recordHintView.setText("正在播放您的录音。");
                    if (mainHolder.outer.recordPlayer.isPlaying())
                        mainHolder.outer.recordPlayer.stop();
                    // reset() returns the player to the idle state, the only state where
                    // setDataSource is accepted.
                    mainHolder.outer.recordPlayer.reset();
                    try {
                        mainHolder.outer.recordPlayer.setDataSource(wavPath);
                        mainHolder.outer.recordPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Same recovery as PlayRecordListener: back to idle state 0 so the user
                        // can record again.
                        mainHolder.outer.recordButton.setImageResource(R.drawable.ic_record);
                        mainHolder.outer.refreshImageLevel(mainHolder.outer.playButton);
                        mainHolder.outer.autoSaveRecord = true;
                        mainHolder.outer.recordState = 0;
                        mainHolder.outer.recordHintView.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", mainHolder.outer.recordSeconds));
                        return;
                    }
                    if (!mainHolder.outer.recordPlayer.isPlaying()) {
                        mainHolder.outer.lastAudioId = R.id.tvPlayrecordText;
                        mainHolder.outer.recordPlayer.start();
                    }
                }
            });
        }
    }
}
