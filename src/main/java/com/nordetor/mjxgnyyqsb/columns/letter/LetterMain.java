/*
 * Shows one lesson entry at a time from the shared chapter list: an image or brush-stroke video,
 * an optional word video, the word, its meaning and phonetic, and two audio buttons. onViewCreated
 * prepares the audio and image folders, the two MediaPlayers, the view references and the
 * Letter.data bytes, wires the buttons, and then calls showWord for the selected entry.
 * AudioClickListener either plays a stored clip directly or first plays a spelled-out sequence
 * built from per-letter slices of Letter.data. While that sequence plays, TypingTimer highlights
 * the letters, and a PlayCompletedCallback plays the word audio afterwards. The next button first
 * switches the same entry into a recording stage, where RecordClickListener asks for microphone
 * permission, starts the recorder and lets RecordCountdownTimer stop it. The flags playEnabled,
 * pendingCallback, recordState and lastAudioId are shared by the listeners and timers and are
 * reset by showWord.
 */
package com.nordetor.mjxgnyyqsb.columns.letter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;
import com.nordetor.mjxgnyyqsb.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.ResourceTables;
import app.consent.WordUploadTask;
import book.model.BookGlobals;
import book.model.Lesson;
import app.textbook.ui.letter.RecordPlaybackActivity;
import app.textbook.ui.letter.PlayRecordListener;
import app.textbook.ui.letter.PlayFileRunnable;
import app.textbook.ui.letter.LetterRecordCallback;

/**
 * Its inner listeners and timers are non-static, so they read and write this fragment's fields
 * directly; every field is public because helper classes outside this file receive the fragment as
 * a parameter.
 */
public class LetterMain extends ImagePreviewFragment {

    /**
     * Holds the list object that BookGlobals.chapters referred to when the fragment was
     * constructed; showWord bounds every index against its current size.
     */
    public final ArrayList<Lesson> wordList = BookGlobals.chapters;
    /**
     * Position of the entry on screen, assigned only in showWord; the prev and next buttons step
     * from it and compare it with 0 and size minus one to choose their labels.
     */
    public int currentIndex;
    public MediaPlayer audioPlayer;
    /**
     * Highlight timer for a spelled sequence; a new one is made per playback and canceled by
     * showWord and onDestroyView so it stops restyling the word text.
     */
    public TypingTimer typingTimer;
    /**
     * Set just before a letter sequence is posted; audioPlayer's completion listener runs it so
     * the word audio follows the letters, and the callback clears it first so the word audio's own
     * completion does not run it again.
     */
    public PlayCompletedCallback pendingCallback;

    /**
     * False while a spelled sequence is in progress, which makes AudioClickListener ignore taps;
     * the completion callback and showWord set it back to true.
     */
    public boolean playEnabled;
    /**
     * Both flags are reread from the "YSMJFiles" preferences in showWord, with a default of true
     * when no value is stored.
     */
    public boolean soundEnabled;
    public boolean wordAnimate;
    /**
     * View id of the audio button tapped last; the player listeners look it up to set icon level 0
     * when a clip is prepared and 1 when it completes.
     */
    public int lastAudioId;
    public TextView titleView, wordEnView, cnWordView, phoneticView;
    public Button prevButton, nextButton;
    public LinearLayout spellLayout;
    public TextView recordHintView, scoreView, commentView;
    public ImageView wordImage, audioButton0, audioButton1, playButton, recordButton, playVideoButton, playVideoButton2;
    public FrameLayout videoFrame2;
    public CustomVideoView brushVideo, wordVideo;
    public RelativeLayout recordLayout, playRecordLayout;
    public String audioDir, imageDir;
    public Lesson currentWord;
    public MediaPlayer recordPlayer;
    public boolean recorded;
    /**
     * 0 means idle and ready to record, and 1 means a recording tap was accepted; permission
     * denial and the "继续" branch of the next button put it back to 0.
     */
    public int recordState;
    /**
     * Whole content of Letter.data, or null when it could not be read; null disables the
     * spelled-letters path.
     */
    public byte[] letterData;
    /**
     * Length of a recording in seconds for the current entry, set when the recording stage opens
     * and used for the hint text and the countdown.
     */
    public int recordSeconds;
    public RecordCountdownTimer recordTimer;
    public AudioRecorder recorder;
    /**
     * When true, ScoreCallback also restores the record hint, the record icon and the play-button
     * level after a score arrives.
     */
    public boolean autoSaveRecord;

    /**
     * Does nothing when wordAnimate is off; otherwise it turns wordImage one full turn around its
     * vertical axis over 2000 ms, with the camera distance raised first so the 3D rotation is
     * drawn with less perspective distortion.
     */
    public static void flipWordImage(LetterMain mp) {
        if(mp.wordAnimate) {
            mp.wordImage.setCameraDistance(60000);
            ObjectAnimator flip = ObjectAnimator.ofFloat(mp.wordImage, "rotationY",  0, 360);
            flip.setDuration(2000);
            flip.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every resource below is released and its field set to null, which the listeners and
        // timers check before using a player or the recorder.
        destroyed = true;
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        if (recordPlayer != null) {
            if (recordPlayer.isPlaying()) {
                recordPlayer.stop();
            }
            recordPlayer.release();
            recordPlayer = null;
        }
        if (typingTimer != null) {
            typingTimer.cancel();
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The label is set before the layout is inflated, so it is already in place when the base
        // class handles the view.
        label = "LetterMain";
        return inflater.inflate(R.layout.fragment_lettermain, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Chinese title reads "Fun letter learning".
        activity.setTitleText(MainApp.currentBook.selectHint,"趣学字母");
        // The path is built from the current book index; for example, index 3 gives filesDir +
        // "/book3/audio/".
        audioDir = MainApp.filesDir + "/book" +
                MainApp.currentBook.curBookIndex + "/audio/";
        File audioDirFile = new File(audioDir);
        if (!audioDirFile.exists()) {
            // If a folder cannot be created, setup stops here: no players, listeners or views are
            // set up and showWord is not called.
            if (!audioDirFile.mkdirs()) {
                return;
            }
        }
        imageDir = MainApp.filesDir + "/book" +
                MainApp.currentBook.curBookIndex + "/img/";
        File imageDirFile = new File(imageDir);
        if (!imageDirFile.exists()) {
            if (!imageDirFile.mkdirs()) {
                return;
            }
        }

        // One player is reused for every clip; AudioClickListener and the completion callback call
        // reset before each setDataSource.
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The tapped button shows level 0 while its clip plays, and the completion
                // listener below sets it back to 1.
                View audio = rootView.findViewById(lastAudioId);
                if (audio instanceof ImageView) {
                    ((ImageView) audio).setImageLevel(0);
                }
            }
        });
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion does nothing while isPaused is set, leaving the icon and any pending
                // callback untouched.
                if(isPaused) {
                    return;
                }
                if (mp != null && rootView != null) {
                    View audio = rootView.findViewById(lastAudioId);
                    if (audio instanceof ImageView) {
                        ((ImageView) audio).setImageLevel(1);
                    }
                }
                // Completion of any clip on this player runs pendingCallback when one is set; this
                // is how a letter sequence is chained into the word audio.
                if(pendingCallback!= null) {
                    pendingCallback.onPlayCompleted();
                }
            }
        });
        // Plays back the user's own recording; its completion listener is installed each time the
        // recording stage opens.
        recordPlayer = new MediaPlayer();

        titleView = rootView.findViewById(R.id.tvTitle);
        wordEnView = rootView.findViewById(R.id.tvWorden);
        cnWordView = rootView.findViewById(R.id.tvWordcn);
        phoneticView = rootView.findViewById(R.id.tvPhonetic);
        audioButton0 = rootView.findViewById(R.id.ivAudio0);
        audioButton1 = rootView.findViewById(R.id.ivAudio1);
        wordImage = rootView.findViewById(R.id.ivWord);
        brushVideo = rootView.findViewById(R.id.vvBrush);
        wordVideo = rootView.findViewById(R.id.vvWord);
        playVideoButton = rootView.findViewById(R.id.ivPlayVideo);
        playVideoButton2 = rootView.findViewById(R.id.ivPlayVideo2);
        final ProgressBar pb1 = rootView.findViewById(R.id.pbLoading);
        final ProgressBar pb2 = rootView.findViewById(R.id.pbLoading2);
        FrameLayout videoFrame1 = rootView.findViewById(R.id.flVideo);
        videoFrame2 = rootView.findViewById(R.id.flVideo2);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        spellLayout = rootView.findViewById(R.id.llSpell);
        playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        recordLayout = rootView.findViewById(R.id.rlRecord);
        recordHintView = rootView.findViewById(R.id.tvRecordText);
        playButton = rootView.findViewById(R.id.ivPlayrecord);
        recordButton = rootView.findViewById(R.id.ivRecord);
        scoreView = rootView.findViewById(R.id.tvScore);
        commentView = rootView.findViewById(R.id.tvComment);

        // The cast needs videoFrame1's parent to be a LinearLayout, and both frames share this one
        // params object; with readCount 1000 the height is (1000 - 40) * 0.56 = 537.6, truncated
        // to 537.
        LinearLayout.LayoutParams vlp = (LinearLayout.LayoutParams) videoFrame1.getLayoutParams();
        double height = (MainApp.readCount - 40) * 0.56;
        vlp.height = (int) height;
        videoFrame1.setLayoutParams(vlp);
        videoFrame2.setLayoutParams(vlp);
        brushVideo.setProgressVisibility(pb1, View.GONE);
        wordVideo.setProgressVisibility(pb2, View.GONE);
        brushVideo.attachMediaController();
        wordVideo.attachMediaController();

        // data stays null unless the file exists, is non-empty and the read returns at least one
        // byte; an IOException also leaves it null.
        String letterFileName = MainApp.filesDir + "/Letter.data";
        File letterFile = new File(letterFileName);
        byte[] data = null;
        if (letterFile.exists()) {
            try {
                FileInputStream in = new FileInputStream(letterFile);
                try {
                    if (in.getChannel().size() != 0) {
                        // For a file stream, available() gives the bytes remaining, so the buffer
                        // is sized to the whole file before the single read.
                        data = new byte[in.available()];
                        int read = in.read(data);
                        if (read <= 0) {
                            data = null;
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                data = null;
            }
        }
        letterData = data;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                // Goes to the letter-word list destination with no arguments.
                activity.navController.navigate(R.id.id_letterwords, null, null);
            }
        });

        // The menu icon's listener only plays the click sound.
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new BackMenuListener());

        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Has no visible effect when the word-animation preference is off.
                flipWordImage(LetterMain.this);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label chooses the action: "返回" (Back), shown at index 0, leaves for
                // the list, and "上一个" (Previous) shows the entry before the current one.
                if (prevButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords, null, null);
                } else if (prevButton.getText().toString().equals("上一个")) {
                    showWord(currentIndex - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label drives a three-way switch: "继续" (Continue) opens the recording stage
                // for the same entry, "下一个" (Next) advances, and "返回" (Back) on the last entry
                // leaves for the list.
                if (nextButton.getText().toString().equals("继续")) {
                    // Videos are paused, and any earlier playback, countdown and recorder are
                    // stopped and released, so the recording stage starts from an idle state.
                    brushVideo.pause();
                    wordVideo.pause();
                    if (recordPlayer != null) {
                        if (recordPlayer.isPlaying()) {
                            recordPlayer.stop();
                        }
                        recordPlayer.reset();
                    }
                    if (recordTimer != null) {
                        recordTimer.cancel();
                        recordTimer = null;
                    }
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                    // Hides the word video and shows the spelling and recording layout; the next
                    // button now becomes the real navigation button.
                    videoFrame2.setVisibility(View.GONE);
                    spellLayout.setVisibility(View.VISIBLE);
                    if (currentIndex == wordList.size() - 1) {
                        nextButton.setText("返回");
                    } else {
                        nextButton.setText("下一个");
                    }
                    // Uses integer division: a 5-letter word gives 2 + 0 = 2 seconds, a
                    // 12-character word gives 3, and a 25-character word gives 4.
                    recordSeconds = 2 + (currentWord.word).length()/12;
                    // The hint reads "Tap to record, it ends automatically after N seconds".
                    String line2 = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                    recordHintView.setText(line2);
                    scoreView.setText("");
                    commentView.setText("");
                    recordButton.setImageResource(R.drawable.ic_record);
                    // Resets to 0 so RecordClickListener accepts the next tap.
                    recordState = 0;
                    // The path is keyed by user id and lessonTag; RecordPermissionCallback passes
                    // the recorder the same path without the ".wav" suffix.
                    final String audioFileName = MainApp.filesDir + "/book" +
                            MainApp.currentBook.curBookIndex + "/audio/" +
                            MainApp.settings.userId + "_" + currentWord.lessonTag + ".wav";
                    File audioFile = new File(audioFileName);
                    // Level 1 shows that a non-empty recording already exists for this entry;
                    // level 0 shows that none does.
                    if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                        playButton.setImageLevel(1);
                    } else {
                        playButton.setImageLevel(0);
                    }
                    playButton.setTag(audioFileName);
                    // New listeners are made each time this stage opens, so they capture this
                    // entry's file name and hint text.
                    playRecordLayout.setOnClickListener(new PlayRecordListener(LetterMain.this, audioFileName));
                    RecordClickListener listener = new RecordClickListener();
                    recordLayout.setOnClickListener(listener);
                    recordPlayer.setOnCompletionListener(new RecordPlaybackActivity(LetterMain.this, line2));
                } else if (nextButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords, null, null);
                } else if (nextButton.getText().toString().equals("下一个")) {
                    showWord(currentIndex + 1);
                }
            }
        });

        // An out-of-range selectedIndex makes showWord return at once, leaving the screen
        // unfilled.
        showWord(BookGlobals.selectedIndex);
    }

    public final void showWord(int index) {
        // Out-of-range requests are ignored; for example, index -1 or size returns before any
        // state changes.
        if(index < 0 || index > wordList.size() -1) {
            return;
        }
        // Everything still running for the previous entry is stopped first: the highlight timer,
        // the clip, the countdown, the recorder and the recording playback.
        if (typingTimer != null) {
            typingTimer.cancel();
        }
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (recordPlayer != null && recordPlayer.isPlaying()) {
            recordPlayer.stop();
        }
        // Puts the screen back in the viewing stage, with the spell layout hidden and the word
        // video frame visible.
        videoFrame2.setVisibility(View.VISIBLE);
        spellLayout.setVisibility(View.GONE);
        currentIndex = index;
        currentWord = wordList.get(index);
        // Clears any block left by a letter sequence that was cut short by this switch.
        playEnabled = true;
        // Preferences are reread for each entry, so a changed setting takes effect on the next
        // entry shown.
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        soundEnabled = sharedPreferences.getBoolean("AbdcLetterSound", true);
        wordAnimate = sharedPreferences.getBoolean("AbdcWordAnimate", true);
        int totalWords = wordList.size();
        // The title reads "Memorize words (item n/total)", 1-based: index 0 of 26 gives "第1/26个".
        String line0 = String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, totalWords);
        titleView.setText(line0);
        Lesson item = currentWord;
        // The brush video is used only for single-character words at lessonLevel 0; every other
        // entry shows the static image.
        if (item.lessonLevel == 0 && item.word.length() == 1) {
            brushVideo.setVisibility(View.VISIBLE);
            wordImage.setVisibility(View.GONE);
            brushVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if(isPaused) {
                        return;
                    }
                    playVideoButton.setVisibility(View.VISIBLE);
                }
            });
            // Prepares without looping, starts and then pauses at once, so nothing plays until
            // playVideoButton is tapped.
            brushVideo.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    brushVideo.start();
                    brushVideo.requestFocus();
                    brushVideo.pause();
                }
            });
            // On a playback error, the file at the video path is deleted if it is a regular file,
            // and the player is reset.
            brushVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    File file = new File(brushVideo.videoPath);
                    if (file.isFile() && file.exists()) {
                        file.delete();
                    }
                    mediaPlayer.reset();
                    return false;
                }
            });
            // The cached copy is named cacheDir + bookIndex + "_" + lessonExtra; if it is missing
            // or empty, the URL (with "&filename=" appended) is streamed through the proxy cache
            // instead, and nothing is loaded when the URL or the name is empty.
            String videoPath = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + currentWord.lessonExtra;
            File videoFile = new File(videoPath);
            if (!videoFile.exists() || !videoFile.isFile() || videoFile.length() <= 0) {
                String videoUrl = currentWord.lessonUrl;
                String videoFileName = currentWord.lessonExtra;
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(videoFileName)) {
                    videoPath = MainApp.getProxyCache().getProxyUrl(videoUrl + "&filename=" + videoFileName);
                    playVideoButton.setVisibility(View.VISIBLE);
                    brushVideo.setVideoPath(videoPath);
                }
            } else {
                playVideoButton.setVisibility(View.VISIBLE);
                brushVideo.setVideoPath(videoPath);
            }
            // Tapping starts the video and hides the button; the completion listener shows it
            // again unless playback is paused.
            playVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    brushVideo.start();
                    playVideoButton.setVisibility(View.GONE);
                }
            });
        } else {
            brushVideo.setVisibility(View.GONE);
            wordImage.setVisibility(View.VISIBLE);
            playVideoButton.setVisibility(View.GONE);
            // A non-empty local file is decoded directly; otherwise BitmapDownloadTask runs on
            // WordUploadTask.THREAD_POOL with the image URL and this target path, and the image is
            // set when the bitmap arrives.
            String imageFileName = imageDir + currentWord.imageFile;
            File file = new File(imageFileName);
            if (file.exists() && file.isFile() && file.length() > 0) {
                wordImage.setImageBitmap(BitmapFactory.decodeFile(imageFileName));
            } else {
                new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        wordImage.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(WordUploadTask.THREAD_POOL, currentWord.imageUrl, imageFileName);
            }
        }
        // The second video frame is shown only when the entry names a video file; loading, caching
        // and error handling follow the same pattern as the brush video.
        if (!TextUtils.isEmpty(currentWord.videoFile)) {
            videoFrame2.setVisibility(View.VISIBLE);
            wordVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if(isPaused) {
                        return;
                    }
                    playVideoButton2.setVisibility(View.VISIBLE);
                }
            });
            wordVideo.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    wordVideo.start();
                    wordVideo.requestFocus();
                    wordVideo.pause();
                }
            });
            wordVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    File file = new File(wordVideo.videoPath);
                    if (file.isFile() && file.exists()) {
                        file.delete();
                    }
                    mediaPlayer.reset();
                    return false;
                }
            });
            String videoPath = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + currentWord.videoFile;
            File videoFile = new File(videoPath);
            if (!videoFile.exists() || !videoFile.isFile() || videoFile.length() <= 0) {
                String videoUrl = currentWord.videoUrl;
                String videoFileName = currentWord.videoFile;
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(videoFileName)) {
                    videoPath = MainApp.getProxyCache().getProxyUrl(videoUrl + "&filename=" + videoFileName);
                    playVideoButton2.setVisibility(View.VISIBLE);
                    wordVideo.setVideoPath(videoPath);
                }
            } else {
                playVideoButton2.setVisibility(View.VISIBLE);
                wordVideo.setVideoPath(videoPath);
            }
            playVideoButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideoButton2.setVisibility(View.GONE);
                    wordVideo.start();
                }
            });
        } else {
            videoFrame2.setVisibility(View.GONE);
        }
        wordEnView.setText(currentWord.word);
        String cn = currentWord.meaning;
        // Parts of the meaning are separated by "|" and each one goes on its own line; for
        // example, "苹果|苹果树" shows as two lines, and any other HTML in the text is rendered too.
        cnWordView.setText(Html.fromHtml(cn.replace("|", "<br>")));
        phoneticView.setText(currentWord.phonetic);
        // One listener serves both buttons; it tells them apart by view id.
        AudioClickListener audioClickListener = new AudioClickListener();
        if (!TextUtils.isEmpty(currentWord.audioName)) {
            audioButton0.setImageLevel(1);
            audioButton0.setOnClickListener(audioClickListener);
            audioButton0.setEnabled(true);
            String audioFileName = audioDir + currentWord.audioName;
            File file = new File(audioFileName);
            // The tag holds a local path only when that file exists and is non-empty; otherwise it
            // stays null and the listener plays nothing, even though the button is enabled.
            audioButton0.setTag(null);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audioButton0.setTag(audioFileName);
            }
        } else {
            audioButton0.setImageLevel(0);
            audioButton0.setEnabled(false);
        }
        if (!TextUtils.isEmpty(currentWord.exampleAudio)) {
            audioButton1.setImageLevel(1);
            audioButton1.setOnClickListener(audioClickListener);
            audioButton1.setEnabled(true);
            String audioFileName = audioDir + currentWord.exampleAudio;
            File file = new File(audioFileName);
            audioButton1.setTag(null);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audioButton1.setTag(audioFileName);
            }
        } else {
            audioButton1.setImageLevel(0);
            audioButton1.setEnabled(false);
        }
        // Plays the word audio on its own when the entry has one, and otherwise the example audio;
        // both go through the listener's usual checks.
        if (audioButton0.isEnabled()) {
            audioClickListener.onClick(audioButton0);
        } else if (audioButton1.isEnabled()) {
            audioClickListener.onClick(audioButton1);
        }
        // At the first entry the previous button reads "返回" (Back) instead of "上一个" (Previous).
        if (currentIndex == 0) {
            prevButton.setText("返回");
        } else {
            prevButton.setText("上一个");
        }
        // While the spell layout is hidden, the next button reads "继续" (Continue); otherwise it
        // reads "返回" (Back) on the last entry and "下一个" (Next) elsewhere.
        if (spellLayout.getVisibility() == View.GONE) {
            nextButton.setText("继续");
        } else {
            if (currentIndex == wordList.size() - 1) {
                nextButton.setText("返回");
            } else {
                nextButton.setText("下一个");
            }
        }
    }

    /**
     * Listener for the menu icon; a tap plays only the activity's click sound.
     */
    public class BackMenuListener implements View.OnClickListener {

        public BackMenuListener() {
        }

        @Override
        public void onClick(View view) {
            activity.playClickSound();
        }
    }

    /**
     * Plays the clip named in the tapped button's tag, optionally preceded by the word spelled
     * letter by letter from the Letter.data clips.
     */
    public class AudioClickListener implements View.OnClickListener {
        public AudioClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored after the player is released and while a letter sequence is still
            // running.
            if(audioPlayer == null)
                return;
            if(!playEnabled)
                return;
            // Stops a clip that is still playing and puts its icon back to level 1 before the new
            // clip is chosen.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
                View audio = rootView.findViewById(lastAudioId);
                if (audio instanceof ImageView) {
                    ((ImageView) audio).setImageLevel(1);
                }
            }
            lastAudioId = view.getId();
            final String tag = (String) view.getTag();
            // A null tag means the local file was missing, and the tap does nothing.
            if (tag != null && tag.length() >= 3) {
                if (view.getId() == R.id.ivAudio1 || view.getId() == R.id.ivAudio0) {
                    flipWordImage(LetterMain.this);
                    // The letters are spelled only when sound is enabled, Letter.data is loaded
                    // and the word shown has more than one character; in every other case the clip
                    // plays directly.
                    if (soundEnabled && letterData != null && wordEnView.getText().toString().length() > 1) {
                        // ivAudio1 selects clip set 0 and ivAudio0 selects clip set 1.
                        final int index = view.getId() == R.id.ivAudio1 ? 0 : 1;
                        playEnabled = false;
                        String word = wordEnView.getText().toString();
                        PlayCompletedCallback callback = new PlayCompletedCallback() {
                            @Override
                            public void onPlayCompleted() {
                                // Clearing pendingCallback first stops the word clip's own
                                // completion from calling this again and replaying the clip.
                                pendingCallback = null;
                                playEnabled = true;
                                if(audioPlayer != null) {
                                    try {
                                        audioPlayer.reset();
                                        audioPlayer.setDataSource(tag);
                                        audioPlayer.prepare();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    audioPlayer.start();
                                }
                            }
                        };
                        // The timer runs for the word's character count times the interval, plus
                        // 100 ms; for example, "cat" on ivAudio0 gives 3 * 700 + 100 = 2200 ms,
                        // with a tick every 700 ms.
                        int timerInterval = index == 0 ? 1100:700;
                        typingTimer = new TypingTimer(word.length() * timerInterval + 100, timerInterval);
                        pendingCallback = callback;
                        // Anything other than A-Z is removed and the rest is uppercased, so letter
                        // - 'A' stays between 0 and 25; for example, "ice-cream" becomes
                        // "ICECREAM".
                        String letters = word.replaceAll("[^a-zA-Z]","").toUpperCase();
                        // The letter clips are copied into this buffer one after another, and
                        // offset counts the bytes written so far.
                        byte[] temp = new byte[320000];
                        char[] chars = letters.toCharArray();
                        typingTimer.start();
                        int offset = 0;
                        // Join the sound clip of each letter from Letter.data; the last letter uses the ending variant
                        for (int i = 0; i < chars.length; i++) {
                            char letter = chars[i];
                            // Each clip set has two rows of 26 entries, and the last letter uses
                            // the second row; for "cat" on ivAudio0, C gives row 2 and entry 54,
                            // and T gives row 3 and entry 97.
                            int realIndex = index * 2 + (i == chars.length-1 ? 1 : 0);
                            // A letter's clip spans from its own table entry up to the next entry,
                            // so entry 54 covers bytes sampleOffsets[54] to sampleOffsets[55] of
                            // letterData.
                            int start  = ResourceTables.sampleOffsets[26 * realIndex + letter - 'A'];
                            int end = ResourceTables.sampleOffsets[26 * realIndex + letter - 'A' + 1];
                            System.arraycopy(letterData, start, temp, offset, end - start);
                            offset += end - start;
                        }
                        try {
                            // Only the first offset bytes go to TempLetter, which is then posted
                            // to this thread's looper with PlayFileRunnable and the callback.
                            File temporary = new File(MainApp.filesDir + "/TempLetter");
                            temporary.deleteOnExit();
                            FileOutputStream tempFile = new FileOutputStream(temporary);
                            try {
                                tempFile.write(temp, 0,offset);
                            } finally {
                                tempFile.close();
                            }

                            Handler handler = new Handler();
                            handler.post(new PlayFileRunnable(LetterMain.this, temporary, callback));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the write fails, the callback runs at once, so the word clip
                            // still plays and taps are enabled again.
                            callback.onPlayCompleted();
                        }
                    } else {
                        // Direct path: it clears any pending chain and then resets, sets the
                        // source, prepares synchronously and starts; if prepare fails, it returns
                        // without playing.
                        pendingCallback = null;
                        playEnabled = true;
                        if(audioPlayer != null) {
                            try {
                                audioPlayer.reset();
                                audioPlayer.setDataSource(tag);
                                audioPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                            audioPlayer.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Highlights the spelled word one character per tick, so the highlight moves along with the
     * letter clips.
     */
    public class TypingTimer extends CountDownTimer {
        public int charIndex = 0;
        public TypingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // The text is read back as a plain string, which drops the previous tick's spans, so
            // only one character is styled at a time.
            String word = wordEnView.getText().toString();
            SpannableString ss = new SpannableString(word);
            for (int i = 0; i < word.length(); i++) {
                // When charIndex is past the last character, no span is applied and the word shows
                // unstyled.
                if(i == charIndex) {
                    ForegroundColorSpan styleSpan = new ForegroundColorSpan(Color.GREEN);
                    ss.setSpan(styleSpan, i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
                    ss.setSpan(sizeSpan, i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            wordEnView.setText(ss);
            charIndex ++;
        }

        @Override
        public void onFinish() {
            // While the screen is paused the finish step is skipped, leaving the last highlight in
            // place.
            if(isPaused) {
                return;
            }
            // Rewriting the text as a plain string removes the remaining highlight.
            String word = wordEnView.getText().toString();
            wordEnView.setText(word);
        }
    }

    /**
     * Run once the letter sequence has finished; the implementation in AudioClickListener then
     * plays the word clip.
     */
    public interface PlayCompletedCallback {
        void onPlayCompleted();
    }

    /**
     * Starts one recording for the current entry, but only from the idle record state.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final LetterMain outer = LetterMain.this;

        public RecordClickListener() {
        }

        @Override
        public void onClick(View view) {
            // A tap made while a request or recording is in progress is ignored.
            if (recordState != 0) {
                return;
            }
            // The state is set before the permission request, so taps made while the system prompt
            // is open are ignored.
            recordState = 1;
            // Request code 9 is the code the callback below checks for.
            activity.requestPermissions(9, new RecordPermissionCallback(), "android.permission.RECORD_AUDIO");
        }

        /**
         * Handles the permission answer: if it is refused, recording is reset; if it is granted,
         * the recorder and its countdown are started.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            public RecordPermissionCallback() {
            }

            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    // An empty result or a refusal returns to idle and shows "No recording
                    // permission, cannot record."
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        getOuter().recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The play button goes to level 0 and the record icon switches while the new
                    // recording is made.
                    getOuter().playButton.setImageLevel(0);
                    getOuter().recordButton.setImageResource(R.drawable.ic_record_u);
                    String tempName = MainApp.settings.userId + "_" + getOuter().currentWord.lessonTag;
                    String filePathName = MainApp.filesDir + "/book" +
                            MainApp.currentBook.curBookIndex + "/audio/" + tempName;
                    // The recorder is taken from AudioRecorder.Holder.INSTANCE only when the field
                    // is null, since showWord, the next button and RecordCountdownTimer null it
                    // after releasing or stopping it.
                    if (getOuter().recorder == null) {
                        getOuter().recorder = AudioRecorder.Holder.INSTANCE;
                    }
                    getOuter().recorder.start(filePathName, new LetterRecordCallback(RecordClickListener.this, filePathName, tempName));
                    // Counts down recordSeconds in one-second steps; its onFinish stops the
                    // recorder.
                    getOuter().recordTimer = getOuter().new RecordCountdownTimer(getOuter().recordSeconds * 1000, 1000);
                    getOuter().recordTimer.start();
                    getOuter().recorder.setCallback(null);
                }
            }
        }

        final LetterMain getOuter() {
            return LetterMain.this;
        }
    }

    /**
     * Shows a pronunciation score, but only if it is for the entry that is still on screen.
     */
    public class ScoreCallback implements AudioScoreRequest.ScoreCallback {
        public final int wordIndex;

        /**
         * wordIndex is compared with currentWord.lessonTag when the result arrives.
         */
        public ScoreCallback(int wordIndex) {
            this.wordIndex = wordIndex;
        }

        @Override
        public void onScore(int hotIndex, String score, int precision, String comment) {
            // Results that arrive after the activity finishes, or while isPaused is set, are
            // ignored.
            if (activity.isFinishing() || isPaused) {
                return;
            }
            // A score for an entry the user has already left is dropped; for example, a result for
            // tag 12 that arrives after moving to tag 13 is ignored.
            if (wordIndex != currentWord.lessonTag) {
                return;
            }
            // The score label reads "Score: " followed by the score string as received.
            String s1 = String.format(Locale.CHINESE, "得分：%s", score);
            scoreView.setText(s1);
            commentView.setText(comment);
            // recorded is set before the autoSaveRecord check, so it is true for every accepted
            // score.
            recorded = true;
            if (autoSaveRecord) {
                String line2 = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHintView.setText(line2);
                recordButton.setImageResource(R.drawable.ic_record);
                refreshImageLevel(playButton);
            }
        }
    }

    /**
     * Drives the recording hint once a second and stops the recorder when time runs out.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The total is in whole seconds; for example, 3000 ms gives 3.
            totalSeconds = (int) (millisInFuture/1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks are skipped while the activity is finishing, while the screen is paused, or
            // after the recorder has been released.
            if (activity.isFinishing() || isPaused) {
                return;
            }
            if (recorder == null) {
                return;
            }
            if (recordState == 1) {
                // Integer division rounds down, so 2999 ms left is shown as 2 seconds; the hint
                // reads "Ends in N seconds".
                int seconds = (int) (millisUntilFinished / 1000);
                if (seconds >= 0 && seconds <= totalSeconds) {
                    String s4 = String.format(Locale.CHINESE, "%d秒后结束", seconds);
                    recordHintView.setText(s4);
                }
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || isPaused) {
                return;
            }
            // An IllegalStateException from stop is caught and logged, and the field is always
            // nulled, so showWord and onDestroyView skip releasing it again.
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }
}
