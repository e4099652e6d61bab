/*
 * Shows one word fill-in-the-blank exercise from the selected unit's exercise list, picked by
 * unitInfo.StudyingIndex. onViewCreated reads the exercise's template (id) and answer (number) and
 * builds a ClozeQuestion. It renders that question as HTML and lays out a shuffled grid of letter
 * tiles: the letters under the blanks plus decoys. Tile taps fill the first open blank, and the
 * clear, delete and confirm keys edit or submit the same shared question object. submitAnswer
 * scores the input, stores the result on the Chapter and uploads it when the unit id is positive.
 * openExercise picks the next screen from each Chapter's order, and onDataReceived reports the
 * result of the mistake-book request.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.annotation.SuppressLint;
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

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Chapter;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

public class exerType14 extends ImagePreviewFragment {

    /**
     * Read once, when the fragment object is created, so this screen keeps working on the unit
     * that was selected at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    public Chapter exerciseItem;

    public HintTimer hintTimer;
    public TextView tipsView;
    public TextView questionView;

    public LinearLayout letterContainer;

    public Button prevButton;
    public Button nextButton;

    public ImageView levelImage;

    /**
     * Stays null when the exercise has no answer or no template. Every touch listener checks for
     * null first, so in that case the keys and tiles do nothing.
     */
    public ClozeQuestion question;

    /**
     * Tag returned by the add/remove request; onDataReceived ignores any type-132 reply whose
     * binded value differs from it.
     */
    public String requestTag;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // destroyed and the hint timer are both cleared here, so a pending onFinish cannot act
        // after the view is gone.
        destroyed = true;
        if (hintTimer != null)
            hintTimer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "ExerType14";
        return inflater.inflate(R.layout.fragment_exertype14, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String exertitle;
        // A unit id of -400 is the branch the code marks as the mistake book (错题本); it changes the
        // title, the back targets and the add/remove button.
        if(unitInfo._id == -400) exertitle = "错题本";
        else exertitle = "同步练习";
        activity.setTitleText(exertitle, "单词填空题");

        // The screen closes when StudyingIndex is past the end of the list or the slot holds null.
        // It navigates back and returns before any view is bound, so later code can assume
        // exerciseItem is non-null.
        boolean needclose = false;
        if(unitInfo.StudyingIndex < unitInfo.m_exerlist.size()){
            exerciseItem = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
            if(exerciseItem == null) needclose = true;
        }else needclose = true;
        if(needclose){
            if(unitInfo._id == -400)//错题本
                activity.navController.navigate(R.id.id_exerbook, null, null);
            else activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button goBackButton = rootView.findViewById(R.id.btGoback);
        levelImage = rootView.findViewById(R.id.ivIfdo);
        tipsView = rootView.findViewById(R.id.tvTips);
        letterContainer = rootView.findViewById(R.id.llLetters);
        questionView = rootView.findViewById(R.id.tvQuestion);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                // m_Exerstate 0 returns to the start or mistake-book screen; any other state goes
                // to the finish screen instead.
                if(unitInfo.m_Exerstate == 0){
                    if(unitInfo._id == -400)//错题本
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    else activity.navController.navigate(R.id.id_exerstart, null, null);
                }else activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new ExerciseMenuListener());

        int totolnum = unitInfo.m_exerlist.size();
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（单词填空） %d/%d", unitInfo.StudyingIndex + 1, totolnum));
        prevButton.setText("上一题");
        // Prev is hidden on the first exercise. Next reads "结束" (end) on the last one and "继续"
        // (continue) otherwise. PrevNextClickListener branches on this label text, so the strings
        // must match there.
        if(unitInfo.StudyingIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        if(unitInfo.StudyingIndex == totolnum - 1) nextButton.setText("结束");
        else nextButton.setText("继续");
        Space spaceGoBack = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when m_Exerstate is not 0; they jump
        // straight to the finish screen.
        if(unitInfo.m_Exerstate == 0){
            goBackButton.setVisibility(View.GONE);
            spaceGoBack.setVisibility(View.GONE);
        }else {
            goBackButton.setVisibility(View.VISIBLE);
            spaceGoBack.setVisibility(View.VISIBLE);
            goBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("    请将单词或句子补充完整，完成后点击确认按钮。");

        PrevNextClickListener prevNextClickListener = new PrevNextClickListener();
        prevButton.setOnClickListener(prevNextClickListener);
        nextButton.setOnClickListener(prevNextClickListener);

        View.OnTouchListener actionKeyListener = new ActionKeyTouchListener();
        letterTileListener = new LetterTileTouchListener();
        Button clearButton = rootView.findViewById(R.id.btClear);
        Button deleteButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);
        clearButton.setText("清空");
        okButton.setText("确定");
        deleteButton.setText("删除");

        clearButton.setOnTouchListener(actionKeyListener);
        deleteButton.setOnTouchListener(actionKeyListener);
        okButton.setOnTouchListener(actionKeyListener);

        // pageStart is captured as the exercise id for the add/remove request. The click does
        // nothing when it is 0 or negative.
        final int pageStart = exerciseItem.pageStart;
        Button addButton = rootView.findViewById(R.id.btAddexercise);
        if(unitInfo._id == -400){
            addButton.setText("移出错题本");
            Drawable drawablebook = getResources().getDrawable(R.drawable.ic_remove_word);
            drawablebook.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, drawablebook, null, null);
        }else {
            addButton.setText("加入错题本");
            Drawable drawablebook = getResources().getDrawable(R.drawable.ic_add_word);
            drawablebook.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, drawablebook, null, null);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageStart > 0){
                    MainApp.currentBook.enableSound = true;
                    // Request type 132 is the same code onDataReceived filters on. The returned
                    // tag is kept so only the reply to this request shows a toast.
                    requestTag = new WordUploadTask(activity).addExercise(String.valueOf(132), String.valueOf(pageStart), String.valueOf(unitInfo._id));
                }
            }
        });

        // The Chapter's number field holds the answer and id holds the template. With no answer,
        // the peek label is hidden and no question or tiles are built.
        String answer = exerciseItem.number;
        if(TextUtils.isEmpty(answer)){
            tipsView.setVisibility(View.GONE);
        }else{
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText("点击偷看");
            tipsView.setTag(answer);
            tipsView.setOnClickListener(new HintClickListener());
            // Total and interval are both 3000 ms, so the revealed answer shows for about three
            // seconds before onFinish restores the prompt.
            hintTimer = new HintTimer(3000L, 3000L);
        }

        String template = exerciseItem.id;
        if(!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(template)){
            question = new ClozeQuestion(template, answer);
            String html = question.renderHtml(0);
            questionView.setText(Html.fromHtml(html));
            // Tiles are built only when template and answer have equal length, because each blank
            // is matched to the answer letter at the same index.
            if(question != null && letterContainer != null){
                int blankLen = question.template.length();
                int answerLen = question.answer.length();
                if(blankLen == answerLen){
                    letterContainer.removeAllViews();
                    // Collects the answer letter under each "_" in the template, duplicates
                    // included. For example, template "c_t" with answer "cat" gives ["a"].
                    ArrayList<String> usedLetters = new ArrayList<>();
                    for(int i = 0; i < question.template.length(); i++){
                        String templateCharacter = question.template.substring(i, i + 1);
                        String answerCharacter = question.answer.substring(i, i + 1);
                        if(templateCharacter.equals("_")){
                            usedLetters.add(answerCharacter);
                        }
                    }
                    if(usedLetters.size() > 0){
                        // The target tile count is the needed letters plus
                        // MainApp.currentBook.dailyGoal decoys. Example: dailyGoal 4 and two
                        // blanks give shuffleLen 6; 6 < 22, so random letters are added until the
                        // list holds 6.
                        int shuffleLen = MainApp.currentBook.dailyGoal + usedLetters.size();
                        // When the target is too close to 26, random picking is skipped. Instead
                        // every letter a-z not already present is appended, giving at most 26 plus
                        // any repeated answer letters.
                        if(shuffleLen < 26 - MainApp.currentBook.dailyGoal){
                            while (true){
                                if(usedLetters.size() >= shuffleLen) break;
                                // Math.random() * 26 + 'a' truncates to a code from 'a' to 'z'.
                                // Letters already in the list are skipped, so the loop only ends
                                // once enough distinct new letters are found.
                                int index = (int)(Math.random() * 26 + 'a');
                                String letter = String.valueOf((char)index);
                                if(!usedLetters.contains(letter))
                                    usedLetters.add(letter);
                            }
                        }else {
                            for(int col = 0; col < 26; col++){
                                String letter = String.valueOf((char)('a' + col));
                                if(!usedLetters.contains(letter))
                                    usedLetters.add(letter);
                            }
                        }
                        // Shuffling mixes the real letters in with the decoys, so tile order gives
                        // no hint of the answer order.
                        Collections.shuffle(usedLetters);

                        LinearLayout layoutLetterLine = null;
                        // Each tile takes its 44dp width plus 1dp margins on both sides. colCount
                        // is how many tiles fit in MainApp.readCount minus 12dp padding on each
                        // side.
                        int colInitSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44) + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                        int colCosts = MainApp.readCount - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2;
                        int colCount = colCosts / colInitSize;
                        // Rows come from the fitting column count, and then columns are spread
                        // evenly over those rows. Example: 10 tiles and colCount 7 give 2 rows of
                        // 5 rather than 7 and 3.
                        int rowSize = (int)Math.ceil((double) usedLetters.size() / (double) colCount);
                        int colSize = (int)Math.ceil((double) usedLetters.size() / (double) rowSize);
                        for(int col = 0; col < usedLetters.size(); col++){
                            // A new centered horizontal row starts every colSize tiles.
                            // layoutLetterLine is therefore set before the first addView, since
                            // col 0 always opens a row.
                            if(col % colSize == 0){
                                layoutLetterLine = new LinearLayout(activity);
                                LinearLayout.LayoutParams params = ViewUtils.configureLinearLayout(layoutLetterLine, LinearLayout.HORIZONTAL, Gravity.CENTER, -1, -2);
                                params.gravity = Gravity.CENTER;
                                layoutLetterLine.setLayoutParams(params);
                                letterContainer.addView(layoutLetterLine);
                            }
                            TextView textView = new TextView(activity);
                            textView.setGravity(Gravity.CENTER);
                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44), getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                            textParams.gravity = Gravity.CENTER;
                            textParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            textView.setLayoutParams(textParams);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            textView.setText(usedLetters.get(col));
                            textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            textView.setBackgroundResource(R.drawable.gradual_blue);
                            textView.setOnTouchListener(letterTileListener);
                            layoutLetterLine.addView(textView);
                        }
                    }
                }
            }
            // A progress of 0 or more means the exercise was answered before. The level image and
            // saved input (stamp) are shown with correctness colors, and the answer replaces the
            // peek prompt. A negative progress shows level 2.
            if(exerciseItem.progress >= 0){
                if(exerciseItem.progress >= 3)
                    levelImage.setImageLevel(1);
                else levelImage.setImageLevel(0);
                String input = exerciseItem.stamp;
                if(input != null){
                    question.input = input;
                    questionView.setText(Html.fromHtml(question.renderHtml(1)));
                }
                String template_text = String.format(Locale.CHINESE, "正确答案：%s", answer);
                tipsView.setText(template_text);
            }else levelImage.setImageLevel(2);
        }
    }

    /**
     * Scores the current input, shows the colored result and the correct answer, then writes
     * progress, score and stamp onto the Chapter. showKeyboard only controls whether the right or
     * wrong sound plays: it is true from the confirm key and false from Next.
     */
    public static void submitAnswer(exerType14 inst, boolean showKeyboard){
        if(inst.question != null) {
            inst.questionView.setText(Html.fromHtml(inst.question.renderHtml(1)));
            String template_text = String.format(Locale.CHINESE, "正确答案：%s", inst.question.answer);
            inst.tipsView.setText(template_text);
            int correct;
            // Input equal to the template means nothing was filled, giving -1 (level 2). An exact
            // match gives 5 (level 1, right sound). Anything else gives 0 (level 0, wrong sound).
            // Score is progress times 200: -200, 1000 or 0.
            if(inst.question.input.equals(inst.question.template))
                correct = -1;
            else if(inst.question.input.equals(inst.question.answer))//全部正确
                correct = 5;
            else correct = 0;//有错误
            if(correct >= 0){
                if(correct >= 3) {
                    inst.levelImage.setImageLevel(1);
                    if(showKeyboard)
                        inst.activity.playRightSound();
                }else {
                    inst.levelImage.setImageLevel(0);
                    if(showKeyboard)
                        inst.activity.playWrongSound();
                }
            }else inst.levelImage.setImageLevel(2);
            inst.exerciseItem.progress = correct;
            inst.exerciseItem.score = correct * 200;
            inst.exerciseItem.stamp = inst.question.input;
            // Only units with a positive id mark their data as updated and upload the result with
            // request type 130. The mistake-book unit (-400) keeps the result locally.
            if(inst.unitInfo._id > 0) {
                inst.unitInfo.dataupdated = true;
                String exercise_number = String.valueOf(inst.exerciseItem.pages);
                String exer_id = String.valueOf(inst.exerciseItem.pageStart);
                String exer_progress = String.valueOf(inst.exerciseItem.progress);
                String exer_score = String.valueOf(inst.exerciseItem.score);
                WordUploadTask wordUpload = new WordUploadTask(inst.activity);
                wordUpload.submitExercise(
                        String.valueOf(130),
                        exercise_number, exer_id,
                        exer_progress,
                        exer_score,
                        inst.exerciseItem.stamp);
            }
            // finished is set whether or not anything was uploaded, and even when the input was
            // left empty.
            inst.exerciseItem.finished = true;
        }
    }

    /**
     * Navigates to the screen for the exercise's order value. Orders 11 and 13 share one screen,
     * and an order not listed leaves the current screen in place. The caller must have already set
     * StudyingIndex, because the target screen reads the exercise at that index.
     */
    public static void openExercise(exerType14 inst, int index){
        Chapter exercise = inst.unitInfo.m_exerlist.get(index);
        switch (exercise.order){
            case 1:
                inst.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                inst.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                inst.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                inst.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                inst.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                inst.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                inst.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                inst.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                inst.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                inst.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14://单词填空
                inst.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                inst.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                inst.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    /**
     * Lists every exercise by chapterPath in a popup. Choosing one sets StudyingIndex and opens
     * that exercise without submitting the current answer.
     */
    public class ExerciseMenuListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if(unitInfo.m_exerlist == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            int len = unitInfo.m_exerlist.size();
            for(int i = 0; i < len; i++) {
                Chapter item = unitInfo.m_exerlist.get(i);
                // The item id is the list index plus one and the order is the index itself;
                // onMenuItemClick subtracts one to get the index back.
                menu.add(0, i + 1, i, item.chapterPath);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClickSound();
                    int index = menuItem.getItemId() - 1;
                    unitInfo.StudyingIndex = index;
                    openExercise(exerType14.this, index);
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    /**
     * Holds one blanked question as three equal-length strings: the template with "_" for each
     * blank, the expected answer, and the learner's input, which starts as a copy of the template.
     * cursor is the index of the blank most recently filled, or -1 when none is.
     */
    public static class ClozeQuestion{
        public String template;
        public String answer;
        public String input;
        public int cursor;

        public ClozeQuestion(String template, String answer){
            this.template = template;
            this.answer = answer;
            this.input = template;
            this.cursor = -1;
        }

        // complete == 0 highlights the next blank; otherwise filled blanks are colored by correctness
        public String renderHtml(int complete){
            // If input and template lengths differ, the raw input is returned unformatted.
            if(input.length() != template.length()) return input;
            StringBuilder html = new StringBuilder();
            boolean cursorFlag = false;
            // Non-blank template positions are copied as they are. Blank positions are wrapped in
            // spans, and a missing answer character compares as "" and so counts as wrong.
            for(int i = 0; i < template.length(); i++){
                String templateCharacter = template.substring(i, i + 1);
                String letterCharacter = input.substring(i, i + 1);
                String answerCharacter = i < answer.length() ? answer.substring(i, i + 1) : "";
                if(templateCharacter.equals("_")) {
                    // In edit mode, the first blank still holding "_" gets the bright highlight to
                    // mark where the next tile goes. Other blanks get the pale background.
                    // Example: template "c_t_", input "cat_" highlights the last "_".
                    if(complete == 0) {
                        if (letterCharacter.equals("_") && !cursorFlag) {
                            html.append("<span style=\"background-color:#BDFD60\">");
                            html.append(letterCharacter);
                            html.append("</span>");
                            cursorFlag = true;
                            continue;
                        }else html.append("<span style=\"background-color:#DDFEAF\">");
                    }else {
                        // In result mode, a filled blank turns green when it equals the answer
                        // letter at that index and red otherwise; an unfilled blank keeps only the
                        // pale background.
                        if(!letterCharacter.equals("_")){
                            if(letterCharacter.equals(answerCharacter))
                                html.append("<span style=\"background-color:#DDFEAF; color:#00FF00\">");
                            else html.append("<span style=\"background-color:#DDFEAF; color:#FF0000\">");
                        }else html.append("<span style=\"background-color:#DDFEAF\">");
                    }
                    html.append(letterCharacter);
                    html.append("</span>");
                }else html.append(letterCharacter);
            }
            return ViewUtils.newBuilder("<b>").append(html.toString()).append("</b>").toString();
        }

    }

    public LetterTileTouchListener letterTileListener;
    /**
     * Gives letter tiles a pressed look on down and acts on up. Cancel only restores the
     * background. It always consumes the event.
     */
    public class LetterTileTouchListener implements View.OnTouchListener{

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(question == null) return true;
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            }else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                view.setBackgroundResource(R.drawable.gradual_blue);
                if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return true;
                // Each tap fills the leftmost remaining "_" in the input with the tile's letter
                // and records that index as cursor for the delete key. When no blank is left, only
                // the wrong sound plays.
                int blank = question.input.indexOf("_");
                if(blank >= 0){
                    activity.playClickSound();
                    String letterCharacter = ((TextView)view).getText().toString();
                    question.cursor = blank;
                    question.input = question.input.substring(0, blank) + letterCharacter + question.input.substring(blank + 1);
                    questionView.setText(Html.fromHtml(question.renderHtml(0)));
                }else activity.playWrongSound();
            }
            return true;
        }
    }

    /**
     * One-shot timer that puts the "点击偷看" (tap to peek) prompt back after the answer has been
     * revealed.
     */
    public class HintTimer extends CountDownTimer {

        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The prompt is restored only if the view still exists and the paused flag is not
            // set.
            if(isPaused) return;
            if(getView() != null && tipsView != null)
                tipsView.setText("点击偷看");
        }

        @Override
        public void onTick(long l) {}
    }

    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Acts only while the prompt text is showing, so taps while the answer is revealed, or
            // after submission shows the correct answer, do nothing. The answer comes from the
            // view tag set in onViewCreated, and the timer restarts from zero on each reveal.
            if(tipsView.getText().equals("点击偷看")){
                String answer = (String) view.getTag();
                tipsView.setText(answer);
                if(hintTimer != null){
                    hintTimer.cancel();
                    hintTimer.start();
                }
            }
        }
    }

    /**
     * Handles the clear, delete and confirm keys, telling them apart by their button text. Those
     * labels are set in onViewCreated and must stay identical to the case strings here.
     */
    public class ActionKeyTouchListener implements View.OnTouchListener{

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(question == null) return true;
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            }else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String keytext=((Button)view).getText().toString();
                switch (keytext){
                    case "清空":{
                        activity.playClickSound();
                        // Clear resets input to the template and cursor to -1, so delete does
                        // nothing until a tile is tapped again.
                        question.cursor = -1;
                        question.input = question.template;
                        questionView.setText(Html.fromHtml(question.renderHtml(0)));
                        break;
                    }
                    case "删除":{
                        activity.playClickSound();
                        // Delete puts "_" back at cursor, then moves cursor to the nearest
                        // template blank to its left, or -1 if none. Example: template "_a_",
                        // input "bac", cursor 2 gives "ba_" and cursor 0; a second delete gives
                        // "_a_" and cursor -1.
                        if(question.cursor >= 0){
                            question.input = question.input.substring(0, question.cursor) + "_" +
                                    question.input.substring(question.cursor + 1);
                            questionView.setText(Html.fromHtml(question.renderHtml(0)));
                            String template = question.template.substring(0, question.cursor);
                            question.cursor = template.lastIndexOf("_");
                        }
                        break;
                    }
                    case "确定":
                    {
                        submitAnswer(exerType14.this, true);
                        break;
                    }
                }
            }
            return true;
        }
    }

    public class PrevNextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if(view == prevButton){
                activity.playClickSound();
                if(unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                openExercise(exerType14.this, unitInfo.StudyingIndex);
            }else if(view == nextButton){
                // Next always submits first, silently, so moving on records the current input even
                // if it was left blank. Prev moves back without submitting.
                submitAnswer(exerType14.this, false);
                // The label set in onViewCreated decides the action: "继续" advances StudyingIndex
                // and opens that exercise, and "结束" goes to the finish screen.
                if(nextButton.getText().equals("继续")){
                    unitInfo.StudyingIndex++;
                    openExercise(exerType14.this, unitInfo.StudyingIndex);
                }else if(nextButton.getText().equals("结束")){
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    @Override
    public void onDataReceived(int type, String binded, JSONArray typedArray, String content, byte[] bytes) {
        // Only replies to the add/remove-mistake-book request (type 132) are handled, and only the
        // one whose binded tag matches requestTag.
        if(type == 132){
            if(!binded.equals(requestTag)) return;
            String titleText = "添加";
            if(unitInfo._id == -400) titleText = "移出";
            // A content of "OK" gives a success toast with "添加" (add) or "移出" (remove) filled in;
            // anything else gives a try-again-later message.
            if(content.equals("OK"))
                content = ViewUtils.newBuilder(titleText).append("错题本成功。").toString();
            else content = ViewUtils.newBuilderWith("未能正确", titleText).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
        }
    }
}
