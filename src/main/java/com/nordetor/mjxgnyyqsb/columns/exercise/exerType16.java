/*
 * Shows one cloze exercise from the selected unit, builds a block of lettered options for each
 * blank, and grades the picks when the user confirms or moves on. onViewCreated takes the Chapter
 * at unitInfo.StudyingIndex and splits its "^"-separated option, key and analysis strings. Each
 * blank gets a LinearLayout tagged with a QuestionHolder, and an earlier attempt is restored from
 * the saved stamp. OptionTouchListener records picks in those holders, and submitAnswers walks the
 * same layouts to mark them and write progress, score and stamp back into the Chapter. Callers set
 * StudyingIndex before navigateToQuestion, and the next screen reads it when its view is created.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ViewUtils;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Chapter;
import app.res.styleable.ApiUtil;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The fragment uses activity, rootView, label and paused without declaring them, so they come from
 * ImagePreviewFragment.
 */
public class exerType16 extends ImagePreviewFragment {
    /**
     * Holds the tag returned by addExercise; onDataReceived ignores any 132 reply whose tag
     * differs from it.
     */
    public String requestTag;
    public Button btnPre;
    public Button btnNext;
    /**
     * Set to level 1 when progress is 3 or more, level 0 for progress 0 to 2, and level 2 only
     * when the stored progress is negative.
     */
    public ImageView levelImage;

    /**
     * Children repeat per blank as order label, answer LinearLayout, optional analysis text, then
     * a divider between blanks. submitAnswers depends on the answer block being the only
     * LinearLayout child in each group.
     */
    public LinearLayout questionsLayout;

    /**
     * Read once when the fragment object is built, so a later change to
     * MainApp.currentBook.selectedUnit does not reach this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    /**
     * Assigned in onViewCreated from the unit's exercise list; submitAnswers writes the graded
     * result back into this same Chapter object.
     */
    public Chapter exerInfo;

    /**
     * Per-blank state stored as the tag of its answer LinearLayout; list positions in options
     * match the letters A, B, C and the option tags. A value of -1 means no pick yet, or a key
     * that did not parse.
     */
    public static class QuestionHolder{
        public final ArrayList<TextView> options = new ArrayList<>();
        public int correctIndex = -1;
        public int selectedIndex = -1;
        public TextView analysisView = null;
    }

    /**
     * Maps the target Chapter's order to the fragment destination for that exercise type. The
     * index must lie inside m_exerlist or get throws. Orders 11 and 13 share one screen, and any
     * order not listed, such as 10 or 12, returns without navigating.
     */
    public static void navigateToQuestion(exerType16 object,int index)
    {
        BookInfo.UnitInfo unitInfo = object.unitInfo;
        Chapter question = unitInfo.m_exerlist.get(index);
        int navigateId;

        switch (question.order) {
            case 1:
                navigateId = R.id.id_exertype1;
                break;
            case 2:
                navigateId = R.id.id_exertype2;
                break;
            case 3:
                navigateId = R.id.id_exertype3;
                break;
            case 4:
                navigateId = R.id.id_exertype4;
                break;
            case 5:
                navigateId = R.id.id_exertype5;
                break;
            case 6:
                navigateId = R.id.id_exertype6;
                break;
            case 7:
                navigateId = R.id.id_exertype7;
                break;
            case 8:
                navigateId = R.id.id_exertype8;
                break;
            case 9:
                navigateId = R.id.id_exertype9;
                break;
            case 13:
            case 11:
                navigateId = R.id.id_exertype11;
                break;
            case 14:
                navigateId = R.id.id_exertype14;
                break;
            case 15:
                navigateId = R.id.id_exertype15;
                break;
            case 16:
                navigateId = R.id.id_exertype16;
                break;
            default:
                return;
        }
        // No arguments are passed; the destination finds its exercise through
        // unitInfo.StudyingIndex, which callers update before calling here.
        object.activity.navController.navigate(navigateId, null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the inherited paused flag after the parent has torn down the view.
        paused = true;
    }

    /**
     * Grades every blank from the holders, draws right, wrong and key icons, reveals analyses, and
     * stores progress, score and the selection stamp in exerInfo. action_click is true only for
     * the confirm button, so leaving through "next" grades without playing a sound.
     */
    public static void submitAnswers(exerType16 object,boolean action_click)
    {
        int error_count = 0;
        int total_question = 0;
        StringBuilder stamp = new StringBuilder();
        // Order labels, analysis texts and dividers are not LinearLayouts, so total_question ends
        // up equal to the number of blanks.
        for (int index = 0; index < object.questionsLayout.getChildCount(); index++) {
            View child_linear = object.questionsLayout.getChildAt(index);
            if (child_linear instanceof LinearLayout) {
                total_question++;
                QuestionHolder holder = (QuestionHolder) child_linear.getTag();
                // A transparent shape of 20dp by 32dp, used as a spacer wherever no icon is shown
                // and always on the right side.
                Drawable drawable, drawable_blank = object.activity.getDrawable(R.drawable.shape_none);
                if(drawable_blank != null)
                    drawable_blank.setBounds(0, 0, object.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                            object.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                for (int i = 0; i < holder.options.size(); i++) {
                    TextView textView = holder.options.get(i);
                    // The picked option gets a 16dp right or wrong icon whose bounds start 4dp in,
                    // so it stays inside the same 20dp width as the other icons.
                    if(holder.selectedIndex == i) {
                        if(holder.selectedIndex == holder.correctIndex) {
                            drawable = object.activity.getDrawable(R.drawable.ic_right);
                        }
                        else {
                            drawable = object.activity.getDrawable(R.drawable.ic_wrong);
                        }
                        if(drawable != null)
                            drawable.setBounds(object.getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                    object.getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + object.getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                    object.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                        textView.setCompoundDrawablePadding( object.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    } else {//非用户选中的选项
                        // An option that was not picked but is the key gets the key-answer icon,
                        // which lets the user see the right choice after a wrong pick.
                        if(holder.correctIndex == i) {
                            drawable = object.activity.getDrawable(R.drawable.ic_key_answer);
                            if(drawable != null)
                                drawable.setBounds(0, 0, object.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                        object.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        } else {
                            drawable = drawable_blank;
                        }
                        textView.setCompoundDrawablePadding(0);
                    }
                    // The left drawable carries the status and the right one is always the blank
                    // spacer, so every option keeps the same side widths.
                    textView.setCompoundDrawables(drawable,null, drawable_blank,null);
                }
                // Counts blanks where the pick equals the key; for example, 3 matches out of 4
                // blanks gives a count of 3.
                if(holder.selectedIndex == holder.correctIndex) {
                    error_count++;
                }
                if(holder.analysisView != null) {
                    holder.analysisView.setVisibility(View.VISIBLE);
                }
                // Records each pick, including -1 for no pick, followed by "^"; picks 2, 0 and
                // none produce "2^0^-1^".
                stamp.append(holder.selectedIndex).append("^");
            }
        }

        int iresults = 0;
        int scores = 0;

        // Skips the division when no blank was found, leaving progress and score at 0.
        if (total_question > 0) {
            // Progress is the share of matches on a 0 to 5 scale and score on a 0 to 1000 scale; 3
            // of 4 gives round(3.75)=4 and 750.
            iresults =(int) Math.round(error_count*5d/total_question);
            scores = (int) Math.round(error_count*1000d/total_question);
        }

        // Progress of 3 or more, about 50% or better, gets the level 1 image and the right sound;
        // lower progress gets level 0 and the wrong sound.
        if (iresults >= 3)
        {
            object.levelImage.setImageLevel(1);
            if(action_click)
                object.activity.playRightSound();
        }
        else if (iresults >= 0)
        {
            object.levelImage.setImageLevel(0);
            if(action_click)
                object.activity.playWrongSound();
        }
        else
            object.levelImage.setImageLevel(2);


        // The stamp string is what onViewCreated later splits on "^" to restore the picks.
        object.exerInfo.stamp = ViewUtils.trimEnd(stamp, 1,0);
        object.exerInfo.progress = iresults;
        object.exerInfo.score = scores;

        // Only units with a positive id mark data as updated and upload the result. The -400
        // mistake-book unit and other non-positive ids keep the result locally.
        if(object.unitInfo._id > 0) {
            object.unitInfo.dataupdated = true;
            String sbookpage = String.valueOf(object.exerInfo.pages);
            String sexerpage = String.valueOf(object.exerInfo.pageStart);
            String iResults = String.valueOf(object.exerInfo.progress);
            String sscores = String.valueOf(object.exerInfo.score);
            new WordUploadTask(object.activity).submitExercise(String.valueOf(130), sbookpage, sexerpage, iResults, sscores, object.exerInfo.stamp);
        }
        // Set even when nothing was uploaded.
        object.exerInfo.finished = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Names the screen for the base fragment before the layout is inflated.
        label = "ExerType16";
        return inflater.inflate(R.layout.fragment_exertype16, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Unit id -400 marks the mistake-book mode, which changes the header and also where the
        // back button and empty states lead.
        if (unitInfo._id == -400) {
            activity.setTitleText("错题本", "完形填空题");
        } else {
            activity.setTitleText("同步练习", "完形填空题");
        }

        boolean currentIsNull;
        // An index past the list end, or a null entry, sends the user back to the mistake book or
        // exercise start page, and nothing else is built.
        if(unitInfo.StudyingIndex < unitInfo.m_exerlist.size())
            currentIsNull = (exerInfo = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null;
        else
            currentIsNull = true;

        if (currentIsNull) {
            if (unitInfo._id == -400) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else
                activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        btnPre = rootView.findViewById(R.id.btPre);
        btnNext = rootView.findViewById(R.id.btNxt);

        Button btnGoback = rootView.findViewById(R.id.btGoback);
        ImageView ivBack = rootView.findViewById(R.id.ivBack);
        ImageView ivMenu = rootView.findViewById(R.id.ivMenu);
        levelImage = rootView.findViewById(R.id.ivIfdo);

        questionsLayout = rootView.findViewById(R.id.llQuestions);

        // While m_Exerstate is 0, back leads to the start page, or to the book page for id -400;
        // otherwise it leads to the finish page.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                if(unitInfo.m_Exerstate == 0) {
                    if(unitInfo._id == -400) {
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    } else
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                }else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });

        // 设置菜单按钮点击事件
        ivMenu.setOnClickListener(new MenuClickListener());

        // The counter is one-based; StudyingIndex 2 in a list of 5 shows "3/5".
        int total_exer = unitInfo.m_exerlist.size();
        String sTitle = String.format(Locale.CHINESE, "同步测验（完形填空） %d/%d", unitInfo.StudyingIndex + 1, total_exer);
        tvTitle.setText(sTitle);

        btnPre.setText("上一题");
        // The first exercise hides "previous", and the last one labels "next" as "结束".
        // NavClickListener branches on that exact text.
        if (unitInfo.StudyingIndex == 0) {
            btnPre.setVisibility(View.INVISIBLE);
        } else
            btnPre.setVisibility(View.VISIBLE);

        if (unitInfo.StudyingIndex == total_exer - 1) {
            btnNext.setText("结束");
        } else
            btnNext.setText("继续");


        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The direct jump to the finish page appears only when m_Exerstate is nonzero, matching
        // the back button's rule.
        if(unitInfo.m_Exerstate == 0) {
            btnGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }else {
            btnGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btnGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        String title = "    请为空格处选择最恰当的选项完成文章。";
        tvExerciseInfo.setText(title);

        NavClickListener navlistener = new NavClickListener();
        btnPre.setOnClickListener(navlistener);
        btnNext.setOnClickListener(navlistener);

        // A touch listener rather than a click listener, so the pressed background can be swapped
        // on down and restored on up or cancel.
        OkTouchListener oklistener = new OkTouchListener();
        Button btOK = rootView.findViewById(R.id.btOK);
        btOK.setText("确认");
        btOK.setOnTouchListener(oklistener);

        // Copied into a final local so the click listener can use it; the add request is sent only
        // for a positive page start.
        final int pageStart = exerInfo.pageStart;
        Button btnAdd = rootView.findViewById(R.id.btAddexercise);
        if( unitInfo._id == -400) {
            btnAdd.setText("移出错题本");
            Drawable ic_add_word = getResources().getDrawable(R.drawable.ic_remove_word);
            ic_add_word.setBounds(0,0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btnAdd.setCompoundDrawables(null,ic_add_word,null, null);
        } else {
            btnAdd.setText("加入错题本");
            Drawable ic_add_word = getResources().getDrawable(R.drawable.ic_add_word);
            ic_add_word.setBounds(0,0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btnAdd.setCompoundDrawables(null,ic_add_word,null, null);
        }
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageStart > 0 ) {
                    MainApp.currentBook.enableSound = true;
                    // Request code 132 matches the branch in onDataReceived, and the returned tag
                    // lets that reply be matched to this request.
                    requestTag = new WordUploadTask(activity).addExercise(String.valueOf(132), String.valueOf(pageStart),String.valueOf(unitInfo._id));
                }
            }
        });

        TextView promptText = rootView.findViewById(R.id.tvPrompt);

        String notes = exerInfo.notes;
        if (!TextUtils.isEmpty(notes)) {
            // Each run of five underscores is wrapped in a highlighted span before the HTML is
            // parsed, so the blanks stand out in the passage.
            String notes_underline = notes.replace("_____", "<span style=\"background-color: #BDFD60;\">_____</span>");
            promptText.setText(Html.fromHtml(notes_underline));
            // 添加全局布局监听器来检查文本高度
            promptText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 移除监听器，避免重复调用
                    promptText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // 获取文本高度
                    int textHeight = promptText.getMeasuredHeight();
                    int maxHeight = (int) (MainApp.screenHeight * 0.3);

                    if (textHeight > maxHeight) {
                        // 设置最大高度并启用滚动
                        promptText.setHeight(maxHeight);
                        promptText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });
        }

        // In this exercise type, id carries the option groups, number the key indices and alias
        // the analyses, each separated per blank by "^". Body and keys must be non-empty; the
        // analysis string only needs to be non-null.
        String body = exerInfo.id;
        String keys = exerInfo.number;
        String answer = exerInfo.alias;

        if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(keys) && answer!=null) {
            boolean hasStamp = false;
            String[] stamps = null;
            int results = exerInfo.progress;
            // A non-negative progress means an earlier attempt exists; only then is the stamp
            // split to restore picks.
            if( results >= 0) {
                if(results >= 3)
                    levelImage.setImageLevel(1);
                else
                    levelImage.setImageLevel(0);
                if(exerInfo.stamp != null) {
                    hasStamp = true;
                    stamps = exerInfo.stamp.split("\\^");
                }
            }
            else {
                levelImage.setImageLevel(2);
            }

            int padding = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
            OptionTouchListener answerlistener = new OptionTouchListener();
            // For example, body "red\r\nblue^cat\r\ndog" with keys "1^0" gives two blanks whose
            // keys are B and A.
            String[] sbody = body.split("\\^");
            String[] keyValues = keys.split("\\^");
            String[] analysisValues = answer.split("\\^");
            for (int index = 0; index < sbody.length; index++) {
                QuestionHolder holder = new QuestionHolder();

                //显示顺序号
                TextView textOrder = new TextView(activity);
                textOrder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                LinearLayout.LayoutParams ParamsOrder = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ParamsOrder.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                textOrder.setLayoutParams(ParamsOrder);
                textOrder.setTextColor(getResources().getColor(R.color.colorAndroidText));
                String orderStr = "(" + (index + 1) + ").";
                textOrder.setText(orderStr);
                questionsLayout.addView(textOrder);

                //输入每句选项的线性布局,用于存放选项
                final LinearLayout linearAnswers = new LinearLayout(activity);
                linearAnswers.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearAnswers.setLayoutParams(layoutParams);
                linearAnswers.setTag(holder);
                linearAnswers.setPadding(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp72), 0);
                questionsLayout.addView(linearAnswers);

                // A blank with no key entry still gets an empty block. submitAnswers counts it as
                // a question with no options, where both pick and key stay -1.
                if (index < keyValues.length) {
                    String options = sbody[index];
                    String currentor = keyValues[index];
                    if (!TextUtils.isEmpty(options)) {
                        // A key that does not parse becomes -1, so no option of that blank is
                        // shown as correct.
                        holder.correctIndex = ApiUtil.parseIntOrDefault(currentor, -1);
                        int selected = -1;
                        // The pick is restored only when the stamp has an entry for this blank.
                        if(hasStamp && index < stamps.length) {
                            String stamp = stamps[index];   //用户选项
                            selected = ApiUtil.parseIntOrDefault(stamp, -1);
                        }
                        Drawable drawable_blank = activity.getDrawable(R.drawable.shape_none);
                        if(drawable_blank != null)
                            drawable_blank.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp32));

                        String[] split = options.split("\r\n");
                        //单句选项的每个选项循环
                        for (int index1 = 0; index1 < split.length; index1++) {
                            // Adding 65 turns the option position into its capital letter label,
                            // so position 0 becomes "A. " followed by the option text.
                            String  optionTitle = (char) (index1 + 65) + ". " + split[index1];
                            TextView optionText = new TextView(activity);
                            LinearLayout.LayoutParams layoutOptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutOptionParams.setMargins(0, padding, 0, padding);
                            optionText.setLayoutParams(layoutOptionParams);
                            optionText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            optionText.setText(optionTitle);
                            optionText.setTextColor(Color.BLACK);
                            optionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            optionText.setPadding(0, padding, padding, padding);
                            optionText.setOnTouchListener(answerlistener);
                            // The boxed position is read back as the option index by
                            // OptionTouchListener.
                            optionText.setTag(index1);
                            holder.options.add(optionText);
                            linearAnswers.addView(optionText);

                            Drawable drawable;
                            // A restored attempt gets the same background and icons that
                            // submitAnswers would draw; a fresh one shows plain options with blank
                            // spacers.
                            if(hasStamp) {
                                if(selected == index1) {
                                    optionText.setBackgroundResource(R.drawable.gradual_lblue);
                                    if(selected == holder.correctIndex)
                                        drawable = activity.getDrawable(R.drawable.ic_right);
                                    else
                                        drawable = activity.getDrawable(R.drawable.ic_wrong);
                                    if(drawable != null)
                                        drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                    optionText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                } else {//非用户选中的选项
                                    optionText.setBackgroundResource(R.drawable.gradual_blue);
                                    if(holder.correctIndex == index1) {
                                        drawable = activity.getDrawable(R.drawable.ic_key_answer);
                                        if(drawable != null)
                                            drawable.setBounds(0, 0,
                                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                    } else {
                                        drawable = drawable_blank;
                                    }
                                    optionText.setCompoundDrawablePadding(0);
                                }
                            } else {
                                optionText.setBackgroundResource(R.drawable.gradual_blue);
                                optionText.setCompoundDrawablePadding(0);
                                drawable = drawable_blank;
                            }
                            optionText.setCompoundDrawables(drawable,null, drawable_blank,null);
                        }
                        //显示解析
                        if (index < analysisValues.length) {
                            String analysis = analysisValues[index];
                            // Analyses of 3 characters or fewer are skipped. The others stay
                            // hidden until the answer has been graded, either in an earlier
                            // attempt or by submitAnswers.
                            if (analysis.length() > 3) {
                                TextView analysisText = new TextView(activity);
                                if(hasStamp)
                                    analysisText.setVisibility(View.VISIBLE);
                                else
                                    analysisText.setVisibility(View.GONE);
                                LinearLayout.LayoutParams layoutAnalysisParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutAnalysisParams.setMargins(0, padding, 0, padding);
                                analysisText.setLayoutParams(layoutAnalysisParams);
                                analysisText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                analysisText.setText(Html.fromHtml(analysis));
                                analysisText.setPadding(0, padding, padding, padding);
                                // The analysis sits in questionsLayout beside the block, not
                                // inside it, so grading reaches it through the holder reference.
                                holder.analysisView = analysisText;
                                questionsLayout.addView(analysisText);
                            }
                        }
                    }
                }
                // Dividers go only between blanks, never after the last one.
                if(index != sbody.length - 1) {
                    View dividingLine = new View(activity);
                    LinearLayout.LayoutParams layoutLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    layoutLineParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                    dividingLine.setLayoutParams(layoutLineParams);
                    dividingLine.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                    questionsLayout.addView(dividingLine);
                }
            }
        }
    }

    /**
     * Handles touches on option rows and consumes every event. A release records the pick without
     * grading it.
     */
    public class OptionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The parent is the answer block, whose tag is the holder; a missing parent or holder
            // ends handling.
            LinearLayout linear = (LinearLayout) view.getParent();
            if(linear == null) return true;
            QuestionHolder holder = (QuestionHolder) linear.getTag();
            if(holder == null) return true;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch restores the highlighted background only when this row is the
                // current pick.
                view.setBackgroundResource((int) view.getTag() == holder.selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Stores the new pick and redraws every row of the blank, which also clears any
                // right, wrong or key icons from earlier grading.
                holder.selectedIndex = (int)view.getTag();
                Drawable drawable_blank = activity.getDrawable(R.drawable.shape_none);
                if(drawable_blank != null)
                    drawable_blank.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                for (int i = 0; i < holder.options.size(); i++) {
                    TextView textview = holder.options.get(i);
                    if(i != holder.selectedIndex) {
                        textview.setBackgroundResource(R.drawable.gradual_blue);
                    } else {
                        textview.setBackgroundResource(R.drawable.gradual_lblue);
                    }
                    textview.setCompoundDrawablePadding(0);
                    textview.setCompoundDrawables(drawable_blank,null, drawable_blank,null);
                }
            }
            return true; // 返回 true 表示事件已处理
        }
    }

    /**
     * Darkens the confirm button while pressed and grades, with sound, on release.
     */
    public class OkTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||  motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                // Grading runs only on a real release and only while the button reads "确认", the
                // text set in onViewCreated.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && "确认".equals(((android.widget.Button)view).getText().toString())) {
                    activity.playClickSound();
                    submitAnswers(exerType16.this, true);
                }
            }
            return true; // 返回 true 表示事件已处理
        }
    }
    /**
     * Moves to the previous or next exercise through the shared StudyingIndex.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btnPre) {
                activity.playClickSound();
                int index;
                index = unitInfo.StudyingIndex;

                // The index stays at 0 or above, though the previous button is hidden on the first
                // exercise anyway.
                if (index > 0) {
                    index--;
                }
                unitInfo.StudyingIndex = index;
                navigateToQuestion(exerType16.this, unitInfo.StudyingIndex);

            } else if (v == btnNext) {
                // The current answers are graded and saved without sound before leaving, so moving
                // on counts as submitting.
                submitAnswers(exerType16.this, false);
                // The button text set in onViewCreated decides whether to advance or open the
                // finish page.
                if (btnNext.getText().equals("继续")) {
                    //继续下一题
                    unitInfo.StudyingIndex++;
                    navigateToQuestion(exerType16.this, unitInfo.StudyingIndex);
                } else if (btnNext.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Lists every exercise of the unit in a popup menu for direct jumps.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(unitInfo.m_exerlist == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            int size = unitInfo.m_exerlist.size();
            for (int index = 0; index < size; index++) {
                Chapter item = unitInfo.m_exerlist.get(index);
                String text = item.chapterPath;
                // The item id is the list index plus one, and the list index also serves as the
                // sort order; chapterPath becomes the title.
                menu.add(Menu.NONE, index + 1, index, text);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // Undoes the plus-one mapping to get the list index back.
                    int index = item.getItemId() - 1;
                    unitInfo.StudyingIndex = index;
                    navigateToQuestion(exerType16.this, unitInfo.StudyingIndex);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Handles server replies; only action 132, the add or remove mistake-book request, is acted on
     * here.
     */
    @Override
    public void onDataReceived(int action, String tag, JSONArray value, String description, byte[] bBinary) {
        if (action == 132) {
            // Replies from other requests, or an earlier one, are dropped by comparing with the
            // stored tag.
            if(!tag.equals(requestTag)) return;
            String label = (unitInfo._id == -400) ? "移出" : "添加";
            StringBuilder stringBuilder;
            // A description of exactly "OK" counts as success; any other value shows the retry
            // message.
            if (description.equals("OK"))
                stringBuilder = ViewUtils.newBuilder(label).append("错题本成功。");
            else
                stringBuilder = ViewUtils.newBuilderWith("未能正确",label).append("错题本，请稍后再试。");
            Toast.makeText(activity,  stringBuilder.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
