/*
 * Shows one multiple-choice exercise from the selected unit's list, chosen by
 * unitInfo.StudyingIndex, and records the learner's answer. onViewCreated builds the stem, an
 * optional image, a tip line and one touchable row per choice, and redraws a saved answer when
 * chapter.progress is non-negative. ChoiceTouchListener marks each touch right or wrong and keeps
 * tryCount, wrongCount and selectedIndex. NavClickListener turns those into a score when the
 * learner leaves the question. Moving to another question goes through navigateToExercise after
 * StudyingIndex has been changed, and add or remove requests for the 错题本 list go out with code 132
 * and return through onDataReceived.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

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

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Chapter;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Screen reached for exercises whose order is 1 (see navigateToExercise); it takes no arguments
 * and works on the unit state held in MainApp.currentBook.selectedUnit.
 */
public class exerType1 extends ImagePreviewFragment {

    /**
     * Captured once at construction; StudyingIndex on it is changed here before each navigation,
     * and m_exerlist and m_Exerstate decide what this screen shows.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Touches on choices plus tip reveals for the current question; reset to 0 in onViewCreated
     * and used as the divisor of the score.
     */
    public int tryCount;
    /**
     * Wrong choices plus tip reveals, so tryCount - wrongCount is the number of correct touches.
     */
    public int wrongCount;
    public Button prevButton;
    public Button nextButton;
    public Chapter chapter; // 当前练习题
    /**
     * Index of the chosen row, -1 until a row is touched or a saved stamp is restored; rows carry
     * the same index as their tag.
     */
    public int selectedIndex;
    public ImageView resultIcon;
    public LinearLayout itemsLayout;
    /**
     * Created only when the question has a tip, otherwise left null.
     */
    public ExerTimer timer;
    public TextView tipsView;
    /**
     * Tag returned by the latest add or remove request; onDataReceived ignores replies carrying
     * any other tag.
     */
    public String pendingRequest;

    public exerType1() {
        this.unitInfo = MainApp.currentBook.selectedUnit;
    }

    /**
     * Maps the order of m_exerlist.get(index) to the screen for that kind of exercise; orders 11
     * and 13 share one screen, and an order not listed here leaves the current screen in place.
     * Callers set StudyingIndex first and pass only indexes within the list.
     */
    public static void navigateToExercise(exerType1 exerType1, int index) {
        switch (exerType1.unitInfo.m_exerlist.get(index).order) {
            case 1:
                exerType1.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                exerType1.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                exerType1.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                exerType1.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                exerType1.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                exerType1.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                exerType1.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                exerType1.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                exerType1.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                exerType1.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                exerType1.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                exerType1.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                exerType1.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the timer stops onFinish from resetting tipsView after the view is gone.
        destroyed = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label = "ExerType1";

        return inflater.inflate(R.layout.fragment_exertype1, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 设置标题栏
        activity.setTitleText(unitInfo._id == -400 ? "错题本" : "同步练习", "选择题");
        // The size check runs first so get is never called past the end; the assignment inside the
        // condition sets chapter, and the early return below skips the rest of the setup when
        // there is no exercise.
        boolean nullExercise = unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                (chapter = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null;
        if (nullExercise) {
            activity.navController.navigate(unitInfo._id == -400 ?
                            R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        final Button button5 = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        // The counters restart each time a question is shown, so a revisit scores only its new
        // touches.
        tryCount = 0;
        wrongCount = 0;
        selectedIndex = -1;
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                // m_Exerstate 0 goes back to the start or book screen; any other value goes to the
                // finish screen.
                if (unitInfo.m_Exerstate == 0) {
                    activity.navController.navigate(unitInfo._id == -400 ?
                            R.id.id_exerbook : R.id.id_exerstart, null, null);
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        int exerSize = unitInfo.m_exerlist.size();
        // StudyingIndex is zero-based, so the third of ten exercises shows 3/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（选择题） %d/%d",
                unitInfo.StudyingIndex + 1, exerSize));
        prevButton.setText("上一题");
        // INVISIBLE keeps the button's space in the layout on the first question.
        if (unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // NavClickListener branches on these two labels, so the text set here also decides whether
        // next moves on or finishes.
        if (unitInfo.StudyingIndex == exerSize - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续");
        }

        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The extra finish button and its spacer appear only when m_Exerstate is non-zero.
        if (unitInfo.m_Exerstate == 0) {
            button5.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            button5.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            button5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // chapter.summary holds the image file name; a name of two characters or fewer counts as
        // no image and hides the image view.
        String ImageName = chapter.summary;
        ImageView iv2 = rootView.findViewById(R.id.ivExercise);
        TextView textView1 = rootView.findViewById(R.id.tvExerciseInfo);
        if (ImageName != null && ImageName.length() > 2) {
            textView1.setText("    请根据题干和图片，选出正确的选项。");
            // Width is MainApp.readCount less 152 scaled by fontScale and rounded, and height is
            // three quarters of it; readCount 1080 with fontScale 1.0 gives 928 by 696.
            int iw = MainApp.readCount - (int) (152 * MainApp.fontScale + 0.5f);
            int ih = (int) (iw * 0.75);
            LinearLayout.LayoutParams iLP = (LinearLayout.LayoutParams) iv2.getLayoutParams();
            iLP.height = ih;
            iv2.setLayoutParams(iLP);
            File file = new File(ViewUtils.appendIntAndTwo(new StringBuilder()
                            .append(MainApp.filesDir).append("/book"),
                    MainApp.currentBook.curBookIndex, "/img/", ImageName));
            // A missing file shows a failure bitmap scaled to the same width and height instead.
            if (file.exists()) {
                iv2.setImageURI(Uri.fromFile(file));
            } else {
                Bitmap failureIcon = ApiUtil.loadScaledBitmap(activity,
                        R.drawable.img_load_failure, iw, ih, false);
                iv2.setImageBitmap(failureIcon);
            }
        } else {
            iv2.setVisibility(View.GONE);
            textView1.setText("请根据题干，选出正确的选项。");
        }

        // 设置习题题干和标签
        boolean hasTip = false;
        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
        String question = chapter.chapterTitle;
        if (!TextUtils.isEmpty(question)) { // TextUtils.isEmpty()会自动判断字符串是否为null
            // The title holds the stem before "^" and the tip after it, so the stem is cut at the
            // first "^". A title without "^" is shown whole.
            int separator = question.indexOf("^");
            if (separator >= 0) question = question.substring(0, separator);
            // Each ___ blank becomes a highlighted five-underscore span before the HTML is parsed.
            question = question.replace("___",
                    "<span style=\"background-color: #BDFD60;\">_____</span>");
            tvQuestion.setText(Html.fromHtml(question));
            // 判断提示栏是否要显示
            hasTip = !TextUtils.isEmpty(chapter.chapterTitle.substring(
                    chapter.chapterTitle.indexOf("^") + 1).trim());
        } else {
            tvQuestion.setText("");
        }
        TextView tvTips = rootView.findViewById(R.id.tvTips);
        tipsView = tvTips;
        if (hasTip) {
            tvTips.setVisibility(View.VISIBLE);
            // The tip listener and the 3000 ms timer are set up together here, so TipClickListener
            // can rely on timer being non-null.
            tipsView.setOnClickListener(new TipClickListener());
            timer = new ExerTimer(3000, 3000);
        } else {
            tvTips.setVisibility(View.INVISIBLE);
        }

        ChoiceTouchListener choiceTouchListener = new ChoiceTouchListener();
        itemsLayout = rootView.findViewById(R.id.llItems);
        // chapter.id holds the choice texts, one per CRLF-separated line, and each becomes one row
        // in llItems.
        String choiceList = chapter.id;
        if (choiceList != null && choiceList.trim().length() > 0) {
            String[] items = choiceList.split("\r\n");
            for (int i = 0; i < items.length; i++) {
                // The label letter comes from the index: 0 + 65 gives 'A', 1 gives 'B'.
                String item = (char) (i + 65) + ". " + items[i];
                TextView tv = new TextView(activity);
                tv.setGravity(Gravity.START);
                tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lP.gravity = Gravity.START;
                lP.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tv.setLayoutParams(lP);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // This call replaces the earlier padding, leaving only top and bottom padding on
                // the row.
                tv.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tv.setText(item);
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv.setBackgroundResource(R.drawable.gradual_blue);
                // Every row starts with a 24dp left drawable; answering swaps it for a right,
                // wrong or key icon.
                Drawable iconDrawable = activity.getDrawable(R.drawable.shape_none);
                if (iconDrawable != null) {
                    iconDrawable.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }
                tv.setCompoundDrawablePadding(0);
                tv.setCompoundDrawables(iconDrawable, null, null, null);
                tv.setOnTouchListener(choiceTouchListener);
                // The tag holds the row index, which ChoiceTouchListener reads back as the chosen
                // answer.
                tv.setTag(i);
                itemsLayout.addView(tv);
            }
        }

        // 有过答题记录，即progress>=0
        if (chapter.progress >= 0) {
            if (chapter.progress >= 3) { // 3分及以上认为答对
                resultIcon.setImageLevel(1);
            } else {
                resultIcon.setImageLevel(0);
            }
            // chapter.stamp holds the saved choice index as text; chapter.number holds the correct
            // index as text and is read as "-1" when null, so no row matches it.
            selectedIndex = Integer.parseInt(chapter.stamp);
            for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                String answer = chapter.number == null ? "-1" : chapter.number.trim();
                // The saved choice gets a right or wrong icon and a light background, and the
                // correct row, when different, gets the key icon; other rows keep their
                // placeholders.
                if (i == selectedIndex) {
                    TextView tv = (TextView) itemsLayout.getChildAt(i);
                    Drawable iconDrawable = activity.getDrawable(answer.equals(String.valueOf(selectedIndex)) ?
                            R.drawable.ic_right : R.drawable.ic_wrong);
                    if (iconDrawable != null) {
                        iconDrawable.setBounds(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4) +
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    tv.setCompoundDrawables(iconDrawable, null, null, null);
                    tv.setCompoundDrawablePadding(getResources().
                            getDimensionPixelSize(R.dimen.App_size_dp8));
                    tv.setBackgroundResource(R.drawable.gradual_lblue);
                } else if (answer.equals(String.valueOf(i))) {
                    TextView tv = (TextView) itemsLayout.getChildAt(i);
                    Drawable iconDrawable = activity.getDrawable(R.drawable.ic_key_answer);
                    if (iconDrawable != null) {
                        iconDrawable.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    tv.setCompoundDrawablePadding(0);
                    tv.setCompoundDrawables(iconDrawable, null, null, null);
                }
            }
        } else {
            // Level 2 marks a question with no recorded answer.
            resultIcon.setImageLevel(2);
        }

        Button btAddExercise = rootView.findViewById(R.id.btAddexercise);
        // pageStart is copied into a local so the click listener can capture it; a value of 0 or
        // less makes the button do nothing.
        int pageStart = chapter.pageStart;
        if (unitInfo._id == -400) {
            btAddExercise.setText("移出错题本");
            Drawable addDrawable = getResources().getDrawable(R.drawable.ic_remove_word);
            addDrawable.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, addDrawable, null, null);
        } else {
            btAddExercise.setText("加入错题本");
            Drawable addDrawable = getResources().getDrawable(R.drawable.ic_add_word);
            addDrawable.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, addDrawable, null, null);
        }
        btAddExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request uses code 132, which onDataReceived matches, and its returned tag is
                // kept in pendingRequest so only this reply raises a toast.
                if (pageStart > 0) {
                    MainApp.currentBook.enableSound = true;
                    pendingRequest = new WordUploadTask(activity).addExercise(
                            String.valueOf(132), String.valueOf(pageStart),
                            String.valueOf(unitInfo._id));
                }
            }
        });
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
    }

    // 响应Web返回
    @Override
    public void onDataReceived(int requestCode, String tag, JSONArray ja,
                               String rspStr, byte[] array) {
        // Only replies to the add or remove request are handled; with pendingRequest still null,
        // tag.equals fails and the reply is dropped.
        if (requestCode == 132) {
            if (!tag.equals(pendingRequest)) {
                return;
            }
            String keyword = unitInfo._id == -400 ? "移出" : "添加";
            // Any reply text other than OK is reported as a failure.
            String msg = rspStr.equals("OK") ?
                    ViewUtils.newBuilder(keyword).append("错题本成功。").toString() :
                    ViewUtils.newBuilderWith("未能正确", keyword)
                            .append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returning true consumes every event, so a row that saw ACTION_DOWN also receives ACTION_UP
     * or ACTION_CANCEL.
     */
    public class ChoiceTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // DOWN shows a pressed background; CANCEL restores light blue for the selected row
                // and plain blue for the others.
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource((Integer) view.getTag() == selectedIndex ?
                        R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // Each release counts as one try, even on the row already chosen, and a wrong
                // choice also adds one to wrongCount.
                tryCount++;
                TextView touchedTextView = (TextView) view;
                selectedIndex = (Integer) view.getTag();
                String answer = chapter.number;
                // The other rows are reset, and the correct one among them gets the key icon, so
                // after a wrong choice the right answer is shown.
                for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                    if (i != selectedIndex) {
                        TextView tv = (TextView) itemsLayout.getChildAt(i);
                        tv.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable iconDrawable = activity.getDrawable(
                                !TextUtils.isEmpty(answer) &&
                                        answer.equals(String.valueOf(i)) ?
                                        R.drawable.ic_key_answer : R.drawable.shape_none);
                        if (iconDrawable != null) {
                            iconDrawable.setBounds(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        tv.setCompoundDrawables(iconDrawable, null, null, null);
                        tv.setCompoundDrawablePadding(0);
                    }
                }
                Drawable iconDrawable;
                if (!TextUtils.isEmpty(answer) &&
                        answer.equals(String.valueOf(selectedIndex))) {
                    resultIcon.setImageLevel(1);
                    activity.playRightSound();
                    iconDrawable = activity.getDrawable(R.drawable.ic_right);
                } else {
                    resultIcon.setImageLevel(0);
                    activity.playWrongSound();
                    iconDrawable = activity.getDrawable(R.drawable.ic_wrong);
                    wrongCount++;
                }

                if (iconDrawable != null) {
                    // The result icon is 16dp square, starting 4dp in from the left, with 8dp
                    // padding before the text.
                    iconDrawable.setBounds(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4) +
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                touchedTextView.setCompoundDrawables(iconDrawable, null, null, null);
                touchedTextView.setCompoundDrawablePadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                touchedTextView.setBackgroundResource(R.drawable.gradual_lblue);
            }
            return true;
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }
                navigateToExercise(exerType1.this, unitInfo.StudyingIndex);
            } else if (view == nextButton) {
                // The score stays -1 when nothing was chosen.
                int score = -1;
                if (selectedIndex >= 0) {
                    String answer = chapter.number;
                    // A right final choice earns 60 and the share of correct tries adds up to 40:
                    // a wrong try then a right one gives 60 + 1 * 40 / 2 = 80 before scoreToMarks
                    // converts it.
                    double score1 = !TextUtils.isEmpty(answer) &&
                            answer.equals(String.valueOf(selectedIndex)) ? 60 : 0;
                    score = ApiUtil.scoreToMarks(score1 +
                            (tryCount - wrongCount) * 40. / tryCount);
                }
                activity.playClickSound();
                // A result is stored only the first time; once progress is non-negative, revisits
                // show the saved answer and new touches are not saved. With no choice made,
                // progress stays -1 and stamp becomes "-1", so the question still reads as
                // unanswered.
                if (chapter.progress < 0) {
                    chapter.progress = score;
                    chapter.stamp = String.valueOf(selectedIndex);
                    // Only positive unit ids submit the result with code 130; the -400 book and
                    // other non-positive ids change only the local chapter.
                    if (unitInfo._id > 0) {
                        unitInfo.dataupdated = true;
                        String pages = String.valueOf(chapter.pages);
                        String pageStart = String.valueOf(chapter.pageStart);
                        String score1 = String.valueOf(chapter.progress);
                        String finished = "0";
                        new WordUploadTask(activity).submitExercise(
                                String.valueOf(130),
                                pages, pageStart, score1, finished,
                                chapter.stamp);
                    }
                    chapter.finished = true;
                }

                // The label set in onViewCreated decides the move; ++StudyingIndex updates the
                // shared index before navigating.
                if (nextButton.getText().equals("继续")) {
                    navigateToExercise(exerType1.this, ++unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish,
                            null, null);
                }
            }
        }
    }

    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Only the placeholder text reveals a tip, so taps while a tip is showing do nothing.
            // Each reveal counts as a try and a wrong one, which lowers the 40-point share of the
            // score.
            if (tipsView.getText().equals("点击提示")) {
                tryCount++;
                wrongCount++;
                String question = chapter.chapterTitle;
                // The tip is the text after the first "^" in the title.
                String tip = (!TextUtils.isEmpty(question)) ?
                        question.substring(question.indexOf("^") + 1) : question;
                tipsView.setText(tip);
                // Cancelling before start makes each reveal restart the full 3000 ms countdown.
                timer.cancel();
                timer.start();
            }
        }
    }

    /**
     * Runs with one 3000 ms interval and an empty onTick, so only onFinish acts, putting the
     * placeholder text back.
     */
    public class ExerTimer extends CountDownTimer {
        public ExerTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // onFinish leaves the revealed tip in place whenever the paused flag is set.
            if (isPaused) {
                return;
            }
            // The view and tipsView checks skip the reset once the view is gone.
            if (getView() != null && tipsView != null) {
                tipsView.setText("点击提示");
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The menu is rebuilt each time it opens, with one entry per exercise titled by
            // chapterPath.
            if (unitInfo.m_exerlist == null) {
                return;
            }
            activity.playClickSound();
            final PopupMenu popupMenu = new PopupMenu(activity, view);

            Menu menu = popupMenu.getMenu();
            int count = 0;
            int itemsCount = unitInfo.m_exerlist.size();
            while (count < itemsCount) {
                Chapter item = unitInfo.m_exerlist.get(count);
                // The item id is index + 1 and the order is the index, so entries appear in list
                // order and getItemId() - 1 gives the index back.
                menu.add(0, count + 1, count, item.chapterPath);
                count++;
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClickSound();
                    int index = menuItem.getItemId() - 1;
                    // StudyingIndex is set before navigating so the chosen exercise becomes the
                    // current one.
                    unitInfo.StudyingIndex = index;
                    navigateToExercise(exerType1.this, index);
                    return true;
                }
            });

            popupMenu.show();
        }
    }

}
