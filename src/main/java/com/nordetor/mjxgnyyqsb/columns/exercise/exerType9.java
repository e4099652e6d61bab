/*
 * Runs one fill-in-the-blank question of the selected unit: it turns the current Chapter's
 * sentence text into rows of word labels and tappable blanks, then builds a shuffled letter keypad
 * for whichever blank is selected. Letter keys append to the selected blank, and the clear, delete
 * and confirm keys edit it or grade it. checkAnswers scores every blank, stores the replies and
 * score on the Chapter and, for units with a positive id, submits the result. Navigation reads and
 * writes unit.StudyingIndex and then opens the page registered for the target exercise's order
 * value. The blank list and selectedBlank are shared by the listeners, so onViewCreated must build
 * the blanks before any key is pressed.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import androidx.navigation.NavController;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Chapter;
import app.util.ViewUtils;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * A fragment bound to the unit that was selected when it was constructed. The unit's StudyingIndex
 * decides which question is shown, and navigation elsewhere rebuilds the page rather than reusing
 * this instance's views.
 */
public class exerType9 extends ImagePreviewFragment {
    /**
     * Set to 0 in the static block. The blank click handler reads it into a local that is never
     * used.
     */
    public static final int DEFAULT_STATE;
    /**
     * Captured once from MainApp.currentBook.selectedUnit, so a later change of the selected unit
     * does not affect a fragment that already exists.
     */
    public final BookInfo.UnitInfo unit;

    /**
     * Index into answerBlanks of the blank that receives keypad input. The touch listeners ignore
     * input when it is outside the list's range.
     */
    public int selectedBlank;
    public Chapter currentQuestion;
    public Button prevButton;
    public Button nextButton;
    public ImageView levelImage;
    public LinearLayout letterLayout;
    public TextView tipView;
    /**
     * Tag returned by the add or remove request. onDataReceived compares it with incoming tags so
     * that it shows a toast only for this page's own request.
     */
    public String requestTag;
    public LetterTouchListener letterTouchListener;
    /**
     * One entry per rendered blank, in the order the "___" tokens appear across all lines. The
     * position in this list equals AnswerBlank.index and is also the position of the blank's reply
     * in the stored stamp.
     */
    public ArrayList<AnswerBlank> answerBlanks;
    /**
     * Created only when the question has notes. It stays null otherwise, which is why every use of
     * it checks for null first.
     */
    public TipTimer tipTimer;

    static {
        DEFAULT_STATE = 0;
    }

    public exerType9() {
        // Reads the selected unit at construction, so MainApp.currentBook must already be set
        // before the fragment is created.
        unit = MainApp.currentBook.selectedUnit; }

    // Opens the page that matches the exercise type at the given index.
    public static void showExercise(exerType9 type, int index) {
        NavController navController;
        int currentPage;
        // Orders 11 and 13 share one page. An order with no case, such as 10, 12 or anything above
        // 16, returns without navigating, so the index is changed but the view stays where it is.
        switch (type.unit.m_exerlist.get(index).order) {
            case 1:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype1;
                break;
            case 2:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype2;
                break;
            case 3:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype3;
                break;
            case 4:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype4;
                break;
            case 5:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype5;
                break;
            case 6:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype6;
                break;
            case 7:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype7;
                break;
            case 8:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype8;
                break;
            case 9:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype11;
                break;
            case 14:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype14;
                break;
            case 15:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype15;
                break;
            case 16:
                navController = type.activity.navController;
                currentPage = R.id.id_exertype16;
                break;
            default:
                return;
        }
        navController.navigate(currentPage, null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (tipTimer != null) {
            tipTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "ExerType9";
        return inflater.inflate(R.layout.fragment_exertype9, container, false);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String exerciseTitle;
        if (unit._id == -400) {
            exerciseTitle = "错题本";
        }
        else {
            exerciseTitle = "同步练习";
        }
        activity.setTitleText(exerciseTitle, "提示填空题");
        // Despite its name, this flag is true when no question is available. It becomes false only
        // when StudyingIndex is in range and the entry there is non-null.
        boolean dataAvailable = true;
        if (unit.StudyingIndex < unit.m_exerlist.size()) {
            currentQuestion = unit.m_exerlist.get(unit.StudyingIndex);
            if (currentQuestion != null) {
                dataAvailable = false;
            }
        }
        if (dataAvailable) {
            NavController navController;
            int currentPage;
            if (unit._id == -400) {
                navController = activity.navController;
                currentPage = R.id.id_exerbook;
            }
            else {
                navController = activity.navController;
                currentPage = R.id.id_exerstart;
            }
            navController.navigate(currentPage, null, null);
            return;
        }
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btnGoback = rootView.findViewById(R.id.btGoback);
        levelImage = rootView.findViewById(R.id.ivIfdo);
        LinearLayout llExercises = rootView.findViewById(R.id.llQuestions);
        tipView = rootView.findViewById(R.id.tvTips);
        letterLayout = rootView.findViewById(R.id.llLetters);
        ImageView ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                int currentPage;
                NavController navController;
                // m_Exerstate 0 returns to the start page or the book page. Any other state goes
                // to the finish page, which matches the visibility rule of the go-back button
                // below.
                if (unit.m_Exerstate == 0) {
                    if (unit._id == -400) {
                        navController = activity.navController;
                        currentPage = R.id.id_exerbook;
                    } else {
                        navController = activity.navController;
                        currentPage = R.id.id_exerstart;
                    }
                } else {
                    navController = activity.navController;
                    currentPage = R.id.id_exerfinish;
                }
                navController.navigate(currentPage, null, null);
            }
        });
        ImageView ivMenu = rootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new MenuClickListener());
        int exerciseCount = unit.m_exerlist.size();
        // The counter is 1-based for display. For example, StudyingIndex 2 in a list of 5 shows
        // 3/5.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", unit.StudyingIndex+1, exerciseCount));
        prevButton.setText("上一题");
        if (unit.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        }
        else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // On the last question the next button reads "结束". NavClickListener compares against these
        // exact labels to choose between advancing and finishing, so the two places must stay in
        // step.
        if (unit.StudyingIndex == exerciseCount - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续"); }
        Space spGoback = rootView.findViewById(R.id.spGoback);
        if (unit.m_Exerstate == 0) {
            btnGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }
        else {
            btnGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btnGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText(currentQuestion.content+"点击对应空格后填写，完成后点击确认按钮。");
        View.OnClickListener navListener = new NavClickListener();
        prevButton.setOnClickListener(navListener);
        nextButton.setOnClickListener(navListener);
        // One touch listener serves the clear, delete and confirm buttons and picks the action
        // from each button's text. The labels set just below are therefore the keys of its switch.
        ActionKeyListener eventListener = new ActionKeyListener();
        letterTouchListener = new LetterTouchListener();
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel = rootView.findViewById(R.id.btDel);
        Button btOK = rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        btClear.setOnTouchListener(eventListener);
        btDel.setOnTouchListener(eventListener);
        btOK.setOnTouchListener(eventListener);
        // pageStart is captured here as the id sent with the add or remove request. A value of 0
        // or below makes the button do nothing.
        int chapterId = currentQuestion.pageStart;
        Button btAdd = rootView.findViewById(R.id.btAddexercise);
        if (unit._id == -400) {
            btAdd.setText("移出错题本");
            Drawable removeIcon = getResources().getDrawable(R.drawable.ic_remove_word);
            removeIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null,removeIcon,null,null);
        }
        else {
            btAdd.setText("加入错题本");
            Drawable addIcon = getResources().getDrawable(R.drawable.ic_add_word);
            addIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null,addIcon,null,null);
        }
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chapterId > 0) {
                    MainApp.currentBook.enableSound = true;
                    WordUploadTask uploadTask = new WordUploadTask(activity);
                    // The returned tag is kept so that onDataReceived, which checks request code
                    // 132, can match the reply to this request.
                    requestTag = uploadTask.addExercise(String.valueOf(132), String.valueOf(chapterId), String.valueOf(unit._id));
                }
            }
        });
        // Any "^" in the notes is shown as "/". The tip is kept in the view's tag and shown only
        // after a tap.
        String heedSentence = currentQuestion.notes;
        if (!TextUtils.isEmpty(heedSentence)) {
            heedSentence = heedSentence.replace("^", "/");
            tipView.setVisibility(View.VISIBLE);
            tipView.setText("点击提示");
            tipView.setTag(heedSentence);
            tipView.setOnClickListener(new TipClickListener());
            // Both arguments are 3000 ms, so there is one tick, and onFinish puts the "点击提示"
            // prompt back about three seconds after the tip is revealed.
            tipTimer = new TipTimer(3000, 3000);
        }
        else {
            tipView.setVisibility(View.GONE);
        }
        answerBlanks = new ArrayList<>();
        String answer = currentQuestion.number;
        String blankSentence = currentQuestion.chapterTitle;
        // number holds the answers separated by "^", one per blank. chapterTitle holds the
        // sentence lines separated by "^", with words separated by spaces and each blank written
        // as the token "___". If either is empty, no blanks are built and the keypad stays empty.
        if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(blankSentence)) {
            String[] answerList = answer.split("\\^");
            String[] lineList = blankSentence.split("\\^");
            for (String lineText : lineList) {
                // The usable row width is readCount minus the font-scaled margin. For example,
                // with fontScale 1.5 the extra is (int)(96.5), which is 96, so with readCount 1080
                // rows wrap at 984 px.
                int extra = (int)(MainApp.fontScale*64+0.5f);
                int maxWidth = MainApp.readCount - extra;
                String[] textList = lineText.split(" ");
                LinearLayout currentLayout = null;
                int currentWidth = 0;
                // Words and blanks are laid out in rows; a new row starts when the next item no longer fits.
                for (String wordText : textList) {
                    if (wordText.equals("___")) {
                        // The blank's position in the list is also its index into answerList. A
                        // "___" with no matching answer is skipped and gets no view.
                        int index = answerBlanks.size();
                        if (index >= answerList.length) {
                            continue;
                        }
                        AnswerBlank wordBlank = new AnswerBlank();
                        wordBlank.answerText = answerList[index];
                        // A blank's answer can list alternatives separated by "/". maxLength and
                        // longestPart record the longest alternative, which sizes the blank and
                        // caps the reply length in LetterTouchListener.
                        wordBlank.maxLength = 0;
                        wordBlank.longestPart = "";
                        wordBlank.answers = wordBlank.answerText.split("/");
                        for (String replyText : wordBlank.answers) {
                            if (replyText.length() > wordBlank.maxLength) {
                                wordBlank.maxLength = replyText.length();
                                wordBlank.longestPart = replyText;
                            }
                        }
                        wordBlank.index = answerBlanks.size();
                        answerBlanks.add(wordBlank);
                        wordBlank.view = new TextView(activity);
                        wordBlank.view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                        wordBlank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        wordBlank.view.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                                  getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        wordBlank.view.setGravity(Gravity.CENTER);
                        // The blank's fixed width is the measured longest alternative plus four
                        // "X" characters, so a reply stays visible while it is typed, up to the
                        // limit of two letters over maxLength.
                        float wordWidth = wordBlank.view.getPaint().measureText(wordBlank.longestPart+"XXXX");
                        LinearLayout.LayoutParams wordLayout = new LinearLayout.LayoutParams((int)wordWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                        wordLayout.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                              getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        wordLayout.gravity = Gravity.CENTER;
                        wordBlank.view.setLayoutParams(wordLayout);
                        // The width counted for wrapping adds two 4dp allowances to the view
                        // width, which covers the 2dp side margins set above.
                        int allWidth = (int)(wordWidth+getResources().getDimensionPixelSize(R.dimen.App_size_dp4)*2);
                        // A new row is started for the first item of a line, and whenever adding
                        // this item would push the running width past maxWidth. In that case the
                        // running width restarts at this item's width.
                        if (currentLayout == null || (currentWidth+allWidth) > maxWidth) {
                            currentLayout = new LinearLayout(activity);
                            LinearLayout.LayoutParams lpLayout = ViewUtils.configureLinearLayout(currentLayout, 0, Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lpLayout.gravity = Gravity.LEFT;
                            currentLayout.setLayoutParams(lpLayout);
                            llExercises.addView(currentLayout);
                            currentWidth = allWidth;
                        }
                        else {
                            currentWidth += allWidth;
                        }
                        currentLayout.addView(wordBlank.view);
                        // Tapping a blank makes it the selected one, which also rebuilds the
                        // keypad from that blank's letters.
                        wordBlank.view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int state = exerType9.DEFAULT_STATE;
                                selectBlank(wordBlank.index);
                            }
                        });
                    }
                    else {
                        TextView tvWord  = new TextView(activity);
                        tvWord.setGravity(Gravity.CENTER);
                        tvWord.setPadding(0,0,0,0);
                        LinearLayout.LayoutParams lpWord = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpWord.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                          getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        lpWord.gravity = Gravity.BOTTOM;
                        tvWord.setLayoutParams(lpWord);
                        tvWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                        tvWord.setText(wordText);
                        tvWord.setGravity(Gravity.BOTTOM);
                        tvWord.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // A word's width for wrapping is its measured text plus its padding, which
                        // is zero here, plus two 4dp allowances. It is compared against the same
                        // limit the blanks use.
                        int wordWidth = (int)(tvWord.getPaint().measureText(wordText)+tvWord.getPaddingLeft()+tvWord.getPaddingRight()+getResources().getDimensionPixelSize(R.dimen.App_size_dp4)*2);
                        if (currentLayout == null || (currentWidth+wordWidth) > maxWidth) {
                            currentLayout = new LinearLayout(activity);
                            LinearLayout.LayoutParams lpLayout = ViewUtils.configureLinearLayout(currentLayout, 0, Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lpLayout.gravity = Gravity.LEFT;
                            currentLayout.setLayoutParams(lpLayout);
                            llExercises.addView(currentLayout);
                            currentWidth = wordWidth;
                        }
                        else {
                            currentWidth += wordWidth;
                        }
                        currentLayout.addView(tvWord);
                    }
                }
                // Each "^"-separated line ends with a 1px gray divider, so a new source line
                // always starts a new row.
                View spLine = new View(activity);
                LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lpLine.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                spLine.setLayoutParams(lpLine);
                spLine.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                llExercises.addView(spLine);
            }
            // Starts with the first blank selected so the keypad is filled. If no blank was built,
            // selectBlank finds no match and leaves the keypad empty.
            selectBlank(0);
            // A progress of 0 or more means the question was answered before. Level 1 marks 3 or
            // more, level 0 marks less, and level 2 marks a question not yet answered.
            int result = currentQuestion.progress;
            if (result >= 0) {
                if (result >= 3) {
                    levelImage.setImageLevel(1);
                } else{
                    levelImage.setImageLevel(0); }
                if (answerBlanks != null && currentQuestion.stamp != null) {
                    String[] answerStamp = currentQuestion.stamp.split("\\^");
                    // The stored replies are restored only when their count equals the number of
                    // blanks. String.split drops trailing empty parts, so a stamp whose last
                    // replies were empty yields fewer parts, and then nothing is restored.
                    if (answerBlanks.size() == answerStamp.length) {
                        for (int n = 0; n < answerBlanks.size(); ++n) {
                            AnswerBlank wordBlank = answerBlanks.get(n);
                            String wordText = answerStamp[n];
                            wordBlank.view.setText(Html.fromHtml("<b>"+wordText+"</b>"));
                            if (wordBlank.isCorrect(wordText)) {
                                wordBlank.view.setTextColor(getResources().getColor(R.color.colorRight));
                            }
                            else {
                                wordBlank.view.setTextColor(getResources().getColor(R.color.colorWrong));
                            }
                        }
                    }
                }
                // The answers are shown bracketed. For example, "red^blue" becomes 【red】【blue】.
                // This replaces the tip prompt, so tapping the tip view no longer reveals the
                // notes.
                String str = ViewUtils.newBuilder("【").append(answer.replace("^", "】【")).append("】").toString();
                str = String.format(Locale.CHINESE, "正确答案：%s", str);
                tipView.setText(str);
            }
            else {
                levelImage.setImageLevel(2);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void selectBlank(int blankIndex) {
        if (answerBlanks == null) return;
        if (letterLayout == null) return;
        // The index is stored even when it is out of range. The touch listeners check the range
        // and ignore input in that case.
        selectedBlank = blankIndex;
        AnswerBlank wordBlank = null;
        for (int n = 0; n < answerBlanks.size(); ++n) {
            AnswerBlank currentBlank = answerBlanks.get(n);
            if (n == blankIndex) {
                wordBlank = currentBlank;
                currentBlank.view.setBackgroundResource(R.drawable.layer_editing);
            }
            else {
                currentBlank.view.setBackgroundResource(R.drawable.layer_edit);
            }
        }
        if (wordBlank == null) {
            return;
        }
        letterLayout.removeAllViews();
        // All alternatives are merged before their letters are collected. For example,
        // "color/colour" becomes "colorcolour", which gives the distinct keys c, o, l, r and u.
        String answerText = wordBlank.answerText.trim();
        answerText = answerText.replace("/", "");
        int textLength = answerText.length();
        if (textLength <= 0) {
            return;
        }
        ArrayList<String> originalList = new ArrayList<>();
        for (int n=0; n < textLength; ++n) {
            String letter = answerText.substring(n, n+1);
            if (!originalList.contains(letter)) {
                originalList.add(letter); }}
        // Pad the answer letters with random distractors, or with the whole alphabet when too many are needed.
        int total = MainApp.currentBook.dailyGoal+originalList.size();
        // The key target is dailyGoal plus the distinct answer letters. For example, "cat" gives 3
        // letters, and with dailyGoal 5 the target is 8; since 8 is below 21, five distinct random
        // letters are added. When the target is not below 26 minus dailyGoal, every missing letter
        // from a to z is added instead.
        if (total < 26-MainApp.currentBook.dailyGoal) {
            while (originalList.size() < total) {
                // Math.random() times 26 lies in [0, 26), so this produces one of the lowercase
                // letters a to z. Letters already in the list are rejected, so the list never
                // holds duplicates.
                String letter = String.valueOf((char) (97 + Math.random() * 26));
                if (!originalList.contains(letter)) {
                    originalList.add(letter); }}}
        else {
            for (int n=0; n < 26; ++n) {
                String letter = String.valueOf((char) (97+n));
                if (!originalList.contains(letter)) {
                    originalList.add(letter); }}}
        Collections.shuffle(originalList);
        // Each key takes 44dp plus 1dp of margin on each side. The available width is readCount
        // minus 12dp on each side.
        int btWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44)+getResources().getDimensionPixelSize(R.dimen.App_size_dp1)*2;
        int maxWidth = MainApp.readCount-getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2;
        // maxLetter is how many keys fit in one row.
        int maxLetter = maxWidth/btWidth;
        // Despite its name, btColumn is the number of rows needed. For example, 8 keys with 7 per
        // row need 2 rows.
        int btColumn = (int)Math.ceil((double)originalList.size()/maxLetter);
        // Keys are spread evenly over those rows rather than filling the first row. With 8 keys in
        // 2 rows, each row holds 4.
        int letterGroup = (int)Math.ceil((double)originalList.size()/btColumn);
        LinearLayout goupLayout = null;
        for (int a = 0; a < originalList.size(); ++a) {
            // A new centered row starts every letterGroup keys, so the first pass always creates
            // one before any key is added.
            if (a%letterGroup == 0) {
                goupLayout = new LinearLayout(activity);
                LinearLayout.LayoutParams lpLayout = ViewUtils.configureLinearLayout(goupLayout,0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpLayout.gravity = Gravity.CENTER;
                goupLayout.setLayoutParams(lpLayout);
                letterLayout.addView(goupLayout); }
            TextView letterButton = new TextView(activity);
            letterButton.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dpLetter = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44), getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
            dpLetter.gravity = Gravity.CENTER;
            dpLetter.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
            letterButton.setLayoutParams(dpLetter);
            letterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            letterButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            letterButton.setText(originalList.get(a));
            letterButton.setTextColor(getResources().getColor(R.color.colorAndroidText));
            letterButton.setBackgroundResource(R.drawable.gradual_blue);
            letterButton.setOnTouchListener(letterTouchListener);
            goupLayout.addView(letterButton); }}

    @Override
    public void onDataReceived(int requestCode, String tag, JSONArray items, String result, byte[] data) {
        if (requestCode == 132) {
            // Replies that carry another tag are ignored. If no request was made, requestTag is
            // null, and no tag matches.
            if (!tag.equals(requestTag)) {
                return;
            }
            StringBuilder builder;
            String ending;
            String action;
            if (unit._id == -400) {
                action = "移出";
            }
            else {
                action = "添加";
            }
            if (result.equals("OK")) {
                builder = ViewUtils.newBuilder(action);
                ending = "错题本成功。";
            }
            else {
                builder = ViewUtils.newBuilderWith("未能正确", action);
                ending = "错题本，请稍后再试。";
            }
            action = builder.append(ending).toString();
            Toast toast = Toast.makeText(activity, action, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Holds one blank: its view, the raw answer text, the "/"-separated alternatives, the longest
     * of them with its length, and its position in answerBlanks.
     */
    public static class AnswerBlank {
        public TextView view;
        public String longestPart;
        public int maxLength;
        public String answerText;
        public String[] answers;
        public int index;

        /**
         * Returns true only when the reply equals one of the alternatives exactly. The match is
         * case-sensitive, and "red" does not match "Red" or "red " with a trailing space.
         */
        public boolean isCorrect(String replyText) {
            for (String questionText : answers)
            {
                if (questionText.equals(replyText)) {
                    return true; }}
            return false; }}

    /**
     * Shared by the clear, delete and confirm buttons. Pressing shows the pressed background,
     * releasing restores it and runs the action, and a cancelled gesture only restores it.
     * Returning true consumes every event, so these buttons never see ordinary clicks.
     */
    public class ActionKeyListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (answerBlanks == null) {
                return true;
            }
            // Ignores all touches while no blank is selected, including the background feedback.
            if (selectedBlank < 0 || selectedBlank >= answerBlanks.size()) {
                return true;
            }
            AnswerBlank wordBlank = answerBlanks.get(selectedBlank);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;
                // The action is chosen by the button's label. A button whose text matches none of
                // the three cases does nothing on release.
                String action = ((Button)view).getText().toString();
                switch (action) {
                    case "清空":
                        activity.playClickSound();
                        wordBlank.view.setText("");
                        wordBlank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    case "删除":
                        activity.playClickSound();
                        // The text is read back as plain characters, since the bold markup from
                        // fromHtml is not part of toString(). Dropping the last character
                        // therefore removes one typed letter.
                        String replyText = wordBlank.view.getText().toString();
                        if (replyText.length() > 0) {
                            replyText = replyText.substring(0, replyText.length()-1);
                            wordBlank.view.setText(Html.fromHtml("<b>"+replyText+"</b>")); }
                        break;
                    case "确定":
                        // isFirst is true here, so grading also plays the right or wrong sound.
                        // The next button grades silently.
                        checkAnswers(exerType9.this, true);
                        break;
                }
            }
            return true; }}

    /**
     * Enters the tapped key's letter into the selected blank on release. Pressed and released
     * backgrounds work as they do on the action keys.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (answerBlanks == null) {
                return true;
            }
            if (selectedBlank < 0 || selectedBlank >= answerBlanks.size()) {
                return true;
            }
            AnswerBlank wordBlank = answerBlanks.get(selectedBlank);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP ||
                     event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture only restores the key; the letter is entered on release.
                view.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;
                String letter = ((TextView)view).getText().toString();
                String replyText = wordBlank.view.getText().toString();
                // A reply may grow to two letters beyond the longest alternative. For a longest
                // alternative of 5, up to 6 letters are accepted, and the 7th plays the wrong
                // sound instead of being added.
                if (replyText.length() < wordBlank.maxLength + 2) {
                    activity.playClickSound();
                    replyText = replyText+letter;
                    wordBlank.view.setText(Html.fromHtml("<b>"+replyText+"</b>"));
                }
                else {
                    activity.playWrongSound();
                }}
            return true; }}

    /**
     * The previous button steps back, but never below 0, and reopens the page for that index
     * without grading. The next button always grades first.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if( view == prevButton ) {
                activity.playClickSound();
                if (unit.StudyingIndex > 0) {
                    unit.StudyingIndex--;
                }
                showExercise(exerType9.this, unit.StudyingIndex);
            }
            else if( view == nextButton) {
                // Grading runs before the index moves, so the replies are saved to currentQuestion
                // while this page's blanks still exist.
                checkAnswers(exerType9.this, false);
                // The action depends on the label set in onViewCreated: "继续" advances to the next
                // question, and "结束" goes to the finish page.
                if (nextButton.getText().equals("继续")) {
                    ++unit.StudyingIndex;
                    showExercise(exerType9.this, unit.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }}}}

    /**
     * Lists every question of the unit in a popup, and picking one jumps straight to it without
     * grading the current replies.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (unit.m_exerlist != null) {
                activity.playClickSound();
                PopupMenu popupMenu = new PopupMenu(activity, view);
                Menu menu = popupMenu.getMenu();
                int count = unit.m_exerlist.size();
                for (int n=0; n<count; ++n) {
                    Chapter practice = unit.m_exerlist.get(n);
                    // Item ids are the list position plus 1, so none of them is 0, the value of
                    // Menu.NONE. The order argument keeps the list order.
                    menu.add(Menu.NONE, n+1, n, practice.chapterPath);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        activity.playClickSound();
                        // Undoes the +1 offset. For example, item id 3 maps back to StudyingIndex
                        // 2.
                        int i = item.getItemId() - 1;
                        unit.StudyingIndex = i;
                        showExercise(exerType9.this, i);
                        return true; } });
                popupMenu.show(); }}}

    /**
     * Reveals the stored notes only while the view shows the "点击提示" prompt. Once the correct
     * answers are shown there, taps do nothing.
     */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (tipView.getText().equals("点击提示")) {
                String tipText = (String)view.getTag();
                tipView.setText(tipText);
                // Cancelling before starting restarts the three-second countdown from zero.
                if (tipTimer != null) {
                    tipTimer.cancel();
                    tipTimer.start(); }}}}

    /**
     * A one-shot countdown whose only effect is to bring back the tip prompt when it finishes.
     */
    public class TipTimer extends CountDownTimer {
        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval); }

        @Override
        public void onTick(long l) {
        }
        @Override
        public void onFinish() {
            // While isPaused is set, the prompt is not restored, and the revealed tip stays on
            // screen.
            if( isPaused ) {
                return;
            }
            Context context = getContext();
            if (context != null && tipView != null) {
                tipView.setText("点击提示");
            }
        }
    }

    /**
     * Grades every blank of the given page. It colours each reply right or wrong, saves the joined
     * replies and the score on currentQuestion, shows the correct answers and sets the level
     * image. For units with a positive id it submits the result. isFirst decides whether a sound
     * plays.
     */
    public static void checkAnswers(exerType9 type, final boolean isFirst) {
        // With no blanks it returns before touching the question, so finished is not set either.
        if (type.answerBlanks == null || type.answerBlanks.size() <= 0) {
            return;
        }
        int count = 0;
        StringBuilder stampBilder = new StringBuilder();
        // Each reply is followed by "^", and the result is passed to ViewUtils.trimEnd. Positions
        // match answerBlanks, which is the order onViewCreated relies on when it restores the
        // stamp.
        for (AnswerBlank wordBlank : type.answerBlanks) {
            String replyText = wordBlank.view.getText().toString();
            stampBilder.append(replyText).append("^");
            if (wordBlank.isCorrect(replyText)) {
                count++;
                wordBlank.view.setTextColor(type.getResources().getColor(R.color.colorRight));
            }
            else {
                wordBlank.view.setTextColor(type.getResources().getColor(R.color.colorWrong)); }}
        Chapter currentQuestion = type.currentQuestion;
        currentQuestion.stamp = ViewUtils.trimEnd(stampBilder, 1, 0);
        // The division is integer division, done before Math.round, so the score is truncated.
        // With 2 of 3 blanks correct, 2002/3 gives 667; with all correct it gives 1001; with none,
        // 0.
        currentQuestion.score = Math.round(count*1001/type.answerBlanks.size());
        // Progress is the score divided by 200, again truncated. 667 gives 3, which shows level 1
        // and the right sound; 333, for 1 of 3 correct, gives 1; 1001 gives 5.
        currentQuestion.progress = currentQuestion.score/200;
        String answerText = currentQuestion.number;
        answerText = ViewUtils.newBuilder("【").append(answerText.replace("^", "】【")).append("】").toString();
        answerText = String.format(Locale.CHINESE,"正确答案：%s", answerText);
        type.tipView.setText(answerText);
        if (currentQuestion.progress >= 0) {
            if ( currentQuestion.progress >= 3) {
                type.levelImage.setImageLevel(1);
                if(isFirst) {
                    type.activity.playRightSound();
                }
            }
            else {
                type.levelImage.setImageLevel(0);
                if(isFirst) {
                    type.activity.playWrongSound();
                }
            }
        }
        else {
            type.levelImage.setImageLevel(2);
        }
        // Only units with a positive id are submitted and marked as updated. The id -400 used in
        // this class is never submitted.
        if (type.unit._id > 0) {
            type.unit.dataupdated = true;
            WordUploadTask finishTask = new WordUploadTask(type.activity);
            finishTask.submitExercise(String.valueOf(130),
                    String.valueOf(currentQuestion.pages), String.valueOf(currentQuestion.pageStart),
                    String.valueOf(currentQuestion.progress), String.valueOf(currentQuestion.score),
                    currentQuestion.stamp);
        }
        // The question is marked finished after every call that reaches this point, whether the
        // replies were right or wrong.
        currentQuestion.finished = true;
    }
}
