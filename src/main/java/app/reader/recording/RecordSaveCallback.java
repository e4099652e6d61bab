/*
 * Handles the end of a recording on the hbWordRead screen. It converts the merged PCM to a wav
 * file, sets recordState to 2 and clears the result flags, sends the word's English text for
 * scoring, then plays the recording back on the UI thread. If the activity is finishing or the
 * reader is paused, the work stops; this is checked before the conversion and again on the UI
 * thread. recordState moves from 2 to 3 while playing, or back to 0 if the player cannot load the
 * file.
 */
package app.reader.recording;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.huiben.hbWordRead;

import java.io.IOException;
import java.util.Locale;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class RecordSaveCallback implements AudioRecorder.Callback {

    public RecordSaveCallback(final hbWordRead.RecordClickListener outer, final String basePath, final String wavPath) {
        this.outer = outer;
        this.basePath = basePath;
        this.wavPath = wavPath;
    }

    @Override
    public void onMergeComplete() {
        if (outer.reader.activity.isFinishing() || outer.reader.isPaused) {
            return;
        }
        String pcmPath = basePath + "_out.pcm";
        // This local wav path hides the wavPath field: the score request below gets the field as
        // its second argument and this path as its third.
        final String wavPath = basePath + ".wav";
        ApiUtil.convertPcmToWav(pcmPath, wavPath, true);
        outer.reader.recordState = 2;
        outer.reader.hasResult = false;
        outer.reader.playbackDone = false;

        // Without a wav file, no score is requested and no playback starts, so recordState stays
        // at 2.
        if (ViewUtils.fileExists(wavPath))
        {
            new AudioScoreRequest(outer.reader.wordEnText.getText().toString(),
                    this.wavPath, wavPath, 0,
                    "pcm",
                    outer.reader.new ResultCallback());

            outer.reader.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (outer.reader.activity.isFinishing() || outer.reader.isPaused) {
                        return;
                    }
                    outer.reader.recordState = 3;
                    outer.reader.hintText.setText("正在播放您的录音。");
                    if (outer.reader.mediaPlayer.isPlaying()) {
                        outer.reader.mediaPlayer.stop();
                    }
                    // reset() must follow stop() so the player is idle before a new data source is
                    // set.
                    outer.reader.mediaPlayer.reset();
                    try {
                        outer.reader.mediaPlayer.setDataSource(wavPath);
                        outer.reader.mediaPlayer.prepare();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // Same recovery as RecordPlayClickListener: back to idle so recording and
                        // playback can be used again.
                        outer.reader.recordIcon.setImageResource(R.drawable.ic_record);
                        outer.reader.refreshImageLevel(outer.reader.playRecordIcon);
                        outer.reader.playbackDone = true;
                        outer.reader.recordState = 0;
                        outer.reader.hintText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", outer.reader.recordSeconds));
                        return;
                    }
                    // isPlaying is false right after prepare, so this branch normally starts
                    // playback.
                    if (!outer.reader.mediaPlayer.isPlaying()) {
                        outer.reader.clickedViewId = R.id.rlPlayRecord;
                        outer.reader.mediaPlayer.start();
                    }
                }
            });
        }
    }

    public final hbWordRead.RecordClickListener outer;
    public final String basePath;
    public final String wavPath;
}
