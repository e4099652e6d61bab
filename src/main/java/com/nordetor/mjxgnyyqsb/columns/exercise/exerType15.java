/*
 * Builds a reading-comprehension exercise screen: onViewCreated takes the current exercise from
 * the shared unit's list by StudyingIndex, shows its prompt and optional image, and splits the
 * caret-separated title, option, key and analysis fields into one block of tappable options per
 * question. Each option container carries an AnswerSlot tag, and OptionTouchListener updates it
 * when an option is released. ConfirmTouchListener and the next button call refreshResults, which
 * marks options, scores the questions and writes progress, score and a caret-joined stamp of
 * choices back onto the exercise. navigateToExercise opens whichever destination matches an
 * exercise's order value, and onDataReceived reports the reply to the add/remove request sent by
 * the add button.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class exerType15 extends ImagePreviewFragment {
	/**
	 * Finds the question's AnswerSlot through the tag of the option's parent container, so it only
	 * acts on option views that onViewCreated placed in such a container. It returns true for
	 * every event, so the whole gesture is consumed here.
	 */
	public class OptionTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// A detached view, or a container without a slot, consumes the event and changes
			// nothing.
			LinearLayout l = (LinearLayout)view.getParent();
			if(l==null) return true;
			AnswerSlot slot = (AnswerSlot)l.getTag();
			if(slot==null) return true;
			// Pressing only tints the option. The choice is committed on release; a cancel only
			// restores the tint.
			if(event.getAction()==MotionEvent.ACTION_DOWN) {view.setBackgroundResource(R.drawable.gradual_blue_d);} else
			if(event.getAction()==MotionEvent.ACTION_CANCEL) {
				// The tag holds the option index, so comparing it with chosenIndex keeps a
				// previously chosen option light blue and returns every other option to plain
				// blue.
				view.setBackgroundResource((int)view.getTag()==slot.chosenIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
			} else
			if(event.getAction()==MotionEvent.ACTION_UP) {
				// Releasing option C (tag 2) sets chosenIndex to 2, then the loop repaints so only
				// index 2 is light blue.
				int choice = (int)view.getTag();
				slot.chosenIndex = choice;
				// Both side drawables are replaced by this 20dp x 32dp blank, which removes any
				// right, wrong or key icons from an earlier scoring; marks reappear only when
				// refreshResults runs again.
				Drawable blank = activity.getDrawable(R.drawable.shape_none);
				if(blank!=null) blank.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
				for(int i=0; i<slot.options.size(); i++) {
					TextView tv = slot.options.get(i);
					if(i!=choice) {
						tv.setBackgroundResource(R.drawable.gradual_blue);
					}else {
						tv.setBackgroundResource(R.drawable.gradual_lblue);
					}
					tv.setCompoundDrawablePadding(0);
					tv.setCompoundDrawables(blank, null, blank, null);
				}
			}
			return true;
		}

	}

	/**
	 * Scores only on a release over a button whose text is "确认"; a cancel, or any other label,
	 * just restores the normal tint.
	 */
	public class ConfirmTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN) {view.setBackgroundResource(R.drawable.gradual_yellow_d);} else
			if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
				view.setBackgroundResource(R.drawable.gradual_yellow);
				Button b = (Button)view;
				String text = b.getText().toString();
				if(event.getAction()==MotionEvent.ACTION_UP && "确认".equals(text)) {
					activity.playClickSound();
					// Passing true makes refreshResults play the right or wrong sound.
					refreshResults(exerType15.this, true);
				}
			}
			return true;
		}
	}
	
	/**
	 * One instance is attached to each of the two buttons, and the clicked view is compared with
	 * the fields to tell them apart.
	 */
	public class PrevNextClickListener implements View.OnClickListener
	{		
		@Override
		public void onClick(View view) {
			if(view==prevButton) {
				activity.playClickSound();
				// The index is not lowered below zero, although the button is also hidden on the
				// first question.
				if(unitInfo.StudyingIndex>0) {
					unitInfo.StudyingIndex--;
				}
				navigateToExercise(exerType15.this, unitInfo.StudyingIndex);
			} else if(view==nextButton) {
				// Saves the current choices with start false, which skips the sound, so leaving a
				// question records it even if it was never confirmed.
				refreshResults(exerType15.this, false);
				// The label set in onViewCreated decides: "继续" moves to the next index, while "结束"
				// on the last question goes to the finish destination without changing the index.
				if(nextButton.getText().equals("继续")) {
					unitInfo.StudyingIndex++;
					navigateToExercise(exerType15.this, unitInfo.StudyingIndex);
				} else if(nextButton.getText().equals("结束")) {
					activity.navController.navigate(R.id.id_exerfinish, null, null);
				}
			}
		}

	}
	
	/**
	 * Lists every exercise of the unit by chapterPath in a popup; item ids are the list index plus
	 * one and the order is the index.
	 */
	public class MoreMenuClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			if(unitInfo.m_exerlist==null) return;
			activity.playClickSound();
			int i=0;
			PopupMenu menu = new PopupMenu(activity, view);
			Menu menu_sub = menu.getMenu();			
			Chapter c;
			for(i=0; i<unitInfo.m_exerlist.size(); i++) {
				c = unitInfo.m_exerlist.get(i);
				menu_sub.add(0, i+1, i, c.chapterPath);
			}
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					activity.playClickSound();
					// Undoes the offset: the third item has id 3 and maps back to index 2.
					int index = item.getItemId()-1;
					unitInfo.StudyingIndex = index;
					navigateToExercise(exerType15.this, index);
					return true;
				}				
			});
			menu.show();
		}
		
	}
	
	// Per-question state, stored as the tag of the question's option container
	public static class AnswerSlot
	{
		public AnswerSlot()
		{
			options = new ArrayList<>();
			answerIndex = -1;
			chosenIndex = -1;
			analysisView = null;
		}
		public final ArrayList<TextView> options;
		public int answerIndex;
		public int chosenIndex;
		public TextView analysisView;
	}
	
	@Override
	public void onDestroyView() {super.onDestroyView(); dirty=true;}
	
	/**
	 * Taken once when the fragment is built; StudyingIndex changes made here are made on this
	 * shared object, which the next exercise fragment reads again.
	 */
	public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
	public ImageView resultImage;
	/**
	 * Tag returned by addExercise; onDataReceived ignores replies carrying any other tag.
	 */
	public String pendingRequestTag;
	public Chapter exercise;
	public LinearLayout questionContainer;
	public Button prevButton;
	public Button nextButton;

	@Override
	public View onCreateView(
	        LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState
	    ) {
		label="ExerType15";
		return inflater.inflate(R.layout.fragment_exertype15, container, false);
	}
	
	@SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setTitleText(unitInfo._id==-400? "错题本":"同步练习", "阅读理解题");
		// An index past the end of the list, or a null entry, sends the user back to the book or
		// start destination before any view is looked up, so the view fields stay unset.
		boolean terminated = unitInfo.StudyingIndex>=unitInfo.m_exerlist.size();
		if(!terminated) {
			exercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
			terminated = (exercise==null);
		}
		if(terminated) {
			activity.navController.navigate(unitInfo._id==-400? R.id.id_exerbook:R.id.id_exerstart, null, null);
			return;
		}
		TextView tvHeader = rootView.findViewById(R.id.tvTitle);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		Button btGoback = rootView.findViewById(R.id.btGoback);
		resultImage = rootView.findViewById(R.id.ivIfdo);
		questionContainer = rootView.findViewById(R.id.llQuestions);
		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.playClickSound();
				// With m_Exerstate 0 the back icon returns to the book or start destination
				// (chosen by unit id -400); any other state goes to the finish destination.
				int id = unitInfo.m_Exerstate==0? (unitInfo._id==-400? R.id.id_exerbook:R.id.id_exerstart):R.id.id_exerfinish;
				activity.navController.navigate(id, null, null);
			}			
		});
		rootView.findViewById(R.id.ivMenu).setOnClickListener(new MoreMenuClickListener());
		int questionCount = unitInfo.m_exerlist.size();
		// With StudyingIndex 2 and ten exercises the header ends in "3/10".
		String str = String.format(Locale.CHINESE, "同步测验（阅读理解） %d/%d", unitInfo.StudyingIndex+1, questionCount);
		tvHeader.setText(str);
		prevButton.setText("上一题");
		if(unitInfo.StudyingIndex==0) prevButton.setVisibility(View.INVISIBLE); else prevButton.setVisibility(View.VISIBLE);
		// PrevNextClickListener reads this label to decide between advancing and finishing.
		nextButton.setText(unitInfo.StudyingIndex==questionCount-1? "结束":"继续");	
		Space spGoback = rootView.findViewById(R.id.spGoback);
		// The go-back button and its spacer are shown only when m_Exerstate is nonzero.
		if(unitInfo.m_Exerstate==0) {
			btGoback.setVisibility(View.GONE);
			spGoback.setVisibility(View.GONE);
		} else {
			btGoback.setVisibility(View.VISIBLE);
			spGoback.setVisibility(View.VISIBLE);
			btGoback.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) {
					activity.navController.navigate(R.id.id_exerfinish, null, null);
				}				
			});
		}
		TextView tv = (TextView)rootView.findViewById(R.id.tvExerciseInfo);
		tv.setText("    请仔细阅读材料，然后做题。");
		prevButton.setOnClickListener(new PrevNextClickListener());
		nextButton.setOnClickListener(new PrevNextClickListener());
		ConfirmTouchListener confirmTouchListener = new ConfirmTouchListener();
		Button btOK = (Button)rootView.findViewById(R.id.btOK);
		btOK.setText("确认");
		btOK.setOnTouchListener(confirmTouchListener);
		// Captured for the add button's listener; a pageStart of zero or less makes that button do
		// nothing.
		int sn = exercise.pageStart;
		Button btAdd = rootView.findViewById(R.id.btAddexercise);
		// Unit id -400 turns the button into a remove action with its own label and icon; the
		// request below is the same in both cases.
		if(unitInfo._id==-400) {
			btAdd.setText("移出错题本");
			Drawable icon = getResources().getDrawable(R.drawable.ic_remove_word);
			icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
			btAdd.setCompoundDrawables(null, icon, null, null);
		} else {
			btAdd.setText("加入错题本");
			Drawable icon = getResources().getDrawable(R.drawable.ic_add_word);
			icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
			btAdd.setCompoundDrawables(null, icon, null, null);
		}
		btAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(sn>0) {
					MainApp.currentBook.enableSound = true;
					WordUploadTask task = new WordUploadTask(activity);
					// Request code 132 matches the case handled in onDataReceived, and the
					// returned tag is kept so only that reply is reported.
					pendingRequestTag = task.addExercise(String.valueOf(132), String.valueOf(sn), String.valueOf(unitInfo._id));
				}
			}								
		});
		TextView tvPrompt = rootView.findViewById(R.id.tvPrompt);
		tvPrompt.setText(Html.fromHtml(exercise.notes));
		String summary = exercise.summary;
		ImageView imageView = (ImageView)rootView.findViewById(R.id.ivExercise);
		// The image is shown only when summary has more than two characters. Its width is
		// readCount minus fontScale times 32, rounded, and its height is three quarters of that,
		// e.g. 1080 and fontScale 1.0 give 1048 by 786.
		if(summary!=null && summary.length()>2) {
			int width = MainApp.readCount - (int) (MainApp.fontScale * 32.0f + 0.5f);
			int height = (int) (width * 0.75);
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) imageView.getLayoutParams();
			layout.height = height;
			imageView.setLayoutParams(layout);
			// Path assembled by ViewUtils.appendIntAndTwo from filesDir plus "/book", the current
			// book index, "/img/" and summary; a missing file shows the failure image decoded at
			// the same width and height.
			File imageFile = new File(ViewUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/img/", summary));			
			if(imageFile.exists()) {imageView.setImageURI(Uri.fromFile(imageFile));}
			else imageView.setImageBitmap(ApiUtil.decodeResourceScaled(activity, R.drawable.img_load_failure, width, height, false));
		} else {
			imageView.setVisibility(View.GONE);
		}
		// t, d, n and m first hold the title, option, key and analysis fields, and later hold the
		// current element of each inside the loop.
		String s, d, n, m, t;
		t = exercise.chapterTitle;
		d = exercise.id;
		n = exercise.number;
		m = exercise.alias;
		boolean r=false, eval=true;
		String[] a=null;
		// If the title, option or key field is empty, or the analysis field is null, no questions
		// are built and the result image is left as is.
		if(TextUtils.isEmpty(t) || TextUtils.isEmpty(d) || TextUtils.isEmpty(n) || m==null) eval=false;
		if(eval) {
			// progress 0 or more means the exercise was scored before: level 1 for 3 or more, else
			// level 0, and a stored stamp restores earlier choices; a negative progress shows
			// level 2.
			if(exercise.progress>=0) {
				if(exercise.progress>=3)resultImage.setImageLevel(1); else resultImage.setImageLevel(0);
				if(exercise.stamp!=null) {a=exercise.stamp.split("\\^");r=true;}
			} else {
				resultImage.setImageLevel(2);}
		}
		if(!eval) return;
		int two = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
		OptionTouchListener optionTouchListener = new OptionTouchListener();
		// The four fields are parallel by question index. For example t "Q1^Q2", d "x\r\ny^p\r\nq"
		// and n "1^0" give two questions, the first offering A. x and B. y with key index 1.
		String[] titles = t.split("\\^");
		String[] options = d.split("\\^");
		String[] keys = n.split("\\^");
		String[] analysis = m.split("\\^");
		for(int i=0; i<titles.length; i++)
		{
			t = titles[i];
			AnswerSlot slot = new AnswerSlot();
			TextView titleView = new TextView(activity);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
			titleView.setLayoutParams(layoutParams);
			titleView.setTextColor(getResources().getColor(R.color.colorAndroidText));
			// Each "___" in a title becomes a highlighted blank in the HTML.
			s = t.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
			titleView.setText(Html.fromHtml(s));
			questionContainer.addView(titleView);
			LinearLayout optionContainer = new LinearLayout(activity);
			optionContainer.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			optionContainer.setLayoutParams(layoutParams2);
			// refreshResults finds questions by looking for LinearLayout children of
			// questionContainer and reads this tag, so titles, analyses and separators are added
			// as plain TextView or View.
			optionContainer.setTag(slot);
			optionContainer.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp48), 0);
			questionContainer.addView(optionContainer);
			// When options or keys run short, the question still gets an empty container and
			// counts in scoring, with answerIndex -1.
			if(i<options.length && i<keys.length) {
				d = options[i];
				if(!TextUtils.isEmpty(d)) {
					slot.answerIndex = ApiUtil.parseIntOrDefault(keys[i], -1);
					int pick = -1;
					// A restored choice is used only when the stamp has an entry for this
					// question.
					if(r && i<a.length) pick = ApiUtil.parseIntOrDefault(a[i], -1);
					slot.chosenIndex = pick;
					Drawable blank = activity.getDrawable(R.drawable.shape_none);
					if(blank!=null) blank.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
					String[] array = d.split("\r\n");
					for(int p=0; p<array.length; p++) {
						n = array[p];
						// The letter comes from the option index: p 0 gives "A. ", p 2 gives "C.
						// ".
						String option = (char)('A'+p)+". "+n;
						TextView optionView = new TextView(activity);
						LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams3.setMargins(0, two, 0, two);
						optionView.setLayoutParams(layoutParams3);
						optionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
						optionView.setText(option);
						optionView.setTextColor(Color.BLACK);
						optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
						optionView.setPadding(0, two, two, two);
						optionView.setOnTouchListener(optionTouchListener);
						// OptionTouchListener casts this tag back to int as the chosen index.
						optionView.setTag(p);
						slot.options.add(optionView);
						optionContainer.addView(optionView);
						Drawable icon;
						// With restored results, the chosen option is light blue with a right or
						// wrong icon inset by 4dp, an unchosen key gets the key icon, and all
						// others get the blank; without results every option is plain blue with
						// the blank.
						if(r) {
							if(pick==p) {
								optionView.setBackgroundResource(R.drawable.gradual_lblue);
								if(pick==slot.answerIndex) icon = activity.getDrawable(R.drawable.ic_right); else icon = activity.getDrawable(R.drawable.ic_wrong);
								if(icon!=null) icon.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
								optionView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
							} else {
								optionView.setBackgroundResource(R.drawable.gradual_blue);
								if(p==slot.answerIndex) {
									icon = activity.getDrawable(R.drawable.ic_key_answer);
									if(icon!=null) icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
								} else {
									icon = blank;
								}
								optionView.setCompoundDrawablePadding(0);
							}
						} else {
							optionView.setBackgroundResource(R.drawable.gradual_blue);
							optionView.setCompoundDrawablePadding(0);
							icon = blank;
						}
						// The blank on the right reserves the same 20dp on that side for every
						// option.
						optionView.setCompoundDrawables(icon, null, blank, null);
					}
					if(i<analysis.length) {
						n = analysis[i];
						// Analysis texts of three characters or fewer are skipped; longer ones
						// stay hidden until results exist, and refreshResults makes them visible.
						if(n.length()>3) {
							TextView analysisView = new TextView(activity);
							if(r)analysisView.setVisibility(View.VISIBLE); else analysisView.setVisibility(View.GONE);
							LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams4.setMargins(0, two, 0, two);
							analysisView.setLayoutParams(layoutParams4);
							analysisView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
							analysisView.setText(Html.fromHtml(n));
							analysisView.setPadding(0, two, two, two);
							slot.analysisView = analysisView;
							questionContainer.addView(analysisView);
						}
					}
				}
			}
			// A divider goes between questions, but not after the last one.
			if(i!=titles.length-1) {
				View innerLine = new View(activity);
				LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
				layoutParams5.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
				innerLine.setLayoutParams(layoutParams5);
				innerLine.setBackgroundColor(getResources().getColor(R.color.colorLightText));
				questionContainer.addView(innerLine);
			}
		}
	}
	
	/**
	 * Only replies with request code 132 are handled, and only when the tag matches the pending
	 * request; the result "OK" gives the success toast and any other result the retry message,
	 * worded for adding or removing by unit id.
	 */
	@Override
	public void onDataReceived(int from, String tag, JSONArray json, String result, byte[] data)
	{
		switch(from) {
		case 132:
			if(!tag.equals(pendingRequestTag)) return;
			String c = unitInfo._id==-400? "移出":"添加";
			StringBuilder builder;
			if(result.equals("OK")) builder = ViewUtils.newBuilder(c).append("错题本成功。");
			else builder = ViewUtils.newBuilderWith("未能正确", c).append("错题本，请稍后再试。");
			String msg = builder.toString();
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Maps exercise.order to a destination; orders 11 and 13 share one screen, and any order
	 * without a case leaves the screen unchanged even though the caller may already have moved
	 * StudyingIndex.
	 */
	public static void navigateToExercise(exerType15 f, int index)
	{
		Chapter exercise = f.unitInfo.m_exerlist.get(index);
		switch(exercise.order) {
		case 1:
			f.activity.navController.navigate(R.id.id_exertype1, null, null);
			break;
		case 2:
			f.activity.navController.navigate(R.id.id_exertype2, null, null);
			break;			
		case 3:
			f.activity.navController.navigate(R.id.id_exertype3, null, null);
			break;			
		case 4:
			f.activity.navController.navigate(R.id.id_exertype4, null, null);
			break;			
		case 5:
			f.activity.navController.navigate(R.id.id_exertype5, null, null);
			break;			
		case 6:
			f.activity.navController.navigate(R.id.id_exertype6, null, null);
			break;			
		case 7:
			f.activity.navController.navigate(R.id.id_exertype7, null, null);
			break;			
		case 8:
			f.activity.navController.navigate(R.id.id_exertype8, null, null);
			break;			
		case 9:
			f.activity.navController.navigate(R.id.id_exertype9, null, null);
			break;			
		case 11:
		case 13:
			f.activity.navController.navigate(R.id.id_exertype11, null, null);
			break;
		case 14:
			f.activity.navController.navigate(R.id.id_exertype14, null, null);
			break;
		case 15:
			f.activity.navController.navigate(R.id.id_exertype15, null, null);
			break;
		case 16:
			f.activity.navController.navigate(R.id.id_exertype16, null, null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Walks the option containers in questionContainer and marks icons as the restored branch of
	 * onViewCreated does, without changing backgrounds. It also reveals analyses, counts correct
	 * answers, and stores the score and choices on the exercise; start true plays a sound.
	 */
	public static void refreshResults(exerType15 f, boolean start)
	{
		StringBuilder sb = new StringBuilder();
		int correctCount = 0;
		int totalCount = 0;
		int totalPercentCount = 0;
		for(int i=0; i<f.questionContainer.getChildCount(); i++)
		{
			View view = f.questionContainer.getChildAt(i);
			if(view instanceof LinearLayout) {
				totalCount++;
				AnswerSlot slot = (AnswerSlot)view.getTag();
				Drawable blank = f.activity.getDrawable(R.drawable.shape_none);
				if(blank!=null) blank.setBounds(0, 0, f.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), f.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
				for(int p=0; p<slot.options.size(); p++) {
					Drawable icon;
					TextView tv = slot.options.get(p);
					if(slot.chosenIndex==p) {
						if(slot.chosenIndex==slot.answerIndex) icon = f.activity.getDrawable(R.drawable.ic_right); else icon = f.activity.getDrawable(R.drawable.ic_wrong);
						if(icon!=null) icon.setBounds(f.getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, f.getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + f.getResources().getDimensionPixelSize(R.dimen.App_size_dp16), f.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
						tv.setCompoundDrawablePadding(f.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
					} else {
						if(slot.answerIndex==p) {icon = f.activity.getDrawable(R.drawable.ic_key_answer);
							if(icon!=null) icon.setBounds(0, 0, f.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), f.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
						} else icon = blank;
						tv.setCompoundDrawablePadding(0);
					}
					tv.setCompoundDrawables(icon, null, blank, null);
				}
				// A question counts as correct when a choice exists and chosenIndex equals answerIndex.
				if(slot.chosenIndex>=0 && slot.chosenIndex==slot.answerIndex) totalPercentCount++;
				if(slot.analysisView!=null) slot.analysisView.setVisibility(View.VISIBLE);
				// Every question adds its chosenIndex, including -1 when unanswered, so choices 2,
				// none and 0 join as "2^-1^0^".
				sb.append(slot.chosenIndex).append("^");
			}
		}
		// Score on a 0-5 scale and accuracy in permille
		if(totalCount>0) correctCount = (int) Math.round(totalPercentCount * 5.0 / totalCount); else correctCount = 0;
		if(totalCount>0) totalPercentCount = (int) Math.round(totalPercentCount * 1000.0 / totalCount); else totalPercentCount = 0;
		// A score of 3 or more shows level 1 and the right sound; a lower score shows level 0 and
		// the wrong sound, with sounds played only when start is true.
		if(correctCount>=0) {
			if(correctCount>=3){
				f.resultImage.setImageLevel(1);
				if(start)f.activity.playRightSound();
			} else {
				f.resultImage.setImageLevel(0);
				if(start)f.activity.playWrongSound();
			}
		} else f.resultImage.setImageLevel(2);
		// This stamp is what onViewCreated later splits on carets to restore each question's pick.
		String stamp = ViewUtils.trimEnd(sb, 1, 0);
		// Writing onto the shared Chapter means that reopening this exercise takes the progress 0
		// or more branch and shows the same marks.
		f.exercise.progress = correctCount;
		f.exercise.score = totalPercentCount;
		f.exercise.stamp = stamp;	
		// Uploading happens only for positive unit ids, with request code 130 and the exercise's
		// pages, pageStart, progress, score and stamp; dataupdated is set first.
		if(f.unitInfo._id>0) {
			f.unitInfo.dataupdated = true;
			WordUploadTask task = new WordUploadTask(f.activity);
			task.submitExercise(String.valueOf(130), String.valueOf(f.exercise.pages), String.valueOf(f.exercise.pageStart), String.valueOf(f.exercise.progress), String.valueOf(f.exercise.score), f.exercise.stamp);
		}
		// The exercise is marked finished whether or not an upload was sent.
		f.exercise.finished = true;
	}
}
