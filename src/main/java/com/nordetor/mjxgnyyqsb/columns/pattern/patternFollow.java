package com.nordetor.mjxgnyyqsb.columns.pattern;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import java.io.File;
import java.util.Locale;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.ImagePreviewFragment;
import app.textbook.ui.record.pattern.PatternFollowRecordTask;
import app.textbook.ui.record.pattern.PatternSettingsDialog;
import book.model.Note;

/**
 * Follow reading of the pattern's video: the video plays, then the user records the sentence, hears the
 * recording back and gets a score. Each full play of the video counts one repetition; a recording made before
 * the video has played through once is played back but not scored. state: 0 idle, 1 recording, 2 converting,
 * 3 playing the recording, 4 playing the video.
 */
public class patternFollow extends ImagePreviewFragment implements PatternSettingsDialog.Callback, PatternFollowDialogListener {
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    public Note currentPattern;
    public int state;
    /** Length of a recording in ms. */
    public int position;
    public VideoView videoView;
    public MediaPlayer player;
    public TextView captionEn;
    public TextView captionCn;
    public TextView recordLabel;
    public ImageView recordIcon;
    public TextView stopButton;
    public ImageView playIcon;
    public View waveView;
    public TextView durationText;
    public TextView scoreText;
    public ProgressBar progressBar;
    /** The repetitions of this sentence; scores name the repetition they were asked for. */
    public FollowPlayState followCallback = new FollowPlayState();
    public AudioRecorder recorder;
    public CountDownTimer recordTimer;
    public String audioDir;
    public int showTextMode;
    public int completeMode;
    public boolean originalSound;
    public boolean readTextContinue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "PatternFollow";
        return inflater.inflate(R.layout.fragment_patternfollow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentPattern = unitInfo.m_patternlist.get(unitInfo.StudyingIndex);
        activity.setTitleText(unitInfo.unitname, "跟读 " + currentPattern.noteKey);
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/pattern/";
        new File(audioDir).mkdirs();
        followCallback.sessionId = currentPattern.noteKey;
        position = (2 + currentPattern.noteKey.length() / 12) * 1000;

        SharedPreferences prefs = activity.getSharedPreferences("YSMJFiles", 0);
        showTextMode = prefs.getInt("PatternShowTextMode", 0);
        completeMode = prefs.getInt("PatternCompleteMode", 0);
        originalSound = prefs.getBoolean("PatternOriginalSound", true);
        readTextContinue = prefs.getBoolean("PatternReadTextContinue", true);

        videoView = rootView.findViewById(R.id.vvVideo);
        captionEn = rootView.findViewById(R.id.tvWorden);
        captionCn = rootView.findViewById(R.id.tvWordcn);
        recordLabel = rootView.findViewById(R.id.tvRecordText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        stopButton = rootView.findViewById(R.id.tvPlayrecordText);
        playIcon = rootView.findViewById(R.id.ivPlayrecord);
        waveView = rootView.findViewById(R.id.vWave);
        durationText = rootView.findViewById(R.id.tvDuration);
        scoreText = rootView.findViewById(R.id.tvScore);
        progressBar = rootView.findViewById(R.id.pbProgress);
        captionEn.setText(currentPattern.noteKey);
        captionCn.setText(currentPattern.noteText);
        showCaptions();

        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped) return;
                state = 0;
                waveView.setVisibility(View.INVISIBLE);
                stopButton.setText("播放录音");
                playIcon.setImageLevel(1);
                // 循环: the next repetition starts with the video again
                if (completeMode == 1) playVideo();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                float volume = originalSound ? 1f : 0f;
                mp.setVolume(volume, volume);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped) return;
                state = 0;
                followCallback.count++;
                durationText.setText(String.format(Locale.CHINESE, "第%d遍", followCallback.count));
                if (readTextContinue) new FollowRecordListener().onClick(recordIcon);
            }
        });
        rootView.findViewById(R.id.rlRecord).setOnClickListener(new FollowRecordListener());
        rootView.findViewById(R.id.rlPlayRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == 3) {
                    player.stop();
                    state = 0;
                    stopButton.setText("播放录音");
                    playIcon.setImageLevel(1);
                } else if (state == 0 && new File(recordPath() + ".wav").length() > 0) {
                    try {
                        player.reset();
                        player.setDataSource(recordPath() + ".wav");
                        player.prepare();
                        player.start();
                        state = 3;
                        stopButton.setText("点击停止");
                        playIcon.setImageLevel(0);
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        rootView.findViewById(R.id.btPlayVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == 0) playVideo();
            }
        });
        rootView.findViewById(R.id.btSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PatternSettingsDialog settings = new PatternSettingsDialog(activity, patternFollow.this, showTextMode,
                        originalSound, readTextContinue, completeMode);
                settings.dialog.setContentView(settings.view);
                settings.dialog.show();
            }
        });
        playVideo();
    }

    public String recordPath() {
        return audioDir + MainApp.settings.userId + "_f" + currentPattern.noteKind;
    }

    /** Plays the cached video, or streams it through the proxy cache while it is not cached yet. */
    public void playVideo() {
        String path = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + currentPattern.noteTarget;
        File file = new File(path);
        if (!file.exists() || file.length() <= 0) {
            if (TextUtils.isEmpty(currentPattern.noteHint)) return;
            path = MainApp.getProxyCache().getProxyUrl(currentPattern.noteHint);
        }
        state = 4;
        videoView.setVideoPath(path);
        videoView.start();
    }

    public void showCaptions() {
        captionEn.setVisibility(showTextMode == 2 ? View.GONE : View.VISIBLE);
        captionCn.setVisibility(showTextMode == 1 ? View.GONE : View.VISIBLE);
    }

    public void updateProgress(int max, int progress) {
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    @Override
    public void onSettingsChanged(int ok, int showTextMode, boolean originalSound, boolean readTextContinue, int completeMode) {
        if (ok == 0) return;
        this.showTextMode = showTextMode;
        this.originalSound = originalSound;
        this.readTextContinue = readTextContinue;
        this.completeMode = completeMode;
        showCaptions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopped = true;
        videoView.stopPlayback();
        if (recordTimer != null) recordTimer.cancel();
        if (recorder != null) recorder.release();
        player.release();
    }

    /** One repetition: count is the number of times the video has played through, sessionId the sentence scored. */
    public static class FollowPlayState {
        public int count;
        public String sessionId;
    }

    /** Starts a recording as long as the sentence takes, or stops the one running. */
    public class FollowRecordListener implements View.OnClickListener, BaseActivity.PermissionCallback {
        public final patternFollow outer = patternFollow.this;

        @Override
        public void onClick(View v) {
            if (state == 1) {
                recordTimer.onFinish();
                recordTimer.cancel();
            } else if (state == 0 || state == 4) {
                activity.requestPermissions(9, this, Manifest.permission.RECORD_AUDIO);
            }
        }

        @Override
        public void onPermissionResult(int requestCode, int[] grantResults) {
            if (requestCode != 9 || stopped) return;
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                return;
            }
            if (videoView.isPlaying()) videoView.pause();
            state = 1;
            recordLabel.setText("正在录音，点击停止");
            recordIcon.setImageLevel(0);
            updateProgress(position, 0);
            recorder = AudioRecorder.Holder.INSTANCE;
            recorder.start(recordPath(), new PatternFollowRecordTask(this, recordPath(), followCallback,
                    MainApp.settings.userId + "_f" + currentPattern.noteKind));
            recorder.setCallback(null);
            recordTimer = new CountDownTimer(position, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!stopped) updateProgress(position, (int) (position - millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    if (recorder == null) return;
                    recorder.stop();
                    recorder = null;
                }
            }.start();
        }
    }

    public class FollowRecordCallback implements AudioScoreRequest.ScoreCallback {
        public final FollowPlayState repetition;

        public FollowRecordCallback(FollowPlayState repetition) {
            this.repetition = repetition;
        }

        @Override
        public void onScore(int errorCode, String score, int stars, String comment) {
            if (stopped) return;
            if (errorCode == 0) {
                scoreText.setText(String.format(Locale.CHINESE, "第%d遍得分：%s %s", repetition.count, score, comment));
            } else {
                scoreText.setText(comment);
            }
        }
    }
}
