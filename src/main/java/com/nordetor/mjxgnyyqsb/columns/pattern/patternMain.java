/*
 * Shows one sentence pattern of the selected unit, chosen by unitInfo.StudyingIndex, with its
 * text, translation, notes, image and reference audio, and lets the user record and hear their own
 * reading with a score. onViewCreated resolves each file under audioDir, downloads what is
 * missing, and wires the listeners. The inner listeners share recordState (0 idle, 1 recording, 3
 * playing): a tap to play or record does nothing unless it is 0. The completion listener, the
 * playback failure path and a refused permission set it back to 0. Prev/next taps change
 * StudyingIndex and navigate to the same destination to rebuild the screen for the new pattern.
 */
package com.nordetor.mjxgnyyqsb.columns.pattern;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.BitmapDownloadTask;
import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Note;
import app.textbook.ui.record.pattern.PatternPlayRecordTask;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class patternMain extends ImagePreviewFragment {

    /**
     * Read once, when the fragment is constructed. The prev/next buttons change StudyingIndex on
     * this same object before navigating, so the rebuilt screen picks up the new index.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    public Note currentPattern;
    public AudioRecorder recorder;
    public MediaPlayer mediaPlayer;
    /**
     * Values used here are 0 idle, 1 recording and 3 playing. Both click listeners return at once
     * unless it is 0, so playback and recording never overlap through them.
     */
    public int recordState;
    public TextView scoreText;
    public TextView commentText;
    public ImageView recordIcon;
    public TextView recordText;
    public ImageView audioIcon;
    public ImageView playRecordIcon;
    public ImageView wordImage;
    public int recordSeconds;
    public RecordCountdownTimer countdownTimer;

    public String audioDir;

    /**
     * Id of the view whose playback last started. It is set only after prepare succeeds, and
     * decides which icon is restored when playback stops, completes or fails.
     */
    public int lastClickedId;
    /**
     * This flag and scoreReceived are each set by one path and read by the other, so the record
     * prompt comes back only once both the playback and the score have happened. Neither is set
     * back to false in this class.
     */
    public boolean recordFinished;
    public boolean scoreReceived;

    /**
     * Releasing and nulling the player, recorder and timer makes the null checks in the completion
     * listener, PlayClickListener, onTick and onFinish return early for any late callback.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        released = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "PatternMain";
        return inflater.inflate(R.layout.fragment_patternmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // List.get throws IndexOutOfBoundsException if StudyingIndex is outside m_patternlist, so
        // callers must keep the index in range before navigating here.
        currentPattern = unitInfo.m_patternlist.get(unitInfo.StudyingIndex);

        activity.setTitleText(unitInfo.unitname, currentPattern.noteKey);

        // 记录单元内已学内容
        SharedPreferences.Editor studiedEditor = activity.getSharedPreferences("YSMJFiles", Activity.MODE_PRIVATE).edit();
        // The key is built from activity.drawerLayoutRef, the position of the home tile that opened
        // this column, where HomeFragment reads it back. Each pattern opened overwrites the same
        // key.
        String keyItemStudied = new StringBuilder("ItemStudied").append(activity.drawerLayoutRef).toString();
        String valueItemStudied = new StringBuilder("您学习了句型 ").append(currentPattern.noteKey).toString();
        studiedEditor.putString(keyItemStudied, valueItemStudied);
        studiedEditor.apply();

        // Reference audio, image and the user's recording share this per-book folder. For
        // curBookIndex 3 it is filesDir + "/book3/pattern/".
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/pattern/";
        File dirFile = new File(audioDir);
        if (!dirFile.exists()) {
            if (!dirFile.mkdirs()) {
                // If the folder cannot be created, the screen keeps its inflated layout but no
                // views are filled and no listeners are set.
                return;
            }
        }

        TextView wordenView = rootView.findViewById(R.id.tvWorden);
        TextView wordcnView = rootView.findViewById(R.id.tvWordcn);

        audioIcon = rootView.findViewById(R.id.ivAudio0);

        wordImage = rootView.findViewById(R.id.ivWord);

        TextView tvnotes = rootView.findViewById(R.id.tvnotes);

        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);

        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecordText);
        RelativeLayout playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);

        Button preButton = rootView.findViewById(R.id.btPre);
        Button nxtButton = rootView.findViewById(R.id.btNxt);

        // 录音时长，规则是根据朗读内容的长度，加2秒。
        recordSeconds = 2 + currentPattern.noteKey.length() / 12;
        String waitStringTemp = "点击录音，%d秒后自动结束";
        String waitString = String.format(Locale.CHINESE, waitStringTemp, recordSeconds);
        recordText.setText(waitString);

        // One MediaPlayer is reused for both the reference audio and the user's recording. Every
        // playback goes through reset, setDataSource and prepare in PlayClickListener.
        recordState = 0;// 未在处理
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer ml) {
                // Completion is ignored while isPaused is set; the score and countdown callbacks
                // use the same check.
                if (isPaused) {
                    return;
                }
                if (mediaPlayer != null) {
                    // reset returns the player to its idle state so the next setDataSource call is
                    // accepted.
                    mediaPlayer.reset();

                    recordState = 0;
                    recordIcon.setImageResource(R.drawable.ic_record);
                    // Only the icon of the clip that just finished is restored: the pause icon for
                    // reference audio, or the recording icon's level through refreshImageLevel.
                    if (lastClickedId == R.id.ivAudio0) {
                        audioIcon.setImageResource(R.drawable.ic_playdd);
                    } else if (lastClickedId == R.id.ivPlayrecord ||
                            lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                        refreshImageLevel(playRecordIcon);
                    }

                    recordFinished = true;
                    if (scoreReceived) {
                        recordText.setText(waitString);
                    }
                }
            }
        });

        wordenView.setText(currentPattern.noteKey);
        wordcnView.setText(currentPattern.noteText);

        PlayClickListener playClick = new PlayClickListener();

        // The view tag carries the playable path. While the audio is being downloaded, the tag
        // holds noteId instead. It switches to the path, and playback starts automatically, only
        // when the download reports the expected path.
        final String audioPath;
        if (!TextUtils.isEmpty(currentPattern.noteTitle)) {
            audioIcon.setImageResource(R.drawable.ic_playdd);
            audioIcon.setOnClickListener(playClick);
            audioIcon.setEnabled(true);

            audioPath = audioDir + currentPattern.noteTitle;
            File audioFile = new File(audioPath);
            if (audioFile.exists() && audioFile.length() > 0) {
                audioIcon.setTag(audioPath);
                playClick.onClick(audioIcon);// 模拟点击以播放
            } else {
                audioIcon.setTag(currentPattern.noteId);
                new FileDownloadTask(new FileDownloadTask.DownloadListener() {
                    @Override
                    public void onResult(String path) {
                        // Results for any other path leave the tag and playback untouched.
                        if (path.equals(audioPath)) {
                            audioIcon.setTag(audioPath);
                            playClick.onClick(audioIcon);// 模拟点击以播放
                        }
                    }

                    @Override
                    public void onProgress(Integer... values) {
                    }
                }).executeOnExecutor(WordUploadTask.THREAD_POOL, currentPattern.noteId, audioPath);
            }
        } else {
            // A pattern without noteTitle has no reference audio, so the button is shown greyed
            // and disabled.
            audioIcon.setImageResource(R.drawable.ic_playdd_u);
            audioIcon.setEnabled(false);
        }

        // The image file is named by noteDate and downloaded from noteRemark when it is absent or
        // empty. The decoded bitmap is set directly when the file is cached.
        final String imagePath = audioDir + currentPattern.noteDate;
        File imageFile = new File(imagePath);
        if (imageFile.exists() && imageFile.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            wordImage.setImageBitmap(bitmap);
        } else {
            new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    wordImage.setImageBitmap(bitmap);
                }
            }, true).executeOnExecutor(WordUploadTask.THREAD_POOL, currentPattern.noteRemark, imagePath);
        }

        if (!TextUtils.isEmpty(currentPattern.noteTarget)) {
            // For curBookIndex 3 and noteTarget "x", the file is cacheDir + "3_x". It is fetched
            // from noteHint, and the listener ignores the result, so this only warms the cache.
            final String path = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + currentPattern.noteTarget;
            File dirFile1 = new File(path);
            if (!dirFile1.exists() || dirFile1.length() <= 0) {
                new FileDownloadTask(new FileDownloadTask.DownloadListener() {
                    @Override
                    public void onResult(String path) {
                    }

                    @Override
                    public void onProgress(Integer... values) {
                    }
                }).executeOnExecutor(WordUploadTask.THREAD_POOL, currentPattern.noteHint, path);
            }
        }

        if (TextUtils.isEmpty(currentPattern.noteTag)) {
            tvnotes.setVisibility(View.GONE);
        } else {
            tvnotes.setVisibility(View.VISIBLE);
            tvnotes.setText(Html.fromHtml(currentPattern.noteTag));
        }


        // The user's recording for this pattern, such as audioDir + "u1_5.wav" for userId u1 and
        // noteKind 5. The record callback builds the same userId_noteKind title.
        String wavPath = audioDir + MainApp.settings.userId + "_" + currentPattern.noteKind + ".wav";
        File wavFile = new File(wavPath);
        if (wavFile.exists() && wavFile.isFile() && wavFile.length() > 0) {
            // Level 1 marks that a non-empty recording exists and can be played. Level 0 marks
            // that there is nothing to play yet.
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordIcon.setImageLevel(0);
        }
        // The path is tagged on both views, but only the layout gets the click listener. A tap
        // therefore arrives with the layout's id, rlPlayRecord, which is one of the ids the icon
        // logic checks.
        playRecordLayout.setTag(wavPath);
        playRecordIcon.setTag(wavPath);
        playRecordLayout.setOnClickListener(playClick);

        recordLayout.setOnClickListener(new RecordClickListener());

        // A tap on the image goes through the same listener as the audio button, so it is also
        // ignored while recordState is not 0.
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClick.onClick(audioIcon);// 点图片等同于点听磅
            }
        });

        if (unitInfo.StudyingIndex == 0) {
            preButton.setVisibility(View.INVISIBLE);// 隐藏
        } else {
            preButton.setVisibility(View.VISIBLE);
        }
        String nextString;
        // The label follows the same rule as the next-button handler in PrevNextClickListener:
        // "继续" when both noteTarget and noteHint are set, otherwise "返回列表" on the last pattern and
        // "下一个" before it. The two must be changed together.
        if (TextUtils.isEmpty(currentPattern.noteTarget) || TextUtils.isEmpty(currentPattern.noteHint)) {
            int patternIndex = unitInfo.m_patternlist.size();
            if (unitInfo.StudyingIndex == patternIndex - 1) {
                nextString="返回列表";
            } else {
                nextString="下一个";
            }
        } else {
            nextString="继续";
        }
        nxtButton.setText(nextString);

        PrevNextClickListener prevNextClickListener = new PrevNextClickListener();
        preButton.setOnClickListener(prevNextClickListener);
        nxtButton.setOnClickListener(prevNextClickListener);
    }

    /**
     * Each move changes StudyingIndex and then navigates to a destination. Re-entering
     * id_patternmain builds a fresh screen for the new index, while the last pattern returns to
     * the list.
     */
    public class PrevNextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btPre) {
                // Guards the lower bound even though the button is hidden at index 0.
                if (unitInfo.StudyingIndex > 0) {
                    activity.playClickSound();
                    unitInfo.StudyingIndex = unitInfo.StudyingIndex - 1;
                    activity.navController.navigate(R.id.id_patternmain, null, null);
                }
            }
            if (v.getId() == R.id.btNxt) {
                activity.playClickSound();
                // A pattern that has both follow-up fields opens the follow screen without
                // changing StudyingIndex.
                if (!TextUtils.isEmpty(currentPattern.noteTarget) && !TextUtils.isEmpty(currentPattern.noteHint)) {
                    activity.navController.navigate(R.id.id_patternfollow, null, null);
                } else {
                    int patternIndex = unitInfo.m_patternlist.size();
                    if (unitInfo.StudyingIndex == patternIndex - 1) {
                        activity.navController.navigate(R.id.id_patternlist, null, null);
                    } else {
                        unitInfo.StudyingIndex = unitInfo.StudyingIndex + 1;
                        activity.navController.navigate(R.id.id_patternmain, null, null);
                    }
                }
            }
        }
    }

    /**
     * Plays the file named by the tapped view's tag. The method first claims recordState 3, then
     * stops any current clip and restores its icon, then prepares the new file. It marks the new
     * source and starts the player. It is also called directly to start playback automatically.
     */
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            if (recordState != 0) {
                return;
            }

            final String path = (String) v.getTag();
            if (path == null) {
                return;
            }

            recordState = 3;// 正在播放

            // Stopping first keeps the previous clip's icon from being left in its playing state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();

                if (lastClickedId == R.id.ivAudio0) {
                    audioIcon.setImageResource(R.drawable.ic_playdd);
                } else if (lastClickedId == R.id.ivPlayrecord ||
                        lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                    refreshImageLevel(playRecordIcon);
                }
            }

            // If preparation fails, the icons, the record prompt and recordState 0 are restored so
            // the screen is usable again. lastClickedId still names the previous clip.
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordIcon.setImageResource(R.drawable.ic_record);
                if (lastClickedId == R.id.ivAudio0) {
                    audioIcon.setImageResource(R.drawable.ic_playdd);
                } else if (lastClickedId == R.id.ivPlayrecord ||
                        lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                    refreshImageLevel(playRecordIcon);
                }

                recordFinished = true;

                recordState = 0;
                String finalWaitStringTemp = "点击录音，%d秒后自动结束";
                String waitString = String.format(Locale.CHINESE, finalWaitStringTemp, recordSeconds);
                recordText.setText(waitString);
                return;
            }

            lastClickedId = v.getId();
            if (lastClickedId == R.id.ivAudio0) {
                // Spins the image one full turn around Y over 2000 ms as the reference audio
                // starts. The large camera distance limits the perspective stretch during the
                // turn.
                wordImage.setCameraDistance(60000);
                ObjectAnimator animator = ObjectAnimator.ofFloat(wordImage, "rotationY", 0.0f, 360f);
                animator.setDuration(2000);
                animator.start();

                audioIcon.setImageResource(R.drawable.ic_pausedd);
                refreshImageLevel(playRecordIcon);
            } else if (lastClickedId == R.id.ivPlayrecord ||
                    lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                // Level 0 shows the recording icon as playing. The completion listener restores it
                // through refreshImageLevel.
                playRecordIcon.setImageLevel(0);
                audioIcon.setImageResource(R.drawable.ic_playdd);
            }

            mediaPlayer.start();
        }
    }

    /**
     * The listener sets recordState to 1 before asking for the microphone, so taps while the
     * permission prompt is open are ignored. A refusal sets it back to 0.
     */
    public class RecordClickListener implements View.OnClickListener {
        /**
         * Exposes the fragment to PatternPlayRecordTask, which receives this listener when
         * recording starts.
         */
        public final patternMain outer = patternMain.this;

        @Override
        public void onClick(View v) {
            if (recordState != 0) {
                return;
            }

            recordState = 1;// 正在录音

            // Request code 9 is matched again in the callback below. Results with another code are
            // ignored and leave recordState at 1.
            activity.requestPermissions(9, new RecordClickListener.PermissionResultCallback(), Manifest.permission.RECORD_AUDIO);
        }

        public class PermissionResultCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    // Permission counts as granted only if the result array is non-empty and its
                    // first entry is granted.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        playRecordIcon.setImageLevel(0);
                        recordIcon.setImageResource(R.drawable.ic_record_u);

                        String title = MainApp.settings.userId + "_" + currentPattern.noteKind;
                        String path = new StringBuilder().append(audioDir).append(title).toString();

                        if (recorder == null) {
                            // The recorder is a shared instance. onDestroyView and onFinish set
                            // the field to null, so it is fetched again here.
                            recorder = AudioRecorder.Holder.INSTANCE;
                        }
                        // 开始录音
                        recorder.start(path, new PatternPlayRecordTask(RecordClickListener.this, path, title));

                        // 创建一个总时长为 recordSeconds 秒、间隔为 1 秒的倒计时对象
                        countdownTimer = new RecordCountdownTimer(recordSeconds * 1000, 1000);
                        countdownTimer.start();

                        recorder.setCallback(null);
                    } else {
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Shows the score and the comment sentence. If playback has already set recordFinished, it
     * also restores the idle record prompt, the record icon and the recording icon's level.
     */
    public class ScoreListener implements AudioScoreRequest.ScoreCallback {

        @Override
        public void onScore(int errcode, String score, int rank, String sentence) {
            // The score can arrive after the screen is left, so views are updated only while the
            // activity is not finishing and isPaused is false.
            if (activity.isFinishing() || isPaused) {
                return;
            }
            String labelTemp = "得分：%s";
            String label = String.format(Locale.CHINESE, labelTemp, score);
            scoreText.setText(label);
            commentText.setText(sentence);

            scoreReceived = true;
            if (recordFinished) {
                String waitStringTemp = "点击录音，%d秒后自动结束";
                String waitString = String.format(Locale.CHINESE, waitStringTemp, recordSeconds);
                recordText.setText(waitString);

                recordIcon.setImageResource(R.drawable.ic_record);
                refreshImageLevel(playRecordIcon);
            }
        }
    }

    // 自定义倒计时类
    public class RecordCountdownTimer extends CountDownTimer {
        // 用于保存设置的总时长，单位为秒
        public final int totalSeconds;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // For 4000 ms this is 4, the upper bound that onTick accepts for the seconds it shows.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onFinish() {
            // 倒计时结束时的操作
            if (activity.isFinishing() || isPaused) {
                return;
            }
            // A stop that throws IllegalStateException is logged and not rethrown. The field is
            // nulled either way, so a late tick sees no recorder and returns.
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 倒计时过程中的更新操作
            if (activity.isFinishing() || isPaused) {
                return;
            }
            if (recorder == null) {
                return;
            }
            // The countdown text is shown only while recording. Remaining milliseconds are
            // truncated, so 3999 ms shows "3秒后结束".
            if (recordState == 1) {
                // 获取剩余秒数
                int secondsRemaining = (int) (millisUntilFinished / 1000);
                // 检查剩余秒数是否在有效范围内
                if (secondsRemaining >= 0 && secondsRemaining <= totalSeconds) {
                    String waitStringTemp = "%d秒后结束";
                    String waitString = String.format(Locale.CHINESE, waitStringTemp, secondsRemaining);
                    recordText.setText(waitString);
                }
            }
        }
    }
}
