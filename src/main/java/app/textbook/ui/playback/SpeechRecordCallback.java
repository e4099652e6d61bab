/*
 * Runs after a recording is merged: it converts the recorded PCM into baseName.wav, loads that WAV
 * into the textbook's MediaPlayer on the UI thread, and in score mode sends the recording for
 * scoring. All state lives on playback.textbook, which this callback writes from its own thread
 * and from two runnables posted to the activity's UI thread. Each stage first checks
 * textbook.destroyed, because the screen can be torn down between the callback and the posted
 * work.
 */
package app.textbook.ui.playback;

import android.view.View;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.textbook.TextbookMain;

import java.io.File;
import java.io.IOException;

import book.model.BookConfig;
import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class SpeechRecordCallback implements AudioRecorder.Callback {

    public final TextbookMain.PlaybackTask playback;

    /**
     * Path stem for the recording: the PCM input is built from it with the suffix _out.pcm, and
     * the WAV output is the stem plus .wav.
     */
    public final String baseName;
    /**
     * Passed unchanged to AudioScoreRequest, alongside the WAV path.
     */
    public final String outputPath;

    public SpeechRecordCallback(TextbookMain.PlaybackTask playback, String baseName, String path) {
        this.playback = playback;
        this.baseName = baseName;
        this.outputPath = path;
    }

    @Override
    public void onMergeComplete() {
        if (playback.textbook.destroyed) {
            return;
        }

        // playState holds 2 from here until the non-score branch below sets 0 or the second posted
        // runnable sets 3.
        playback.textbook.playState = 2;

        playback.textbook.audioReady = false;
        playback.textbook.playbackEnabled = false;

        // 更新进度
        playback.textbook.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playback.textbook.destroyed) {
                    return;
                }

                playback.textbook.progressText.setText(playback.textbook.totalText.getText());
                playback.textbook.progressBar.setProgress(playback.textbook.currentProgress);
            }
        });

        String wavInput = ViewUtils.appendPair(new StringBuilder(), baseName, "_out.pcm");
        String wavOutput = baseName + ".wav";

        // 转换生成的PCM文件为WAV格式
        ApiUtil.convertPcmToWav(wavInput, wavOutput, true);

        // If conversion left no WAV, the method stops here. Neither UI step nor scoring runs,
        // playState stays 2, and both flags stay cleared.
        if (!ViewUtils.fileExists(wavOutput)) {
            return;
        }

        if (!playback.textbook.scoreMode) {
            // 播放准备完成
            playback.textbook.audioReady = true;

            if (playback.textbook.playbackEnabled) {
                playback.textbook.recordIcon.setImageLevel(1);

                // The per-user recording path is assembled from audioDir, the settings userId, an
                // underscore, normalizedWord and .wav. audioIcon shows level 1 only when that file
                // exists, is a regular file and is non-empty.
                String audioFile = ViewUtils.buildPath(new StringBuilder().append(playback.textbook.audioDir)
                                .append(MainApp.settings.userId).append("_"),
                        playback.textbook.normalizedWord, ".wav");
                File file = new File(audioFile);
                if (file.exists() && file.isFile() && file.length() > 0) {
                    playback.textbook.audioIcon.setImageLevel(1);
                } else {
                    playback.textbook.audioIcon.setImageLevel(0);
                }

                playback.textbook.playState = 0;
            }
        }

        playback.textbook.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playback.textbook.destroyed) {
                    return;
                }

                // 播放结束
                playback.textbook.playing = false;
                playback.textbook.playState = 3;
                // 显示评分按钮
                if (playback.textbook.scoreMode) {
                    playback.textbook.scoreContainer.setVisibility(View.VISIBLE);
                    playback.textbook.scoreText.setText("");
                }

                // Stops any clip still playing and swaps the play icon back before the player is
                // reused.
                if (playback.textbook.mediaPlayer.isPlaying()) {
                    playback.textbook.mediaPlayer.pause();
                    playback.textbook.playIcon.setImageResource(R.drawable.ic_bottom_play);
                }

                // MediaPlayer accepts setDataSource only in its idle state, and reset returns it
                // there from any state. prepare then loads the WAV synchronously on the UI thread.
                playback.textbook.mediaPlayer.reset();
                try {
                    playback.textbook.audioPath = wavOutput;
                    playback.textbook.mediaPlayer.setDataSource(playback.textbook.audioPath);
                    playback.textbook.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing will play, so ProgressTimer never frees the screen: do what its
                    // onFinish does for state 3, and forget the path as playSentence does after a
                    // failed prepare, so a later playSentence does not seek/start this player.
                    playback.textbook.audioPath = null;
                    playback.textbook.playState = 0;
                    playback.textbook.playbackEnabled = true;
                    return;
                }

                // 初始化进度控制
                long duration = playback.textbook.computeDuration(0.0, 0.0);
                playback.textbook.updateProgress(duration);

                // lastAudioIcon now refers to audioIcon, which is reset to level 0.
                playback.textbook.lastAudioIcon = playback.textbook.audioIcon;
                playback.textbook.lastAudioIcon.setImageLevel(0);
            }
        });

        // 评分
        if (playback.textbook.scoreMode) {
            // The book entry for the current page supplies the description sent for scoring; get
            // throws if pageIndex falls outside bookList.
            BookConfig book = playback.textbook.bookList.get(playback.textbook.pageIndex);

            // Scoring sends the converted WAV together with outputPath, after the cleared score
            // is posted, so a quick result is not cleared. It comes back through a new
            // ScoreCallback.
            new AudioScoreRequest(book.description, this.outputPath, wavOutput,
                    playback.textbook.recordInfo._id, "pcm",
                    playback.textbook.new ScoreCallback());
        }
    }
}
