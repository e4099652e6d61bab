/*
 * Shows one listening multiple-choice exercise from the selected unit: it plays the exercise
 * audio, lists lettered options, grades each tap and moves between exercises. onViewCreated picks
 * the Chapter at unit.StudyingIndex and builds the screen from its fields. ExerciseTouchListener
 * and TipClickListener update the shared counters nextSelectedIndex, attemptCount and wrongCount.
 * NavClickListener turns those counters into a score, stores it on the Chapter only the first
 * time, and navigates by the next exercise's order. onDestroyView cancels the tip timer and
 * releases the MediaPlayer that onViewCreated created.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;

import book.model.Chapter;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

//作业题4、听测选择题
public class exerType4 extends ImagePreviewFragment {
    /**
     * Read once when the fragment is constructed, so later changes to currentBook.selectedUnit do
     * not reach this instance. An _id of -400 switches the titles, back navigation, add/remove
     * button and toast wording to the mistakes-book mode.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.selectedUnit;

    /**
     * Chapter fields are reused for this exercise type: summary is the audio file name,
     * chapterTitle is the HTML question, alias is the tip, id holds the options separated by CRLF,
     * number is the correct option index as text, progress is the recorded score (negative when
     * not yet graded), stamp is the chosen index and pageStart is the id sent to the server.
     */
    public Chapter exercise;
    public TextView tipsView;
    /**
     * Stays null when the exercise has no alias, because it is only created when a tip exists.
     */
    public TipTimer tipTimer;


    //启动同步练习
    public static void navigateToExercise(exerType4 instance,int studyIndex){
        // Maps an exercise's order to its navigation destination, where orders 11 and 13 share one
        // screen. For example, order 13 opens id_exertype11. Orders 10, 12 and any unlisted value
        // return without navigating, so the current screen stays. Order 4 navigates to this same
        // fragment type again, which rebuilds the view for the new StudyingIndex.
        switch (instance.unit.m_exerlist.get(studyIndex).order) {
            case 1:
                instance.activity.navController.navigate(R.id.id_exertype1,null,null); break;
            case 2:
                instance.activity.navController.navigate(R.id.id_exertype2,null,null); break;
            case 3:
                instance.activity.navController.navigate(R.id.id_exertype3,null,null); break;
            case 4:  //听测选择题
                instance.activity.navController.navigate(R.id.id_exertype4,null,null); break;
            case 5:
                instance.activity.navController.navigate(R.id.id_exertype5,null,null); break;
            case 6:
                instance.activity.navController.navigate(R.id.id_exertype6,null,null); break;
            case 7:
                instance.activity.navController.navigate(R.id.id_exertype7,null,null); break;
            case 8:
                instance.activity.navController.navigate(R.id.id_exertype8,null,null); break;
            case 9:
                instance.activity.navController.navigate(R.id.id_exertype9,null,null); break;
            case 11:case 13:
                instance.activity.navController.navigate(R.id.id_exertype11,null,null); break;
            case 14:
                instance.activity.navController.navigate(R.id.id_exertype14,null,null); break;
            case 15:
                instance.activity.navController.navigate(R.id.id_exertype15,null,null); break;
            case 16:
                instance.activity.navController.navigate(R.id.id_exertype16,null,null); break;
            default: return;

        }
    }

	@Override
	public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the timer stops onFinish from writing to the tips view after teardown.
        // Nulling the player makes the play-button handler return early instead of touching a
        // released MediaPlayer.
        destroyed = true;
        if(tipTimer!=null) tipTimer.cancel();
        if (mediaPlayer != null) {
            // stop() is only valid while playing, so it is guarded before release() frees the
            // native player.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
	}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label="ExerType4";
        return inflater.inflate(R.layout.fragment_exertype4,container,false);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (unit._id == -400) activity.setTitleText("错题本","听力选择题");
        else activity.setTitleText("同步练习","听力选择题");

        // The screen cannot be built when the index is past the list or the Chapter is null. For
        // example, with five exercises an index of 5 gives b true, and the user is sent back to
        // the mistakes book or the exercise start screen.
        boolean b=(unit.StudyingIndex >= unit.m_exerlist.size());
        if(!b) {
            exercise=unit.m_exerlist.get(unit.StudyingIndex);
            b=(exercise==null);
        }
        if(b){
            if(unit._id==-400) activity.navController.navigate(R.id.id_exerbook, null, null);
            else activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        //标题栏
        TextView tvTitle=rootView.findViewById(R.id.tvTitle);
        prevButton=rootView.findViewById(R.id.btPre);
        nextButton=rootView.findViewById(R.id.btNxt);
        Button btGoback=rootView.findViewById(R.id.btGoback);
        resultImage=rootView.findViewById(R.id.ivIfdo);
        // Counters restart for every view, so the score is computed only from taps made since this
        // exercise was opened. A nextSelectedIndex of -1 means no choice, and NavClickListener
        // then records a score of -1.
        attemptCount=0;
        wrongCount=0;
        nextSelectedIndex=-1;

        //返回书页
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // m_Exerstate 0 returns to the list screen. Any other value goes to the finish
                // screen.
                if (unit.m_Exerstate==0) {
                    if (unit._id == -400) activity.navController.navigate(R.id.id_exerbook, null, null);
                    else activity.navController.navigate(R.id.id_exerstart, null, null);
                }
                else activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });

        //作业选择菜单
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        //练习编号
        int exerSize=unit.m_exerlist.size();
        // The index is shown one-based: index 2 of 5 exercises reads "2+1/5", that is "3/5".
        String studyDoc=String.format(Locale.CHINESE,"同步测验（听力选择题） %d/%d",unit.StudyingIndex+1,exerSize);
        tvTitle.setText(studyDoc);

        prevButton.setText("上一题");
        if(unit.StudyingIndex==0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        // NavClickListener compares nextButton's text with these exact strings to decide between
        // advancing and finishing, so both places must change together.
        if(unit.StudyingIndex==exerSize-1) nextButton.setText("结束");
        else nextButton.setText("继续");

        //写完后的完成按钮
        Space spGoback=rootView.findViewById(R.id.spGoback);
        // The direct finish button and its spacer only appear once m_Exerstate is nonzero.
        if(unit.m_Exerstate==0){
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }
        else{
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        //听力播放
        final ImageView playButton=rootView.findViewById(R.id.ivExercise);
        // The play button's tag is 0 when stopped and 1 when playing. It becomes null when the
        // audio file is missing, and no click listener is attached in that case.
        playButton.setTag(0);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //停播完成
                if(!isPaused){
                    playButton.setTag(0);
                    playButton.setImageResource(R.drawable.ic_playdd);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                //停播出错
                playButton.setTag(0);
                playButton.setImageResource(R.drawable.ic_playdd);
                // Returning false makes MediaPlayer also call the completion listener after the
                // error.
                return false;
            }
        });
        final String fileName = exercise.summary;
        TextView tvPlay=(TextView) rootView.findViewById(R.id.tvExerciseInfo);
        // A summary that is null or at most two characters long, such as "ab", is treated as no
        // audio, and the question becomes text-only.
        if (fileName==null || fileName.length()<=2){
            tvPlay.setText("请根据题干，选出正确的选项。");
            playButton.setVisibility(View.GONE);
        }
        else{
            tvPlay.setText("听语音，选答案。");
            // The path is built by ViewUtils.appendIntAndTwo from the files directory, "/book",
            // the current book index, "/audio/" and the file name.
            final String mp3Path= ViewUtils.appendIntAndTwo(new StringBuilder().append(MainApp.filesDir)
                            .append("/book"),MainApp.currentBook.curBookIndex,"/audio/", fileName);
            File mp3File = new File(mp3Path);
            // Autoplay and the click handler are only set up for an existing, non-empty regular
            // file.
            if (mp3File.exists() && mp3File.isFile() && mp3File.length() > 0L){
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    // reset() returns the player to the idle state, which setDataSource requires.
                    mediaPlayer.reset();
                    try { //音频文件源搜索路径
                        mediaPlayer.setDataSource(mp3Path);
                        // prepare() is synchronous, so start() can follow at once. On IOException
                        // the tag stays 0, so a later tap retries the whole sequence.
                        mediaPlayer.prepare();
                        mediaPlayer.start(); //start播放
                        playButton.setTag(1);
                        playButton.setImageResource(R.drawable.ic_pausedd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        playButton.setImageResource(R.drawable.ic_playdd);
                    }
                }

                //播放控制
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A stopped player is reset and prepared again, so every play restarts the
                        // audio from the beginning.
                        if((Integer)view.getTag()==0) {
                            if (mediaPlayer == null) return;
                            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                            mediaPlayer.reset();
                            try { //音频文件源搜索路径
                                mediaPlayer.setDataSource(mp3Path);
                                mediaPlayer.prepare();
                                mediaPlayer.start(); //start播放
                                playButton.setTag(1);
                                playButton.setImageResource(R.drawable.ic_pausedd);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            if (mediaPlayer == null) return;
                            // stop() leaves the player in the stopped state. The next play tap
                            // resets it before reuse.
                            if(mediaPlayer.isPlaying()) mediaPlayer.stop();
                            playButton.setTag(0);
                            playButton.setImageResource(R.drawable.ic_playdd);
                        }
                    }
                });
            }
            else{
                playButton.setTag(null);
                playButton.setImageResource(R.drawable.ic_playdd);
            }
        }

        //题干
        TextView tvQuestion=rootView.findViewById(R.id.tvQuestion);
        String drqs=exercise.chapterTitle;
        // The question is parsed as HTML, so tags in chapterTitle are rendered, not shown as text.
        if(!TextUtils.isEmpty(drqs)) tvQuestion.setText(Html.fromHtml(drqs));
        else tvQuestion.setText("");

        //提示
        tipsView=rootView.findViewById(R.id.tvTips);
        String alias=exercise.alias;
        // The tip line only exists when alias is non-empty. The timer is created here but only
        // started by TipClickListener, and its onFinish runs 3000 ms after start().
        if(!TextUtils.isEmpty(alias)){
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setOnClickListener(new TipClickListener());
            tipTimer = new TipTimer(3000, 3000);
        }
        else tipsView.setVisibility(View.GONE);

        //选项
        ExerciseTouchListener touchListener= new ExerciseTouchListener();
        optionsLayout=rootView.findViewById(R.id.llItems);
        String ansSel=exercise.id;
        if(ansSel!=null && ansSel.trim().length()>0){
            // Each CRLF-separated line becomes one option, labelled A, B and so on. For example,
            // "cat\r\ndog" gives "A. cat" with tag 0 and "B. dog" with tag 1. The tag is the index
            // that is compared with exercise.number.
            String[] options = ansSel.split("\r\n");
            for(int i=0;i<options.length;i++){
                char count = (char)('A' + i);
                String opText=count+ ". " + options[i];
                TextView answerText=new TextView(activity);
                answerText.setGravity(Gravity.START);
                answerText.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity=Gravity.START;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                answerText.setLayoutParams(params);
                answerText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                answerText.setPadding(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                answerText.setText(opText);
                answerText.setTextColor(getResources().getColor(R.color.colorAndroidText));

                answerText.setBackgroundResource(R.drawable.gradual_blue);
                // Every option gets a 24dp leading placeholder drawable, the same bounds later
                // used for the key-answer icon.
                Drawable answerDraw = activity.getDrawable(R.drawable.shape_none);
                if (answerDraw != null) {
                    answerDraw.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }
                answerText.setCompoundDrawablePadding(0);
                answerText.setCompoundDrawables(answerDraw,null,null,null);
                // A touch listener is used instead of a click listener so the pressed and selected
                // backgrounds can be set by hand for each event.
                answerText.setOnTouchListener(touchListener);
                answerText.setTag(i);
                optionsLayout.addView(answerText);
            }
        }

        //写完情况，显示所选答案和正确答案
        int nStamp=exercise.progress;
        // A progress of 0 or more means the exercise was already graded, so the earlier choice is
        // shown again. For example, progress 4 sets result level 1 and progress 2 sets level 0.
        // Ungraded exercises get level 2.
        if(nStamp>=0) {
            if(nStamp>=3) resultImage.setImageLevel(1);
            else resultImage.setImageLevel(0);

            // stamp holds the chosen index saved by NavClickListener.
            nextSelectedIndex=Integer.parseInt(exercise.stamp);
            for(int k=0;k<optionsLayout.getChildCount();k++) {
                String strAns1 = exercise.number;
                if (strAns1 != null) strAns1 = strAns1.trim();
                else strAns1 = "-1";

                // The chosen option shows a right or wrong icon, offset 4dp and 16dp square, with
                // the selected background. The correct option that was not chosen shows the
                // key-answer icon.
                if (k==nextSelectedIndex) {
                    TextView answerText = (TextView) optionsLayout.getChildAt(k);
                    Drawable nDrawable;
                    if (strAns1.equals(String.valueOf(nextSelectedIndex)))
                        nDrawable = activity.getDrawable(R.drawable.ic_right);
                    else nDrawable = activity.getDrawable(R.drawable.ic_wrong);
                    if (nDrawable != null) {
                        nDrawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    answerText.setCompoundDrawables(nDrawable, null, null, null);
                    answerText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    answerText.setBackgroundResource(R.drawable.gradual_lblue);
                }
                else if(strAns1.equals(String.valueOf(k))) {
                    TextView answerText = (TextView) optionsLayout.getChildAt(k);
                    Drawable nDrawable = activity.getDrawable(R.drawable.ic_key_answer);
                    if (nDrawable != null) {
                        nDrawable.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    answerText.setCompoundDrawablePadding(0);
                    answerText.setCompoundDrawables(nDrawable,null,null,null);
                }
            }
        }
        else resultImage.setImageLevel(2);

        //加入或移出错题本
        int currentId = exercise.pageStart;
        Button btAdd2Wordbook=rootView.findViewById(R.id.btAddexercise);
        // In mistakes-book mode the same button removes the exercise instead of adding it. Only
        // the label and icon differ, and the same request is sent in both modes.
        if (unit._id == -400) {
            btAdd2Wordbook.setText("移出错题本");
            Drawable mDrawable=getResources().getDrawable(R.drawable.ic_remove_word);
            mDrawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd2Wordbook.setCompoundDrawables(null,mDrawable,null,null);
        }
        else {
            btAdd2Wordbook.setText("加入错题本");
            Drawable mDrawable=getResources().getDrawable(R.drawable.ic_add_word);
            mDrawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd2Wordbook.setCompoundDrawables(null,mDrawable,null,null);
        }
        btAdd2Wordbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value returned by addExercise is kept in requestTag, so onDataReceived can
                // ignore replies to other requests. Request id 132 must match the case in
                // onDataReceived.
                if(currentId>0) {
                    MainApp.currentBook.enableSound=true;
                    //发送用户数据到服务端
                    requestTag=new WordUploadTask(activity)
                            .addExercise(String.valueOf(132),
                                    String.valueOf(currentId),
                                    String.valueOf(unit._id));
                }
            }
        });

        //上下导航
        NavClickListener navClickListener=new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
    }

    @Override
    public void onDataReceived(int requestId, String objId, JSONArray jsonRecords, String msg, byte[] binData) {
        switch (requestId){
            case 132:    //服务器确认
                // Replies whose objId differs from the last requestTag are dropped. A msg of "OK"
                // shows the success toast, and any other msg shows the retry toast, worded "add"
                // or "remove" by unit mode.
                if(!objId.equals(requestTag)) break;
                String appendStr = "添加";
                if (unit._id == -400) appendStr = "移出";

                StringBuilder wBuilder;
                if(msg.equals("OK")) wBuilder=ViewUtils.newBuilder(appendStr).append("错题本成功。");
                else wBuilder=ViewUtils.newBuilderWith("未能正确",appendStr).append("错题本，请稍后再试。");
                String strComplete= wBuilder.toString();
                Toast.makeText(activity, strComplete, Toast.LENGTH_SHORT).show();
                break;
        }

    }


    //=================================================
    //需要保留的变量
    public MediaPlayer mediaPlayer;
    public ImageView resultImage;
    public Button prevButton; //上一页
    public Button nextButton; //下一页
    public String requestTag;

    /**
     * Index of the chosen option, or -1 while nothing is chosen.
     */
    public int nextSelectedIndex;  //选择的条目索引
    public LinearLayout optionsLayout;
    /**
     * Counts option releases and tip reveals.
     */
    public int attemptCount;  //作答次数
    /**
     * Counts wrong releases and tip reveals. The score bonus uses attemptCount minus wrongCount.
     */
    public int wrongCount;  //答错次数

    //独立的内部类
    public class ExerciseTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // DOWN shows the pressed background. CANCEL restores the light-blue background only if
            // this option is the current choice. UP makes the choice and grades it.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource((Integer)v.getTag()==nextSelectedIndex ?
                        R.drawable.gradual_lblue : R.drawable.gradual_blue);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                // Every release counts as an attempt, including a second tap on the same option,
                // so changing answers is allowed but lowers the score.
                attemptCount++;
                TextView answerText=(TextView)v;
                nextSelectedIndex=(Integer)v.getTag();
                String strAns= exercise.number;
                // The other options are reset to the plain background. The correct one gets the
                // key-answer icon, so the answer is revealed after the first tap.
                for(int i=0;i<optionsLayout.getChildCount();i++) {
                    if(i!=nextSelectedIndex) {
                        TextView otherText=(TextView)optionsLayout.getChildAt(i);
                        otherText.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable nDrawable;
                        if(!TextUtils.isEmpty(strAns) && strAns.equals(String.valueOf(i)))
                            nDrawable = activity.getDrawable(R.drawable.ic_key_answer);
                        else nDrawable = activity.getDrawable(R.drawable.shape_none);
                        if (nDrawable != null) {
                            nDrawable.setBounds(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        otherText.setCompoundDrawables(nDrawable,null,null,null);
                        otherText.setCompoundDrawablePadding(0);
                    }
                }
                Drawable nDrawable;
                // The tag is compared as text with exercise.number. For example, number "2" and a
                // tap on C (tag 2) count as right, while an empty number counts every tap as
                // wrong.
                if(!TextUtils.isEmpty(strAns) && strAns.equals(String.valueOf(nextSelectedIndex))) {
                    resultImage.setImageLevel(1);
                    activity.playRightSound();
                    nDrawable = activity.getDrawable(R.drawable.ic_right);
                }
                else {
                    resultImage.setImageLevel(0);
                    activity.playWrongSound();
                    nDrawable = activity.getDrawable(R.drawable.ic_wrong);
                    wrongCount++;
                }
                if(nDrawable!=null) {
                    nDrawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16) +
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                answerText.setCompoundDrawables(nDrawable,null,null,null);
                answerText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                answerText.setBackgroundResource(R.drawable.gradual_lblue);
                // Once an answer is chosen, the tip text is shown directly, without the penalty
                // that TipClickListener applies.
                strAns= exercise.alias;
                if(!TextUtils.isEmpty(strAns)) tipsView.setText(strAns);
            }
            // Consuming every event means the view's own click and pressed-state handling never
            // runs.
            return true;
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(view==prevButton) {
                activity.playClickSound();
                // The index is not decremented below 0. The button is also invisible on the first
                // exercise.
                if(unit.StudyingIndex>0) unit.StudyingIndex-=1;
                exerType4.navigateToExercise(exerType4.this,unit.StudyingIndex);
            }
            else if(view==nextButton) {
                // Score: 60 if the final choice is correct, plus 40 × (attempts − wrong) /
                // attempts. A wrong tap followed by the right one gives 60 + 40 × 1/2 = 80. A
                // single right tap gives 100. ApiUtil.scoreToMarks converts the score to the
                // stored marks.
                int nAttained=-1;
                if(nextSelectedIndex>=0) {
                    String strAns= exercise.number;
                    double dscore=0;
                    if(!TextUtils.isEmpty(strAns) && strAns.equals(String.valueOf(nextSelectedIndex))) dscore=60;
                    dscore+=40.0*(attemptCount-wrongCount)/attemptCount;
                    nAttained= ApiUtil.scoreToMarks(dscore);
                }

                activity.playClickSound();
                //计分
                if (exercise.progress < 0) {
                    exercise.progress = nAttained;
                    exercise.stamp=String.valueOf(nextSelectedIndex);
                    if(unit._id>0) {
                        unit.dataupdated=true;
                        String strPages = String.valueOf(exercise.pages);
                        String strStartPage = String.valueOf(exercise.pageStart);
                        String strScore = String.valueOf(exercise.progress);
                        new WordUploadTask(activity)
                                .submitExercise(String.valueOf(130),strPages,strStartPage,strScore,
                                        "0",exercise.stamp);
                    }
                    exercise.finished = true;
                }
                // The label set in onViewCreated decides the step: "继续" moves to the next index,
                // which exists because that label is never used on the last exercise, and "结束"
                // opens the finish screen.
                if (nextButton.getText().equals("继续")) {
                    unit.StudyingIndex += 1;
                    exerType4.navigateToExercise(exerType4.this,unit.StudyingIndex);
                }
                else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unit.m_exerlist == null) return;
            activity.playClickSound();

            PopupMenu popupMenu=new PopupMenu(activity,v);
            Menu menu = popupMenu.getMenu();
            int exerSize=unit.m_exerlist.size();
            for (int j=0;j<exerSize;j++) {
                Chapter gElement=unit.m_exerlist.get(j);
                // Item ids are the list index plus 1, and the click handler subtracts 1 to get the
                // index back. The item order follows the list, and the title is the Chapter's
                // chapterPath.
                menu.add(0, j + 1, j, gElement.chapterPath);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int destIndex=item.getItemId()-1;
                    // Jumping sets StudyingIndex directly, so the target fragment reads the chosen
                    // exercise in onViewCreated.
                    unit.StudyingIndex=destIndex;
                    exerType4.navigateToExercise(exerType4.this,unit.StudyingIndex);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Used as a one-shot delay: onTick does nothing, and only onFinish sets the tips view to the
     * "点击提示" prompt.
     */
    public class TipTimer extends CountDownTimer {
        public TipTimer(long millisInFuture, long countDownInterval) {
            //总时长,计时的时间间隔
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() { //计时结束
            // Skipped once the view is gone or the fragment is paused, so no text is written to a
            // detached view.
            if(isPaused || getView()==null || tipsView==null) return;
            tipsView.setText("点击提示");
        }

        @Override
        public void onTick(long millisUntilFinished) { //计时中
        }
    }

    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            CharSequence text= tipsView.getText();
            // A reveal only happens while the prompt text is shown. Each reveal counts as one
            // attempt and one wrong answer, which lowers the 40-point bonus. Restarting the timer
            // brings the prompt back 3000 ms later, so each further look costs again.
            if(text.equals("点击提示")) {
                attemptCount++;
                wrongCount++;

                String alias=exercise.alias;
                if(!TextUtils.isEmpty(alias)) tipsView.setText(alias);
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }
}
