/*
 * Shows one speech-evaluation exercise from the selected unit's exercise list, picked by the
 * unit's StudyingIndex. It shows the item's text, plays the reference audio and the user's own
 * recording through one shared MediaPlayer, and records the user's reading with a countdown. A
 * score callback then fills in the score, comment and shield row. The listeners share the integer
 * recordState (0 idle, 1 recording, 3 playing) to refuse overlapping playback and recording, and
 * recordAttempts caps recording at three tries. Navigation to the previous, next or any chosen
 * exercise goes through navigateToExercise, which picks the destination by the target item's order
 * value.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import recording.playback.RecordConvertCallback;
import app.util.ViewUtils;
import book.model.Chapter;

/**
 * Fragment for exercises whose order value is 8; navigateToExercise routes order 8 back to this
 * same destination.
 */
public class exerType8 extends ImagePreviewFragment {
    public ImageView audioIcon, ifDoIcon;
    /**
     * clickedViewId holds the id of the view that started the last playback, so the completion
     * listener knows which icon to restore; recordState is the shared busy flag checked by every
     * click listener.
     */
    public int clickedViewId, recordState;
    public Button prevButton, nextButton;
    public TextView wordEnView, scoreText,commentView,recordHintText;
    public LinearLayout shieldLayout, scoreLayout;
    public ImageView shield1View,shield2View,shield3View,shield4View,shield5View;
    public ImageView recordIcon, playRecordIcon;
    public ProgressBar scoreProgress;
    public AudioRecorder audioRecorder = null;
    public MediaPlayer mediaPlayer = null;

    /**
     * recordFinished is set when a playback completes, and answered when a score has arrived;
     * AnswerCallback and the completion listener each restore the record hint only when the other
     * event has already happened.
     */
    public boolean recordFinished,answered;
    public Chapter currentItem;
    public RecordCountdown countdownTimer;
    /**
     * recordSeconds is the recording length derived from the text length; recordAttempts counts
     * scored attempts and is reset to 0 each time the view is built, so the three-try limit
     * applies per visit.
     */
    public int recordSeconds, recordAttempts;

    /**
     * Captured once when the fragment is constructed; a unit id of -400 switches titles,
     * navigation targets and the notebook button wording throughout this class.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    /**
     * Holds the value returned by addExercise, so that onDataReceived can match a response to the
     * request this fragment made.
     */
    public String pendingRequestTag;

    /**
     * Releases the player and recorder and cancels the countdown, nulling each field so that later
     * callbacks that test for null skip their work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        released = true;
        if (mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "ExerType8";
        return inflater.inflate(R.layout.fragment_exertype8, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Title pair and back targets both depend on whether the unit id is -400.
        if (unitInfo._id==-400)
            activity.setTitleText("错题本","语音测评题");
        else
            activity.setTitleText("同步练习","语音测评题");

        boolean bFinish = false;
        // currentItem is assigned inside the condition; an index past the end of the list, or a
        // null entry, leaves the screen before any view or MediaPlayer is set up.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() || (currentItem = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null)
            bFinish = true;
        if (bFinish) {
            if (unitInfo._id==-400)
                activity.navController.navigate(R.id.id_exerbook, null, null);
            else
                activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        // Created only after a valid item is found; onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        TextView topTitleView=rootView.findViewById(R.id.tvTitle);
        wordEnView=rootView.findViewById(R.id.tvWorden);
        TextView wordCnView=rootView.findViewById(R.id.tvWordcn);
        audioIcon=rootView.findViewById(R.id.ivAudio0);
        prevButton =rootView.findViewById(R.id.btPre);
        nextButton =rootView.findViewById(R.id.btNxt);
        Button gobackButton=(Button) rootView.findViewById(R.id.btGoback);
        shieldLayout=(LinearLayout) rootView.findViewById(R.id.llShield);
        scoreLayout=(LinearLayout) rootView.findViewById(R.id.llScore);
        RelativeLayout playRecordButton=rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordButton=rootView.findViewById(R.id.rlRecord);
        TextView playRecordText=rootView.findViewById(R.id.tvPlayrecordText);
        recordHintText=rootView.findViewById(R.id.tvRecordText);
        playRecordIcon=rootView.findViewById(R.id.ivPlayrecord);
        recordIcon=rootView.findViewById(R.id.ivRecord);
        scoreText=rootView.findViewById(R.id.tvScore);
        commentView=rootView.findViewById(R.id.tvComment);
        shield1View=rootView.findViewById(R.id.ivShield1);
        shield2View=rootView.findViewById(R.id.ivShield2);
        shield3View=rootView.findViewById(R.id.ivShield3);
        shield4View=rootView.findViewById(R.id.ivShield4);
        shield5View=rootView.findViewById(R.id.ivShield5);
        ifDoIcon=rootView.findViewById(R.id.ivIfdo);

        scoreProgress=rootView.findViewById(R.id.pbGetscore);

        AudioPlayClickListener audioListener = new AudioPlayClickListener();
        NavClickListener navListener = new NavClickListener();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // m_Exerstate 0 returns to the unit's start screen (or the -400 notebook screen);
                // any other value goes to the finish screen.
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id==-400)
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    else
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int totalCount = unitInfo.m_exerlist.size();
        // The counter is 1-based: StudyingIndex 0 in a list of 10 shows "1/10".
        topTitleView.setText(String.format(Locale.CHINESE, "同步测验（语音测评） %d/%d", unitInfo.StudyingIndex+1, totalCount));

        prevButton.setText("上一题");
        // The previous button is hidden on the first item only, so the decrement in
        // NavClickListener is never reached from index 0 through this button.
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);

        // The label set here is what NavClickListener compares later to choose between moving on
        // and finishing, so both strings must stay in step.
        if (unitInfo.StudyingIndex == totalCount - 1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");

        Space vspace=rootView.findViewById(R.id.spGoback);
        if (unitInfo.m_Exerstate ==0) {
            gobackButton.setVisibility(View.GONE);
            vspace.setVisibility(View.GONE);
        } else{
            gobackButton.setVisibility(View.VISIBLE);
            vspace.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // Copied to a final local for the click listener; a pageStart of 0 or less makes the
        // notebook button do nothing.
        final int pageStart=currentItem.pageStart;
        Button Btn=rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id==-400) {
            Btn.setText("移出错题本");
            Drawable dr1 = getResources().getDrawable(R.drawable.ic_remove_word);
            dr1.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            Btn.setCompoundDrawables(null, dr1, null, null);
        }else {
            Btn.setText("加入错题本");
            Drawable dr2 = getResources().getDrawable(R.drawable.ic_add_word);
            dr2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            Btn.setCompoundDrawables(null, dr2, null, null);
        }
        Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageStart>0){
                    MainApp.currentBook.enableSound=true;
                    WordUploadTask wordUploadTask = new WordUploadTask(activity);
                    // Request code 132 is the same tag onDataReceived filters on; the returned
                    // value is kept to ignore responses to other requests.
                    pendingRequestTag = wordUploadTask.addExercise(String.valueOf(132), String.valueOf(pageStart), String.valueOf(unitInfo._id));
                }
            }
        });

        prevButton.setOnClickListener(navListener);
        nextButton.setOnClickListener(navListener);
        String summary = currentItem.summary;
        String summary2 = currentItem.chapterTitle;
        // Everything below, including the record listeners and the completion listener, is set up
        // only when the item has a chapter title.
        if (summary2 != null) {
            wordEnView.setText(summary2);
            wordCnView.setText(currentItem.number);
            recordState = 0;
            
            // Reference audio path is built from the book index and the item's summary; the icon
            // is enabled and tagged with the path only when the file exists and is non-empty.
            String sounds = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + summary;
            File file=new File(sounds);
            if(file.exists() && file.isFile() && file.length()>0) {
                audioIcon.setTag(sounds);
                audioIcon.setImageLevel(1);
                audioIcon.setOnClickListener(audioListener);
                audioIcon.setEnabled(true);
            } else{
                audioIcon.setImageLevel(0);
                audioIcon.setEnabled(false);
            }
            
            int audioindex = currentItem.pageStart;
            // The user's recording path is keyed by user id and pageStart; the same path is tagged
            // on three views so a tap on any of them starts playback.
            String recordFile = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + MainApp.settings.userId+"_"+audioindex + ".wav";
            playRecordButton.setTag(recordFile);
            playRecordButton.setOnClickListener(audioListener);
            playRecordText.setTag(recordFile);
            playRecordText.setOnClickListener(audioListener);
            playRecordIcon.setOnClickListener(audioListener);
            playRecordIcon.setTag(recordFile);
            refreshImageLevel(playRecordIcon);

            recordAttempts = 0;
            // A progress of 0 or more means the item was scored before, so the stored result is
            // shown; a progress of 3 or more sets the done icon to level 1.
            if(currentItem.progress>=0) {
                if (currentItem.progress>=3)
                    ifDoIcon.setImageLevel(1);
                else
                    ifDoIcon.setImageLevel(0);

                // Stored score is in tenths: a stored 87 formats as "8.7"; the US symbols keep the
                // decimal point a dot so parseDouble accepts it.
                DecimalFormat decimalFormat=new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
                String score = decimalFormat.format( (float)currentItem.score / 10.0f);
                double score0 = Double.parseDouble(score);
                String comment = ApiUtil.scoreComment(score0);

                commentView.setVisibility(View.VISIBLE);
                scoreProgress.setVisibility(View.INVISIBLE);
                score = String.format(Locale.CHINESE,"得分：%s", score);
                scoreText.setText(score);
                commentView.setText(comment);
                // Shields are filled one per progress point: progress 3 fills the first three and
                // leaves the last two empty.
                if(currentItem.progress>=1) shield1View.setImageResource(R.drawable.ic_shield_full_d);else shield1View.setImageResource(R.drawable.ic_shield_full_u);
                if(currentItem.progress>=2) shield2View.setImageResource(R.drawable.ic_shield_full_d);else shield2View.setImageResource(R.drawable.ic_shield_full_u);
                if(currentItem.progress>=3) shield3View.setImageResource(R.drawable.ic_shield_full_d);else shield3View.setImageResource(R.drawable.ic_shield_full_u);
                if(currentItem.progress>=4) shield4View.setImageResource(R.drawable.ic_shield_full_d);else shield4View.setImageResource(R.drawable.ic_shield_full_u);
                if(currentItem.progress>=5) shield5View.setImageResource(R.drawable.ic_shield_full_d);else shield5View.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
            } else{
                ifDoIcon.setImageLevel(2);
                shieldLayout.setVisibility(View.INVISIBLE);
                scoreLayout.setVisibility(View.INVISIBLE);
                audioListener.onClick(audioIcon);
            }

            RecordClickListener recordListener = new RecordClickListener();
            recordButton.setOnClickListener(recordListener);
            recordHintText.setOnClickListener(recordListener);

            // recording time grows with the length of the text
            recordSeconds = summary2.length()/12+2;
            // recordAttempts was just reset to 0, so this shows the countdown hint on every fresh
            // view; the same branch is repeated wherever the hint is restored.
            if(recordAttempts>=3) {
                recordHintText.setText("您的录音机会已用完。");
            } else {
                summary2 = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHintText.setText(summary2);
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Playback can finish after the screen has gone away, so nothing is touched
                    // once the activity is finishing or `isPaused` is set.
                    if (activity.isFinishing()) return;
                    if (isPaused)    return;
                    if (mediaPlayer!=null) {
                        // reset returns the player to its idle state so the next setDataSource in
                        // AudioPlayClickListener is accepted.
                        mediaPlayer.reset();
                        recordState = 0;
                        recordIcon.setImageResource(R.drawable.ic_record);
                        // Only the icon of the view that started playback is refreshed, using the
                        // id saved when playback began.
                        if (clickedViewId == R.id.ivAudio0)
                            refreshImageLevel(audioIcon);
                        else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord || clickedViewId == R.id.tvPlayrecordText)
                            refreshImageLevel(playRecordIcon);

                        recordFinished = true;
                        // Restores the record hint only if a score has already arrived for this
                        // visit.
                        if(answered){
                            if(recordAttempts>=3) {
                                recordHintText.setText("您的录音机会已用完。");
                            } else {
                                String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                                recordHintText.setText(hint);
                            }
                            recordIcon.setImageResource(R.drawable.ic_record);
                            refreshImageLevel(playRecordIcon);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDataReceived(int tag, String state, JSONArray results, String info, byte[] databuffer) {
        // Only responses with request code 132 are handled; the state string must equal the tag
        // saved when the button was pressed, otherwise the response is dropped.
        if (tag == 132) {
            if(!state.equals(pendingRequestTag))
                return;
            String result=unitInfo._id== -400 ? "移出":"添加";
            // An info value of exactly "OK" counts as success; anything else shows the retry
            // message, with the verb chosen by the unit id.
            if (info.equals("OK"))
                info = ViewUtils.newBuilder(result).append("错题本成功。").toString();
            else
                info = ViewUtils.newBuilderWith("未能正确", result).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the file path held in the tapped view's tag, for both the reference audio and the
     * user's recording.
     */
    public class AudioPlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Any busy state, recording or already playing, ignores the tap.
            if (recordState != 0)
                return;

            String audiofile = (String) v.getTag();
            if (audiofile == null)
                return;

            if (!ViewUtils.isExistingFile(audiofile))
                return;
            if (mediaPlayer==null) return;

            // The state is marked busy before preparing, so record taps and further play taps are
            // refused until the completion listener, or a failed prepare, sets it back to 0.
            recordState = 3;    // playing audio
            // Stopping and then resetting lets the single player be reused for a different file.
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();
            // prepare is synchronous here; on IOException the busy flag is cleared so later taps
            // work again.
            try {
                mediaPlayer.setDataSource(audiofile);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                recordState = 0;
                return;
            }
            // After a fresh prepare the player is not yet playing, so this branch sets the tapped
            // icon to level 0, refreshes the other icon and starts playback.
            if (!mediaPlayer.isPlaying())
            {
                clickedViewId = v.getId();
                if (clickedViewId == R.id.ivAudio0) {
                    audioIcon.setImageLevel(0);
                    refreshImageLevel(playRecordIcon);
                }
                else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord || clickedViewId == R.id.tvPlayrecordText) {
                    playRecordIcon.setImageLevel(0);
                    refreshImageLevel(audioIcon);
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Handles the previous and next buttons; both navigate by the target item's order value rather
     * than always to this fragment.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                activity.playClickSound();
                // The index is never moved below 0.
                if (unitInfo.StudyingIndex > 0)
                    --unitInfo.StudyingIndex;
                navigateToExercise(exerType8.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                activity.playClickSound();
                // The result is submitted at most once per item, guarded by the finished flag;
                // only units with a positive id send it, under request code 130, but every item is
                // marked finished.
                if (recordAttempts<=3 && !currentItem.finished) {
                    if(unitInfo._id>0) {
                        unitInfo.dataupdated = true;
                        WordUploadTask wordUploadTask = new WordUploadTask(activity);
                        wordUploadTask.submitExercise(String.valueOf(130),
                                String.valueOf(currentItem.pages),
                                String.valueOf(exerType8.this.currentItem.pageStart),
                                String.valueOf(exerType8.this.currentItem.progress),
                                String.valueOf(exerType8.this.currentItem.score),
                                exerType8.this.currentItem.stamp);
                    }

                    currentItem.finished = true;
                }

                // The button label decides the action: the "continue" label advances the index and
                // navigates, the "end" label goes to the finish screen.
                if (nextButton.getText().equals(("继续")))
                    navigateToExercise(exerType8.this, ++unitInfo.StudyingIndex);
                else if (nextButton.getText().equals("结束"))
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        }
    }

    /**
     * Countdown that limits recording length and updates the hint each second.
     */
    public class RecordCountdown extends CountDownTimer {
        public final int totalSeconds;
        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the full run: 4000 ms gives 4, which onTick uses as the upper
            // bound.
            totalSeconds = (int)(millisInFuture/1000);
        }

        @Override
        public void onFinish() {
            // Ignored while the activity is finishing or the inherited isPaused flag is set.
            if (activity.isFinishing())
                return;
            if (isPaused)
                return;

            // Stops the recorder when time runs out; an IllegalStateException from stop is logged,
            // and the field is nulled either way.
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioRecorder = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing())
                return;
            if (isPaused)
                return;

            if (audioRecorder == null)
                return;

            // Hint updates only while recording; with 4000 ms the first tick arrives just under
            // 4000 remaining, which truncates to 3.
            if (recordState == 1) {
                int seconds = (int)(millisUntilFinished/1000);
                // Values outside 0..totalSeconds are skipped rather than shown.
                if ((seconds<0)||(seconds>totalSeconds))
                    return;
                String hint = String.format(Locale.CHINESE, "点击停止或%d秒后结束", seconds);
                recordHintText.setText(hint);
            }
        }
    }

    /**
     * Starts a recording on the first tap and stops it on the next, within the three-attempt
     * limit.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final exerType8 exercise = exerType8.this;

        @Override
        public void onClick(View v) {
            if (recordAttempts>=3) {
                return;
            }

            int state = recordState;
            // State 2 refuses the tap outright.
            if (state == 2)
                return;
            // A tap during playback stops the player and then continues on to start recording,
            // since recordState is still 3 rather than 1.
            if (state == 3) {   // the mediaplayer is playing
                if(mediaPlayer!=null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }
            }

            // A tap while recording stops the recorder and cancels the countdown, then returns
            // without starting a new recording.
            if (recordState == 1) {  //recording ongoing
                if (audioRecorder != null) {
                    try {
                        audioRecorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    audioRecorder = null;
                }
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                return;
            }

            // Set before asking for permission, so a second tap while the request is pending
            // reaches the stop branch instead of starting again.
            recordState = 1;
            activity.requestPermissions(9, new RecordPermissionCallback(),Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback{
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                // Request code 9 is the one passed to requestPermissions above.
                if(requestCode==9){
                    // Only a non-empty result whose first entry is granted starts recording.
                    if ((grantResults.length > 0) && (grantResults[0]== PackageManager.PERMISSION_GRANTED)) {
                        playRecordIcon.setImageLevel(0);
                        recordIcon.setImageResource(R.drawable.ic_record_u);

                        int audioindex = currentItem.pageStart;
                        String recordTitle = MainApp.settings.userId+"_"+audioindex;
                        // The recorder is given the name without ".wav", while the playback
                        // controls are tagged with the ".wav" path built in onViewCreated. Both
                        // use the user id plus pageStart, so they refer to the same item.
                        String recordFile = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + recordTitle;
                        // The shared INSTANCE is taken only when the field is null, since stop
                        // paths null the field.
                        if (audioRecorder ==null)
                            audioRecorder = AudioRecorder.Holder.INSTANCE;

                        audioRecorder.start(recordFile, new RecordConvertCallback(RecordClickListener.this, recordFile, recordTitle));

                        // Countdown length is recordSeconds in milliseconds with one-second ticks.
                        countdownTimer = new RecordCountdown(recordSeconds*1000, 1000);
                        countdownTimer.start();
                        audioRecorder.setCallback(null);
                    } else{
                        // On denial the state goes back to idle so that playback and record taps
                        // work again.
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Builds a popup listing every exercise in the unit and jumps to the chosen one.
     */
    public class MenuClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null)
                return;

            activity.playClickSound();
            PopupMenu popMenu = new PopupMenu(activity, v);
            Menu menu=popMenu.getMenu();
            final int lstCount=unitInfo.m_exerlist.size();
            for(int i=0; i<lstCount; i++){
                Chapter item=unitInfo.m_exerlist.get(i);
                // Menu item ids are the list index plus 1, so id 1 is the first exercise; the
                // click handler subtracts 1 to get it back.
                menu.add(0, i+1, i, item.chapterPath);
            }
            popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int idx=item.getItemId()-1;
                    // The unit index is updated before navigating, so the destination fragment
                    // reads the chosen item.
                    unitInfo.StudyingIndex=idx;
                    navigateToExercise(exerType8.this, idx);
                    return true;
                }
            });
            popMenu.show();
        }
    }

    /**
     * Maps an item's order value to its destination: orders 1 to 9, 14, 15 and 16 each have their
     * own screen, 11 and 13 share one, and any other value does nothing.
     */
    public static void navigateToExercise(exerType8 fragment, int index) {
        switch (fragment.unitInfo.m_exerlist.get(index).order) {
            case 1:
                fragment.activity.navController.navigate(R.id.id_exertype1, null, null);
                return;
            case 2:
                fragment.activity.navController.navigate(R.id.id_exertype2, null, null);
                return;
            case 3:
                fragment.activity.navController.navigate(R.id.id_exertype3, null, null);
                return;
            case 4:
                fragment.activity.navController.navigate(R.id.id_exertype4, null, null);
                return;
            case 5:
                fragment.activity.navController.navigate(R.id.id_exertype5, null, null);
                return;
            case 6:
                fragment.activity.navController.navigate(R.id.id_exertype6, null, null);
                return;
            case 7:
                fragment.activity.navController.navigate(R.id.id_exertype7, null, null);
                return;
            case 8:
                fragment.activity.navController.navigate(R.id.id_exertype8, null, null);
                return;
            case 9:
                fragment.activity.navController.navigate(R.id.id_exertype9, null, null);
                return;
            case 11:
            case 13:
                fragment.activity.navController.navigate(R.id.id_exertype11, null, null);
                return;
            case 14:
                fragment.activity.navController.navigate(R.id.id_exertype14, null, null);
                return;
            case 15:
                fragment.activity.navController.navigate(R.id.id_exertype15, null, null);
                return;
            case 16:
                fragment.activity.navController.navigate(R.id.id_exertype16, null, null);
                return;
            default:
                return;
        }
    }

    /**
     * Receives the evaluation of a recording and updates the item and the score display.
     */
    public class AnswerCallback implements AudioScoreRequest.ScoreCallback{
        @Override
        public void onScore(int errorInfo,String score, int MRscore, String comment) {
            if (activity.isFinishing())
                return;
            if (isPaused)
                return;

            if(errorInfo == 0) {
                // The score string is stored in tenths: "8.5" becomes 85, matching the division by
                // 10 in onViewCreated.
                currentItem.score = (int)(Double.parseDouble(score)*10);
                // MRscore becomes the item's progress and fills that many shields; 3 or more marks
                // the item done.
                currentItem.progress = MRscore;
                if(MRscore>=1) shield1View.setImageResource(R.drawable.ic_shield_full_d);else shield1View.setImageResource(R.drawable.ic_shield_full_u);
                if(MRscore>=2) shield2View.setImageResource(R.drawable.ic_shield_full_d);else shield2View.setImageResource(R.drawable.ic_shield_full_u);
                if(MRscore>=3) shield3View.setImageResource(R.drawable.ic_shield_full_d);else shield3View.setImageResource(R.drawable.ic_shield_full_u);
                if(MRscore>=4) shield4View.setImageResource(R.drawable.ic_shield_full_d);else shield4View.setImageResource(R.drawable.ic_shield_full_u);
                if(MRscore>=5) shield5View.setImageResource(R.drawable.ic_shield_full_d);else shield5View.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
                if(MRscore>=3) ifDoIcon.setImageLevel(1);else ifDoIcon.setImageLevel(0);
            } else {
                // On an error the shields are hidden, but the attempt is still counted and the
                // returned score and comment are still shown.
                shieldLayout.setVisibility(View.INVISIBLE);
            }

            answered=true;
            // Each callback uses one of the three attempts, whether or not it reported an error.
            ++recordAttempts;
            commentView.setVisibility(View.VISIBLE);
            scoreProgress.setVisibility(View.INVISIBLE);
            score = String.format(Locale.CHINESE,"得分：%s", score);
            scoreText.setText(score);
            commentView.setText(comment);
            
            // The hint is restored only if a playback has completed and the item has a chapter
            // title.
            if(recordFinished && currentItem.chapterTitle!=null) {
                if(recordAttempts>=3) {
                    recordHintText.setText("您的录音机会已用完。");
                } else {
                    String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                    recordHintText.setText(hint);
                }
                recordIcon.setImageResource(R.drawable.ic_record);
                refreshImageLevel(playRecordIcon);
            }
        }
    }
}
