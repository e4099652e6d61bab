/*
 * Runs a spelling drill for the unit's current word: the meaning and phonetic are shown, the word
 * is masked as one "_ " slot per character, and shuffled letter tiles fill the slots one at a
 * time. onViewCreated builds the screen and wires the listener classes. They share maskedWord,
 * hintCount, answerLocked and the answer text, which submitAnswer reads to colour and score the
 * attempt. A better score is written into the word's lessonWeight and, for a regular unit,
 * uploaded and folded into the unit totals by updateStats. Navigation moves unitInfo.StudyingIndex
 * and reopens a destination, so each word gets a freshly built view.
 */
package com.nordetor.mjxgnyyqsb.columns.word;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Lesson;
import app.ui.word.audio.WordSettingsDialog;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Spelling fragment bound to MainApp.currentBook.selectedUnit. unitInfo and wordList are captured
 * when the object is built, so a unit chosen later is not seen by this instance.
 */
public class WordWrite extends ImagePreviewFragment {
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    public final ArrayList<Lesson> wordList = unitInfo.m_wordlist;
    public TextView answerText, peekText, historyScoreText;
    public Button prevButton, nextButton;
    public LinearLayout shieldLayout, scoreLayout, historyScoreLayout;
    public TextView scoreText, commentText;
    public ImageView shieldImage1, shieldImage2, shieldImage3, shieldImage4, shieldImage5;
    public ImageView starImage1, starImage2, starImage3;
    public MediaPlayer mediaPlayer;
    /**
     * Answer text before any tile is pressed: two characters per letter of the word ("_ "), so
     * letter i of the word sits at index 2*i. Every edit keeps that length.
     */
    public String maskedWord;
    /**
     * Number of assisting actions for this attempt. Tile taps, deletions and peeks each add one
     * and "清空" resets it. submitAnswer divides by it when it is at least the word length.
     */
    public int hintCount;
    /**
     * While true, submitAnswer does nothing. onViewCreated and each scoring set it to true, and a
     * tile tap, "删除" or "清空" sets it back to false, so a word is scored only after the answer has
     * been edited.
     */
    public boolean answerLocked;
    public Lesson currentWord;
    /**
     * Timer that hides the peeked word again three seconds after the last peek.
     */
    public PeekTimer peekTimer;
    /**
     * Id of the audio icon last started by AudioClickListener, so the player callbacks can update
     * that icon.
     */
    public int audioViewId;
    /**
     * Id returned by addWord. onDataReceived only shows replies whose userID matches it.
     */
    public String addWordRequestId;

    // Colours each typed letter, scores the attempt and keeps a new best score.
    public static void submitAnswer(WordWrite wordWrite) {
        // The lock stops repeated scoring of one attempt. For example, pressing "确定" and then
        // "下一个" scores only once until the answer is edited again.
        if (!wordWrite.answerLocked) {
            wordWrite.answerLocked = true;
            String word = wordWrite.currentWord.word;
            String typed = wordWrite.answerText.getText().toString();
            int uiTotal = 0, uiCorrect = 0;
            double score = 0, percent = 0;
            StringBuilder recognition = new StringBuilder();
            SpannableString wordSpannableString = new SpannableString(typed);
            // Loops over the expected word, not the typed text. This relies on the typed text
            // keeping two characters per letter, as built from maskedWord.
            for (int cpStart = 0; cpStart < word.length(); cpStart++) {
                ForegroundColorSpan fc;
                uiTotal++;
                String wq = word.substring(cpStart, cpStart + 1);
                // Takes only the character at the slot's first position, leaving out the trailing
                // space.
                String ca = typed.substring(cpStart * 2, cpStart * 2 + 1);
                recognition.append(ca);
                // The match ignores case, so "A" typed for "a" counts as correct.
                if (wq.toLowerCase().equals(ca.toLowerCase())) {
                    uiCorrect++;
                    fc = new ForegroundColorSpan(Color.GREEN); // 指定需要改变颜色的文本及起始位置
                } else {
                    fc = new ForegroundColorSpan(Color.RED); // 指定需要改变颜色的文本及起始位置
                }
                // The span covers the letter and its trailing space, so each slot is coloured as a
                // unit.
                wordSpannableString.setSpan(fc, cpStart * 2, cpStart * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            wordWrite.answerText.setText(wordSpannableString);
            // A word with no characters leaves score at 0 rather than dividing by zero.
            if (uiTotal > 0) {
                score = (double) uiCorrect / (double) uiTotal;
            }
            // With hintCount 0 the percent stays 0. With fewer actions than letters the plain
            // ratio is used. Otherwise extra actions scale it down. For example, a 5-letter word
            // spelled right with 5 taps gives 100*5/5 = 100, while one deletion and a retap (7
            // actions) gives 100*5/7 ≈ 71.4.
            if (wordWrite.hintCount > 0) {
                if (wordWrite.hintCount < wordWrite.currentWord.word.length()) {
                    percent = score * 100;
                } else {
                    percent = score * 100 * wordWrite.currentWord.word.length() / wordWrite.hintCount;
                }
            }
            // ApiUtil turns the percent into the number of shields to light and a comment string.
            int starCount = ApiUtil.scoreToStars(percent);
            String comment = ApiUtil.scoreToComment(percent);
            // US symbols keep the decimal point a '.', so the Double.parseDouble calls below can
            // read the formatted value in any locale.
            DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
            String outputScore = (df.format(percent));
            String scoreStr = String.format(Locale.CHINESE, "得分：%s", outputScore);

            wordWrite.scoreText.setText(scoreStr);
            wordWrite.commentText.setText(comment);
            // Best scores are stored in tenths of a percent. For example, "71.4" becomes 714, and
            // it replaces lessonWeight only when it is strictly higher.
            double finalScore = Double.parseDouble(outputScore) * 10.0;
            if (finalScore > wordWrite.currentWord.lessonWeight) {
                wordWrite.currentWord.lessonWeight = (int) (Double.parseDouble(outputScore) * 10.0);
                wordWrite.currentWord.starCount = starCount;
                // Regular units have non-negative ids, and only those are uploaded. The word book
                // uses -100. The values are passed to WordUploadTask as strings.
                if(wordWrite.unitInfo._id >=0) {
                    String bookId = String.valueOf(wordWrite.unitInfo.m_questionCount);
                    String wordTag = String.valueOf(wordWrite.currentWord.lessonTag);
                    String unitIndex = String.valueOf(wordWrite.currentWord.chapterList.size() + 2);
                    String flag = String.valueOf(wordWrite.currentWord.lessonFlag);
                    String weight = String.valueOf(wordWrite.currentWord.lessonWeight);
                    String status = String.valueOf(wordWrite.currentWord.lessonStatus);
                    String score2 = String.valueOf(wordWrite.currentWord.lessonPage);



                    WordUploadTask wordUploadTask = new WordUploadTask(wordWrite.activity);
                    wordUploadTask.submitWordResult(String.valueOf(111), bookId, wordTag, unitIndex, flag,weight, status, score2);
                }
                wordWrite.updateStats();
            }
            // Shows the stored best score, which may be higher than the one just earned.
            String outputHistoryScore = df.format((float) wordWrite.currentWord.lessonWeight / 10.0f);
            String historyScoreStr = String.format(Locale.CHINESE, "本人最高得分：%s", outputHistoryScore);
            wordWrite.historyScoreText.setText(historyScoreStr);
            wordWrite.historyScoreLayout.setVisibility(View.VISIBLE);

            // Shields one to five are lit in turn, each while starCount is at least its position,
            // and the rest are shown unlit.
            if (starCount >= 1) {
                wordWrite.shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                wordWrite.shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (starCount >= 2) {
                wordWrite.shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                wordWrite.shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (starCount >= 3) {
                wordWrite.shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                wordWrite.shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (starCount >= 4) {
                wordWrite.shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                wordWrite.shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (starCount >= 5) {
                wordWrite.shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                wordWrite.shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
            }

            wordWrite.scoreLayout.setVisibility(View.VISIBLE);
            wordWrite.shieldLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the fragment as gone before the player and timer are torn down.
        destroyed = true;
        // Stops playback if needed and releases the player. The field is set to null so
        // AudioClickListener's null check ignores taps after teardown.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cancelling keeps PeekTimer.onFinish from firing after the view is destroyed.
        if (peekTimer != null) {
            peekTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // label is set before the layout is inflated.
        label = "WordWrite";
        return inflater.inflate(R.layout.fragment_wordwrite, container, false);
    }

    public static int useHint(WordWrite wordWrite) {
        // Post-increment: the caller gets the count before this action. No caller uses the value.
        return wordWrite.hintCount++;
    }

    // Recomputes the unit's progress figures and the current word's stars.
    public void updateStats() {
        // The word book (id -100) keeps no unit statistics, so nothing is recomputed for it.
        if(unitInfo._id<0)
            return;
        double readScore = 0;
        double writeScore = 0;
        double useScore = 0;
        int wrongWordsCount = 0;
        int rightWordsCount = 0; int donecount = 0;
        for (int i = 0; i < unitInfo.m_wordlist.size(); i++) {
            Lesson word = unitInfo.m_wordlist.get(i);
            // A word counts as done when lessonFlag and lessonWeight are both above 2, and
            // lessonStatus and lessonPage are each either -1 or above 2.
            if(word.lessonFlag > 2 && word.lessonWeight > 2
                    && (word.lessonStatus == -1 || word.lessonStatus > 2)
                    && (word.lessonPage == -1 || word.lessonPage > 2)
            ) donecount++;
            // Only positive values are summed. A negative marker such as -1 adds nothing to the
            // read, write or use totals.
            if (word.lessonFlag > 0) {
                readScore += word.lessonFlag;
            }
            if (word.lessonWeight > 0) {
                writeScore += word.lessonWeight;
            }
            if (word.lessonStatus > 0) {
                useScore += word.lessonStatus;
            }
            if (word.lessonPage > 0) {
                useScore += word.lessonPage;
            }
            // Each of the four result fields above 2 adds one, so a single word can add up to four
            // to rightWordsCount.
            if (word.lessonScore > 2) {
                rightWordsCount++;
            }
            if (word.starCount > 2) {
                rightWordsCount++;
            }
            if (word.lessonIndex > 2) {
                rightWordsCount++;
            }
            if (word.lessonOrder > 2) {
                rightWordsCount++;
            }
            // Each pair counts as wrong when its first field is non-negative and its paired result
            // is below 3.
            if (word.lessonFlag >= 0 && word.lessonScore < 3) {
                wrongWordsCount++;
            }
            if (word.lessonWeight >= 0 && word.starCount < 3) {
                wrongWordsCount++;
            }
            if (word.lessonStatus >= 0 && word.lessonIndex < 3) {
                wrongWordsCount++;
            }
            if (word.lessonPage >= 0 && word.lessonOrder < 3) {
                wrongWordsCount++;
            }
        }
        unitInfo.donecount = donecount;
        // The averages are per word and then divided by 10, truncated to int. For example,
        // writeScore 1500 over 2 words gives 1500/2/10 = 75.
        if (unitInfo.wordcount > 0) {
            unitInfo.readscore = (int) (readScore / unitInfo.wordcount / 10.0);
            unitInfo.writescore = (int) (writeScore / unitInfo.wordcount / 10.0);
        } else {
            unitInfo.readscore = unitInfo.writescore = 0;
        }
        // The use average divides by m_questionCount minus twice wordcount, and falls back to 0
        // when that count is not positive.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0) {
            useScore = useScore / (unitInfo.m_questionCount - unitInfo.wordcount * 2) / 10.0;
            unitInfo.usescore = (int) (useScore);
        } else {
            unitInfo.usescore = 0;
        }
        unitInfo.wordwrongcount = wrongWordsCount;
        DecimalFormat df = new DecimalFormat("0.0");
        // The rate uses floating-point division and is formatted with the default locale, then "%"
        // is appended.
        double x = (rightWordsCount * 100.0) / unitInfo.m_questionCount;
        unitInfo.wordrightrate = df.format(x) + "%";

        // Stars one and two light when lessonScore or starCount reaches 3.
        if (currentWord.lessonScore >= 3) {
            starImage1.setImageResource(R.drawable.ic_star_on);
        } else {
            starImage1.setImageResource(R.drawable.ic_star_off);
        }
        if (currentWord.starCount >= 3) {
            starImage2.setImageResource(R.drawable.ic_star_on);
        } else {
            starImage2.setImageResource(R.drawable.ic_star_off);
        }
        // With both lessonIndex and lessonOrder at -1, star three depends on the first two
        // results. Otherwise it is off while either of those fields is between 0 and 2, and on in
        // every other case.
        if (currentWord.lessonIndex == -1 && currentWord.lessonOrder == -1) {
            if (currentWord.lessonScore < 3 || currentWord.starCount < 3) {
                starImage3.setImageResource(R.drawable.ic_star_off);
            } else {
                starImage3.setImageResource(R.drawable.ic_star_on);
            }
        } else if (currentWord.lessonIndex >= 0 && currentWord.lessonIndex < 3) {
            starImage3.setImageResource(R.drawable.ic_star_off);
        } else if (currentWord.lessonOrder >= 0 && currentWord.lessonOrder < 3) {
            starImage3.setImageResource(R.drawable.ic_star_off);
        } else {
            starImage3.setImageResource(R.drawable.ic_star_on);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title is set once here from the book's hints, then again below with the unit name
        // and current word.
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, MainApp.currentBook.emptyHint);
        // An out-of-range index, for example after the last word, is wrapped back to the first
        // word before wordList.get runs.
        if (unitInfo.StudyingIndex >= wordList.size()) {
            unitInfo.StudyingIndex = 0;
        }
        mediaPlayer = new MediaPlayer();
        // The player is created once per view and reused for both audio icons.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ImageView imageView = rootView.findViewById(audioViewId);
                imageView.setImageLevel(0);
            }
        });
        // Icon updates are skipped while paused or after the view or icon is gone.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isPaused) {
                    return;
                }
                if(rootView != null) {
                    ImageView imageView = rootView.findViewById(audioViewId);
                    if(imageView != null)
                        refreshImageLevel(imageView);
                }
            }
        });
        TextView cnText, phoneticText,
                wordInfoText = rootView.findViewById(R.id.tvTitle);
        answerText = rootView.findViewById(R.id.tvWorden);
        cnText = rootView.findViewById(R.id.tvWordcn);
        phoneticText = rootView.findViewById(R.id.tvPhonetic);
        ImageView audioImageView0, audioImageView1;
        audioImageView0 = rootView.findViewById(R.id.ivAudio0);
        audioImageView1 = rootView.findViewById(R.id.ivAudio1);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shieldImage1 = rootView.findViewById(R.id.ivShield1);
        shieldImage2 = rootView.findViewById(R.id.ivShield2);
        shieldImage3 = rootView.findViewById(R.id.ivShield3);
        shieldImage4 = rootView.findViewById(R.id.ivShield4);
        shieldImage5 = rootView.findViewById(R.id.ivShield5);
        historyScoreLayout = rootView.findViewById(R.id.llHisScore);
        historyScoreText = rootView.findViewById(R.id.tvHisScore);
        LinearLayout lettersLayout = rootView.findViewById(R.id.llLetters);
        TextView wordFrom = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout starLayout = rootView.findViewById(R.id.llStar);
        starImage1 = rootView.findViewById(R.id.ivStar1);
        starImage2 = rootView.findViewById(R.id.ivStar2);
        starImage3 = rootView.findViewById(R.id.ivStar3);

        // Each new word starts with no actions and locked, so an untouched answer cannot be
        // scored.
        hintCount = 0;
        answerLocked = true;
        currentWord = wordList.get(unitInfo.StudyingIndex);
        activity.setTitleText(unitInfo.unitname, currentWord.word);

        AudioClickListener audioClickListener = new AudioClickListener();
        NavigationClickListener navigationClickListener = new NavigationClickListener();
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordread, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // The title counts from 1. For example, StudyingIndex 0 of 20 words shows "第1/20个".
        int maxWordIndex = unitInfo.wordcount;
        String questionTitle = "拼写（第%d/%d个）";
        if (unitInfo._id == -100) {
            questionTitle = "单词本-拼写（第%d/%d个）";
        }
        wordInfoText.setText(String.format(Locale.CHINESE, questionTitle, unitInfo.StudyingIndex + 1, maxWordIndex));
        // Hidden rather than removed on the first word, so the layout does not shift.
        prevButton.setVisibility(unitInfo.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        // NavigationClickListener switches on these exact labels. "继续" leads to the chapter
        // exercises, while the last word of a plain run shows "结束".
        if (currentWord.chapterList != null) {
            if (MainApp.settings.sessionState == 2 || unitInfo._id == -100
                    || currentWord.chapterList.size() == 0) {
                nextButton.setText(unitInfo.StudyingIndex == maxWordIndex - 1 ?
                        "结束" : "下一个");
            } else {
                nextButton.setText("继续");
            }
        }
        prevButton.setOnClickListener(navigationClickListener);
        nextButton.setOnClickListener(navigationClickListener);
        String answerHint;
        maskedWord = "";
        // The mask gets one "_ " per character. charList collects each distinct character once, in
        // order of first appearance.
        int qLen = currentWord.word.length();
        if (qLen > 0) {
            StringBuilder hintBuilder = new StringBuilder();

            ArrayList<String> charList = new ArrayList<>();
            for (int i = 0; i < qLen; i++) {
                hintBuilder.append("_ ");
                String c = currentWord.word.substring(i, i + 1);
                if (!charList.contains(c)) {
                    charList.add(c);
                }
            }
            maskedWord = hintBuilder.toString();
            // Pad the word's letters with random distractors, or offer the whole alphabet.
            int targetSize = charList.size() + MainApp.currentBook.dailyGoal;
            // targetSize is the distinct letters plus dailyGoal. For example, "apple" (a, p, l, e)
            // with a goal of 6 gives 10 < 20, so 6 random distinct letters from 'a' to 'z' are
            // added. A word with 12 distinct letters and a goal of 8 gives 20, which is not < 18,
            // so every missing lowercase letter is added instead.
            if (targetSize < 26 - MainApp.currentBook.dailyGoal) {
                while (charList.size() < targetSize) {
                    char r = (char) (97 + (Math.random() * 26));
                    String c = String.valueOf(r);
                    if (!charList.contains(c)) {
                        charList.add(c);
                    }
                }
            } else {
                for (int i = 0; i < 26; i++) {
                    String c = String.valueOf((char) (97 + i));
                    if (!charList.contains(c)) {
                        charList.add(c);
                    }
                }
            }
            // The shuffle mixes the word's letters with the distractors so their order gives no
            // hint.
            Collections.shuffle(charList);
            // Each tile takes 44dp plus a 1dp margin on both sides.
            int w = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            w += getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            int wMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp12);
            // The first column count is how many tiles fit across MainApp.readCount after a 12dp
            // margin on each side.
            int colCount = (int) ((MainApp.readCount - wMargin * 2) / w);
            // Rows are computed, then columns again, to balance the rows. For example, 10 tiles
            // with room for 7 gives 2 rows, and then 5 columns, so two rows of 5 instead of 7 and
            // 3.
            int rowCount = (int) Math.ceil((double) charList.size() / (double) colCount);
            colCount = (int) Math.ceil((double) charList.size() / (double) rowCount);
            LinearLayout l = null;
            LetterTileTouchListener letterTileTouchListener = new LetterTileTouchListener();
            for (int i = 0; i < charList.size(); i++) {
                int span = LinearLayout.LayoutParams.MATCH_PARENT;
                // A new row layout starts whenever i reaches a multiple of colCount, so l is set
                // before the first tile is added.
                if (i % colCount == 0) {
                    l = new LinearLayout(activity);
                    LinearLayout.LayoutParams params = ViewUtils.configureLinearLayout(
                            l, 0, Gravity.CENTER, span, LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.CENTER;
                    l.setLayoutParams(params);
                    lettersLayout.addView(l);
                }
                TextView t = new TextView(activity);
                t.setGravity(android.view.Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                );
                params.gravity = android.view.Gravity.CENTER;
                params.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                t.setLayoutParams(params);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                t.setText(charList.get(i));
                t.setTextColor(getResources().getColor(R.color.colorLightBlack));
                t.setBackgroundResource(R.drawable.gradual_blue);
                t.setOnTouchListener(letterTileTouchListener);
                l.addView(t);
            }
        }
        answerText.setText(maskedWord);
        // Senses in the meaning are separated by "|". Each one becomes an HTML line break before
        // Html.fromHtml renders it.
        answerHint = currentWord.meaning.replace("|", "<br>");
        cnText.setText(Html.fromHtml(answerHint));
        phoneticText.setText(currentWord.phonetic);

        Button addWordButton = rootView.findViewById(R.id.btAddword);
        // In the word book the same button removes the word, so the label and icon change. The
        // click handler sends the same request either way.
        if (unitInfo._id == -100) {
            addWordButton.setText("移出单词本");
            Drawable cancelWordDrawable = getResources().getDrawable(R.drawable.ic_remove_word);
            cancelWordDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null,
                    cancelWordDrawable, null, null);
        } else {
            addWordButton.setText("加入单词本");
            Drawable addWordDrawable = getResources().getDrawable(R.drawable.ic_add_word);
            addWordDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, addWordDrawable, null, null);
        }
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Words without a positive lessonTag send nothing. The returned request id is kept
                // so the matching reply can be picked out in onDataReceived.
                if(currentWord.lessonTag > 0) {
                    String requestTag = "72";
                    String userAction = "0";
                    String word = String.valueOf(currentWord.lessonTag);
                    String bookId = String.valueOf(unitInfo._id);
                    String bookIndex = String.valueOf(MainApp.currentBook.curBookIndex);
                    WordUploadTask wordUploadTask = new WordUploadTask(activity);
                    addWordRequestId = wordUploadTask.addWord(requestTag, userAction, word,bookId,bookIndex);
                }
            }
        });

        // The word book hides the stars and best score. Regular units show the best score only
        // once the word has stars, then refresh the stars through updateStats.
        if (unitInfo._id == -100) {
            starLayout.setVisibility(View.GONE);
            historyScoreLayout.setVisibility(View.GONE);
            wordFrom.setVisibility(View.INVISIBLE);
        } else {
            starLayout.setVisibility(View.VISIBLE);
            wordFrom.setVisibility(View.GONE);
            if (currentWord.starCount > 0) {
                DecimalFormat df = new DecimalFormat("0.0");
                String outputHistoryScore = df.format((float) currentWord.lessonWeight / 10.0f);
                String historyScoreStr = String.format(Locale.CHINESE, "本人最高得分：%s", outputHistoryScore);
                historyScoreText.setText(historyScoreStr);
                historyScoreLayout.setVisibility(View.VISIBLE);
            } else {
                historyScoreLayout.setVisibility(View.GONE);
            }
            updateStats();
        }

        // Audio lives under filesDir/book<index>/audio/. The icon's tag holds the full path, which
        // AudioClickListener reads back.
        String audioPath = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + currentWord.audioName;
        File audioFile = new File(audioPath);
        boolean isValidAudio = false;
        // An icon is enabled only for an existing, non-empty regular file. Otherwise it gets level
        // 0 and no click listener.
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            audioImageView0.setTag(audioPath);
            audioImageView0.setImageLevel(1);
            audioImageView0.setOnClickListener(audioClickListener);
            isValidAudio = true;
        } else {
            isValidAudio = false;
            audioImageView0.setImageLevel(0);
        }
        audioImageView0.setEnabled(isValidAudio);

        audioPath = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + currentWord.exampleAudio;
        audioFile = new File(audioPath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            audioImageView1.setTag(audioPath);
            audioImageView1.setImageLevel(1);
            audioImageView1.setOnClickListener(audioClickListener);
            isValidAudio = true;
        } else {
            isValidAudio = false;
            audioImageView1.setImageLevel(0);
        }
        audioImageView1.setEnabled(isValidAudio);

        // Invisible rather than gone, so revealing the score after submission does not reflow the
        // screen.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        ActionButtonTouchListener actionButtonTouchListener = new ActionButtonTouchListener();
        Button clearButton = rootView.findViewById(R.id.btClear);
        Button deleteButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);
        clearButton.setText("清空");
        okButton.setText("确定");
        deleteButton.setText("删除");
        clearButton.setOnTouchListener(actionButtonTouchListener);
        deleteButton.setOnTouchListener(actionButtonTouchListener);
        okButton.setOnTouchListener(actionButtonTouchListener);
        peekText = rootView.findViewById(R.id.tvSpy);
        peekText.setOnClickListener(new PeekClickListener());
        // Counts down 3000 ms. The tick interval equals the duration, and onTick does nothing.
        peekTimer = new PeekTimer(3000, 3000);
    }

    @Override
    public void onDataReceived(int requestTag, String userID, JSONArray honorInfoArray, String message, byte[] imageBuf) {
        // Tag 72 is the tag string passed to addWord by the word-book button.
        switch (requestTag) {
            // Reply to adding the word to, or removing it from, the word book
            case 72:
                // Replies whose id does not match the last request are ignored.
                if (!userID.equals(addWordRequestId)) {
                    return;
                }
                String tips = "添加";
                if (unitInfo._id == -100) {
                    tips = "移出";
                }
                String strWord = "“" + currentWord.word;
                // A reply of exactly "OK" counts as success and sets
                // MainApp.currentBook.showHints. Any other message shows the retry text.
                if (message.equals("OK")) {
                    MainApp.currentBook.showHints = true;
                    tips += "单词" + strWord + "”成功。";
                } else {
                    tips = "未能正确" + tips + "单词" + strWord + "，请稍后再试。";
                }
                Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Guards against a null word list before the settings dialog opens.
            if (wordList == null) {
                return;
            }
            activity.playClickSound();
            WordSettingsDialog wordSettingsDialog = new WordSettingsDialog(activity);
            wordSettingsDialog.show();
        }
    }

    /**
     * Handles the clear, delete and OK buttons by touch. The action is chosen by button text, so
     * the labels set in onViewCreated must match these cases.
     */
    public class ActionButtonTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Down shows the pressed background, and up or cancel restores it. Only up performs
            // the action.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;
                Button button = (Button) view;
                String text = button.getText().toString();
                // "清空" restores the mask and resets the action count. "确定" scores the answer. "删除"
                // blanks the last filled slot and counts as an action.
                switch (text) {
                    case "清空":
                        activity.playClickSound();
                        answerLocked = false;
                        hintCount = 0;
                        answerText.setText(maskedWord);
                        break;
                    case "确定":
                        activity.playClickSound();
                        submitAnswer(WordWrite.this);
                        break;
                    case "删除":
                        activity.playClickSound();
                        answerLocked = false;
                        useHint(WordWrite.this);
                        String answer = answerText.getText().toString();
                        String newAnswer;
                        String sep = "_ ";
                        // n is the first empty slot. n >= 2 means a filled slot sits just before
                        // it, and that two-character slot is replaced with "_ ". For example, "a p
                        // _ _ " has n = 4 and becomes "a _ _ _ ".
                        int n = answer.indexOf(sep);
                        if (n >= 2) {
                            newAnswer = answer.substring(0, n - 2) + sep + answer.substring(n);
                        } else {
                            // With no empty slot left (n = -1), the last slot is blanked. For
                            // example, "a b " becomes "a _ ". With n = 0 nothing is filled, and
                            // the text stays the same.
                            newAnswer = answer.substring(0, answer.length() - 2) + sep;
                        }
                        answerText.setText(newAnswer);
                        break;
                    default:
                        break;
                }
            }
            // Returning true consumes every touch, so these buttons act only through this
            // listener.
            return true;
        }
    }


    /**
     * Handles the letter tiles, each a TextView holding one character.
     */
    public class LetterTileTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch only restores the tile's background.
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setBackgroundResource(R.drawable.gradual_blue);
                    return true;
                }
                // Any completed tap unlocks scoring, even when the answer is already full.
                answerLocked = false;
                view.setBackgroundResource(R.drawable.gradual_blue);
                String rightStr;
                String answer = answerText.getText().toString();
                String newAnswer;
                String sep = "_ ";
                // The tile's letter fills the first empty slot.
                int n = answer.indexOf(sep);
                if (n > -1) {
                    activity.playClickSound();
                    TextView textView = (TextView) view;
                    rightStr = textView.getText().toString();
                    useHint(WordWrite.this);
                    // Only the "_" is replaced and the following space is kept, so the answer
                    // length stays at two characters per letter. For example, "a _ _ " with tile
                    // "p" becomes "a p _ ".
                    newAnswer = answer.substring(0, n) + rightStr + answer.substring(n + sep.length() - 1);
                    answerText.setText(newAnswer);
                } else {
                    // When every slot is filled the tap adds nothing and plays the wrong sound.
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }

    public class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Navigation goes to the word main screen by default. In session state 2 it reopens
            // this spelling screen, which builds itself for the new StudyingIndex.
            int action = R.id.id_wordmain;
            NavController navController;
            if (v == prevButton) {
                activity.playClickSound();
                // The index never goes below 0. The previous button is hidden on the first word
                // anyway.
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }
                if (MainApp.settings.sessionState == 2) {
                    action = R.id.id_wordwrite;
                }
                navController = activity.navController;
                navController.navigate(action, null, null);
            } else if (v == nextButton) {
                activity.playClickSound();
                // Each case first calls submitAnswer, which scores only an unscored, edited
                // attempt, then moves on.
                switch (nextButton.getText().toString()) {
                    case "下一个":
                        submitAnswer(WordWrite.this);
                        // Only the index moves forward here. onViewCreated on the next screen
                        // wraps it to 0 if it passes the end.
                        unitInfo.StudyingIndex++;
                        if (MainApp.settings.sessionState == 2) {
                            action = R.id.id_wordwrite;
                        }
                        navController = activity.navController;
                        navController.navigate(action, null, null);
                        break;
                    // The last word goes to the word book list for the word book, or to the unit's
                    // finish screen otherwise.
                    case "结束":
                        submitAnswer(WordWrite.this);
                         if (unitInfo._id == -100) {
                            action = R.id.id_wordbook;
                        } else {
                            action = R.id.id_wordfinish;
                        }
                        navController = activity.navController;
                        navController.navigate(action, null, null);
                        break;
                    // The word's chapters are started from the first one. Its order picks exercise
                    // 1 or 2, and any other order stays on this screen.
                    case "继续":
                        submitAnswer(WordWrite.this);
                        if (currentWord.chapterList.size() > 0) {
                            currentWord.chapterIndex = 0;
                            int nextAction = 0;
                            switch (currentWord.chapterList.get(0).order) {
                                case 1:
                                    nextAction = R.id.id_wordexercise1;
                                    break;
                                case 2:
                                    nextAction = R.id.id_wordexercise2;
                                    break;
                                default:
                                    return;
                            }
                            navController = activity.navController;
                            navController.navigate(nextAction, null, null);
                        }
                    default:
                        break;
                }
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps are ignored while audio plays, or once the player has been released.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    return;
                }
                String audioPath = (String) v.getTag();
                if (audioPath == null) {
                    return;
                }
                // reset returns the player to its idle state, so setDataSource can be called again
                // after an earlier clip.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
                // The icon is recorded after start so the player callbacks change the icon just
                // tapped.
                audioViewId = v.getId();
            }
        }
    }

    public class PeekTimer extends CountDownTimer {

        public PeekTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long miliSeconds) {

        }

        @Override
        public void onFinish() {
            // Skips when isPaused is set or the view is gone, so the label is never set on a
            // destroyed view.
            if (isPaused) {
                return;
            }
            if (getView() == null || peekText == null) {
                return;
            }
            peekText.setText("点此偷看");
        }
    }

    /**
     * A peek shows the whole word for three seconds and counts as one action toward hintCount.
     */
    public class PeekClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Peeking works only while the prompt label is shown, so a tap on the shown word does
            // nothing.
            if (peekText.getText().equals("点此偷看")) {
                useHint(WordWrite.this);
                peekText.setText(currentWord.word);
                // cancel followed by start restarts the full three-second countdown.
                peekTimer.cancel();
                peekTimer.start();
            }
        }
    }
}
