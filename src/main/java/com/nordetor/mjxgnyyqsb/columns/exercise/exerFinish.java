/*
 * Shows the result sheet after a unit's exercises: one colored dot per exercise, five per row, a
 * score out of 100, a right rate and a random animation. onViewCreated walks unitInfo.m_exerlist
 * once. In that pass it builds the dots, sums each Chapter's progress and uploads any per-exercise
 * result not yet sent (funcid 130). Afterwards it uploads the unit summary (funcid 131) when
 * dataupdated is set. The dots, the popup menu and the restart button all end in
 * navigateToExerType, and each caller sets StudyingIndex before calling it. Unit id -400 marks the
 * wrong-question book and switches the titles and the back targets.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.consent.ImagePreviewFragment;
import app.consent.ResourceTables;
import app.consent.WordUploadTask;
import book.model.Chapter;
import app.util.ViewUtils;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.GifView;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class exerFinish extends ImagePreviewFragment {
    /**
     * Captured once when the fragment object is created, so it keeps the unit that was selected
     * then; the summary upload below still reads the id from MainApp.currentBook.selectedUnit.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    /**
     * Assigned in onViewCreated only after the list check passes; NavButtonListener tells the two
     * buttons apart by comparing against these references.
     */
    public Button prevButton, nextButton;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the inherited needsRefresh flag whenever this view is torn down.
        needsRefresh = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "ExerFinish";
        return inflater.inflate(R.layout.fragment_exerfinish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (unitInfo._id == -400) activity.setTitleText("错题本", "测验结果");
        else activity.setTitleText("同步练习", "测验结果");
        // With no exercises there is nothing to score, and pagecount would be a zero divisor
        // below, so leave for home (wrong-question book) or the unit list instead.
        if (unitInfo.m_exerlist == null || unitInfo.m_exerlist.size() <= 0) {
            if (unitInfo._id == -400)
                activity.navController.navigate(R.id.id_home, null, null);
            else activity.navController.navigate(R.id.id_exerciseunit, null, null);
            return;
        }
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        TextView tvWorden = rootView.findViewById(R.id.tvWorden);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        TextView tvScorenew = rootView.findViewById(R.id.tvScore);
        TextView tvTextnew = rootView.findViewById(R.id.tvRightrate);
        LinearLayout llResult = rootView.findViewById(R.id.llResult);
        tvTitle.setText(unitInfo.fullName);
        // The back icon uses the same targets as the prev button in NavButtonListener.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.playClickSound();
                if (unitInfo._id == -400)
                    activity.navController.navigate(R.id.id_exerbook, null, null);
                else activity.navController.navigate(R.id.id_exerstart, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuOpenListener());
        tvWorden.setText("成绩单");

		// totalscore sums the non-negative progress values; righttimes counts exercises whose
		// progress is 3 or more.
		int pagecount = unitInfo.m_exerlist.size();
		int totalscore = 0;
		int righttimes = 0;
        if (pagecount > 0) {
            //构造页面显示
            LinearLayout pageLayout = null;
            ExerciseItemClickListener itemClickListener = new ExerciseItemClickListener();
            TextView tvQuestDot=null;
            for (int pi = 0; pi < pagecount; pi++) {
                // Every fifth exercise starts a new row. The row goes into llResult first, then a
                // gray separator under it, then the range label as the row's first child, so
                // tvQuestDot always refers to the latest row's label.
                if (pi % 5 == 0) {
                    //每行5页
                    pageLayout = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,//宽
                            LinearLayout.LayoutParams.WRAP_CONTENT);//高
                    layoutParams.gravity = Gravity.CENTER;
                    pageLayout.setLayoutParams(layoutParams);
                    pageLayout.setOrientation(LinearLayout.HORIZONTAL);
                    pageLayout.setGravity(Gravity.CENTER);
                    pageLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    pageLayout.setBackgroundColor(getResources().getColor(R.color.colorAccentBKLT));
                    llResult.addView(pageLayout);
                    //绘制一条横线
                    View splitlineview = new View(activity);
                    layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,//宽
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));//高;
                    ((LinearLayout.LayoutParams) layoutParams).setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                    splitlineview.setLayoutParams(layoutParams);
                    splitlineview.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                    llResult.addView(splitlineview);
                    // Adding 100 and dropping the first digit zero-pads to two digits: pi 5 gives
                    // quesno 106 and the label "06到10题：". The upper bound assumes a full row; the
                    // last row is relabelled after the loop.
                    int quesno = 100 + pi / 5 * 5 + 1; //题号
                    String lblques = String.valueOf(quesno).substring(1) + "到" + String.valueOf(quesno + 4).substring(1) + "题：";
                    tvQuestDot = new TextView(activity);
                    layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,//宽
                            LinearLayout.LayoutParams.WRAP_CONTENT);//高
                    ((LinearLayout.LayoutParams) layoutParams).setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    tvQuestDot.setLayoutParams(layoutParams);
                    tvQuestDot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvQuestDot.setText(lblques);
                    tvQuestDot.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    pageLayout.addView(tvQuestDot);

                }
                //加入tvPageDot
                TextView tvPageDot = new TextView(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp32),//宽
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp32));//高
                ((LinearLayout.LayoutParams) layoutParams).setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tvPageDot.setLayoutParams(layoutParams);
                tvPageDot.setTextColor(getResources().getColor(R.color.colorAndroidText));
                Chapter chapter = unitInfo.m_exerlist.get(pi);
                // Unanswered exercises (progress -1) add nothing to the total.
                totalscore += Math.max(chapter.progress, 0);
                // Gray means not attempted, wrong means progress 0 to 2, and only the right case
                // adds to righttimes.
                if (chapter.progress < 0) {
                    tvPageDot.setBackgroundResource(R.drawable.shape_oval_gray);
                } else if (chapter.progress >= 3) { //>2份类型题得对了
                    tvPageDot.setBackgroundResource(R.drawable.shape_oval_right);
					righttimes+=1;
                } else {
                    tvPageDot.setBackgroundResource(R.drawable.shape_oval_wrong);
                }
                // The index tag is read back by ExerciseItemClickListener.
                tvPageDot.setTag(pi); //记录当前页序
                tvPageDot.setOnClickListener(itemClickListener);
                pageLayout.addView(tvPageDot);
				//如果没有提交过，就现在提交
	            if (unitInfo._id > 0 && unitInfo.m_Exerstate!=1 && !chapter.finished) {
		            // Runs only for units with a positive id whose sheet has not been shown yet
		            // (m_Exerstate becomes 1 at the end of this method), and only for exercises
		            // not yet flagged finished. It sends the index, pageStart, progress, score and
		            // stamp as strings.
		            WordUploadTask wordUploadTask = new WordUploadTask(activity);//组建测验提交参数
		            // 补全exerlist成绩提交到服务端
		            String funcid = String.valueOf(130);
		            String questIndex = String.valueOf(pi);
		            String pageStart = String.valueOf(chapter.pageStart);
		            String photoRate = String.valueOf(chapter.progress);
		            String recordNumber = String.valueOf(chapter.score);
		            String recordTime = chapter.stamp;
		            // 并请求提交到服务端
		            wordUploadTask.submitExercise(funcid, questIndex, pageStart, photoRate, recordNumber, recordTime);
		            // Flagging here keeps a later display from sending the same exercise again.
		            chapter.finished=true;
	            }

            }
            //每页最后题号是否有变化
            int pi = pagecount - 1;
            // Relabels the last row with its real end. With 7 exercises, pi is 6 and quesno is
            // 106, so the end is 106 + 1 = 107 and the label is "06到07题：". tvQuestDot is not null
            // here because pi 0 always created a row.
            int quesno = 100 + pi / 5 * 5 + 1; //题号
            String lblques = String.valueOf(quesno).substring(1) + "到" + String.valueOf((pi % 5) + quesno).substring(1) + "题：";

            tvQuestDot.setText(lblques);

        }
		// Each exercise counts for at most 5 points, so the sum is clamped to 5 per exercise
		// before scaling.
		int maxscore = 5 * pagecount;
		if (totalscore > maxscore) totalscore = maxscore;
		double pagescore = 20.0; //每题满分20分
		// Scales to 100. Four exercises with progress 5, 3, -1 and 2 give totalscore 10, so the
		// score is 10 * 20 / 4 = 50.0; two of them reach 3, so the rate below is "50.0%".
		double dblscore = totalscore * pagescore / pagecount; //计算总成绩
		DecimalFormat df = new DecimalFormat("0.0");
		String new_score = df.format(dblscore);
	    tvScorenew.setText(new_score+"");
		DecimalFormat dfs = new DecimalFormat("0.0%");
		// The 1.0 forces floating division, and the "0.0%" pattern multiplies by 100 when
		// formatting.
		String new_text = dfs.format(1.0 * righttimes / pagecount);
		tvTextnew.setText(new_text+"");
		GifView pass = rootView.findViewById(R.id.ivPass);
		//判断分数
		int addPagesId=0;
		// Compares the score rounded to one decimal, in tenths, so 80.04 (shown "80.0") falls in
		// the lower branch. Scores strictly above 80 pick from buttonResIds.
		if(Math.round(dblscore * 10) > 800){
			int random_index = new Random().nextInt(ResourceTables.buttonResIds.length);//获取随机数
			addPagesId = ResourceTables.buttonResIds[random_index];
		}else{
			int random_index = new Random().nextInt(ResourceTables.textResIds.length);//获取随机数
			addPagesId = ResourceTables.textResIds[random_index];
		}
		pass.setMovieResource(addPagesId);



		// The summary is sent only for positive unit ids and only while dataupdated is true;
		// clearing the flag at the end stops a repeat when the view is rebuilt.
		if (unitInfo._id > 0 && unitInfo.dataupdated) {
			// Whole seconds elapsed since the exercise start time, or 0 when no start time was
			// recorded.
			int usetimes = unitInfo.m_ExerStarttime == null ? 0 : (int) ((new Date().getTime() - unitInfo.m_ExerStarttime.getTime()) / 1000);
			// The score is sent in tenths as an integer, so 50.0 becomes "500"; exerlastscore
			// stores the same value.
			String score = String.valueOf((int) Math.round(dblscore * 10));

			WordUploadTask wordUploadTask = new WordUploadTask(activity);//组建测验提交参数
			// 补全exerlist成绩提交到服务端
			String funcid = String.valueOf(131);
			// 交卷需要的数据
			HashMap<String, String> submitHashmap = ViewUtils.singletonMap("funcid", funcid);
			ViewUtils.putIntAndPair(MainApp.currentBook.selectedUnit._id, submitHashmap,
					"unitid", "score", score);
			submitHashmap.put("rightrate", new_text);
			submitHashmap.put("usetimes", String.valueOf(usetimes));
			wordUploadTask.addCommonParams(submitHashmap);
			wordUploadTask.requestMode = 1;
			wordUploadTask.requestUrl = "https://api.example/v3/exerdata/submitexerunit";
			// The request runs on WordUploadTask.THREAD_POOL, and the unit fields are updated
			// right after it starts, without waiting for its result.
			wordUploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL);
			unitInfo.exerlastscore = Integer.parseInt(score);
			unitInfo.exerrightrate = new_text;
			unitInfo.dataupdated = false;
		}
		// Marks the sheet as shown, which turns off the per-exercise uploads in the loop above for
		// later displays of this unit.
		unitInfo.m_Exerstate = 1;
		nextButton.setText("重来");
		prevButton.setText("返回");
		prevButton.setOnClickListener(new NavButtonListener());
		nextButton.setOnClickListener(new NavButtonListener());
	}

	/**
	 * Handles both buttons: prev goes back to the exercise book or the unit start, and next
	 * restarts the whole set.
	 */
	public class NavButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view == prevButton) {
				activity.playClickSound();
				if(unitInfo._id == -400) activity.navController.navigate(R.id.id_exerbook, null, null);
				else activity.navController.navigate(R.id.id_exerstart, null, null);
			}
			else if(view == nextButton) {
				activity.playClickSound();
				//重新开始
				int pagecount = unitInfo.m_exerlist.size();
				// Restart sets every exercise back to the unanswered state (progress and score -1,
				// shown gray, with an empty stamp) and then opens the first exercise.
				if (pagecount > 0) {
					for (int pi = 0; pi < pagecount; pi++) {
						Chapter p = unitInfo.m_exerlist.get(pi);
						p.progress = -1;
						p.score = -1;
						p.stamp = "";
					}
					unitInfo.StudyingIndex = 0;
					navigateToExerType(exerFinish.this, 0);
				}
			}
		}
	}
	//菜单导航
	public static void navigateToExerType(exerFinish fragment, int index){
		// Chooses the screen by the chapter's order field. Orders 11 and 13 share one screen, and
		// any value without a case, such as 10 or 12, navigates nowhere. index must be a valid
		// position in m_exerlist.
		switch (fragment.unitInfo.m_exerlist.get(index).order) {
			case 1:
				fragment.activity.navController.navigate(R.id.id_exertype1, null, null);
				break;
			case 2:
				fragment.activity.navController.navigate(R.id.id_exertype2, null, null);
				break;
			case 3:
				fragment.activity.navController.navigate(R.id.id_exertype3, null, null);
				break;
			case 4:
				fragment.activity.navController.navigate(R.id.id_exertype4, null, null);
				break;
			case 5:
				fragment.activity.navController.navigate(R.id.id_exertype5, null, null);
				break;
			case 6:
				fragment.activity.navController.navigate(R.id.id_exertype6, null, null);
				break;
			case 7:
				fragment.activity.navController.navigate(R.id.id_exertype7, null, null);
				break;
			case 8:
				fragment.activity.navController.navigate(R.id.id_exertype8, null, null);
				break;
			case 9:
				fragment.activity.navController.navigate(R.id.id_exertype9, null, null);
				break;
			case 11:
			case 13:
				fragment.activity.navController.navigate(R.id.id_exertype11, null, null);
				break;
			case 14:
				fragment.activity.navController.navigate(R.id.id_exertype14, null, null);
				break;
			case 15:
				fragment.activity.navController.navigate(R.id.id_exertype15, null, null);
				break;
			case 16:
				fragment.activity.navController.navigate(R.id.id_exertype16, null, null);
				break;
		}
	}


	/**
	 * Opens the exercise whose dot was tapped, after pointing StudyingIndex at it.
	 */
	public class ExerciseItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            activity.playClickSound();
            // Unboxes the Integer stored by setTag in onViewCreated.
            int pi = (Integer) view.getTag(); //页序
            unitInfo.StudyingIndex = pi;
            navigateToExerType(exerFinish.this, pi);
        }
    }

    public class MenuOpenListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Returns without the click sound when there is no list.
            if (unitInfo.m_exerlist == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, view);//声明弹出式菜单
            Menu menu = popupMenu.getMenu();
            for(int i=0; i <unitInfo.m_exerlist.size(); i++){
	            Chapter page = unitInfo.m_exerlist.get(i);
	            // Item ids are the list position plus one, and the position is also the sort
	            // order, so the menu shows the chapterPath values in list order.
	            menu.add(Menu.NONE, i+1, i, page.chapterPath); //菜单显示书页名字，命令是1开始的页序
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int pageno = item.getItemId();
                    // Undoes the +1 from menu.add to get back the list position.
                    pageno = pageno - 1;
                    unitInfo.StudyingIndex = pageno;
                    navigateToExerType(exerFinish.this, pageno);
                    return true;
                }
            });
            popupMenu.show();
        }
    }
}
