/*
 * Runs one fill-in-the-blank exercise: each "___" word in the sentence is a blank that the learner
 * fills by tapping letter tiles, then the result is scored, stored on the exercise and uploaded.
 * onViewCreated reads the current Chapter from the unit's list, lays out the sentence rows, and
 * builds a LetterCell for each blank. The answer string supplies one answer set per "/" group and
 * one entry per blank per "^". Tapping a blank calls buildLetterTiles, which fills the tile grid
 * from that cell's letters plus random extras, and tile and keypad touches edit the text of the
 * selected cell. Confirm and next both go through submitAnswers, which relies on the static
 * selectedLetterIndex to hold every blank to the same answer set.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Chapter;
import app.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**提示用下方提示词，填写原词空格至字母表格。*/
public class exerType11 extends ImagePreviewFragment {
    /**
     * Read once, when the fragment is constructed, so this instance keeps the unit that was
     * selected at that moment; navigation and scoring change StudyingIndex on this shared object.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    public TextView tipsView;
    public Button prevButton, nextButton;
    public ImageView statusImage;
    public ImageView audioButton;
    public LinearLayout letterLayout;
    public Chapter exercise;
    public MediaPlayer mediaPlayer;
    /**
     * Position in letterCells of the blank that receives tile and keypad input; set by
     * buildLetterTiles, and both touch listeners ignore input when it is out of range.
     */
    public int selectedCellIndex;
    public LetterTileTouchListener letterTouchListener;
    /**
     * Created only when the exercise has an answer string, so it stays null otherwise and the null
     * checks in onDestroyView and the peek listener cover that case.
     */
    public PeekCountdownTimer peekTimer;
    public ArrayList<LetterCell> letterCells;
    /**
     * Return value of the add or remove request; onDataReceived compares the reply's command with
     * it, so replies to any other request are ignored.
     */
    public String pendingRequestTag;
    /**
     * Index of the answer set that every blank is judged against, shared by all instances and by
     * LetterCell; -1 means no set is chosen yet, and the first blank that matches any set picks
     * it. It is reset to -1 before each full check, because a value left over from another
     * exercise would index a different answer array.
     */
    public static int selectedLetterIndex;

    /**
     * Stops and releases the player and cancels the peek timer, so no audio keeps playing and the
     * timer cannot touch tipsView once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // stop() is only called while playing; release() then frees the player, and setting it to
        // null keeps AudioPlayClickListener from using the released instance.
        if (mediaPlayer != null){
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (peekTimer != null)
            peekTimer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "ExerType11";
        return inflater.inflate(R.layout.fragment_exertype11, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unit id -400 is the wrong-answer book, as the title text shows; that id also picks the
        // back destination, the add/remove button wording and the reply toast.
        if (unitInfo._id == -400){
            activity.setTitleText("错题本", "提示填空题");
        } else activity.setTitleText("同步练习", "提示填空题");

        // The assignment inside the condition sets exercise as a side effect; because of
        // short-circuit evaluation, get is never called with an index past the end. A missing
        // exercise sends the user back to the start or book screen instead of building the view.
        boolean problem = unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() || (exercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null;
        if (problem) {
            if (unitInfo._id == -400){
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }
        // Copied into a final local so the add-to-book click listener below can capture it.
        final int pageStart = exercise.pageStart;
        TextView titleView = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        // 根据 m_Exerstate 的值设置按钮（返回或结束）的隐藏或显示
        Button buttonF = rootView.findViewById(R.id.btGoback);
        statusImage = rootView.findViewById(R.id.ivIfdo);
        LinearLayout layoutSecondary = rootView.findViewById(R.id.llQuestions);
        tipsView = rootView.findViewById(R.id.tvTips);
        letterLayout = rootView.findViewById(R.id.llLetters);
        audioButton = rootView.findViewById(R.id.ivAudio);
        // Cleared before any saved answers are checked further down, so the restore pass picks its
        // answer set fresh.
        selectedLetterIndex = -1;

        // 返回主界面
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // m_Exerstate 0 returns to the start or book screen; any other value goes to the
                // finish screen, matching the extra go-back button shown below.
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == -400){
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    } else activity.navController.navigate(R.id.id_exerstart, null, null);
                } else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        // 打开菜单
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new ExerciseMenuClickListener());

        int countE = unitInfo.m_exerlist.size();
        // StudyingIndex is zero-based, so index 2 in a list of 10 shows "3/10".
        titleView.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", (unitInfo.StudyingIndex + 1), countE));
        // 根据当前studyingIndex 设置上一题和下一题的显示与隐藏
        prevButton.setText("上一题");
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        // PrevNextClickListener decides between moving on and finishing by comparing this exact
        // text, so the two labels must stay in step with it.
        if (unitInfo.StudyingIndex == countE - 1)
            nextButton.setText("结束");
        else nextButton.setText("继续");
        // 处理返回结束按钮的状态
        Space spaceF = rootView.findViewById(R.id.spGoback);
        if (unitInfo.m_Exerstate == 0) {
            buttonF.setVisibility(View.GONE);
            spaceF.setVisibility(View.GONE);
        } else {
            buttonF.setVisibility(View.VISIBLE);
            spaceF.setVisibility(View.VISIBLE);
            buttonF.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 返回结束界面
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        // 标题栏信息
        TextView t = rootView.findViewById(R.id.tvExerciseInfo);
        t.setText(exercise.content);

        // 响应按钮的点击事件
        PrevNextClickListener listener = new PrevNextClickListener();
        prevButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);

        // 响应按钮的按下和姿态（按下/松开）
        KeypadTouchListener keypadTouchListener = new KeypadTouchListener();
        letterTouchListener = new LetterTileTouchListener();

        // KeypadTouchListener chooses its action from the button's text, so these three labels are
        // the keys its switch matches.
        Button clearClass = rootView.findViewById(R.id.btClear);
        Button delClass = rootView.findViewById(R.id.btDel);
        Button okClass = rootView.findViewById(R.id.btOK);
        clearClass.setText("清空");
        okClass.setText("确定");
        delClass.setText("删除");
        clearClass.setOnTouchListener(keypadTouchListener);
        delClass.setOnTouchListener(keypadTouchListener);
        okClass.setOnTouchListener(keypadTouchListener);

        // 设置音频播放按钮
        String audioUrl = exercise.summary;
        AudioPlayClickListener playClickListener = new AudioPlayClickListener();
        // The audio file path is built from the app files directory, the current book index and
        // the exercise's summary as the file name.
        String path = ViewUtils.buildString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.curBookIndex, "/audio/", audioUrl);
        File audioFile = new File(path);
        // Only an existing non-empty file shows the button; its tag carries the path that
        // AudioPlayClickListener reads.
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            audioButton.setVisibility(View.VISIBLE);
            audioButton.setTag(path);
            audioButton.setImageLevel(1);
            audioButton.setImageResource(R.drawable.ic_playdd);
            audioButton.setOnClickListener(playClickListener);

            // The player exists only in this branch, so with no audio file mediaPlayer stays null
            // and the play listener does nothing.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioButton.setImageResource(R.drawable.ic_pausedd);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // isPaused comes from the base fragment; while it is set, the icon is left
                    // unchanged when playback ends.
                    if (isPaused)
                        return;
                    if (audioButton != null)
                        audioButton.setImageResource(R.drawable.ic_playdd);
                }
            });
            // Starts playback at once when the exercise opens, as if the button had been tapped.
            playClickListener.onClick(audioButton);
        } else {
            audioButton.setImageResource(R.drawable.ic_playdd);
            audioButton.setVisibility(View.GONE);
        }

        // 绑定加入错题本按钮
        Button btAddExercise = rootView.findViewById(R.id.btAddexercise);
        // 检查_id 是否等于 -400
        if (unitInfo._id == -400) {
            btAddExercise.setText("移出错题本");
            // setCompoundDrawables draws the drawable at its current bounds, so the bounds must be
            // set first or the icon does not show at the intended size.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            // 调整 Drawable 的大小为 24dp x 24dp
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            // 设置 Drawable 到按钮上方
            btAddExercise.setCompoundDrawables(null, drawable, null, null);
        } else {
            btAddExercise.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            // 调整 Drawable 的大小为 24dp x 24dp
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            // 设置 Drawable 到按钮上方
            btAddExercise.setCompoundDrawables(null, drawable, null, null);
        }
        btAddExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exercises without a positive pageStart send nothing. Request type 132 is the
                // type onDataReceived handles, and its returned tag is kept so that only the
                // matching reply shows a toast.
                if (pageStart > 0) {
                    MainApp.currentBook.enableSound = true;
                    pendingRequestTag = new WordUploadTask(activity).addExercise(
                            String.valueOf(132), String.valueOf(pageStart),
                            String.valueOf(unitInfo._id));
                }
            }
        });

        // 获取答案
        String answerP = exercise.number;
        if (!TextUtils.isEmpty(answerP)) {
            // Wraps each answer in brackets and keeps the alternatives apart: "cat^dog/kit^pup"
            // becomes "cat】【dog】/【kit】【pup" after the two replaces, then "【cat】【dog】/【kit】【pup】"
            // once wrapped.
            String formattedText = ViewUtils.newBuilder("【")
                    .append(answerP.replace("/", "】/【")
                            .replace("^", "】【")).append("】").toString();

            // 设置提示词
            tipsView.setVisibility(View.VISIBLE);
            // The placeholder text is the state the peek listener checks; the answer to reveal
            // waits in the tag until the user taps.
            tipsView.setText("点击偷看");
            tipsView.setTag(formattedText);
            tipsView.setOnClickListener(new TipsPeekClickListener());
            // The interval equals the duration, so the timer only fires onFinish, three seconds
            // after each start.
            peekTimer = new PeekCountdownTimer(3000, 3000);
        } else tipsView.setVisibility(View.GONE);

        // 显示题目内容
        letterCells = new ArrayList<>();
        String original = exercise.chapterTitle;
        // Blanks are built only when both the answer and the sentence are non-empty; otherwise
        // letterCells stays empty, no tiles are built and submitAnswers returns at once.
        if (!(TextUtils.isEmpty(answerP) || TextUtils.isEmpty(original))) {
            ArrayList<String[]> answerParts = new ArrayList<>();
            // One array per alternative answer set: "cat^dog/kit^pup" gives
            // [["cat","dog"],["kit","pup"]], so element k of each array is the answer for blank k.
            for (int j = 0; j < answerP.split("/").length; j ++) {
                answerParts.add(answerP.split("/")[j].split("\\^"));
            }
            // Each "^"-separated part of the sentence starts on a fresh row and ends with a thin
            // separator line.
            String[] lines = original.split("\\^");
            LinearLayout layoutPrimary = null;
            int widthUsed = 0;

            for (String line : lines) {
                // Row budget is MainApp.readCount minus 64 scaled by fontScale and rounded to the
                // nearest pixel; words are packed into a row until the next one would pass it.
                final int widthMax = MainApp.readCount - (int) (64 * MainApp.fontScale + 0.5f);
                String[] words = line.split(" ");
                for (final String word : words) {
                    // Only a word that is exactly three underscores becomes a blank; a token like
                    // "___." is shown as plain text.
                    boolean hasBlank = word.equals("___");
                    if (hasBlank) {
                        // The number of blanks already made is this blank's position, so it takes
                        // that element from every answer set.
                        int index = letterCells.size();
                        final LetterCell cell = new LetterCell();

                        // 遍历答案字母
                        for (String[] answerPart : answerParts) {
                            // 创建新数组
                            cell.answerParts = Arrays.copyOf(cell.answerParts, cell.answerParts.length + 1);
                            // 将元素添加到新数组中
                            if (index < answerPart.length) {
                                // answerParts[i] ends up as this blank's answer in set i, or ""
                                // when set i has fewer entries; its length always equals the
                                // number of sets.
                                cell.answerParts[cell.answerParts.length - 1] = answerPart[index];
                                // typedText gains "/" plus a part only when that part is strictly
                                // longer than any earlier one: for "go", "went", "gone" it becomes
                                // "/go/went", and "gone" adds nothing. buildLetterTiles draws its
                                // tiles from these letters.
                                if (answerPart[index].length() > cell.longestLength) {
                                    cell.longestLength = answerPart[index].length();
                                    cell.longestPart = answerPart[index];
                                    cell.typedText = cell.typedText + "/" + answerPart[index];
                                }
                            } else cell.answerParts[cell.answerParts.length - 1] = "";
                        }
                        // cellIndex equals the cell's position in letterCells, which the tap
                        // handler passes to buildLetterTiles to select it.
                        cell.cellIndex = letterCells.size();
                        letterCells.add(cell);
                        // 初始化空格字母块
                        cell.textView = new TextView(activity);
                        cell.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        cell.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        cell.textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        cell.textView.setGravity(Gravity.CENTER);
                        // The box is sized to the longest answer plus four extra characters,
                        // leaving room for the two characters beyond longestLength that the tile
                        // listener accepts.
                        float textWidth = cell.textView.getPaint().measureText(cell.longestPart + "XXXX");
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int) textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams2.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        layoutParams2.gravity = Gravity.CENTER; // 设置子项居中
                        cell.textView.setLayoutParams(layoutParams2);
                        // The wrap check counts the measured width plus two dp4 allowances, not
                        // the view's real margins.
                        int wordWidthWithMarginsAndPadding = (int) (textWidth +
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);

                        // 判断是否需要换行
                        if (layoutPrimary == null || (widthUsed + wordWidthWithMarginsAndPadding) > widthMax) {
                            layoutPrimary = new LinearLayout(activity);
                            LinearLayout.LayoutParams layoutParams = ViewUtils.configureLinearLayout(layoutPrimary,
                                    0, Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 设置子项靠左
                            layoutParams.gravity = Gravity.LEFT; // 设置子项靠左
                            layoutPrimary.setLayoutParams(layoutParams);
                            layoutSecondary.addView(layoutPrimary);
                            widthUsed = 0; // 重置宽度
                        }
                        widthUsed += wordWidthWithMarginsAndPadding; // 更新当前行宽度

                        layoutPrimary.addView(cell.textView);
                        cell.textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                buildLetterTiles(cell.cellIndex);
                            }
                        });
                    } else {
                        // Plain words are bottom-aligned so their baseline lines up with the
                        // bordered blank boxes in the same row.
                        TextView textView = new TextView(activity);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(0, 0, 0, 0);
                        // 设置Lin的布局参数
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        layoutParams.gravity = Gravity.BOTTOM; // 设置子项底部对齐
                        textView.setLayoutParams(layoutParams);

                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textView.setText(word);
                        textView.setGravity(Gravity.BOTTOM);
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));

                        float textWidth = textView.getPaint().measureText(word);
                        int paddingHorizontal = textView.getPaddingLeft() + textView.getPaddingRight();
                        int wordWidthWithMarginsAndPadding = (int) (textWidth + paddingHorizontal +
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);

                        // 判断是否需要换行
                        if (layoutPrimary == null || (widthUsed + wordWidthWithMarginsAndPadding) > widthMax) {
                            layoutPrimary = new LinearLayout(activity);
                            LinearLayout.LayoutParams layoutParams2 = ViewUtils.configureLinearLayout(layoutPrimary,
                                    0, Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 设置子项靠左
                            layoutParams2.gravity = Gravity.LEFT; // 设置子项靠左
                            layoutPrimary.setLayoutParams(layoutParams2);
                            layoutSecondary.addView(layoutPrimary);
                            widthUsed = 0; // 重置宽度
                        }
                        widthUsed += wordWidthWithMarginsAndPadding; // 更新当前行宽度

                        // 将 TextView 添加到当前行
                        layoutPrimary.addView(textView);
                    }
                }
                // 在每行后添加横线
                View lineView = new View(activity);
                // A one-pixel, full-width rule in the split colour marks the end of each sentence
                // line.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                lineView.setLayoutParams(layoutParams);
                lineView.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                layoutSecondary.addView(lineView);

                // Clearing the row forces the next sentence line onto a new row even when space is
                // left.
                layoutPrimary = null; // 重置当前行
            }
            // Selects the first blank and builds its tiles; with no blanks the call finds no cell
            // and leaves the tile area unchanged.
            buildLetterTiles(0);

            // A negative progress means the exercise has not been submitted, shown as image level
            // 2. submitAnswers always stores progress of zero or more, and 3 or more shows level
            // 1.
            if (exercise.progress >= 0){
                if (exercise.progress >= 3)
                    statusImage.setImageLevel(1);
                else statusImage.setImageLevel(0);
                // 加载答案
                if (letterCells != null) {
                    // Restores the previous answers from stamp, one "^"-separated entry per blank.
                    // String.split drops trailing empty strings, so if the last blanks were empty
                    // the counts differ and nothing is restored.
                    if (exercise.stamp != null) {
                        String[] aStamp = exercise.stamp.split("\\^");
                        if (letterCells.size() == aStamp.length) {
                            LetterCell thiscell;
                            for (int j = 0; j < letterCells.size(); j++) {
                                thiscell = letterCells.get(j);
                                String typed = aStamp[j];
                                String text1 = "<b>" + typed + "</b>";
                                thiscell.textView.setText(Html.fromHtml(text1));
                                // Uses the same shared answer-set rule as scoring, so the first
                                // restored blank that matches picks the set for the rest.
                                if (thiscell.isCorrectAnswer(typed)) {
                                    thiscell.textView.setTextColor(getResources().getColor(R.color.colorRight));
                                } else thiscell.textView.setTextColor(getResources().getColor(R.color.colorWrong));
                            }
                        }
                    }
                    // Showing the full answer replaces the placeholder, so the peek listener no
                    // longer reacts for a submitted exercise.
                    String formattedText = ViewUtils.newBuilder("【").append(answerP.replace("/", "】/【")
                            .replace("^", "】【")).append("】").toString();
                    String tips = String.format(Locale.CHINESE,"正确答案：%s", formattedText);
                    tipsView.setText(tips);
                }
            } else statusImage.setImageLevel(2);
        }
    }

    /**
     * Marks blank id as selected and rebuilds the letter tiles for it. All other blanks get the
     * normal background, and an id out of range leaves no blank selected and returns before the
     * old tiles are removed. The tile set is the distinct characters of the cell's typedText plus
     * dailyGoal random extra lowercase letters, or every letter a to z when that total would reach
     * 26 minus dailyGoal. The tiles are shuffled and split into rows of equal length that fit the
     * screen.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void buildLetterTiles(int id) {
        if (letterCells == null)
            return;
        if (letterLayout == null)
            return;
        // Stored before the range check, so tile taps after an out-of-range id are ignored by the
        // listeners' bounds test.
        selectedCellIndex = id;
        LetterCell cell = null;
        for (int j = 0; j < letterCells.size(); j++) {
            LetterCell thiscell = letterCells.get(j);
            if (j == id) {
                thiscell.textView.setBackgroundResource(R.drawable.layer_editing);
                cell = thiscell;
            } else thiscell.textView.setBackgroundResource(R.drawable.layer_edit);
        }
        if (cell == null)
            return;

        letterLayout.removeAllViews();
        LinearLayout layoutSecondary = null;
        // typedText like "/go/went" becomes "gowent"; its distinct characters g, o, w, e, n, t
        // form the base of the tile set.
        String answer = cell.typedText.trim().replace("/", "");
        int wordLength = answer.length();
        if (wordLength > 0){
            ArrayList<String> letters = new ArrayList<>();
            for (int i = 0; i < wordLength; i ++) {
                String thisleter = answer.substring(i, i+1);
                if (!letters.contains(thisleter))
                    letters.add(thisleter);
            }
            // With 6 base letters and dailyGoal 4, the target is 10, which is below 22, so random
            // letters are added until 10 distinct tiles exist; with dailyGoal 0 no extras are
            // added.
            int targetSize = letters.size() + MainApp.currentBook.dailyGoal;
            if (targetSize < (26 - MainApp.currentBook.dailyGoal)) {
                while (letters.size() < targetSize){
                    // Math.random() * 26 + 97 truncates to a char code from 'a' to 'z'; letters
                    // already present are skipped, so the loop runs until enough new ones are
                    // found.
                    int ch = (int)(Math.random() * 26 + 97);
                    String letter = String.valueOf((char) ch);
                    if (!letters.contains(letter))
                        letters.add(letter);
                }
            } else {
                // When the padded set would be too large, every lowercase letter missing from the
                // list is added instead of random ones.
                for (int i = 0; i < 26; i ++) {
                    String letter = String.valueOf((char) (i + 97));
                    if (!letters.contains(letter))
                        letters.add(letter);
                }
            }

            Collections.shuffle(letters); // 打乱列表
            int cTile = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int gapTile = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int fTile = gapTile * 2 + cTile;
            // Each tile takes 44dp plus a 1dp margin on each side, and the row width is
            // MainApp.readCount minus 12dp on each side; integer division gives how many tiles fit
            // in one row.
            int countPerRow = (MainApp.readCount - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / fTile;
            int iRows = (int) Math.ceil(letters.size() / (double) countPerRow);
            // Spreads tiles evenly: 10 tiles with room for 7 per row gives 2 rows, then 5 per row,
            // instead of 7 and 3.
            int iLetters = (int) Math.ceil(letters.size() / (double) iRows);
            for (int i = 0; i < letters.size(); i++) {
                // A new centred row layout starts at every multiple of the per-row count.
                if (i % iLetters == 0){
                    // 每行放置一个水平的 LinearLayout
                    layoutSecondary = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams = ViewUtils.configureLinearLayout(layoutSecondary,
                            0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 设置子项居中
                    layoutParams.gravity = Gravity.CENTER; // 设置子项居中
                    layoutSecondary.setLayoutParams(layoutParams);
                    letterLayout.addView(layoutSecondary);
                }
                // 添加TextView到LinearLayout
                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER);
                // 设置TextView的布局参数
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44), // 宽度
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44)); // 高度
                layoutParams.gravity = Gravity.CENTER; // 设置子项居中
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                textView.setText(letters.get(i));
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView.setBackgroundResource(R.drawable.gradual_blue);
                // One shared listener serves every tile; it reads the letter from the tile's own
                // text.
                textView.setOnTouchListener(letterTouchListener);
                layoutSecondary.addView(textView);
            }
        }
    }

    /**
     * Appends the tapped tile's letter to the selected blank on release and swaps the pressed
     * background on touch down. It consumes every event, including those arriving while no valid
     * blank is selected.
     */
    public class LetterTileTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LetterCell cell = null;
            if (letterCells == null) {
                return true;
            }
            if (selectedCellIndex >= 0 && selectedCellIndex < letterCells.size()) {
                cell = letterCells.get(selectedCellIndex);
            } else return true;

            // Only the background changes on press; the letter is added on release, so a cancelled
            // gesture adds nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;

                TextView tile = (TextView) v;
                // getText on the Html-styled cell returns the plain text without the bold tags, so
                // the length check counts only typed characters.
                String letter = tile.getText().toString();

                // 更新被点击的格子
                String text = cell.textView.getText().toString();
                // A cell accepts up to longestLength + 2 characters; past that, a tap only plays
                // the wrong sound. The letter is added on ACTION_UP only.
                if (text.length() < cell.longestLength + 2) {
                    activity.playClickSound();
                    text = text + letter;
                    String text1 = "<b>" + text + "</b>";
                    cell.textView.setText(Html.fromHtml(text1));
                } else activity.playWrongSound();
            }
            return true;
        }
    }

    /**
     * Handles the delete, clear and confirm buttons for the selected blank, with the same press
     * and release background handling as the letter tiles.
     */
    public class KeypadTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LetterCell cell = null;
            if (letterCells == null)
                return true;
            if (selectedCellIndex >= 0 && selectedCellIndex < letterCells.size()) {
                cell = letterCells.get(selectedCellIndex);
            } else return true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;
                Button button = (Button) v;
                String letter = button.getText().toString();

                // 更新被点击的格子
                switch (letter.hashCode()) {
                    // The case constants must equal String.hashCode of the button labels set in
                    // onViewCreated; the equals check inside each case guards against hash
                    // collisions.
                    case 690244: // 删除
                        if (letter.equals("删除")) {
                            activity.playClickSound();
                            String text = cell.textView.getText().toString();
                            if (text.length() > 0) {
                                text = text.substring(0, text.length() - 1);
                                String text1 = "<b>" + text + "</b>";
                                cell.textView.setText(Html.fromHtml(text1));
                            }
                        }
                        break;
                    // Clearing also resets the colour, because a checked blank keeps its right or
                    // wrong colour while it is edited.
                    case 904469: // 清空
                        if (letter.equals("清空")) {
                            activity.playClickSound();
                            cell.textView.setText("");
                            cell.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        }
                        break;
                    case 979180: // 确定
                        if (letter.equals("确定")) {
                            // The shared answer-set choice is reset first so this check picks the
                            // set fresh; passing true plays the right or wrong sound.
                            selectedLetterIndex = -1;
                            // 对输入的字符串进行检查和判断
                            exerType11.submitAnswers(exerType11.this, true);
                        }
                        break;
                }
            }
            return true;
        }
    }

    /**
     * One blank in the sentence: its accepted answers, one per answer set, the view showing what
     * was typed, and the longest answer, which sizes the box and caps the input length.
     */
    public static class LetterCell {
        /**
         * Grown by one entry per answer set while the blank is built; "" marks a set with no
         * answer for this blank.
         */
        public String[] answerParts = new String[0];
        public int cellIndex = -1;
        public TextView textView;
        /**
         * Collects "/"-prefixed answers, each longer than the one before; buildLetterTiles draws
         * its tile letters from it after removing the slashes.
         */
        public String typedText = "";
        public String longestPart= "";
        /**
         * Input is capped at this length plus two characters.
         */
        public int longestLength = 0;

        /**
         * The match is exact and case-sensitive. Example: with sets ["cat","dog"] and
         * ["kit","pup"], typing "kit" then "dog" picks set 1 on the first blank, so "dog" is
         * compared with "pup" and fails; if the first blank matches nothing, "dog" picks set 0.
         */
        public boolean isCorrectAnswer(String translation) {
            // A chosen set is checked only at that index, so every cell checked while it is set
            // needs at least selectedLetterIndex + 1 answer parts; cells built from the same
            // answer string all have the same count.
            if (selectedLetterIndex >= 0){
                return answerParts[selectedLetterIndex].equals(translation);
            } else {
                // The first matching set is kept in the static field, so the cells checked after
                // this one are held to that set.
                for (int i = 0; i < answerParts.length; i ++){
                    if (answerParts[i].equals(translation)){
                        selectedLetterIndex = i;
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Hides the revealed answer again when the peek time runs out.
     */
    public class PeekCountdownTimer extends CountDownTimer {

        public PeekCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Nothing is done per tick; the interval equals the duration, so only onFinish matters.
         */
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // The placeholder is not restored while the fragment is paused or after its view is
            // gone.
            if (isPaused)
                return;
            if (exerType11.this.getView() == null)
                return;
            if (tipsView != null)
                tipsView.setText("点击偷看");
        }
    }

    /**
     * Plays the file whose path is in the view's tag. A tap during playback is ignored rather than
     * pausing, and load failures are only logged.
     */
    public class AudioPlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String soundUrl = (String) v.getTag();
            if (soundUrl == null)
                return;
            if (!ViewUtils.isValidFile(soundUrl))
                return;
            // No player exists when the exercise had no audio file, so the tap is dropped.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    return;
                // reset() puts the player back into its idle state, which setDataSource needs
                // after an earlier play.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(soundUrl);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    // On a failed load the trace is printed and nothing is started, so the icon
                    // keeps its play state.
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Moves to the previous or next exercise, opening the fragment that matches the target's
     * order; moving forward first saves and uploads the current answers without sounds.
     */
    public class PrevNextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // StudyingIndex never drops below zero; on the first exercise the previous button is
            // invisible anyway.
            if (v == prevButton) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex --;
                navigateToExercise(exerType11.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                // The answer set is chosen fresh for this silent submission, as with the confirm
                // key.
                selectedLetterIndex = -1;
                exerType11.submitAnswers(exerType11.this, false);
                // The label set in onViewCreated tells whether this is the last exercise; only
                // "继续" advances the shared index, so it cannot step past the end of the list.
                if (nextButton.getText().equals("继续")) {
                    navigateToExercise(exerType11.this, ++ unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Opens the fragment for the exercise type stored in Chapter.order at the given index; the
     * index must lie inside m_exerlist. Order 11 and 13 both come back to this fragment, and any
     * order without a case leaves the screen as it is.
     */
    public static void navigateToExercise(exerType11 exercisetype11, int studyingIndex) {
        Chapter exercise = exercisetype11.unitInfo.m_exerlist.get(studyingIndex);
        switch (exercise.order){
            case 1:
                exercisetype11.activity.navController.navigate(R.id.id_exertype1,  null, null);
                break;
            case 2:
                exercisetype11.activity.navController.navigate(R.id.id_exertype2,  null, null);
                break;
            case 3:
                exercisetype11.activity.navController.navigate(R.id.id_exertype3,  null, null);
                break;
            case 4:
                exercisetype11.activity.navController.navigate(R.id.id_exertype4,  null, null);
                break;
            case 5:
                exercisetype11.activity.navController.navigate(R.id.id_exertype5,  null, null);
                break;
            case 6:
                exercisetype11.activity.navController.navigate(R.id.id_exertype6,  null, null);
                break;
            case 7:
                exercisetype11.activity.navController.navigate(R.id.id_exertype7,  null, null);
                break;
            case 8:
                exercisetype11.activity.navController.navigate(R.id.id_exertype8,  null, null);
                break;
            case 9:
                exercisetype11.activity.navController.navigate(R.id.id_exertype9,  null, null);
                break;
            // Types 11 and 13 share this fragment, which rebuilds itself for the new
            // StudyingIndex.
            case 11:
            case 13:
                exercisetype11.activity.navController.navigate(R.id.id_exertype11,  null, null);
                break;
            case 14:
                exercisetype11.activity.navController.navigate(R.id.id_exertype14,  null, null);
                break;
            case 15:
                exercisetype11.activity.navController.navigate(R.id.id_exertype15,  null, null);
                break;
            case 16:
                exercisetype11.activity.navController.navigate(R.id.id_exertype16,  null, null);
                break;
        }
    }

    /**
     * Shows a popup listing every exercise in the unit and jumps to the one chosen.
     */
    public class ExerciseMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null)
                return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            // 添加菜单项
            for (int i = 0, j = unitInfo.m_exerlist.size(); i < j; i ++) {
                // Item ids run from 1 so none equals Menu.NONE (0); the click handler subtracts 1
                // to get back the list index.
                Chapter entry = unitInfo.m_exerlist.get(i);
                menu.add(Menu.NONE, (i + 1), i, entry.chapterPath);
            }
            // 设置菜单项点击事件
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // The chosen index is written to the shared unit first so the destination
                    // fragment reads the new exercise.
                    int n = item.getItemId() - 1;
                    unitInfo.StudyingIndex = n;
                    navigateToExercise(exerType11.this, n);
                    return true;
                }
            });
            // 显示菜单
            popupMenu.show();
        }
    }

    /**
     * Shows the tagged answer for three seconds, then the timer puts the placeholder back.
     */
    public class TipsPeekClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The reveal works only while the placeholder is showing; once the correct answer has
            // been shown after checking, taps do nothing.
            if (tipsView.getText().equals("点击偷看")){
                String wordformt = (String) v.getTag();
                tipsView.setText(wordformt);
                // cancel() before start() restarts a countdown that may still be running.
                if (peekTimer != null) {
                    peekTimer.cancel();
                    peekTimer.start();
                }
            }
        }
    }

    /**
     * Handles replies to the add/remove request made by the wrong-answer-book button.
     */
    @Override
    public void onDataReceived(int msgType, String command, JSONArray message, String status, byte[] data) {
        switch(msgType){
            case 132: // 加入或移出错题本
                // The command must match the tag of the last request sent from this fragment;
                // other replies of the same type are ignored.
                if (!command.equals(pendingRequestTag))
                    return;
                // The toast wording follows the same -400 test as the button text, and status "OK"
                // picks the success message.
                String message0 = (unitInfo._id == -400) ? "移出" : "添加";
                String information = status.equals("OK") ? ViewUtils.newBuilder(message0).append("错题本成功。").toString() :
                        ViewUtils.newBuilderWith("未能正确", message0).append("错题本，请稍后再试。").toString();
                Toast.makeText(activity, information, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Checks every blank, colours it right or wrong, and stores the typed text joined by "^" on
     * the exercise. It also sets score and progress, shows the correct answer and, for units with
     * a positive id, uploads the result. submitted selects whether a sound is played, so confirm
     * plays one and next does not.
     */
    public static void submitAnswers(exerType11 exercisetype11, boolean submitted){
        // With no blanks nothing is scored and the exercise is not marked finished.
        if (exercisetype11.letterCells == null || exercisetype11.letterCells.size() <= 0)
            return;
        // Score is correct * 1001 / count in integer division, rounded: 2 of 3 gives 2002 / 3 =
        // 667, all correct gives 1001, none gives 0.
        StringBuilder typed = new StringBuilder();
        int correctNumber = 0;
        for (LetterCell thisc : exercisetype11.letterCells) {
            String stamp = thisc.textView.getText().toString();
            typed.append(stamp).append("^");
            // Relies on selectedLetterIndex having been reset by the caller, so the first correct
            // blank fixes the answer set for the rest.
            if (thisc.isCorrectAnswer(stamp)) {
                correctNumber++;
                thisc.textView.setTextColor(exercisetype11.getResources().getColor(R.color.colorRight));
            } else thisc.textView.setTextColor(exercisetype11.getResources().getColor(R.color.colorWrong));
        }
        // 记录用户填的答案
        exercisetype11.exercise.stamp = ViewUtils.trimEnd(typed, 1, 0);
        // 按正确率计算得分
        exercisetype11.exercise.score = Math.round(correctNumber * 1001 /
                exercisetype11.letterCells.size());
        // progress is score / 200, giving 0 to 5; 667 gives 3, so at least 3 counts as passed.
        exercisetype11.exercise.progress = exercisetype11.exercise.score / 200;
        // Never null or empty here, because blanks exist only when the answer string was
        // non-empty.
        String aformat = exercisetype11.exercise.number;
        String formattedText = ViewUtils.newBuilder("【").append(aformat.replace("/", "】/【")
                .replace("^", "】【")).append("】").toString();
        String tips = String.format(Locale.CHINESE,"正确答案：%s", formattedText);
        exercisetype11.tipsView.setText(tips);
        // progress is never negative after the step above, so only levels 1 and 0 are set here.
        if (exercisetype11.exercise.progress >= 0){
            if (exercisetype11.exercise.progress >= 3) {
                exercisetype11.statusImage.setImageLevel(1);
                if (submitted)
                    exercisetype11.activity.playRightSound(); // 播放成功音效
            } else {
                exercisetype11.statusImage.setImageLevel(0);
                if (submitted)
                    exercisetype11.activity.playWrongSound(); // 播放失败音效
            }
        } else exercisetype11.statusImage.setImageLevel(2);
        // 上传结果
        BookInfo.UnitInfo unitInfo = exercisetype11.unitInfo;
        // Only units with a positive id are uploaded, so the wrong-answer book (-400) saves its
        // results locally only.
        if (unitInfo._id > 0){
            unitInfo.dataupdated = true;
            String pages = String.valueOf(exercisetype11.exercise.pages);
            String pageStart = String.valueOf(exercisetype11.exercise.pageStart);
            String progress = String.valueOf(exercisetype11.exercise.progress);
            // Request type 130 sends page data, progress, score and the joined answers.
            String s_score = String.valueOf(exercisetype11.exercise.score);
            new WordUploadTask(exercisetype11.activity).submitExercise(
                    String.valueOf(130),
                    pages, pageStart, progress, s_score, exercisetype11.exercise.stamp
            );
        }
        // Set even when the upload is skipped, so the exercise counts as done in this session.
        exercisetype11.exercise.finished = true;
    }
}
