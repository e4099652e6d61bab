/*
 * Runs a dialog in which the learner hears one sentence from the current book unit, records
 * themselves saying it, plays the recording back and, for sentences that carry stars, sees a score
 * with zero to three stars. The constructor builds the views, loads the sentence's original audio
 * if its file is present, and sizes the recording countdown from the sentence's time span. Click
 * listeners, the two media players' callbacks and two countdown timers all read and change the
 * shared state field, and each handler returns early unless that field holds the state it expects.
 * A recording moves through recording, merge, WAV conversion, automatic playback and an optional
 * score request, whose callback fills in the score text and stars.
 */
package app.roleselect;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.diandu.DianduMain;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

/**
 * Handlers that can fire after the dialog goes away first check that dialog and its window are
 * non-null, and they touch no views otherwise.
 */
public class SentenceRecordDialog {
    public final Activity activity;
    public final DianduMain.SpeechItem sentence;
    public final RecordCallback callback;
    public final String audioDir;
    public final BookInfo.UnitInfo unitInfo;
    public Dialog dialog;
    public final View view;
    public final TextView sentenceText;
    public final ImageView playOriginalButton;
    public final ImageView playRecordButton;
    public final TextView scoreText;
    public final ImageView star1;
    public final ImageView star2;
    public final ImageView star3;
    public final TextView recordText;
    public final ImageView recordButton;
    public final ProgressBar scoreProgress;
    public final ImageView stopButton;
    /**
     * Playback speed of the original audio in tenths, so 10 means normal speed and 8 means 0.8
     * times.
     */
    public final int speedTenths;
    // 0 空闲，1 录音中，2 录音结束，3 播放录音，4 播放原音
    public int state;
    /**
     * Start and end of the sentence inside the original audio file, in seconds; an end below 0.001
     * is replaced by the file's duration in the constructor.
     */
    public double startSeconds;
    public double endSeconds;
    /**
     * Length of the recording window in seconds, between the sentence length plus one and a cap of
     * 59.
     */
    public int countdownSeconds;
    public RecordCountdownTimer recordTimer;
    public PlaybackTimer playbackTimer;
    public AudioRecorder recorder;
    /**
     * Last score for this sentence; -1 means none yet, or that scoring failed.
     */
    public double score;

    /**
     * One player holds the original sentence audio and the other the learner's WAV recording, so
     * the two never share a data source.
     */
    public MediaPlayer originalPlayer = new MediaPlayer();
    public MediaPlayer recordPlayer = new MediaPlayer();

    /**
     * Receives a sentence's score from the owning screen; nothing in this class calls it.
     */
    public interface RecordCallback{
        void updateScore(double score);
    }

    /**
     * Builds every view and listener up front, so the dialog can be shown straight after
     * construction.
     */
    public SentenceRecordDialog(Activity activity, DianduMain.SpeechItem sentence, int speedTenths, RecordCallback callback){
        this.activity = activity;
        this.sentence = sentence;
        this.speedTenths = speedTenths;
        this.callback = callback;

        // Captures the unit selected at open time; its _id goes with every score request from this
        // dialog.
        unitInfo = MainApp.currentBook.selectedUnit;

        // Per-book audio directory under MainApp.filesDir, created if missing, because both the
        // original mp3 and the learner's recordings are read from and written into it.
        audioDir = ViewUtils.appendBoth(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/mp3/");
        File f = new File(audioDir);
        if (!f.exists()){
            f.mkdirs();
        }

        view = View.inflate(activity, R.layout.dialog_recordtext, null);
        dialog = new Dialog(activity, R.style.DialogTools);
        sentenceText = view.findViewById(R.id.tvText);
        playOriginalButton = view.findViewById(R.id.ivPlay);
        playRecordButton = view.findViewById(R.id.ivPlayrecord);
        scoreText = view.findViewById(R.id.tvScore);
        star1 = view.findViewById(R.id.ivscorestar1);
        star2 = view.findViewById(R.id.ivscorestar2);
        star3 = view.findViewById(R.id.ivscorestar3);
        recordText = view.findViewById(R.id.tvRecordText);
        recordButton = view.findViewById(R.id.ivRecord);
        scoreProgress = view.findViewById(R.id.pbGetscore);
        stopButton = view.findViewById(R.id.ivStop);

        sentenceText.setMovementMethod(ScrollingMovementMethod.getInstance());
        LinearLayout record_layout = view.findViewById(R.id.llRecord);

        state = 0;
        scoreProgress.setVisibility(View.GONE);
        stopButton.setImageResource(R.drawable.ic_stop_u);
        stopButton.setOnClickListener(new StopClickListener());

        startSeconds = sentence.startTime;
        endSeconds = sentence.endTime;
        sentenceText.setText(Html.fromHtml(ViewUtils.builderOf("<b>").append(sentence.content).append("</b><br>").append(sentence.cnText).toString()));

        // The original audio is loaded only when its file exists, is a regular file and is
        // non-empty; otherwise the play listeners are never attached and the stop icon stays in
        // its disabled look.
        boolean hasAudio = false;
        File sentenceAudioFile = new File(ViewUtils.builderOf(audioDir).append(sentence.audioUrl).toString());
        if (sentenceAudioFile.exists() && sentenceAudioFile.isFile()){
            if (sentenceAudioFile.length() > 0){
                try {
                    originalPlayer.reset();
                    originalPlayer.setDataSource(audioDir + sentence.audioUrl);
                    originalPlayer.prepare();
                    hasAudio = true;
                    // A sentence with no end time covers the whole file, e.g. a 3500 ms file gives
                    // endSeconds 3.5.
                    if (endSeconds < 0.001){
                        endSeconds = (double)originalPlayer.getDuration() / 1000.0;
                    }
                    stopButton.setImageResource(R.drawable.ic_stop);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both tapping the sentence text and tapping the play icon start the original audio.
        if (hasAudio){
            PlayOriginalClickListener playOriginalListener=new PlayOriginalClickListener();
            sentenceText.setOnClickListener(playOriginalListener);
            playOriginalButton.setOnClickListener(playOriginalListener);
        }

        record_layout.setVisibility(View.VISIBLE);
        // The extra second gives slack after the sentence, e.g. start 2.0 and end 5.4 give
        // round(4.4) = 4 seconds.
        countdownSeconds = (int)Math.round(endSeconds - startSeconds + 1.0);
        // Caps the window at 59 seconds however long the sentence is.
        if (countdownSeconds > 59)  countdownSeconds = 59;

        recordText.setText(String.format(Locale.CHINESE,"点击录音，%d秒后自动结束", countdownSeconds));
        if (!sentence.hasStars){
            scoreText.setText("本句不打分。");
        }
        StartRecordClickListener startRecordListener = new StartRecordClickListener();
        recordText.setOnClickListener(startRecordListener);
        recordButton.setOnClickListener(startRecordListener);
        // A recording from an earlier session is found by its WAV path, so the play-recording icon
        // starts enabled when one exists.
        if (ViewUtils.fileExists(getAudioPath(3))){
            playRecordButton.setImageResource(R.drawable.ic_playrecord);
        }else {
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
        }
        playRecordButton.setOnClickListener(new PlayRecordClickListener());

        // When playback of the recording ends on its own, the dialog returns to idle with the same
        // buttons and prompt that Stop restores in state 3.
        recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (SentenceRecordDialog.this.dialog == null)                    return;
                if (SentenceRecordDialog.this.dialog.getWindow() == null) return;
                // Only playback of the recording (state 3) is reset here; completion in any other
                // state is ignored.
                if (state != 3){
                    return;
                }else {
                    recordPlayer.reset();
                    state = 0;
                    recordButton.setImageResource(R.drawable.ic_record);
                    playOriginalButton.setImageResource(R.drawable.ic_icon_audio1);
                    playRecordButton.setImageResource(R.drawable.ic_playrecord);
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                    String resultStr = String.format(Locale.CHINESE,"点击录音，%d秒后自动结束", countdownSeconds);
                    recordText.setText(resultStr);
                }
            }
        });
        // Sentence height is known only after layout, so a one-shot layout listener caps it.
        ViewTreeObserver vto = sentenceText.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the cap run once, not on every later layout
                // pass.
                sentenceText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = sentenceText.getMeasuredHeight();
                // Caps the text at 60 percent of the screen height, e.g. 1200 px on a 2000 px
                // screen, beyond which it scrolls.
                int maxHeight = (int) (0.6 * MainApp.screenHeight);
                if (height > maxHeight){
                    sentenceText.setHeight(maxHeight);
                    sentenceText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
    }

    /**
     * 本句录音的文件名或路径
     * @param type 0 - 文件名，1 - 文件名加 .wav，2 - 完整路径，3 - 完整路径加 .wav
     * @return 文件名或路径，type 无效时为空串
     */
    public String getAudioPath(int type){
        // Names combine the user id and the sentence id, e.g. user "u" and sentence 7 give "u_7";
        // the full-path forms prefix audioDir.
        StringBuilder sb;
        switch (type){
            case 0:
                sb = new StringBuilder();
                sb.append(MainApp.settings.userId).append("_").append(sentence.id);
                break;
            case 1:
                sb = new StringBuilder();
                sb.append(MainApp.settings.userId).append("_").append(sentence.id).append(".wav");
                break;
            // Returns at once instead of breaking, with the same result as falling through to the
            // final return.
            case 2:
                sb = new StringBuilder();
                sb.append(audioDir).append(MainApp.settings.userId).append("_").append(sentence.id);
                return sb.toString();
            case 3:
                sb = new StringBuilder();
                sb.append(audioDir).append(MainApp.settings.userId).append("_").append(sentence.id).append(".wav");
                break;
            default:
                return "";
        }
        return sb.toString();
    }

    /**
     * Starts a recording from idle, arranges playback and scoring once the recorder has merged its
     * output, and starts the countdown that ends the recording.
     */
    public class StartRecordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Taps during recording, playback or the post-recording steps are ignored.
            if (state != 0) return;
            // Clears the previous score so a stale value is not taken for this attempt.
            score = -1;
            state = 1;
            recordButton.setImageResource(R.drawable.ic_record_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
            String pcmName = getAudioPath(0);
            // Base name the recorder writes under; the merged PCM and the WAV file are both named
            // by adding suffixes to it.
            final String fileName = ViewUtils.appendPair(new StringBuilder(), audioDir, pcmName);

            // Stop and the countdown's finish null this field, so each new recording fetches the
            // shared recorder instance again.
            if (recorder == null){
                recorder = AudioRecorder.Holder.INSTANCE;
            }

            // onMergeComplete may arrive off the UI thread: view changes are posted through
            // runOnUiThread, while state and the WAV conversion are done directly.
            recorder.start(fileName, new AudioRecorder.Callback() {
                @Override
                public void onMergeComplete() {
                    if (SentenceRecordDialog.this.dialog == null)                    return;
                    if (SentenceRecordDialog.this.dialog.getWindow() == null) return;

                    // State 2 keeps the start, play and stop handlers idle between the end of
                    // recording and the start of playback.
                    state = 2;

                    // The recorder's merged output is the base name plus "_out.pcm"; it is
                    // converted to the base name plus ".wav".
                    String recordFile = ViewUtils.appendPair(new StringBuilder(), fileName,"_out.pcm");
                    String wavFileName = fileName + ".wav";
                    ApiUtil.convertPcmToWav(recordFile, wavFileName, true);

                    // If conversion left no WAV file, nothing is played or scored and the state
                    // stays at 2.
                    if (ViewUtils.fileExists(wavFileName)){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (SentenceRecordDialog.this.dialog == null)                    return;
                                if (SentenceRecordDialog.this.dialog.getWindow() == null) return;

                                try {
                                    stopButton.setImageResource(R.drawable.ic_stop);
                                    if (sentence.hasStars){
                                        scoreProgress.setVisibility(View.VISIBLE);
                                        scoreText.setText("正在评分，请稍候");
                                    }
                                    recordText.setText("正在播放您的录音。");
                                    state = 3;
                                    recordPlayer.reset();
                                    recordPlayer.setDataSource(wavFileName);
                                    recordPlayer.prepare();
                                    recordPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        if (sentence.hasStars){
                            // Only sentences that show stars are sent for scoring. The result
                            // arrives in ScoreResultHandler, after the wait for it is posted, so
                            // a quick score is not overwritten.
                            new AudioScoreRequest(sentence.content, pcmName, wavFileName, unitInfo._id, "pcm", new ScoreResultHandler());
                        }
                    }

                }
            });

            // The countdown covers the whole recording window. Its onFinish stops the recorder if
            // Stop was not pressed first.
            // Stop leaves the previous countdown running; cancel it so its finish does not stop
            // this new recording.
            if (recordTimer != null)
                recordTimer.cancel();
            // Ticks every second across countdownSeconds, e.g. 4 seconds gives 4000 ms.
            recordTimer = new RecordCountdownTimer(countdownSeconds * 1000, 1000);
            recordTimer.start();
            recorder.setCallback(null);
        }
    }

    /**
     * Plays just the sentence's span of the original audio at the chosen speed, from idle only.
     */
    public class PlayOriginalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (state != 0) return;
            playOriginalButton.setImageResource(R.drawable.ic_icon_audio1_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            state = 4;
            // The player is reset and prepared again on every play, because a player stopped by
            // Stop cannot be started again until it is prepared.
            originalPlayer.pause();
            try{
                originalPlayer.reset();
                originalPlayer.setDataSource(audioDir + sentence.audioUrl);
                originalPlayer.prepare();
                // Playback speed can only be set from API level 23; below that the audio plays at
                // normal speed whatever speedTenths is.
                if (Build.VERSION.SDK_INT >= 23){
                    PlaybackParams params = originalPlayer.getPlaybackParams();
                    if (Math.abs(params.getSpeed() - (float)speedTenths / 10.0f) > 0.01){
                        originalPlayer.setPlaybackParams(originalPlayer.getPlaybackParams().setSpeed((float)speedTenths / 10.0f));
                    }
                }
                // Starts at the sentence's own offset inside the file, in milliseconds.
                originalPlayer.seekTo((int) (startSeconds * 1000));
                originalPlayer.start();
                // Timer length is the span scaled by speed, e.g. 3.4 seconds at speedTenths 8
                // gives 34000 / 8 = 4250 ms, after which the player is paused.
                playbackTimer = new PlaybackTimer((int) ((endSeconds - startSeconds) * 10000 / speedTenths), 150);
                playbackTimer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stop acts differently in each state: it ends original playback, ends recording playback, or
     * stops the recorder; in idle or state 2 it does nothing.
     */
    public class StopClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Cancelling the playback timer stops its later pause from acting on a new playback.
            if (state == 4 && originalPlayer != null){
                playbackTimer.cancel();
                originalPlayer.stop();
                state = 0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playOriginalButton.setImageResource(R.drawable.ic_icon_audio1);
            }else if (state == 3){
                if (recordPlayer != null){
                    state = 0;
                    recordPlayer.stop();
                    recordPlayer.reset();
                    recordButton.setImageResource(R.drawable.ic_record);
                    playOriginalButton.setImageResource(R.drawable.ic_icon_audio1);
                    playRecordButton.setImageResource(R.drawable.ic_playrecord);
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                    String resultStr = String.format(Locale.CHINESE,"点击录音，%d秒后自动结束", countdownSeconds);
                    recordText.setText(resultStr);
                }
            }else if (state == 1){
                if (recorder != null){
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // Nulling the recorder makes the countdown's ticks and finish skip it.
                    recorder = null;
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                }
            }
        }
    }

    /**
     * Replays the saved WAV for this sentence from idle; with no file, the tap does nothing.
     */
    public class PlayRecordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only idle allows playback, so a recording is never played over the original audio.
            if (state != 0) return;

            String recordedFIleName = getAudioPath(3);
            if (!ViewUtils.fileExists(recordedFIleName))    return;
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            try {
                state = 3;
                recordPlayer.reset();
                recordPlayer.setDataSource(recordedFIleName);
                recordPlayer.prepare();
                recordPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a score result to the views: hides the progress bar and re-enables the record icon
     * in every case.
     */
    public class ScoreResultHandler implements AudioScoreRequest.ScoreCallback {

        @Override
        public void onScore(int errno, String scoreStr, int score_self, String score_msg) {
            if (SentenceRecordDialog.this.dialog == null)                    return;
            if (SentenceRecordDialog.this.dialog.getWindow() == null) return;

            // A failed score (errno other than 0) has no number: its message is shown instead.
            score = errno == 0 ? Double.parseDouble(scoreStr) : -1;
            // On failure the text shows only the message; on success it shows the score in bold
            // blue followed by the message.
            scoreProgress.setVisibility(View.GONE);
            recordButton.setImageResource(R.drawable.ic_record);
            scoreText.setText(errno != 0 ? score_msg : Html.fromHtml("得分：<font color=\"blue\"><b>" + scoreStr + "</b></font>——" + score_msg));
            // Each star needs a score strictly above its threshold, e.g. 75 lights two stars, 30
            // lights none, and a failed score of -1 lights none.
            if (score > 30){
                star1.setImageResource(R.drawable.ic_star_on2);
            }else {
                star1.setImageResource(R.drawable.ic_star_off);
            }
            if (score > 60){
                star2.setImageResource(R.drawable.ic_star_on2);
            }else {
                star2.setImageResource(R.drawable.ic_star_off);
            }
            if (score > 80){
                star3.setImageResource(R.drawable.ic_star_on2);
            }else {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        }
    }

    /**
     * Counts down the recording window, updating the prompt each second and stopping the recorder
     * when it runs out.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the window, used to reject tick values outside 0 to that count.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (SentenceRecordDialog.this.dialog == null)                    return;
            if (SentenceRecordDialog.this.dialog.getWindow() == null) return;
            if (recorder == null) return;
            if (state != 1)    return;

            // Truncates remaining milliseconds, e.g. 3999 shows as 3 seconds.
            int seconds = (int)(millisUntilFinished / 1000);
            if (seconds < 0 || seconds > totalSeconds)  return;
            String resultStr = String.format(Locale.CHINESE,"录音中，点击停止或%d秒后结束", seconds);
            recordText.setText(resultStr);
        }

        @Override
        public void onFinish() {
            if (SentenceRecordDialog.this.dialog == null)                    return;
            if (SentenceRecordDialog.this.dialog.getWindow() == null) return;
            // A null recorder means Stop already ended this recording, so the finish has nothing
            // to stop.
            if (recorder != null){
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Bounds playback of the original audio to the sentence's span, pausing the player when the
     * time is up.
     */
    public class PlaybackTimer extends CountDownTimer{
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (SentenceRecordDialog.this.dialog == null)                    return;
            if (SentenceRecordDialog.this.dialog.getWindow() == null) return;
            // Pausing only in state 4 leaves any playback of the recording, or a recording, that
            // began later untouched.
            if (originalPlayer == null) return;
            if (state != 4) return;
            originalPlayer.pause();
            state = 0;
            stopButton.setImageResource(R.drawable.ic_stop_u);
            playOriginalButton.setImageResource(R.drawable.ic_icon_audio1);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Its text update runs only in state 1, while original playback runs in state 4.
            if (dialog == null) return;
            if (dialog.getWindow() == null) return;
            if (state != 1) return;

            String resultStr = String.format(Locale.CHINESE,"录音中，点击停止或%d秒后结束", millisUntilFinished / 1000);
            recordText.setText(resultStr);
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
        }
    }
}
