/*
 * Shows one multiple-choice exercise for the word at the unit's current study position, scores
 * each answer, and moves the learner on. onViewCreated reads the current word and its current
 * chapter, builds the question, an optional picture and one tappable option per line, then wires
 * the listeners. OptionTouchListener and NavigationClickListener share attemptCount, wrongCount
 * and selectedIndex to work out a score, keep only a new best on the word, upload it and refresh
 * the unit totals and stars. TipsClickListener reveals a hint at the cost of one wrong attempt,
 * and HintCountDownTimer restores the hint prompt afterwards.
 */
package com.nordetor.mjxgnyyqsb.columns.word;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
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

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import book.model.Chapter;
import book.model.Lesson;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class WordExercise1 extends ImagePreviewFragment {
    /**
     * Captured once, when the fragment is constructed, so this fragment keeps using that unit even
     * if the selected unit is changed later.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    /**
     * The same list object as unitInfo.m_wordlist, so it is indexed by unitInfo.StudyingIndex.
     */
    public final ArrayList<Lesson> wordList = unitInfo.m_wordlist;
    public Button prevButton, nextButton;
    public Lesson currentWord;
    public LinearLayout optionsLayout;
    public ImageView starImage1, starImage2, starImage3;
    public TextView tipsView;
    public HintCountDownTimer hintTimer;
    /**
     * Total answer releases plus hint views for this exercise; it is reset to 0 each time the view
     * is created.
     */
    public int attemptCount;
    /**
     * The part of attemptCount that was wrong answers or hint views; the score uses (attemptCount
     * - wrongCount) / attemptCount.
     */
    public int wrongCount;
    /**
     * Tag (0-based option position) of the last released option, or -1 while nothing has been
     * chosen; the next button refuses to move on while it is -1.
     */
    public int selectedIndex;
    public Chapter currentExercise;
    /**
     * Request id returned by addWord, kept so onDataReceived only reacts to the reply for this
     * fragment's own request.
     */
    public String addWordToken;
    /**
     * Single-shot timer: with interval equal to the total time, onTick does nothing and only
     * onFinish matters.
     */
    public class HintCountDownTimer extends CountDownTimer { //自定义计时器类
        public HintCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() { //结束时候调用
            // A paused fragment leaves the shown hint in place.
            if (isPaused) return;
            if (getContext() != null) {
                if (tipsView != null) { //在页面销毁之后调用 空指针异常
                    tipsView.setText("点击提示");
                }
            }
        }
    }
    /**
     * Cancelling here stops onFinish from writing to tipsView after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (hintTimer != null)
            hintTimer.cancel();
    }
    @ Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label = "WordExercise1";
        return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = this.activity;
        activity.setTitleText(MainApp.currentBook.selectHint, MainApp.currentBook.emptyHint);
        // Stays true, and sends the learner back to the word main page, when StudyingIndex is past
        // the list, the word is null, or it has no chapter list; everything below depends on
        // currentWord and its chapterList.
        boolean isFinished = true;
        if (unitInfo.StudyingIndex < wordList.size()) {
            currentWord = wordList.get(unitInfo.StudyingIndex);
            if (currentWord != null) {
                if (currentWord.chapterList != null) {
                    isFinished = false;
                }
            }
        }
        //检查是否完成练习，完成则返回主页面。
        if (isFinished) {
            activity.navController.navigate(R.id.id_wordmain, null, null);
            return;
        }
        //设置标题
        activity.setTitleText(unitInfo.unitname, currentWord.word);
        //页面控件(变量)
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        starImage1 = rootView.findViewById(R.id.ivStar1);
        starImage2 = rootView.findViewById(R.id.ivStar2);
        starImage3 = rootView.findViewById(R.id.ivStar3);
        //页面变量
        attemptCount = 0;
        wrongCount = 0;
        selectedIndex = -1;
        //监听器
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @ Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordwrite, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);
        int wordCount = wordList.size();
        tvTitle.setText(String.format(Locale.CHINESE, "运用练习 %d/%d",
                unitInfo.StudyingIndex + 1, wordCount));
        // The first word has nothing before it, so the previous button is hidden rather than
        // disabled.
        if (unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The button text is later compared in NavigationClickListener to choose the action, so
        // these three strings must match exactly there. Example: with 2 chapters and chapterIndex
        // 0 it reads "继续"; on chapter 1 of the last word it reads "结束".
        if (currentWord.chapterIndex < currentWord.chapterList.size() - 1) { //未做完最后一章
            nextButton.setText("继续");
        } else {
            if (unitInfo.StudyingIndex == wordCount - 1) { //结束
                nextButton.setText("结束");
            } else { //下一个
                nextButton.setText("下一个");
            }
        }
        //填空题和选择题
        currentExercise = currentWord.chapterList.get(currentWord.chapterIndex);
        String summary = currentExercise.summary;
        if (summary == null) summary = "";
        ImageView ivExercise = rootView.findViewById(R.id.ivExercise);
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        // A summary longer than two characters is taken as an image file name under the book's img
        // folder; otherwise the picture is hidden and the shorter instruction is shown.
        if (summary.length() > 2) {
            tvExerciseInfo.setText("请根据题干和图片，选出正确的选项。");
            // Picture width is readCount less 152 scaled by fontScale, rounded, with a 4:3 height.
            // Example: readCount 1080 and fontScale 3 give 1080 - 456 = 624 wide and 468 high.
            int width = MainApp.readCount - (int) (MainApp.fontScale * 152.0F + 0.5F);
            int height = (int) (width * 0.75);
            LinearLayout.LayoutParams ivParams;
            ivParams = (LinearLayout.LayoutParams) ivExercise.getLayoutParams();
            ivParams.height = height; // 设置 ImageView 的高度
            ivExercise.setLayoutParams(ivParams);
            File dir = new File(ViewUtils.appendIntAndTwo(new StringBuilder()
                    .append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/img/", summary));
            // A missing file shows a placeholder bitmap decoded to the same size, so the layout
            // does not change.
            if (dir.exists()) {
                ivExercise.setImageURI(Uri.fromFile(dir));
            } else {
                //加载图片失败占位图
                Bitmap bitmap = ApiUtil.decodeBitmap(activity, R.drawable.img_load_failure, width, height, false);
                ivExercise.setImageBitmap(bitmap);
            }
        } else {
            tvExerciseInfo.setText("请根据题干，选出正确的选项。");
            ivExercise.setVisibility(View.GONE);
        }
        TextView tvExerciseTitle = rootView.findViewById(R.id.tvQuestion);
        String title = currentExercise.chapterTitle;
        if (!TextUtils.isEmpty(title)){ //检查 chapterTitle 是否为空或 null
            // chapterTitle holds the question before "^" and the hint after it; only the question
            // part is shown here.
            int start = title.indexOf("^");
            if (start >= 0) title = title.substring(0, start);
            // Each "___" blank becomes a highlighted blank span, which is why the text is passed
            // through Html.fromHtml.
            title = title.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            tvExerciseTitle.setText(Html.fromHtml(title));
        }else{
            tvExerciseTitle.setText("");
        }
        Button btAddWord = rootView.findViewById(R.id.btAddword);
        btAddWord.setText("加入单词本");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddWord.setCompoundDrawables(null, drawable, null, null);
        btAddWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Words without a positive lessonTag have nothing to send, so the button does
                // nothing for them.
                if (currentWord.lessonTag > 0) {
                    // The returned token is matched against requestId in onDataReceived, and the
                    // first argument 72 is the requestCode checked there.
                    addWordToken = new WordUploadTask(activity).addWord(
                            String.valueOf(72), "0", String.valueOf(currentWord.lessonTag),
                            String.valueOf(unitInfo._id), String.valueOf(MainApp.currentBook.curBookIndex));
                }
            }
        });
        // One listener is shared by all options; it tells them apart by their integer tag.
        OptionTouchListener touchListener = new OptionTouchListener();
        //创建选项
        optionsLayout = rootView.findViewById(R.id.llItems);
        String temp = currentExercise.id;
        if (temp == null) temp = "";
        // Options are the lines of currentExercise.id split on CRLF; an empty or null id still
        // yields one option, "A. ".
        String[] options = temp.split("\r\n");
        for (int i = 0; i < options.length; i++) {
            // 65 + i gives the letters A, B, C... for positions 0, 1, 2.
            char itemCode = (char) (65 + i);
            String optionText = itemCode + ". " + options[i];
            TextView optionText1 = new TextView(activity);
            optionText1.setGravity(Gravity.START);
            optionText1.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
            // 创建一个 LayoutParams 对象
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 设置 LayoutParams 的 gravity 属性为 Gravity.START
            layoutParams.gravity = Gravity.START;
            // 设置 LayoutParams 的边距属性
            layoutParams.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            // 将 LayoutParams 应用到 TextView 上
            optionText1.setLayoutParams(layoutParams);
            optionText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // This second setPadding call replaces the first, so only the top and bottom padding
            // remain.
            optionText1.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            optionText1.setText(optionText);
            optionText1.setTextColor(getResources().getColor(R.color.colorAndroidText));
            optionText1.setBackgroundResource(R.drawable.gradual_blue);
            drawable = activity.getDrawable(R.drawable.shape_none);
            if (drawable != null)
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            optionText1.setCompoundDrawablePadding(0);
            optionText1.setCompoundDrawables(drawable, null, null, null);
            optionText1.setOnTouchListener(touchListener);
            // The tag is the 0-based position that is compared with currentExercise.number to
            // judge the answer.
            optionText1.setTag(i);
            optionsLayout.addView(optionText1);
        }
        // Called before any answer so the stars show the word's stored results for this page.
        updateScoresAndStars(); //更新成绩和星星
        //翻页按钮的监听器
        View.OnClickListener wordListener = new NavigationClickListener();
        prevButton.setOnClickListener(wordListener);
        nextButton.setOnClickListener(wordListener);
        //提示
        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setOnClickListener(new TipsClickListener()); //监听提示按钮
        // Created but not started; TipsClickListener starts it after showing a hint.
        hintTimer = new HintCountDownTimer(3000, 3000); //三秒后恢复提示文字
    }
    /**
     * Recomputes the unit totals from every word in the unit, writes them to unitInfo, then sets
     * the three star images from currentWord. Units with a negative _id are skipped entirely.
     */
    public void updateScoresAndStars() {
        if (unitInfo._id < 0) return;
        double read = 0, write = 0, use = 0;
        int doneCount = 0, wrongCount0 = 0, rightCount = 0;
        for (int i = 0; i < unitInfo.m_wordlist.size(); i++) { //统计单元内已完成的单词和各项成绩
            Lesson word = unitInfo.m_wordlist.get(i);
            // A word counts as done when its first two values are above 2 and each exercise value
            // is either above 2 or -1; -1 is accepted here in place of a passing value.
            if (word.lessonFlag > 2 && //自然拼读完成
                    word.lessonWeight > 2 && //基础拼写完成
                    (word.lessonStatus == -1 || word.lessonStatus > 2) && //练习一完成
                    (word.lessonPage == -1 || word.lessonPage > 2)) { //练习二完成
                doneCount++;
            }
            // Only positive values are summed, so -1 entries add nothing to read, write or use.
            if (word.lessonFlag > 0) read += word.lessonFlag;
            if (word.lessonWeight > 0) write += word.lessonWeight;
            if (word.lessonStatus > 0) use += word.lessonStatus;
            if (word.lessonPage > 0) use += word.lessonPage;
            // Each of the four mark fields above 2 counts as one right answer, so one word adds 0
            // to 4.
            if (word.lessonScore > 2) rightCount++;
            if (word.starCount > 2) rightCount++;
            if (word.lessonIndex > 2) rightCount++;
            if (word.lessonOrder > 2) rightCount++;
            // A part counts as wrong only when its paired value is 0 or more and its mark is below
            // 3; a -1 value excludes that part.
            if (word.lessonFlag >= 0 && word.lessonScore < 3) wrongCount0++;
            if (word.lessonWeight >= 0 && word.starCount < 3) wrongCount0++;
            if (word.lessonStatus >= 0 && word.lessonIndex < 3) wrongCount0++;
            if (word.lessonPage >= 0 && word.lessonOrder < 3) wrongCount0++;
        }
        unitInfo.donecount = doneCount;
        if (unitInfo.wordcount > 0) {
            // Sums are divided by word count and by 10. Example: read total 2400 over 3 words
            // gives 2400 / 3 / 10 = 80.
            unitInfo.readscore = (int) (read / unitInfo.wordcount / 10);
            unitInfo.writescore = (int) (write / unitInfo.wordcount / 10);
        } else {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }
        // Use score divides by the question count less two per word. Example: use 1800, 10
        // questions, 3 words gives 1800 / 4 / 10 = 45; a result of zero or below yields 0.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0) {
            unitInfo.usescore = (int) (use / (unitInfo.m_questionCount - unitInfo.wordcount * 2) / 10);
        } else {
            unitInfo.usescore = 0;
        }
        unitInfo.wordwrongcount = wrongCount0;
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        // Formatted with one decimal. Example: 7 right of 10 questions gives "70.0%".
        unitInfo.wordrightrate = decimalFormat.format(rightCount * 100.0 / unitInfo.m_questionCount) + "%";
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
        // Third star: off when either exercise mark has been set and a set mark is below 3; off
        // when both are -1 and one of the first two marks is below 3; on in every other case.
        if ((currentWord.lessonIndex > -1 || currentWord.lessonOrder > -1) &&
                ((currentWord.lessonIndex >= 0 && currentWord.lessonIndex < 3) ||
                        (currentWord.lessonOrder >= 0 && currentWord.lessonOrder < 3))) {
            starImage3.setImageResource(R.drawable.ic_star_off);
        } else if (currentWord.lessonIndex == -1 && currentWord.lessonOrder == -1
                && (currentWord.lessonScore < 3 || currentWord.starCount < 3)) {
            starImage3.setImageResource(R.drawable.ic_star_off);
        } else {
            starImage3.setImageResource(R.drawable.ic_star_on);
        }
    }
    /**
     * Sends the current word's four progress values with the unit's question count and the word's
     * tag; units with a negative _id upload nothing.
     */
    public void uploadAnswerRecord() {
        if (unitInfo._id < 0) return;
        String currType = String.valueOf(111);
        String currIndex = String.valueOf(unitInfo.m_questionCount);
        String currId = String.valueOf(currentWord.lessonTag);
        // Sent as the chapter count plus 2.
        String currName = String.valueOf(currentWord.chapterList.size() + 2);
        String currRight = String.valueOf(currentWord.lessonFlag);
        String currWrong = String.valueOf(currentWord.lessonWeight);
        String currIsFinished = String.valueOf(currentWord.lessonStatus);
        String currFolderId = String.valueOf(currentWord.lessonPage);
        new WordUploadTask(activity).submitWordResult(
                currType, currIndex, currId, currName, currRight, currWrong, currIsFinished, currFolderId);
    }
    // 处理接收到的数据
    @Override
    public void onDataReceived(int requestCode, String requestId, JSONArray jsonArray, String responseStr, byte[] rawData) {
        // Only the reply whose request id matches the last addWord call produces a message; other
        // codes are ignored.
        if (requestCode == 72) { //添加单词
            if (!requestId.equals(addWordToken))
                return;
            //请求标识一致时提示添加结果
            String item = currentWord.word;
            // Only the exact reply "OK" counts as success; anything else shows the retry message.
            if (responseStr.equals("OK")) {
                MainApp.currentBook.showHints = true;
                item = "添加" + "单词“" + item + "”成功。";
            } else {
                item = "未能正确" + "添加" + "单词“" + item + "，请稍后再试。";
            }
            Toast.makeText(activity, item, Toast.LENGTH_SHORT).show();
        }
    }
    //选项的触摸监听器
    public class OptionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @ Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming ACTION_DOWN is what makes the view receive the later CANCEL and UP events;
            // it also shows the pressed background.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
                return true;
            }
            // A cancelled press restores the selected background if this option is the current
            // choice, and the normal one otherwise.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource((int) v.getTag() == selectedIndex ?
                        R.drawable.gradual_lblue : R.drawable.gradual_blue);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Every release counts as an attempt, including tapping the same option again.
                attemptCount++; //作答次数
                TextView optionText = (TextView) v;
                // Set after attemptCount is incremented, so once selectedIndex is not -1,
                // attemptCount is at least 1 and the score divisions below cannot divide by zero.
                selectedIndex = (int) v.getTag();
                Drawable drawable;
                double score;
                String chapterId = currentExercise.number;
                if (chapterId == null) chapterId = "";
                // Resets every other option and puts the key icon on the correct one, so a wrong
                // choice also reveals the right answer.
                for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                    if (i == selectedIndex) continue;
                    TextView textView = (TextView) optionsLayout.getChildAt(i);
                    textView.setBackgroundResource(R.drawable.gradual_blue);
                    if (chapterId.equals(String.valueOf(i))) {
                        drawable = activity.getDrawable(R.drawable.ic_key_answer);
                    } else {
                        drawable = activity.getDrawable(R.drawable.shape_none);
                    }
                    if (drawable != null)
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    textView.setCompoundDrawablePadding(0);
                    textView.setCompoundDrawables(drawable, null, null, null);
                }
                //判断对错
                if (chapterId.equals(String.valueOf(selectedIndex))) {
                    activity.playRightSound();
                    drawable = activity.getDrawable(R.drawable.ic_right);
                    score = 60;
                } else {
                    activity.playWrongSound();
                    drawable = activity.getDrawable(R.drawable.ic_wrong);
                    wrongCount++;
                    score = 0;
                }
                if (drawable != null)
                    drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                optionText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                optionText.setCompoundDrawables(drawable, null, null, null);
                optionText.setBackgroundResource(R.drawable.gradual_lblue);
                // 60 points for the right option plus up to 40 for accuracy. Example: one wrong
                // tap then the right one gives 60 + (2 - 1) * 40 / 2 = 80; right on the first tap
                // gives 100.
                score += (attemptCount - wrongCount) * 40.0 / attemptCount;
                int currMarks = ApiUtil.scoreToMarks(score);
                //更新该题得分
                if (currentWord.chapterIndex == 0 && currMarks > currentWord.lessonIndex) { //更新最高得分
                    currentWord.lessonIndex = currMarks;
                    currentWord.lessonStatus = (int) Math.round(score * 10);
                } else if (currentWord.chapterIndex == 1 && currMarks > currentWord.lessonOrder) { //更新最高得分
                    currentWord.lessonOrder = currMarks;
                    currentWord.lessonPage = (int) Math.round(score * 10);
                } else {
                    // No better mark, or a chapter other than 0 or 1, means nothing is uploaded or
                    // refreshed.
                    return true;
                }
                uploadAnswerRecord(); //提交测试成绩
                updateScoresAndStars(); //更新成绩和星星
            }
            return true;
        }
    }
    /**
     * Showing the hint counts as one attempt and one wrong, lowering the accuracy part of the
     * score.
     */
    public class TipsClickListener implements View.OnClickListener {
        @ Override
        public void onClick(View v) {
            // Works only while the prompt text is showing, so clicks while a hint is visible add
            // no more penalties.
            if (tipsView.getText().equals("点击提示")) {
                attemptCount++; //查看提示计为一次错误
                wrongCount++;
                String item = currentExercise.chapterTitle;
                if (item == null) item = "";
                // When there is no "^", start is -1 and the whole title is shown as the hint.
                int start = item.indexOf("^");
                item = item.substring(start + 1);
                tipsView.setText(item);
                // Cancelling first restarts the full three seconds instead of leaving an earlier
                // countdown running.
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }
    public class NavigationClickListener implements View.OnClickListener {
        @ Override
        public void onClick(View v) {
            if (v == prevButton) { //返回
                activity.playClickSound();
                // StudyingIndex never goes below 0; the word main page then shows the earlier
                // word.
                if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                activity.navController.navigate(R.id.id_wordmain, null, null);
            } else if (v == nextButton) { //下一个
                // Moving on needs a chosen option, which also guarantees attemptCount is at least
                // 1 for the division below.
                if (selectedIndex == -1) {
                    activity.playWrongSound();
                    Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                }
                activity.playClickSound();
                double score;
                String chapterId = currentExercise.number;
                // Rescores from the last chosen option with the same 60 + 40 rule, so a final
                // right choice after wrong ones can still beat the stored mark.
                if (!TextUtils.isEmpty(chapterId)) {
                    if (chapterId.equals(String.valueOf(selectedIndex))) {
                        score = 60;
                    } else {
                        score = 0;
                    }
                } else {
                    score = 0;
                }
                score += (attemptCount - wrongCount) * 40.0 / attemptCount;
                int currMarks = ApiUtil.scoreToMarks(score);
                //更新该题得分
                if (currentWord.chapterIndex == 0 && currMarks > currentWord.lessonIndex) { //更新最高得分
                    currentWord.lessonIndex = currMarks;
                    currentWord.lessonStatus = (int) Math.round(score * 10);
                    uploadAnswerRecord(); //提交测试成绩
                    updateScoresAndStars(); //更新成绩和星星
                } else if (currentWord.chapterIndex == 1 && currMarks > currentWord.lessonOrder) { //更新最高得分
                    currentWord.lessonOrder = currMarks;
                    currentWord.lessonPage = (int) Math.round(score * 10);
                    uploadAnswerRecord(); //提交测试成绩
                    updateScoresAndStars(); //更新成绩和星星
                }
                int currentOrder;
                // The action follows the label set in onViewCreated rather than recomputing the
                // chapter position.
                if (nextButton.getText().equals("下一个")) { //下一个
                    //跳到主页面，显示下一个
                    unitInfo.StudyingIndex++;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                } else if (nextButton.getText().equals("继续")) { //继续
                    //进入下一章节
                    currentWord.chapterIndex++;
                    // The next chapter's order picks the page: 1 reopens this exercise page for
                    // the new chapter, 2 opens the second exercise page, and any other value stays
                    // here.
                    currentOrder = currentWord.chapterList.get(currentWord.chapterIndex).order;
                    if (currentOrder == 1) {
                        activity.navController.navigate(R.id.id_wordexercise1, null, null);
                    } else if (currentOrder == 2) {
                        activity.navController.navigate(R.id.id_wordexercise2, null, null);
                    }
                } else if (nextButton.getText().equals("结束")) { //结束
                    activity.navController.navigate(R.id.id_wordfinish, null, null);
                }
            }
        }
    }
}
