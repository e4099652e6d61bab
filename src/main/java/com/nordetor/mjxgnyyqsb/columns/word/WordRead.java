/*
 * Runs the pronunciation-practice screen for one word of the selected unit. It shows the word,
 * meaning and phonetic, plays the book's word and example audio, records the learner for a time
 * based on word length, and shows the score delivered to ScoreResultListener. The field
 * recordState is shared by the record and playback listeners (0 idle, 1 recording, 3 playing), and
 * each listener ignores taps unless it is 0. A better score updates the current Lesson, then
 * updateScores recomputes the unit totals and stars. Moving between words changes
 * unitInfo.StudyingIndex and navigates again, so each word's view is rebuilt in onViewCreated.
 */
package com.nordetor.mjxgnyyqsb.columns.word;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Lesson;
import app.ui.word.audio.WordRecordTask;
import app.ui.word.audio.WordSettingsDialog;
import app.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment for reading practice; the view fields are bound in onViewCreated and then shared by the
 * inner listener classes declared below.
 */
public class WordRead extends ImagePreviewFragment {
    /**
     * Both final fields are captured when the fragment instance is created, so the fragment keeps
     * working on the unit that was selected at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    public final ArrayList<Lesson> wordList = unitInfo.m_wordlist;
    public TextView englishText;      // 文本框
    public ImageView audioImage0, audioImage1;
    public ImageView recordIcon, playRecordIcon;
    public TextView recordTextView;
    public TextView scoreText, commentText;
    public Lesson currentWord;

    public MediaPlayer mediaPlayer;      // 音频播放器
    public AudioRecorder audioRecorder;        //录音管理器
    /**
     * Set when playback finishes or fails to prepare; a score that arrives while it is set also
     * restores the record icon and hint text.
     */
    public boolean countdownPending;
    /**
     * Set once a score result has been shown; a later playback completion then restores the record
     * hint text.
     */
    public boolean scored;
    public RecordCountdownTimer countDownTimer;
    /**
     * 0 means idle, 1 means a recording was requested or is running, and 3 means playback was
     * started; play and record clicks are ignored unless it is 0.
     */
    public int recordState;

    /**
     * Id of the view that started the latest successful playback, used to restore that control's
     * icon when playback ends or the next prepare fails.
     */
    public int lastClickedId;
    /**
     * Recording length in seconds, set per word in onViewCreated and reused by the countdown timer
     * and the hint texts.
     */
    public int recordSeconds;
    public LinearLayout scoreLayout, historyScoreLayout, shieldLayout;
    public TextView historyScoreText;
    public ImageView star1, star2, star3, shield1, shield2, shield3, shield4, shield5;
    public Button previousButton;
    public Button nextButton;
    /**
     * Tag returned by the last addWord call; onDataReceived drops replies that carry a different
     * tag.
     */
    public String pendingRequestTag;

    /**
     * Releases the player, recorder and timer and clears the references; callbacks that test these
     * fields for null then do nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        released = true;
        if (mediaPlayer != null) {
            // The player is stopped only if it is playing, then released in either case.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        label = "WordRead";
        return inflater.inflate(R.layout.fragment_wordread, container, false);
    }


    /**
     * Recomputes the unit aggregates from every word in the list, then sets the three star icons
     * for the current word. Each Lesson is read as four score fields (lessonFlag, lessonWeight,
     * lessonStatus, lessonPage), each paired with a star field (lessonScore, starCount,
     * lessonIndex, lessonOrder). A star value above 2 counts as right, and a part with a negative
     * score is left out of the wrong count.
     */
    public void updateScores() {
        // Units with a negative id, such as the word book (-100), keep their stored totals and the
        // star icons are not refreshed.
        if (unitInfo._id < 0) return;

        int rightwordcount = 0, wrongwordcount = 0, rightcount = 0;
        double readtotal = 0, writetotal = 0, usetotal = 0;
        int readscore = 0, writescore = 0, usescore = 0;
        // Two questions per word are taken out of m_questionCount to get the count for the last
        // two parts, e.g. 10 words and 35 questions leave usecount 15.
        int halftotal = unitInfo.wordcount * 2;
        for (int i = 0; i < unitInfo.m_wordlist.size(); i++) {
            Lesson word = unitInfo.m_wordlist.get(i);

            // A word is done when its first two scores are above 2 and each of the last two is
            // above 2 or exactly -1.
            if (word.lessonFlag > 2 && word.lessonWeight > 2
                    && (word.lessonStatus == -1 || word.lessonStatus > 2)
                    && (word.lessonPage == -1 || word.lessonPage > 2)) rightwordcount++;

            // Negative scores add nothing to the totals; the last two parts are summed into one
            // total.
            if (word.lessonFlag > 0) readtotal += word.lessonFlag;
            if (word.lessonWeight > 0) writetotal += word.lessonWeight;
            if (word.lessonStatus > 0) usetotal += word.lessonStatus;
            if (word.lessonPage > 0) usetotal += word.lessonPage;

            // Up to four right answers per word; the count is divided by m_questionCount for the
            // right rate.
            if (word.lessonScore > 2) rightcount++;
            if (word.starCount > 2) rightcount++;
            if (word.lessonIndex > 2) rightcount++;
            if (word.lessonOrder > 2) rightcount++;

            // Counts each part whose score is zero or more but whose stars are below 3.
            if (word.lessonFlag >= 0 && word.lessonScore < 3) wrongwordcount++;
            if (word.lessonWeight >= 0 && word.starCount < 3) wrongwordcount++;
            if (word.lessonStatus >= 0 && word.lessonIndex < 3) wrongwordcount++;
            if (word.lessonPage >= 0 && word.lessonOrder < 3) wrongwordcount++;
        }
        unitInfo.donecount = rightwordcount;

        if (unitInfo.wordcount > 0) {
            // Scores are stored times ten, so the average is divided by 10 again and truncated,
            // e.g. readtotal 850 over 10 words gives 8.
            readscore = (int) (readtotal / unitInfo.wordcount / 10);
            writescore = (int) (writetotal / unitInfo.wordcount / 10);
        }
        int usecount = (unitInfo.m_questionCount - halftotal);
        // When usecount is zero or negative, usescore stays 0.
        if (usecount > 0) {
            usescore = (int) (usetotal / usecount / 10);
        }
        unitInfo.readscore = readscore;
        unitInfo.writescore = writescore;
        unitInfo.usescore = usescore;
        unitInfo.wordwrongcount = wrongwordcount;

        DecimalFormat df = new DecimalFormat("0.0");
        // Percentage with one decimal, e.g. 27 right out of 40 questions gives "67.5%".
        unitInfo.wordrightrate = df.format(rightcount * 100.0 / unitInfo.m_questionCount) + "%";

        //显示星标
        if (currentWord.lessonScore >= 3) star1.setImageResource(R.drawable.ic_star_on);
        else star1.setImageResource(R.drawable.ic_star_off);
        if (currentWord.starCount >= 3) star2.setImageResource(R.drawable.ic_star_on);
        else star2.setImageResource(R.drawable.ic_star_off);
        // When both of the last two star fields are -1, the third star is lit only if the first
        // two stars are; otherwise any star field from 0 to 2 turns it off.
        if ((currentWord.lessonIndex == -1) && (currentWord.lessonOrder == -1)) {
            if (currentWord.lessonScore >= 3 && currentWord.starCount >= 3)
                star3.setImageResource(R.drawable.ic_star_on);
            else star3.setImageResource(R.drawable.ic_star_off);
        } else {
            if ((currentWord.lessonIndex >= 0) && (currentWord.lessonIndex < 3))
                star3.setImageResource(R.drawable.ic_star_off);
            else if ((currentWord.lessonOrder >= 0) && (currentWord.lessonOrder < 3))
                star3.setImageResource(R.drawable.ic_star_off);
            else star3.setImageResource(R.drawable.ic_star_on);
        }
    }

    /**
     * Builds the whole screen for the word at unitInfo.StudyingIndex: it binds the views, wires
     * the listeners, sets which audio buttons are enabled, and auto-plays in session state 1.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        activity.setTitleText(MainApp.currentBook.selectHint, MainApp.currentBook.emptyHint);
        // An index past the end wraps to the first word before it is used to pick currentWord.
        if (unitInfo.StudyingIndex >= wordList.size())  unitInfo.StudyingIndex = 0;

        // Each view gets its own player, released in onDestroyView.
        mediaPlayer = new MediaPlayer();

        // 文本框和按钮
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        englishText = rootView.findViewById(R.id.tvWorden);
        TextView chineseText = rootView.findViewById(R.id.tvWordcn);
        TextView phoneticText = rootView.findViewById(R.id.tvPhonetic);
        audioImage0 = rootView.findViewById(R.id.ivAudio0);
        audioImage1 = rootView.findViewById(R.id.ivAudio1);

        previousButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        TextView playRecordText = rootView.findViewById(R.id.tvPlayrecordText);
        recordTextView = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);

        historyScoreLayout = rootView.findViewById(R.id.llHisScore);
        historyScoreText = rootView.findViewById(R.id.tvHisScore);
        TextView wordfrom = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout starLayout = rootView.findViewById(R.id.llStar);
        star1 = rootView.findViewById(R.id.ivStar1);
        star2 = rootView.findViewById(R.id.ivStar2);
        star3 = rootView.findViewById(R.id.ivStar3);
        currentWord = wordList.get(unitInfo.StudyingIndex);
        // Replaces the hint title set at the start with the unit name and the current word.
        activity.setTitleText(unitInfo.unitname, currentWord.word);

        AudioPlayClickListener audioPlayClickListener = new AudioPlayClickListener();


        NavClickListener pre_nxt_listener = new NavClickListener();

        View backButton = rootView.findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordmain, null, null);
            }
        });
        View menuButton = rootView.findViewById(R.id.ivMenu);
        menuButton.setOnClickListener(new ToolbarMenuClickListener());

        int wordcount = unitInfo.wordcount;
        String htstr = "读音（第%d/%d个）";
        if (unitInfo._id == -100) htstr = "单词本-" + htstr;
        // Shows the 1-based position, e.g. index 4 of 12 words gives "读音（第5/12个）", with a
        // word-book prefix when _id is -100.
        tvTitle.setText(String.format(Locale.CHINESE, htstr, unitInfo.StudyingIndex + 1, wordcount));
        // The previous button is hidden on the first word.
        if (unitInfo.StudyingIndex == 0) previousButton.setVisibility(View.INVISIBLE);
        else previousButton.setVisibility(View.VISIBLE);
        // In session state 1 the next button reads next or end, and end appears on the last word.
        // Other states show continue, and NavClickListener chooses its route by matching these
        // exact labels.
        if (MainApp.settings.sessionState == 1) {
            if (unitInfo.StudyingIndex == wordcount - 1) nextButton.setText("结束");
            else nextButton.setText("下一个");
        } else nextButton.setText("继续");
        previousButton.setOnClickListener(pre_nxt_listener);
        nextButton.setOnClickListener(pre_nxt_listener);

        Button addWordButton = rootView.findViewById(R.id.btAddword);
        // The word book shows a remove label and icon, other units an add label; both send the
        // same addWord request below.
        if (unitInfo._id == -100) {
            addWordButton.setText("移出单词本");
            Drawable mainicon = getResources().getDrawable(R.drawable.ic_remove_word);
            mainicon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, mainicon, null, null);
        } else {
            addWordButton.setText("加入单词本");
            Drawable mainicon = getResources().getDrawable(R.drawable.ic_add_word);
            mainicon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, mainicon, null, null);
        }
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive lessonTag are sent; request code 72 is the one
                // onDataReceived handles, and the returned tag is kept to match the reply.
                if (currentWord.lessonTag > 0) {
                    WordUploadTask myWordTask = new WordUploadTask(activity);
                    pendingRequestTag = myWordTask.addWord(String.valueOf(72), "0", String.valueOf(currentWord.lessonTag), String.valueOf(unitInfo._id), String.valueOf(MainApp.currentBook.curBookIndex));
                }
            }
        });

        englishText.setText(currentWord.word);

        // The meaning uses "|" as a line separator, turned into <br> for Html.fromHtml, e.g. "a|b"
        // shows a and b on two lines.
        String mywords = currentWord.meaning.replace("|", "<br>");
        chineseText.setText(Html.fromHtml(mywords));
        phoneticText.setText(currentWord.phonetic);

        // Two seconds plus one per 12 characters, with integer division: an 8-letter word gets 2
        // and a 30-character phrase gets 4.
        recordSeconds = 2 + currentWord.word.length() / 12;
        String ksluyin = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordTextView.setText(ksluyin);
        // The word book hides the stars and the history score; other units show the stars and
        // recompute the scores.
        if (unitInfo._id == -100) {
            starLayout.setVisibility(View.GONE);
            historyScoreLayout.setVisibility(View.GONE);
            wordfrom.setVisibility(View.INVISIBLE);
        } else {
            starLayout.setVisibility(View.VISIBLE);
            wordfrom.setVisibility(View.GONE);

            // The best score is shown only once the word has stars; lessonFlag is stored times
            // ten, so 87 shows "8.7".
            if (currentWord.lessonScore > 0) {
                // 小数点格式化对象
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                String bfstr = decimalFormat.format(currentWord.lessonFlag / 10f);
                String mystr = "本人最高得分：%s";
                mystr = String.format(Locale.CHINESE, mystr, bfstr);
                historyScoreText.setText(mystr);

                historyScoreLayout.setVisibility(View.VISIBLE);
            } else historyScoreLayout.setVisibility(View.GONE);
            updateScores();
        }
        recordState = 0;

        //显示点读按钮
        String auFile = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + currentWord.audioName;
        File aufile = new File(auFile);
        if (aufile.exists() && aufile.isFile() && aufile.length() > 0) {//文件存在
            audioImage0.setTag(auFile);
            audioImage0.setImageLevel(1);
            audioImage0.setOnClickListener(audioPlayClickListener);
            audioImage0.setEnabled(true);
        } else {
            audioImage0.setImageLevel(0);
            audioImage0.setEnabled(false);
        }

        auFile = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + currentWord.exampleAudio;
        aufile = new File(auFile);
        if (aufile.exists() && aufile.isFile() && aufile.length() > 0) {//文件存在
            audioImage1.setTag(auFile);
            audioImage1.setImageLevel(1);
            audioImage1.setOnClickListener(audioPlayClickListener);
            audioImage1.setEnabled(true);
        } else {
            audioImage1.setImageLevel(0);
            audioImage1.setEnabled(false);
        }

        // Path of the learner's own recording, built from the user id and lessonTag with a .wav
        // ending; the icon level only shows whether that file exists yet.
        auFile = ViewUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book")
                .append(MainApp.currentBook.curBookIndex).append("/audio/")
                .append(MainApp.settings.userId).append("_"), currentWord.lessonTag, ".wav");
        aufile = new File(auFile);
        if (aufile.exists() && aufile.isFile() && aufile.length() > 0) {//文件存在
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordIcon.setImageLevel(0);
        }

        // All three playback controls carry the same path, so a tap on any of them plays the
        // recording.
        playRecordLayout.setTag(auFile);
        playRecordLayout.setOnClickListener(audioPlayClickListener);
        playRecordText.setTag(auFile);
        playRecordText.setOnClickListener(audioPlayClickListener);
        playRecordIcon.setOnClickListener(audioPlayClickListener);
        playRecordIcon.setTag(auFile);
        recordLayout.setOnClickListener(new RecordClickListener());

        // Playback end returns the screen to idle (recordState 0) and restores the icon of
        // whichever control started it. It does nothing when isPaused is set.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                if (isPaused) {
                    return;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    recordState = 0;
                    recordIcon.setImageResource(R.drawable.ic_record);
                    if (lastClickedId == R.id.ivAudio0) refreshImageLevel(audioImage0);
                    else if (lastClickedId == R.id.ivAudio1) refreshImageLevel(audioImage1);
                    else if (lastClickedId == R.id.ivPlayrecord
                            || lastClickedId == R.id.rlPlayRecord
                            || lastClickedId == R.id.tvPlayrecordText)
                        refreshImageLevel(playRecordIcon);

                    // Marks that playback is over, so a score that arrives later also restores the
                    // record controls.
                    countdownPending = true;
                    // If the score arrived first, the record hint text is restored here instead.
                    if (scored) {
                        recordTextView.setText(ksluyin);
                    }
                }
            }
        });
        // Shields and score stay hidden until a score result arrives.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);


        // In session state 1 the word audio plays on entry, or the example audio when the word
        // audio is missing.
        if (MainApp.settings.sessionState == 1) {
            if (audioImage0.isEnabled()) audioPlayClickListener.onClick(audioImage0);
            else if (audioImage1.isEnabled()) audioPlayClickListener.onClick(audioImage1);
        }

    }

    /**
     * Handles the reply to the add/remove request: only dataid 72 with the pending tag is used,
     * and a word value of "OK" counts as success and sets showHints.
     */
    @Override
    public void onDataReceived(int dataid, String tag, JSONArray datas, String word, byte[] imagedata) {
        if (dataid == 72) {
            if (!tag.equals(pendingRequestTag)) return;
            // The action text follows the mode: remove in the word book, add elsewhere.
            String actname = (unitInfo._id == -100) ? "移出" : "添加";
            String wordtxt = currentWord.word;
            String myttxt;
            if (word.equals("OK")) {
                MainApp.currentBook.showHints = true;
                myttxt = actname + "单词“" + wordtxt + "”成功。";
            } else {
                myttxt = "未能正确" + actname + "单词“" + wordtxt + "，请稍后再试。";
            }
            Toast.makeText(activity, myttxt, Toast.LENGTH_SHORT).show();
        }
    }

    // 录音评分回调
    public class ScoreResultListener implements AudioScoreRequest.ScoreCallback {

        /**
         * The score arrives as a decimal string. Times ten, it is compared with the stored best in
         * lessonFlag, so only a better attempt replaces the best, the stars and the upload. The
         * score and comment are shown even when error is nonzero; only the shields are hidden
         * then.
         */
        @Override
        public void onScore(int error, String score, int stars, String comment) {
            // Results that arrive after the activity is finishing, or while isPaused is set, are
            // discarded.
            if (activity.isFinishing() || isPaused) return;
            if (error == 0) {
                // E.g. "8.65" gives 86.5, which beats a stored 80 and is stored as 86 after
                // truncation.
                if (Double.parseDouble(score) * 10 > currentWord.lessonFlag) {    //更新得分
                    currentWord.lessonFlag = (int) (Double.parseDouble(score) * 10);
                    currentWord.lessonScore = stars;

                    // Only real units (non-negative id) upload, with request code 111 and the
                    // word's four part scores.
                    if (unitInfo._id >= 0) {    //上传分数
                        WordUploadTask myWordTask = new WordUploadTask(activity);
                        myWordTask.submitWordResult(String.valueOf(111),
                                String.valueOf(unitInfo.m_questionCount),
                                String.valueOf(currentWord.lessonTag),
                                String.valueOf(currentWord.chapterList.size() + 2),
                                String.valueOf(currentWord.lessonFlag),
                                String.valueOf(currentWord.lessonWeight),
                                String.valueOf(currentWord.lessonStatus),
                                String.valueOf(currentWord.lessonPage));
                    }
                    // Refreshes the unit totals and star icons after the current word changed.
                    updateScores();
                }
                // 小数点格式化对象
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                // The history line always shows the stored best, not this attempt's score.
                String bfstr = decimalFormat.format(currentWord.lessonFlag / 10f);
                String mystr = "本人最高得分：%s";
                mystr = String.format(Locale.CHINESE, mystr, bfstr);
                historyScoreText.setText(mystr);

                historyScoreLayout.setVisibility(View.VISIBLE);

                // The first stars shields out of five are filled, e.g. stars 3 fills shields one
                // to three and leaves four and five empty.
                if (stars >= 1) shield1.setImageResource(R.drawable.ic_shield_full_d);
                else shield1.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 2) shield2.setImageResource(R.drawable.ic_shield_full_d);
                else shield2.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 3) shield3.setImageResource(R.drawable.ic_shield_full_d);
                else shield3.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 4) shield4.setImageResource(R.drawable.ic_shield_full_d);
                else shield4.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 5) shield5.setImageResource(R.drawable.ic_shield_full_d);
                else shield5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            scoreLayout.setVisibility(View.VISIBLE);
            scoreText.setText(String.format(Locale.CHINESE, "得分：%s", score));
            commentText.setText(comment);
            // Lets a later playback completion restore the record hint text.
            scored = true;
            // If playback already finished or failed, the record controls are restored now.
            if (countdownPending) {
                recordTextView.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                recordIcon.setImageResource(R.drawable.ic_record);
                refreshImageLevel(playRecordIcon);
            }
        }

    }

    /**
     * Limits a recording to recordSeconds with one-second ticks; at the end it stops the recorder
     * and drops the reference.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The whole-second length, e.g. 3000 ms gives 3, bounds the countdown text shown in
            // onTick.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onFinish() {
            // When finishing or paused the recorder is neither stopped nor released here.
            if (activity.isFinishing() || isPaused) {
                return;
            }
            // An IllegalStateException from stop is only logged, and the reference is cleared
            // either way, so the next recording fetches the recorder again.
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioRecorder = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || isPaused) {
                return;
            }
            if (audioRecorder == null) {
                return;
            }
            if (recordState == 1) {
                // Integer division truncates, e.g. 2999 ms shows "2秒后结束".
                int remianSeconds = (int) (millisUntilFinished / 1000);
                if (remianSeconds >= 0 && remianSeconds <= totalSeconds) {
                    String ltext = "%d秒后结束";
                    recordTextView.setText(String.format(Locale.CHINESE, ltext, remianSeconds));
                }
            }
        }
    }

    /**
     * Starts a recording only from idle. recordState becomes 1 before the permission request, so
     * further taps do nothing while the request is pending.
     */
    public class RecordClickListener implements View.OnClickListener {
        /**
         * Same instance that getWordRead returns.
         */
        public final WordRead owner = WordRead.this;

        @Override
        public void onClick(View v) {
            if (recordState != 0) {
                return;
            }
            recordState = 1;
            // Request code 9 is the one PermissionResultListener checks.
            activity.requestPermissions(9, new PermissionResultListener(),
                    Manifest.permission.RECORD_AUDIO);
        }

        /**
         * On a granted permission, dims the playback icon, starts recording to
         * filesDir/book<index>/audio/<userId>_<lessonTag>, and starts the countdown that stops it;
         * on denial it returns to idle.
         */
        public class PermissionResultListener implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int code, int[] grantResults) {
                if (code == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        getWordRead().playRecordIcon.setImageLevel(0);
                        getWordRead().recordIcon.setImageResource(R.drawable.ic_record_u);
                        String auName = MainApp.settings.userId + "_" + getWordRead().currentWord.lessonTag;
                        String auFile = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + auName;

                        // An existing recorder is reused; otherwise the shared Holder.INSTANCE is
                        // taken.
                        if (getWordRead().audioRecorder == null)
                            getWordRead().audioRecorder = AudioRecorder.Holder.INSTANCE;
                        // WordRecordTask gets this listener, the target file and its name.
                        getWordRead().audioRecorder.start(auFile, new WordRecordTask(RecordClickListener.this, auFile, auName));

                        // The timer starts only after the recorder was started, with the length
                        // taken from recordSeconds.
                        getWordRead().countDownTimer = getWordRead().new RecordCountdownTimer(
                                getWordRead().recordSeconds * 1000, 1000
                        );
                        getWordRead().countDownTimer.start();
                        getWordRead().audioRecorder.setCallback(null);
                    } else {
                        // Returns to idle so recording can be tried again after a denial.
                        getWordRead().recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Returns the enclosing fragment whose fields the permission callback updates.
         */
        final WordRead getWordRead() {
            return WordRead.this;
        }
    }

    /**
     * Plays the click sound and opens the word settings dialog.
     */
    public class ToolbarMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (wordList == null) {
                return;
            }
            activity.playClickSound();
            WordSettingsDialog dialog = new WordSettingsDialog(activity);
            dialog.show();
        }
    }

    /**
     * Plays the file path stored in the tapped view's tag. It ignores taps unless idle, sets
     * recordState to 3, and prepares synchronously. On success it dims the tapped icon, passes the
     * other two through refreshImageLevel and starts playback, which the completion listener ends
     * by returning to idle.
     */
    public class AudioPlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (recordState != 0) {
                return;
            }
            String tag = (String) v.getTag();
            // Views without a path in their tag are ignored.
            if (tag == null) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }

            recordState = 3;

            // A running playback is stopped before the player is reset and loaded with the new
            // file.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(tag);
                mediaPlayer.prepare();
            } catch (IOException ex) {
                // On an IOException the previous control's icon and the record hint are restored
                // and the state goes back to idle; lastClickedId still points at the previous
                // control.
                recordIcon.setImageResource(R.drawable.ic_record);

                if (lastClickedId == R.id.ivAudio0) refreshImageLevel(audioImage0);
                else if (lastClickedId == R.id.ivAudio1) refreshImageLevel(audioImage1);
                else if (lastClickedId == R.id.ivPlayrecord
                        || lastClickedId == R.id.rlPlayRecord
                        || lastClickedId == R.id.tvPlayrecordText)
                    refreshImageLevel(playRecordIcon);

                countdownPending = true;
                recordState = 0;
                recordTextView.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                return;
            }
            if (!mediaPlayer.isPlaying()) {
                // lastClickedId changes only after a successful prepare, so the completion
                // listener restores the right icon.
                lastClickedId = v.getId();
                // 点击前，先停止其它播放
                if (lastClickedId == R.id.ivAudio0) {
                    audioImage0.setImageLevel(0);
                    refreshImageLevel(audioImage1);
                    refreshImageLevel(playRecordIcon);
                } else if (lastClickedId == R.id.ivAudio1) {
                    audioImage1.setImageLevel(0);
                    refreshImageLevel(audioImage0);
                    refreshImageLevel(playRecordIcon);
                } else if (lastClickedId == R.id.ivPlayrecord
                        || lastClickedId == R.id.rlPlayRecord
                        || lastClickedId == R.id.tvPlayrecordText) {
                    playRecordIcon.setImageLevel(0);
                    refreshImageLevel(audioImage1);
                    refreshImageLevel(audioImage0);
                }

                mediaPlayer.start();
            }
        }
    }

    /**
     * The previous button steps back without going below 0, then reopens this screen in session
     * state 1 or goes to the word menu otherwise. The next button routes by its label: next
     * advances the index and reopens this screen, continue goes to the writing screen, and end
     * goes to the finish screen or, in the word book, back to it.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The label read here must match one of the strings set in onViewCreated; any other
            // text leaves the next button with no action.
            String title = nextButton.getText().toString();
            if (v == previousButton) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex = unitInfo.StudyingIndex - 1;
                int mainid = (MainApp.settings.sessionState != 1) ? R.id.id_wordmain : R.id.id_wordread;
                activity.navController.navigate(mainid, null, null);
            } else if (v == nextButton) {
                activity.playClickSound();
                switch (title) {
                    case "下一个":
                        unitInfo.StudyingIndex++;
                        activity.navController.navigate(R.id.id_wordread, null, null);
                        break;
                    case "继续":
                        activity.navController.navigate(R.id.id_wordwrite, null, null);
                        break;
                    case "结束":
                        int mainid = (unitInfo._id != -100) ? R.id.id_wordfinish : R.id.id_wordbook;
                        activity.navController.navigate(mainid, null, null);
                        break;
                }
            }
        }
    }
}
