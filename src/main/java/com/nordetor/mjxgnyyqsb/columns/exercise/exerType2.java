/*
 * Runs one picture-choice question from the selected unit's exercise list: the question audio
 * plays, the learner taps one of the images, and each tap marks that image right or wrong and
 * marks the key image. onViewCreated builds the screen from the current Chapter and either
 * restores a saved answer (progress >= 0) or starts a fresh attempt. The touch, hint and
 * navigation listeners share attemptCount, wrongCount and selectedIndex, which the next button
 * turns into a score and saves once. Navigation between questions always goes through
 * jumpToExercise, which picks the fragment for each question's order value.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

public class exerType2 extends ImagePreviewFragment
{
	/**
	 * Read once, when the fragment object is created, from the book's selected unit; StudyingIndex
	 * on it is the shared cursor that every navigation path moves.
	 */
	public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;					// 所选单元
	public Chapter currentExercise;														// 当前同步训练对象
	public String[] imageNames;
	
	/**
	 * Created in onViewCreated and set back to null in onDestroyView, so AudioClickListener's null
	 * check stops playback after the view is gone.
	 */
	public MediaPlayer audioPlayer;
	public Button nextButton;
	public Button prevButton;
	public ImageView audioButton;
	public ImageView resultIcon;
	public TextView tipsView;

	public LinearLayout optionsLayout;													// 图片排列容器
	public HintCountDownTimer hintTimer;												// 提示倒计时
	public String requestTag;															// 收藏请求号
	/**
	 * Counts every image release and every hint opened; it is the divisor of the 40-point part of
	 * the score.
	 */
	public int attemptCount;															// 答题数
	/**
	 * Counts wrong releases and opened hints, so each hint costs the same as a wrong tap.
	 */
	public int wrongCount;																// 答错数
	/**
	 * Index of the tapped image (row * 2 + column), or -1 until a tap or a restored answer sets
	 * it.
	 */
	public int selectedIndex;															// 选中序号
	public String imageDir;																// 图片的存放路径
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The flag is set before the player and timer are torn down.
		destroyed = true;

		// Both checks allow for the early return in onViewCreated, which leaves the player and the
		// timer unset.
		if (audioPlayer != null)
		{
			if (audioPlayer.isPlaying())
			{
				audioPlayer.stop();
			}
			audioPlayer.release();
			audioPlayer = null;
		}

		if (hintTimer != null)
		{
			hintTimer.cancel();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		label = "ExerType2";
		return inflater.inflate(R.layout.fragment_exertype2, container, false);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		//**********************************************************
		// 基础数据
		//**********************************************************
		activity.setTitleText(unitInfo._id == -400 ? "错题本" : "同步练习", "选图题");
		
		// The assignment inside the condition loads the current question. An out-of-range index or
		// a null entry sends the user back to a list screen: the exerbook screen when the unit _id
		// is -400, otherwise exerstart.
		if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() || (currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null)
		{
			if (unitInfo._id == -400)
			{
				activity.navController.navigate(R.id.id_exerbook, null, null);
			} else
			{
				activity.navController.navigate(R.id.id_exerstart, null, null);
			}
			return;
		}
		
		audioPlayer = new MediaPlayer();
		audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				audioButton.setImageLevel(0);
			}
		});
		audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				if (isPaused)
					return;

				if (audioButton != null)
				{
					refreshImageLevel(audioButton);
				}
			}
		});
		
		TextView header = rootView.findViewById(R.id.tvTitle);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		Button back = rootView.findViewById(R.id.btGoback);
		resultIcon = rootView.findViewById(R.id.ivIfdo);
		
		// Reset on every view creation, so counts never carry over between questions or revisits.
		attemptCount = 0;
		wrongCount = 0;
		selectedIndex = -1;
		
		// Images are read from filesDir + "/book" + current book index + "/img/"; option file
		// names are appended to this prefix.
		imageDir = ViewUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/img/");
		
		//**********************************************************
		// 标题栏
		//**********************************************************
		rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.playClickSound();
				// When m_Exerstate is 0, leaving goes back to the list screen. Otherwise it goes
				// to the finish screen, the same place as the bottom back button.
				if (unitInfo.m_Exerstate == 0) {
					activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
				} else {
					activity.navController.navigate(R.id.id_exerfinish, null, null);
				}
			}
		});
		rootView.findViewById(R.id.ivMenu).setOnClickListener(new ExerciseMenuClickListener());
		
		//**********************************************************
		// 页头：题数
		//**********************************************************
		int total = unitInfo.m_exerlist.size();
		// StudyingIndex is zero-based, so the first of 5 questions shows "1/5".
		header.setText(String.format(Locale.CHINESE, "同步测验（图片选择题） %d/%d", unitInfo.StudyingIndex + 1, total));

		prevButton.setText("上一题");
		prevButton.setVisibility(unitInfo.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
		
		// The label doubles as state: NavButtonClickListener compares it to "继续" or "结束" to decide
		// whether to advance or finish.
		nextButton.setText(unitInfo.StudyingIndex == total - 1 ? "结束" : "继续");
		
		//**********************************************************
		// 导航条：返回
		//**********************************************************
		Space goback = rootView.findViewById(R.id.spGoback);
		// The bottom back button and its spacer show only when m_Exerstate is non-zero.
		if (unitInfo.m_Exerstate == 0)
		{
			back.setVisibility(View.GONE);
			goback.setVisibility(View.GONE);
		} else
		{
			back.setVisibility(View.VISIBLE);
			goback.setVisibility(View.VISIBLE);

			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.navController.navigate(R.id.id_exerfinish, null, null);
				}
			});
		}
		
		//**********************************************************
		// 题干：提问音
		//**********************************************************
		String question = currentExercise.summary;

		AudioClickListener audioClickListener = new AudioClickListener();
		audioButton = rootView.findViewById(R.id.ivAudio);
		// The audio path joins filesDir, "/book", the book index, "/audio/" and the question's
		// summary. Only a non-empty regular file is wired to the button, and the path goes into
		// the button's tag, where AudioClickListener reads it.
		String fileName = ViewUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/audio/", question);
		File file = new File(fileName);
		if (file.exists() && file.isFile() && file.length() > 0)
		{
			audioButton.setTag(fileName);
			audioButton.setImageLevel(1);
			audioButton.setOnClickListener(audioClickListener);
		} else
		{
			audioButton.setImageLevel(0);
		}

		TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
		String audio = currentExercise.chapterTitle;
		// An empty chapterTitle leaves the question text view unset and without a click listener.
		if (!TextUtils.isEmpty(audio))
		{
			// chapterTitle holds the spoken question before the first '^' and the hint after it. A
			// non-empty value without '^' is shown whole.
			int separator = audio.indexOf("^");
			tvQuestion.setText(separator >= 0 ? audio.substring(0, separator) : audio);
			tvQuestion.setOnClickListener(audioClickListener);
		}
		
		//**********************************************************
		// 题干
		//**********************************************************
		((TextView) rootView.findViewById(R.id.tvExerciseInfo)).setText("    请根据题干，选出正确的图片。");
		
		//**********************************************************
		// 提示
		//**********************************************************
		tipsView = rootView.findViewById(R.id.tvTips);
		tipsView.setOnClickListener(new TipsClickListener());
		
		//**********************************************************
		// 图片选项
		//**********************************************************
		this.optionsLayout = rootView.findViewById(R.id.llQuestions);

		// The id field holds the option image file names, one per "\r\n"-separated line. For
		// "a.png\r\nb.png\r\nc.png" the loop makes two rows: a and b in the first, c alone in the
		// second.
		String exerciseImages = currentExercise.id;
		if (exerciseImages != null && exerciseImages.trim().length() > 0)
		{
			imageNames = exerciseImages.split("\r\n");

			LinearLayout linear = null;

			ImageChoiceTouchListener touchListener = new ImageChoiceTouchListener();
		
			for (int i = 0; i < imageNames.length; i++)
			{
				ImageView image;
				LinearLayout.LayoutParams layout;
	
				// 每行两张图片
				if (i % 2 == 0)
				{
					linear = new LinearLayout(activity);
					layout = ViewUtils.configureLinearLayout(linear, 0, 17, -1, -2);
					layout.gravity = Gravity.CENTER;
					linear.setLayoutParams(layout);
					optionsLayout.addView(linear);
				}
				
				image = new ImageView(activity);
				layout = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
				layout.gravity = Gravity.CENTER;
				layout.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 
														getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 
														getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 
														getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
				image.setLayoutParams(layout);
				image.setBackgroundResource(R.drawable.gradual_bluefull);
				
				// A missing file gets a placeholder bitmap instead, so every option keeps its slot
				// and its index.
				file = new File(imageDir + imageNames[i]);
				if (file.exists())
				{
					image.setImageURI(Uri.fromFile(file));
				} else
				{
					image.setImageBitmap(ApiUtil.loadScaledBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false));
				}
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				
				image.setOnTouchListener(touchListener);
				// The tag carries the option index that ImageChoiceTouchListener reads back as the
				// selection.
				image.setTag(i);
				linear.addView(image);
			}

		}
		
		//**********************************************************
		// 判断题目的回答正误
		//**********************************************************
		if (currentExercise.progress >= 0)
		{
			// Saved scores below 3 show result icon level 0 and all others level 1; level 2 is
			// used below for a question with no answer yet.
			if (currentExercise.progress < 3)
			{
				resultIcon.setImageLevel(0);
			}else
			{
				resultIcon.setImageLevel(1);
			}
			
			// The stamp is the selectedIndex the next button stored as a string.
			selectedIndex = Integer.parseInt(currentExercise.stamp);

			int rows = optionsLayout.getChildCount();
			
			for (int i = 0; i < rows; i++)
			{
				LinearLayout linearLayout = (LinearLayout) optionsLayout.getChildAt(i);

				for (int j = 0; j < linearLayout.getChildCount(); j++)
				{
					String correctIndex = "-1";
					
					// The correct index is the text before the first '^' in number; "2^..." gives
					// 2. A null number gives -1, which matches no image, so no key mark is drawn.
					String number = currentExercise.number;
					if (number != null)
						correctIndex = number.substring(0, number.indexOf("^"));
					
					if (i * 2 + j == selectedIndex)
					{
						ImageView img = (ImageView) linearLayout.getChildAt(j);
						// The cast assumes the ImageView holds a BitmapDrawable, as the
						// setImageURI or setImageBitmap calls above leave it.
						Bitmap mainBitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
						
						int bitmapWidth = mainBitmap.getWidth();
						int bitmapHeight = mainBitmap.getHeight();
						
						int imageWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
						int imageHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
						
						// The mark is scaled to a sixth of the bitmap: width = bitmapWidth / 6,
						// height = bitmapHeight * imageWidth / (6 * imageHeight). With a 600x450
						// bitmap, imageWidth 240 and imageHeight 176, that is 100 x 102 pixels.
						Bitmap resultBitmap = ApiUtil.loadScaledBitmap(activity, Integer.parseInt(correctIndex) == selectedIndex ? R.drawable.ic_right : R.drawable.ic_wrong, 
																						(int) (bitmapWidth * 1.0 / imageWidth * (imageWidth / 6.0)), (int) (bitmapHeight * 1.0 / imageHeight * (imageWidth / 6.0)), false);
						
						if (resultBitmap != null)
						{
							// A Canvas can only draw into a mutable bitmap, so an immutable one is
							// copied first. The copy is what gets set back on the view.
							if (!mainBitmap.isMutable())
							{
								mainBitmap = mainBitmap.copy(Bitmap.Config.ARGB_8888, true);
							}
							
							Canvas canvas = new Canvas(mainBitmap);
							canvas.save();
							canvas.drawBitmap(resultBitmap, 4, 4, new Paint());
						}
						
						img.setImageBitmap(mainBitmap);
						
					}else if (i * 2 + j == Integer.parseInt(correctIndex))
					{
						ImageView img = (ImageView) linearLayout.getChildAt(j);
						Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();

						int bitmapWidth = bitmap.getWidth();
						int bitmapHeight = bitmap.getHeight();

						int imageWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
						int imageHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);

						Bitmap resultBitmap = ApiUtil.loadScaledBitmap(activity, R.drawable.ic_key_answer, 
																						(int) (bitmapWidth * 1.0 / imageWidth * (imageWidth / 4.0)), (int) (bitmapHeight * 1.0 / imageHeight * (imageWidth / 4.0)), false);
						
						if (resultBitmap != null)
						{
							if (!bitmap.isMutable())
							{
								bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
							}
							
							Canvas canvas = new Canvas(bitmap);
							canvas.save();
							canvas.drawBitmap(resultBitmap, 0, 0, new Paint());
						}
						
						img.setImageBitmap(bitmap);
					}
				}

			}

		} else
		{
			// Level 2 marks a question with no answer yet. The question audio starts at once, but
			// only if the audio file was found and put into the button's tag.
			resultIcon.setImageLevel(2);
			// 自动读题
			audioClickListener.onClick(audioButton);
		}
		
		//**********************************************************
		// 页尾：加入/移出错题本
		//**********************************************************
		int number = currentExercise.pageStart;

		Button addExercise = rootView.findViewById(R.id.btAddexercise);
		if (unitInfo._id == -400)
		{
			addExercise.setText("移出错题本");
			Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
			drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
			addExercise.setCompoundDrawables(null, drawable, null, null);
		} else
		{
			addExercise.setText("加入错题本");
			Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
			drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
			addExercise.setCompoundDrawables(null, drawable, null, null);
		}
		addExercise.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (number > 0)
				{
					MainApp.currentBook.enableSound = true;

					WordUploadTask uploadTask = new WordUploadTask(activity);
					// The returned tag is kept so onDataReceived can tell the reply to this
					// request from any other reply with the same code.
					requestTag = uploadTask.addExercise(String.valueOf(132), String.valueOf(number), String.valueOf(unitInfo._id));
				}
			}
		});
		
		//**********************************************************
		// 导航条: 上一项, 下一项
		//**********************************************************
		NavButtonClickListener listener = new NavButtonClickListener();
		prevButton.setOnClickListener(listener);
		nextButton.setOnClickListener(listener);

		// The 3000 ms total with a 3000 ms interval means onTick may never do useful work. Only
		// onFinish matters, and it restores the hint label.
		hintTimer = new HintCountDownTimer(3000, 3000);
	}

	@Override
	public void onDataReceived(int request, String key, JSONArray array, String result, byte[] raw)
	{
		switch (request)
		{
			// 132 is the code passed to addExercise above. A reply whose key is not the last
			// stored requestTag is ignored, which also drops replies to an earlier button press.
			case 132:
			{
				if (!key.equals(requestTag))
					break;

				String operation = unitInfo._id == -400 ? "移出" : "添加";

				String content;
				// Only the exact text "OK" counts as success. The message says "移出" (remove) or
				// "添加" (add), matching the button label chosen in onViewCreated.
				if (result.equals("OK"))
				{
					content = new StringBuilder().append(operation).append("错题本成功。").toString();
				} else
				{
					content = new StringBuilder().append("未能正确").append(operation).append("错题本，请稍后再试。").toString();
				}
				
				Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
					
				break;
			}
		}
	}
	
	// *******************************************************************************************************************
	// 习题切换
	// *******************************************************************************************************************
	public class NavButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			if (view == prevButton)
			{
				activity.playClickSound();
				// At index 0 the previous button is hidden. The guard still keeps the index from
				// going negative, in which case the same question reloads.
				if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
				jumpToExercise(exerType2.this, unitInfo.StudyingIndex);
			} else if (view == nextButton)
			{
				int score = -1;
				
				// No selection leaves the score at -1. A later save of -1 keeps progress negative,
				// so the question still counts as unanswered.
				if (selectedIndex >= 0)
				{
					String correctAnswer = currentExercise.number;
					int correctIndex = Integer.parseInt(correctAnswer != null ? correctAnswer.substring(0, correctAnswer.indexOf("^")) : "-1");

					// A correct final choice gives 60, plus 40 times the share of attempts that
					// were not wrong. Right on the first tap: 60 + 1*40/1 = 100. One wrong tap,
					// then right: 60 + 1*40/2 = 80. A hint then the right tap: also 80. This raw
					// value goes to scoreToMarks.
					score = ApiUtil.scoreToMarks((correctIndex == selectedIndex ? 60 : 0) + (attemptCount - wrongCount) * 40.0 / attemptCount);
				}
				
				activity.playClickSound();

				// Only the first pass over an unanswered question saves its result, so coming back
				// later never overwrites the stored score or choice.
				if (currentExercise.progress < 0)
				{
					currentExercise.progress = score;
					currentExercise.stamp = String.valueOf(selectedIndex);
					// The result is submitted under request code 130 only for units with a
					// positive _id. Other units keep it only in memory.
					if (unitInfo._id > 0)
					{
						unitInfo.dataupdated = true;
						WordUploadTask uploadTask = new WordUploadTask(activity);
						uploadTask.submitExercise(String.valueOf(130), String.valueOf(currentExercise.pages), String.valueOf(currentExercise.pageStart), String.valueOf(currentExercise.progress), "0", currentExercise.stamp);
					}
					currentExercise.finished = true;
				}
				// The label set in onViewCreated decides the action: "继续" advances the shared
				// index and loads the next question's fragment, "结束" opens the finish screen.
				if (nextButton.getText().equals("继续"))
				{
					jumpToExercise(exerType2.this, ++unitInfo.StudyingIndex);
				} else if (nextButton.getText().equals("结束"))
				{
					activity.navController.navigate(R.id.id_exerfinish, null, null);
				}
			}
		}
	}

	// *******************************************************************************************************************
	// 图片选择监听
	// *******************************************************************************************************************
	public class ImageChoiceTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			// Pressing only darkens the background. The choice is made on release, and a cancel
			// restores the background without choosing.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				view.setBackgroundResource(R.drawable.gradual_bluefull_d);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				view.setBackgroundResource(R.drawable.gradual_bluefull);
			} else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Bitmap bitmap = null;
				// Every release counts as an attempt, including repeated taps on the
				// same image. The count goes up even if the image file cannot be decoded below.
				attemptCount++;
				
				// The selection changes even when the file fails to decode below. In that case no
				// mark is drawn, but the next button still scores this choice.
				selectedIndex = (Integer) view.getTag();
				view.setBackgroundResource(R.drawable.gradual_bluefull);
				
				ImageView imageView = (ImageView) view;
				int clickIndex = (Integer) imageView.getTag();
				if (clickIndex >= 0 && clickIndex < imageNames.length)
				{
					// A fresh decode from the file, instead of reusing the view's bitmap, keeps
					// marks from earlier taps from piling up on the same image.
					bitmap = BitmapFactory.decodeFile(imageDir + imageNames[clickIndex]);
				}
				
				if (bitmap == null)
				{
					return true;
				}

				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();

				int imageWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
				int imageHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);

				String number = currentExercise.number;
				int correctIndex = Integer.parseInt(number != null ? number.substring(0, number.indexOf("^")) : "-1");
				
				Bitmap resultBitmap;
				if (correctIndex == selectedIndex)
				{
					resultIcon.setImageLevel(1);
					activity.playRightSound();
					resultBitmap = ApiUtil.loadScaledBitmap(activity, R.drawable.ic_right, (int) (bitmapWidth * 1.0 / imageWidth * (imageWidth / 6.0)), (int) (bitmapHeight * 1.0 / imageHeight * (imageWidth / 6.0)), false);
				}else
				{
					resultIcon.setImageLevel(0);
					activity.playWrongSound();
					resultBitmap = ApiUtil.loadScaledBitmap(activity, R.drawable.ic_wrong, (int) (bitmapWidth * 1.0 / imageWidth * (imageWidth / 6.0)), (int) (bitmapHeight * 1.0 / imageHeight * (imageWidth / 6.0)), false);

					// Only wrong taps are counted here. Each tap was already counted in
					// attemptCount, so the score in NavButtonClickListener reflects every tap, not
					// just the last.
					wrongCount++;
				}
				
				if (resultBitmap != null)
				{
					if (!bitmap.isMutable())
					{
						bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
					}
					
					Canvas canvas = new Canvas(bitmap);
					canvas.save();
					canvas.drawBitmap(resultBitmap, 4, 4, new Paint());
				}
				
				imageView.setImageBitmap(bitmap);
				
				// Every other image is redrawn: the key image gets a fresh key mark, and the rest
				// are reloaded from their files. This clears a wrong mark left on an image chosen
				// earlier.
				int childCount = optionsLayout.getChildCount();
				for (int i = 0; i < childCount; i++)
				{
					LinearLayout linearLayout = (LinearLayout) optionsLayout.getChildAt(i);
					
					for (int j = 0; j < linearLayout.getChildCount(); j++)
					{
						// The tapped image was already drawn above; a right tap on the key image
						// also skips it, so it gets no key mark.
						if (i * 2 + j == selectedIndex)
							continue;

						ImageView img = (ImageView) linearLayout.getChildAt(j);
						if (i * 2 + j == correctIndex)
						{
							Bitmap keyBitmap = null;
							int index = (Integer)img.getTag();
							if (index >= 0 && index < imageNames.length)
							{
								keyBitmap = BitmapFactory.decodeFile(imageDir + imageNames[index]);
							}

							if (keyBitmap == null)
							{
								continue;
							}
							
							bitmapWidth = keyBitmap.getWidth();
							bitmapHeight = keyBitmap.getHeight();

							resultBitmap = ApiUtil.loadScaledBitmap(activity, R.drawable.ic_key_answer, 
																							(int) (bitmapWidth * 1.0 / imageWidth * (imageWidth / 4.0)), (int) (bitmapHeight * 1.0 / imageHeight * (imageWidth / 4.0)), false);
							
							if (resultBitmap != null)
							{
								if (!keyBitmap.isMutable())
								{
									keyBitmap = keyBitmap.copy(Bitmap.Config.ARGB_8888, true);
								}
								
								Canvas canvas = new Canvas(keyBitmap);
								canvas.save();
								canvas.drawBitmap(resultBitmap, 0, 0, new Paint());
							}
							img.setImageBitmap(keyBitmap);
								
						}else
						{
							// Options whose file is gone get the placeholder again, here sized at
							// 120x88 dp instead of the 128x96 used when the view was built.
							File file = new File(imageDir + imageNames[i * 2 + j]);
							
							if (file.exists())
							{
								img.setImageURI(Uri.fromFile(file));
							}else
							{
								img.setImageBitmap(ApiUtil.loadScaledBitmap(activity, R.drawable.img_load_failure, 
																								getResources().getDimensionPixelSize(R.dimen.App_size_dp120), getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false));
							}
						}
					}
				}
			}
			
			// Returning true consumes every event, including moves, so the image never sees a
			// normal click.
			return true;
		}
	}

	// 读题
	public class AudioClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			String fileName = (String) view.getTag();
			// The path comes from the clicked view's tag. It is set only on the audio button when
			// the file exists, so any other caller without a tag does nothing.
			if (fileName == null)
			{
				return;
			}
			if (!ViewUtils.isValidAudio(fileName))
			{
				return;
			}
			if (audioPlayer == null)
			{
				return;
			}
			// A tap during playback is ignored instead of restarting the clip.
			if (audioPlayer.isPlaying())
			{
				return;
			}
			// reset puts the player back to its idle state so a new data source can be set on the
			// reused instance.
			audioPlayer.reset();
			try
			{
				// prepare runs synchronously, so start follows directly. An IOException leaves the
				// player unstarted and is only printed.
				audioPlayer.setDataSource(fileName);
				audioPlayer.prepare();
			} catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
			audioPlayer.start();
		}
	}

	// 监听提示按钮的操作
	public class TipsClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// The hint works only while the label reads "点击提示", so it cannot be charged again
			// until the timer restores the label.
			if (tipsView.getText().equals("点击提示"))
			{
				attemptCount++;
				wrongCount++;
				String tips = currentExercise.chapterTitle;
				if (!TextUtils.isEmpty(tips))
				{
					// Shows the text after the first '^' of chapterTitle. Without a '^', indexOf
					// gives -1 and the whole title is shown.
					tipsView.setText(tips.substring(tips.indexOf("^") + 1));
				}
				// 开启3秒倒计时
				hintTimer.cancel();
				hintTimer.start();
			}

		}
	}
	
	public class HintCountDownTimer extends CountDownTimer
	{
		public HintCountDownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}

		@Override
		public void onFinish()
		{
			// When paused or after the view is gone, the label is left as it is. A paused screen
			// therefore keeps the hint text, and no further hint can be opened.
			if (isPaused)
				return;
			if (getView() == null)
				return;
			
			tipsView.setText("点击提示");
		}
	}

	public class ExerciseMenuClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			if (unitInfo.m_exerlist == null) return;

			activity.playClickSound();
			
			int count = unitInfo.m_exerlist.size();
			
			PopupMenu popupMenu = new PopupMenu(activity, view);
			Menu menu = popupMenu.getMenu();
			// Item ids are offset by one (index 0 gets id 1), and the click handler subtracts one
			// to recover the list index. Items keep list order.
			for(int i = 0; i < count; i++)
			{
				Chapter exer = unitInfo.m_exerlist.get(i);
				menu.add(Menu.NONE, i + 1, i, exer.chapterPath);
			}

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					activity.playClickSound();

					int index = item.getItemId() - 1;

					// The shared index is set before navigating, because the target fragment reads
					// it in onViewCreated.
					unitInfo.StudyingIndex = index;

					jumpToExercise(exerType2.this, index);
					return true;
				}
			});
			
			popupMenu.show();
		}
	}

	/**
	 * Picks the destination from the order value of the question at pos. Orders 11 and 13 share
	 * one screen, and any unlisted order, such as 10 or 12, does not navigate, even though callers
	 * have already moved StudyingIndex.
	 */
	public static void jumpToExercise(exerType2 view, final int pos)
	{
		switch (view.unitInfo.m_exerlist.get(pos).order)
		{
			case 1: view.activity.navController.navigate(R.id.id_exertype1, null, null); break;
			case 2: view.activity.navController.navigate(R.id.id_exertype2, null, null); break;
			case 3: view.activity.navController.navigate(R.id.id_exertype3, null, null); break;
			case 4: view.activity.navController.navigate(R.id.id_exertype4, null, null); break;
			case 5: view.activity.navController.navigate(R.id.id_exertype5, null, null); break;
			case 6: view.activity.navController.navigate(R.id.id_exertype6, null, null); break;
			case 7: view.activity.navController.navigate(R.id.id_exertype7, null, null); break;
			case 8: view.activity.navController.navigate(R.id.id_exertype8, null, null); break;
			case 9: view.activity.navController.navigate(R.id.id_exertype9, null, null); break;

			case 11:
			case 13: view.activity.navController.navigate(R.id.id_exertype11, null, null); break;

			case 14: view.activity.navController.navigate(R.id.id_exertype14, null, null); break;
			case 15: view.activity.navController.navigate(R.id.id_exertype15, null, null); break;
			case 16: view.activity.navController.navigate(R.id.id_exertype16, null, null); break;

			default: break;
		}
	}
}
