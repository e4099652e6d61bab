/*
 * Shows one single-blank fill-in exercise from the selected unit and lets the user type the answer
 * with an on-screen letter keyboard. onViewCreated lays out the question sentence word by word
 * into width-limited rows, with an input box in place of the blank, and builds a shuffled keyboard
 * from the answer's letters plus random lowercase decoys. The letter keys and the clear, delete
 * and OK buttons all edit or grade the shared answerView; checkAnswer compares its text with the
 * slash-separated answers and stores the score and text on the current Chapter. When the unit's
 * _id is positive, it also uploads the result. Moving between exercises changes
 * unitInfo.StudyingIndex, and navigateToExercise then picks the screen that matches that
 * exercise's order. onViewCreated must finish before any listener runs, because every listener
 * reads the views and fields it sets.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Chapter;
import app.util.ViewUtils;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Each instance shows the exercise at unitInfo.StudyingIndex, and the Prev, Next and menu handlers
 * move to another exercise by navigating to a new destination.
 */
public class exerType7 extends ImagePreviewFragment {
    /**
     * Read once when the fragment object is created, so the fragment stays tied to the unit that
     * was selected at that moment, even if MainApp.currentBook changes later.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    public Chapter currentExercise;
    public Button btPrev, btNext;
    public ImageView ivResult;
    public MediaPlayer mediaPlayer;
    public HintCountDownTimer hintTimer;
    /**
     * Length of the longest acceptable answer, set in onViewCreated; LetterTouchListener uses it
     * to cap how long the typed text may grow.
     */
    public int maxAnswerLength;
    /**
     * answerView is created only for a sentence segment containing "___"; each such segment
     * creates a new box and this field keeps the last one, and without one it stays null.
     */
    public TextView answerView, tvTips;
    public ImageView ivAudio;
    /**
     * Tag returned by the last addExercise request; onDataReceived drops any command-132 reply
     * whose tag differs, so only the latest request shows a toast.
     */
    public String pendingRequestTag;

    /**
     * Grades the current input: the trimmed text must exactly equal one trimmed alternative from
     * number, case included, to score 5; otherwise it scores 0, and it stays -1 when number is
     * null. For example, with number "colour/color" and input "color", the second alternative
     * matches, so the result is 5 and ivResult gets level 1. playSound is false when called from
     * the Next button, so moving on grades silently.
     */
    public static void checkAnswer(exerType7 fragment, boolean playSound){
        String userAnswer = fragment.answerView.getText().toString().trim();
        // Stays -1 only when the exercise has no answer key; the level mapping below then shows
        // level 2, and progress and stamp keep their old values.
        int result = -1;
        String correctAnswer = fragment.currentExercise.number;
        if (correctAnswer != null) {
            boolean isCorrect = false;
            // Alternatives are separated by "/", so "a/an" accepts either "a" or "an"; the match
            // loop stops at the first hit.
            String[] acceptableAnswers = correctAnswer.split("/");
            for (String answer : acceptableAnswers) {
                if (userAnswer.equals(answer.trim())) {
                    isCorrect = true;
                    break;
                }
            }
            if (isCorrect) {
                if (playSound) fragment.activity.playRightSound();
                fragment.answerView.setTextColor(fragment.getResources().getColor(R.color.colorRight));
                result = 5;
            } else {
                if (playSound) fragment.activity.playWrongSound();
                fragment.answerView.setTextColor(fragment.getResources().getColor(R.color.colorWrong));
                result = 0;
            }
            // progress and stamp live on the Chapter object, so onViewCreated can restore the
            // colour, the text and the correct answer when the user comes back to this exercise.
            fragment.currentExercise.progress = result;
            fragment.currentExercise.stamp = userAnswer;
            // After grading, the tips view holds the correct-answer text, which includes every
            // alternative with its slashes. The hint prompt can no longer be reopened from it,
            // because HintClickListener only reacts while the prompt text is showing.
            String correctAnswerText = String.format(Locale.CHINESE, "正确答案：%s", correctAnswer.trim());
            fragment.tvTips.setText(correctAnswerText);
        }

        // Level mapping shared with onViewCreated: a score of 3 or more gives level 1, a score
        // from 0 to 2 gives level 0, and a negative score gives level 2.
        if(result >= 0) {
            if (result >= 3)
                fragment.ivResult.setImageLevel(1);
            else fragment.ivResult.setImageLevel(0);
        } else {
            fragment.ivResult.setImageLevel(2);
        }

        // Only units with a positive _id upload, so the -400 unit never does. The upload sends
        // command 130 with pages, pageStart, the stored progress, a fixed "0" and the stored
        // answer text, and dataupdated is flagged first.
        if(fragment.unitInfo._id > 0){
            fragment.unitInfo.dataupdated = true;
            String sPages = String.valueOf(fragment.currentExercise.pages);
            String sSubId = String.valueOf(fragment.currentExercise.pageStart);
            String sFrequency = String.valueOf(fragment.currentExercise.progress);
            new WordUploadTask(fragment.activity).submitExercise(String.valueOf(130), sPages, sSubId, sFrequency, "0", fragment.currentExercise.stamp);
        }

        // Marked finished even when there was no answer key to grade against.
        fragment.currentExercise.finished = true;
    }

    /**
     * Releases the player and nulls it, so AudioClickListener's null check skips any late click.
     * It also cancels the hint timer, so onFinish cannot write to tvTips after the view is gone.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        destroyed = true;
        if(mediaPlayer != null){
            // The player is stopped first only if it is playing, then released in every case.
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(hintTimer != null)
            hintTimer.cancel();
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container,
                                          Bundle savedInstanceState) {
        label = "ExerType7";
        return inflater.inflate(R.layout.fragment_exertype7, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An _id of -400 selects the first title text here and, elsewhere, the exerbook
        // destination and the remove-from-book wording.
        activity.setTitleText(unitInfo._id == -400 ? "错题本" : "同步练习", "填空题");

        // currentExercise is assigned inside the condition, and because of short-circuiting, get
        // is called only when the index is in range. If the index is past the end or the entry is
        // null, the screen navigates back and stops, so the rest of this method can rely on
        // currentExercise being non-null.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() || (currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) {
            activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        btPrev = rootView.findViewById(R.id.btPre);
        btNext = rootView.findViewById(R.id.btNxt);
        Button btGoback = rootView.findViewById(R.id.btGoback);
        ivResult = rootView.findViewById(R.id.ivIfdo);
        LinearLayout llQuestions = rootView.findViewById(R.id.llQuestions);
        ivAudio = rootView.findViewById(R.id.ivAudio);
        tvTips = rootView.findViewById(R.id.tvTips);
        LinearLayout llLetters = rootView.findViewById(R.id.llLetters);

        // Back goes to the start or book screen while m_Exerstate is 0, and to the finish screen
        // otherwise.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                int nextId;
                if (unitInfo.m_Exerstate == 0){
                    nextId = (unitInfo._id == -400) ? R.id.id_exerbook : R.id.id_exerstart;
                } else {
                    nextId = R.id.id_exerfinish;
                }
                activity.navController.navigate(nextId, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int cnt = unitInfo.m_exerlist.size();
        // The position is 1-based: with StudyingIndex 0 in a list of 10, the title ends with
        // "1/10".
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（单空格填空） %d/%d", unitInfo.StudyingIndex + 1, cnt));
        btPrev.setText("上一题");
        // Prev is hidden on the first exercise. Next reads "结束" on the last one and "继续"
        // otherwise, and NavClickListener branches on exactly these two texts.
        int vis = (unitInfo.StudyingIndex == 0) ? View.INVISIBLE : View.VISIBLE;
        btPrev.setVisibility(vis);
        btNext.setText((unitInfo.StudyingIndex == cnt - 1) ? "结束" : "继续");

        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer are shown only when m_Exerstate is non-zero, and only
        // then does the button get a click handler.
        if (unitInfo.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("    请在空格处填空。完成后点击确认按钮。");

        NavClickListener navClickListener = new NavClickListener();
        btPrev.setOnClickListener(navClickListener);
        btNext.setOnClickListener(navClickListener);

        // One touch listener serves all three action buttons and dispatches on their label text,
        // so these setText values must match the case labels in ActionButtonTouchListener.
        ActionButtonTouchListener actionButtonTouchListener = new ActionButtonTouchListener();
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel = rootView.findViewById(R.id.btDel);
        Button btOK = rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        btClear.setOnTouchListener(actionButtonTouchListener);
        btDel.setOnTouchListener(actionButtonTouchListener);
        btOK.setOnTouchListener(actionButtonTouchListener);

        LinearLayout llLine = null;
        String answer = currentExercise.number;
        if (answer != null) {
            // Finds the longest alternative to size the input box; on equal lengths the first one
            // wins. For example, "cat/horse" gives 5 and "horse".
            maxAnswerLength = 0;
            String[] acceptableAnswers = answer.split("/");
            String answerRightLongest = "";
            for (String ans : acceptableAnswers) {
                if (ans.length() > maxAnswerLength) {
                    maxAnswerLength = ans.length();
                    answerRightLongest = ans;
                }
            }

            String htmlText = currentExercise.chapterTitle;
            if (htmlText != null && htmlText.trim().length() > 0) {
                int nsign = htmlText.indexOf("##");
                String qsentence = nsign >= 0 ? htmlText.substring(0, nsign) : htmlText;
                String tips = nsign >= 0 ? htmlText.substring(nsign + 2) : "";
                if (tips.length() > 0) {
                    tvTips.setVisibility(View.VISIBLE);
                    tvTips.setText("点击提示");
                    // The hint text is kept in the view's tag; HintClickListener reads it back
                    // from there.
                    tvTips.setTag(tips);
                    tvTips.setOnClickListener(new HintClickListener());
                } else {
                    tvTips.setVisibility(View.GONE);
                }

                // Row width budget: MainApp.readCount minus 64 scaled by fontScale and rounded.
                // Every word, box and punctuation view adds its measured width to totalWidth,
                // checked against this budget.
                int preScrWidth = MainApp.readCount - (int) (MainApp.fontScale * 64 + .5f);
                int totalWidth = 0;
                // The sentence is split on single spaces, and each piece becomes its own view. A
                // piece containing "___" becomes the input box; any other piece is shown as plain
                // text.
                String[] segments = qsentence.split(" ");
                for (String seg : segments) {
                    seg = seg.trim();
                    if (seg.indexOf("___") >= 0) {
                        answerView = new TextView(activity);
                        answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                        answerView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        int a = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                        answerView.setPadding(a, a, a, a);
                        answerView.setGravity(Gravity.CENTER);

                        answerView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // The box is as wide as the longest answer plus four "X" characters at
                        // 20sp, so that answer fits with room to spare.
                        float fText = answerView.getPaint().measureText(answerRightLongest + "XXXX");
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) fText, LinearLayout.LayoutParams.WRAP_CONTENT);
                        int b = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        layoutParams.setMargins(b, 0, b, 0);
                        layoutParams.gravity = Gravity.CENTER;
                        answerView.setLayoutParams(layoutParams);
                        answerView.setBackgroundResource(R.drawable.layer_edit);

                        // The box's row width includes its left and right margins b.
                        int iWord = (int) (fText + b * 2);
                        // A new row starts when none exists yet or when this box would overflow.
                        // For example, with a budget of 600, a total of 520 and a box of 120, 640
                        // is over the budget, so the box opens a new row and the total restarts at
                        // 120.
                        if (llLine == null || totalWidth + iWord > preScrWidth) {
                            llLine = new LinearLayout(activity);
                            LinearLayout.LayoutParams lps = ViewUtils.configureLinearLayout(llLine, 0, Gravity.LEFT, -1, -2);
                            lps.gravity = Gravity.LEFT;
                            llLine.setLayoutParams(lps);
                            llQuestions.addView(llLine);
                            totalWidth = 0;
                        }
                        totalWidth += iWord;
                        llLine.addView(answerView);

                        // The last character of the blank's segment, if it is one of these eight
                        // punctuation marks, is shown after the box as its own view. For example,
                        // "___." shows the box followed by ".".
                        String lastC = seg.substring(seg.length() - 1);
                        if (lastC.equals(".") || lastC.equals("?") || lastC.equals("!") || lastC.equals(",")
                                || lastC.equals("。") || lastC.equals("？") || lastC.equals("！") || lastC.equals("，")) {
                            TextView tvWordStamp = new TextView(activity);
                            tvWordStamp.setGravity(Gravity.CENTER);
                            tvWordStamp.setPadding(0, 0, 0, 0);
                            tvWordStamp.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                            tvWordStamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                            tvWordStamp.setText(lastC);
                            tvWordStamp.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            iWord = (int) (tvWordStamp.getPaint().measureText(lastC) + // 汉字字母的水平宽度
                                    tvWordStamp.getPaddingLeft() +         // 文本框内部左边宽度
                                    tvWordStamp.getPaddingRight());        // 文本框内部右边宽度
                            totalWidth += iWord;
                            // The punctuation mark may wrap alone onto a new row; the total then
                            // restarts at the mark's width.
                            if (totalWidth > preScrWidth) {
                                llLine = new LinearLayout(activity);
                                LinearLayout.LayoutParams lps = ViewUtils.configureLinearLayout(llLine, 0, Gravity.LEFT, -1, -2);
                                lps.gravity = Gravity.LEFT;
                                llLine.setLayoutParams(lps);
                                llQuestions.addView(llLine);
                                totalWidth = iWord;
                            }
                            llLine.addView(tvWordStamp);
                        }
                    } else {
                        // Ordinary words get 4dp margins on each side, and those margins count in
                        // their width. An empty piece from a double space still becomes an empty
                        // view.
                        TextView tvWord = new TextView(activity);
                        tvWord.setGravity(Gravity.CENTER);
                        tvWord.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        int a = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        lps.setMargins(a, 0, a, 0);
                        tvWord.setLayoutParams(lps);
                        tvWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                        tvWord.setText(seg);
                        tvWord.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        int iWord = (int) (tvWord.getPaint().measureText(seg) + // 汉字字母的水平宽度
                                tvWord.getPaddingLeft() +         // 文本框内部左边宽度
                                tvWord.getPaddingRight() +        // 文本框内部右边宽度
                                a * 2);
                        // Unlike the box branch, a new row here sets the total straight to the
                        // word's width, which gives the same result as resetting to 0 and then
                        // adding.
                        if (llLine == null || totalWidth + iWord > preScrWidth) {
                            llLine = new LinearLayout(activity);
                            LinearLayout.LayoutParams params = ViewUtils.configureLinearLayout(llLine, 0, Gravity.LEFT, -1, -2);
                            params.gravity = Gravity.LEFT;
                            llLine.setLayoutParams(params);
                            llQuestions.addView(llLine);
                            totalWidth = iWord;
                        } else {
                            totalWidth += iWord;
                        }
                        llLine.addView(tvWord);
                    }
                }
            }

            // The keyboard pool is every distinct character of the answer, slashes removed, in
            // first-seen order. For example, "cat/car" becomes "catcar" and gives c, a, t, r.
            answer = answer.trim().replace("/", "");
            int len = answer.length();
            if (len > 0) {
                ArrayList<String> letters = new ArrayList<String>();
                for (int i = 0; i < len; i++) {
                    String lt = answer.substring(i, i + 1);
                    if (!letters.contains(lt))
                        letters.add(lt);
                }
                // The book's dailyGoal sets how many decoy letters to add. With 4 pool letters and
                // a dailyGoal of 3, the target is 7, which is below 23, so random letters are
                // added until there are 7. If the target reaches 26 minus dailyGoal, every missing
                // a–z letter is added instead.
                int dailyGoal = MainApp.currentBook.dailyGoal;
                int target = letters.size() + dailyGoal;
                if(target < 26 - dailyGoal){
                    while (letters.size() < target) {
                        // Math.random() is below 1, so the code runs from 97 to 122, which covers
                        // 'a' to 'z'; duplicates are skipped until the size reaches the target.
                        int code = (int) (97.0 + Math.random() * 26.0);
                        String lt = String.valueOf((char) code);
                        if (!letters.contains(lt))
                            letters.add(lt);
                    }
                } else {
                    for (int i = 0; i < 26; i++) {
                        int code = 97 + i;
                        String lt = String.valueOf((char) code);
                        if (!letters.contains(lt))
                            letters.add(lt);
                    }
                }
                // Shuffling mixes the answer's letters in with the decoys, so they do not appear
                // in answer order.
                Collections.shuffle(letters);

                // Each key cell is 44dp wide plus 1dp margin on each side. number is how many keys
                // fit in readCount minus 12dp on each side, a3 is the number of rows needed, and
                // number2 spreads the keys evenly across those rows. For example, 10 keys with
                // room for 7 per row gives 2 rows of 5 instead of rows of 7 and 3.
                int a = getResources().getDimensionPixelSize(R.dimen.App_size_dp44) +
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                int number = (MainApp.readCount - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / a;
                int a3 = (int) Math.ceil((double) letters.size() / (double) number);
                int number2 = (int) Math.ceil((double) letters.size() / (double) a3);
                LinearLayout llLine1 = null;
                LetterTouchListener letterTouchListener = new LetterTouchListener();
                for (int i = 0; i < letters.size(); i++) {
                    // A row starts every number2 keys, and the first row starts at i = 0, so
                    // llLine1 is set before the first addView.
                    if (i % number2 == 0) {
                        llLine1 = new LinearLayout(activity);
                        LinearLayout.LayoutParams params = ViewUtils.configureLinearLayout(llLine1, 0, Gravity.CENTER, -1, -2);
                        params.gravity = Gravity.CENTER;
                        llLine1.setLayoutParams(params);
                        llLetters.addView(llLine1);
                    }
                    TextView tvLetter = new TextView(activity);
                    tvLetter.setGravity(Gravity.CENTER);
                    // 字母按钮应该有内外边距，否则密密麻麻地一片
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    params.gravity = Gravity.CENTER;
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    tvLetter.setLayoutParams(params);

                    tvLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    tvLetter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    tvLetter.setText(letters.get(i));
                    tvLetter.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    tvLetter.setBackgroundResource(R.drawable.gradual_blue);
                    // All keys share one listener, which reads the key's own text when the touch
                    // is released.
                    tvLetter.setOnTouchListener(letterTouchListener);
                    llLine1.addView(tvLetter);
                }
            }

            // Restores an earlier attempt from progress and stamp, using the same level mapping as
            // checkAnswer and colouring the text by matching stamp against the trimmed
            // alternatives. checkAnswer stores stamp already trimmed, so no trim is needed here.
            if (currentExercise.progress >= 0) {
                if (currentExercise.progress >= 3) {
                    ivResult.setImageLevel(1);
                } else ivResult.setImageLevel(0);
                if (answerView != null && currentExercise.stamp != null) {
                    answerView.setText(currentExercise.stamp);
                    boolean isCorrect = false;
                    for (String ans : acceptableAnswers) {
                        if (currentExercise.stamp.equals(ans.trim())) {
                            isCorrect = true;
                            break;
                        }
                    }
                    if (isCorrect) {
                        answerView.setTextColor(getResources().getColor(R.color.colorRight));
                    } else answerView.setTextColor(getResources().getColor(R.color.colorWrong));
                    String correctAnswerText = String.format(Locale.CHINESE, "正确答案：%s", currentExercise.number.trim());
                    tvTips.setText(correctAnswerText);
                }
            } else ivResult.setImageLevel(2);
        }

        // A single 3000 ms interval means onTick does no work; onFinish puts the hint prompt back
        // 3 seconds after the hint was revealed.
        hintTimer = new HintCountDownTimer(3000, 3000);

        String summary = currentExercise.summary;
        AudioClickListener audioClickListener = new AudioClickListener();
        String path = ViewUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/audio/", summary);
        File fp = new File(path);
        // The audio button appears only when the built path names an existing, non-empty regular
        // file. Otherwise it is hidden and no player is created, so mediaPlayer stays null.
        if (fp.exists() && fp.isFile() && fp.length() > 0) {
            ivAudio.setVisibility(View.VISIBLE);
            ivAudio.setTag(path);
            // Level 1 stays on the icon until the prepared callback switches it to level 0.
            ivAudio.setImageLevel(1);
            ivAudio.setOnClickListener(audioClickListener);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    ivAudio.setImageLevel(0);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion does not refresh the icon while isPaused is set.
                    if(isPaused) return;
                    if(ivAudio != null) refreshImageLevel(ivAudio);
                }
            });
            // The audio starts playing automatically when the exercise opens, because this calls
            // the click handler directly.
            audioClickListener.onClick(ivAudio);
        } else {
            ivAudio.setImageLevel(0);
            ivAudio.setVisibility(View.GONE);
        }

        // pageStart is copied into a final local for the anonymous listener; the request is sent
        // only when it is positive.
        final int pageStart = currentExercise.pageStart;
        Button btAddExercise = rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id == -400) {
            btAddExercise.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, drawable, null, null);
        } else {
            btAddExercise.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, drawable, null, null);
        }
        btAddExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageStart > 0) {
                    MainApp.currentBook.enableSound = true;
                    // The returned tag is stored so that onDataReceived can match this command-132
                    // request to its reply.
                    pendingRequestTag = new WordUploadTask(activity).addExercise(String.valueOf(132),
                            String.valueOf(pageStart),
                            String.valueOf(unitInfo._id));
                }
            }
        });
    }

    /**
     * Handles only command 132. The toast says the action succeeded when errMsg is "OK" and failed
     * otherwise, and it uses the remove wording when _id is -400 and the add wording in all other
     * cases.
     */
    @Override
    public void onDataReceived(int cmd, String tag, JSONArray data, String errMsg, byte[] extra_data){
        if(cmd == 132){
            if(!tag.equals(pendingRequestTag))
                return;
            String sAction = (unitInfo._id == -400) ? "移出" : "添加";
            String sMsg = errMsg.equals("OK") ? ViewUtils.newBuilder(sAction).append("错题本成功。").toString() :
                    ViewUtils.newBuilderWith("未能正确", sAction).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, sMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the order of the exercise at index to its screen, and orders 11 and 13 share one
     * screen. For any unlisted order it returns without navigating, but callers have already
     * changed StudyingIndex by then, so the index moves while this screen stays.
     */
    public static void navigateToExercise(exerType7 fragment, int index) {
        int nextId = 0;
        switch (fragment.unitInfo.m_exerlist.get(index).order) {
            case 1:
                nextId = R.id.id_exertype1;
                break;
            case 2:
                nextId = R.id.id_exertype2;
                break;
            case 3:
                nextId = R.id.id_exertype3;
                break;
            case 4:
                nextId = R.id.id_exertype4;
                break;
            case 5:
                nextId = R.id.id_exertype5;
                break;
            case 6:
                nextId = R.id.id_exertype6;
                break;
            case 7:
                nextId = R.id.id_exertype7; break;
            case 8:
                nextId = R.id.id_exertype8; break;
            case 9:
                nextId = R.id.id_exertype9; break;
            case 11:
            case 13:
                nextId = R.id.id_exertype11; break;
            case 14:
                nextId = R.id.id_exertype14; break;
            case 15:
                nextId = R.id.id_exertype15; break;
            case 16:
                nextId = R.id.id_exertype16; break;
            default:
                return;
        }
        fragment.activity.navController.navigate(nextId, null, null);
    }

    /**
     * Shows a pressed background on touch down. On release, it appends the key's text to
     * answerView.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_CANCEL only restores the key; the letter is typed on ACTION_UP alone.
            // Returning true consumes every event, so no click listener on the key fires.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                if(event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String text = ((TextView) v).getText().toString();
                String answer = answerView.getText().toString();
                // The check runs before appending, so the text can grow to maxAnswerLength + 2.
                // For example, with a longest answer of 5, taps are accepted while the text is
                // shorter than 7; once it reaches 7, further taps only play the wrong sound.
                if (answer.length() < maxAnswerLength + 2) {
                    activity.playClickSound();
                    answer += text;
                    answerView.setText(answer);
                } else activity.playWrongSound();
            }
            return true;
        }
    }

    /**
     * Reveals the hint from the view's tag only while the prompt text is showing, and restarts the
     * timer so the prompt returns after 3 seconds; a click while the hint is visible does nothing.
     */
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (tvTips.getText().equals("点击提示")) {
                String tips = (String) v.getTag();
                tvTips.setText(tips);
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    /**
     * Same press and release handling as the letter keys, but it dispatches on the button's label.
     * Clear empties the input, delete removes the last character and does nothing but click on
     * empty text, and OK grades with sound.
     */
    public class ActionButtonTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if(event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                switch(((Button)v).getText().toString()){
                    case "清空":
                        activity.playClickSound();
                        answerView.setText("");
                        break;
                    case "删除":
                        activity.playClickSound();
                        String answer = answerView.getText().toString();
                        if(answer.length() > 0){
                            answer = answer.substring(0,answer.length() - 1);
                            answerView.setText(answer);
                        }
                        break;
                    case "确定":
                        checkAnswer(exerType7.this, true);
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Only the finish callback does work. It is skipped while isPaused is set and checks for an
     * attached activity and a non-null tvTips before touching the view.
     */
    public class HintCountDownTimer extends CountDownTimer {
        public HintCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long l) {
        }
        @Override
        public void onFinish() {
            if(isPaused) return;
            if(getActivity() != null && tvTips != null) {
                tvTips.setText("点击提示");
            }
        }
    }

    /**
     * Plays the file whose path is in the view's tag. A click while audio is already playing is
     * ignored rather than restarting it, and a missing tag or a path that is not playable is also
     * ignored.
     */
    public class AudioClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            String path = (String)v.getTag();
            if(path == null) return;
            if(!ViewUtils.isPlayable(path))
                return;
            if(mediaPlayer != null) {
                if (!mediaPlayer.isPlaying()) {
                    // reset returns the player to the idle state, which setDataSource requires
                    // after an earlier playback or preparation. prepare is synchronous, and if it
                    // throws an IOException the error is logged and playback does not start.
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    mediaPlayer.start();
                }
            }
        }
    }

    /**
     * Prev lowers the index only while it is above 0 and then navigates; it is hidden on the first
     * exercise anyway.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btPrev) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;
                navigateToExercise(exerType7.this, unitInfo.StudyingIndex);
            } else if (v == btNext) {
                // Next always grades the current input first, an empty one included, so moving on
                // records and, for positive unit ids, uploads a score. It then advances or
                // finishes depending on the button label.
                checkAnswer(exerType7.this, false);
                if (btNext.getText().equals("继续")) {
                    navigateToExercise(exerType7.this, ++unitInfo.StudyingIndex);
                } else if (btNext.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Lists every exercise in the unit by its chapterPath in a popup menu. Each item id is its
     * index plus 1, which keeps the ids clear of Menu.NONE (0); choosing an item subtracts the 1,
     * sets StudyingIndex and navigates.
     */
    public class MenuClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null)
                return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int cnt = unitInfo.m_exerlist.size();
            for(int i = 0; i < cnt; i++){
                Chapter ce = unitInfo.m_exerlist.get(i);
                menu.add(0, i + 1, i, ce.chapterPath);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int ex = item.getItemId() - 1;
                    unitInfo.StudyingIndex = ex;
                    navigateToExercise(exerType7.this, ex);
                    return true;
                }
            });
            popup.show();
        }
    }
}
