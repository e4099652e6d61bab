/*
 * Runs one practice screen for a word taken from the shared selected-word list: it shows the
 * word's text, reading and meaning, plays the word's audio, records the learner for a few seconds,
 * plays that recording back and shows a score with up to five shields. One MediaPlayer serves both
 * playback paths. The int recordState (0 idle, 1 recording, 3 playing) gates the record and
 * playback click handlers, and each of them returns unless it is 0. The word's position lives in
 * BookGlobals.lastIndex: onViewCreated clamps it, and the navigation listener changes it before
 * leaving. onDestroyView releases the player, recorder and timer.
 */
package com.nordetor.mjxgnyyqsb.columns.huiben;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.ImagePreviewFragment;
import app.reader.recording.RecordSaveCallback;
import book.model.BookGlobals;
import book.model.Volume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class hbWordRead extends ImagePreviewFragment
{
    /**
     * Created anew for each recording in the permission callback, and cancelled and cleared in
     * onDestroyView.
     */
    public RecordTimer countDownTimer;
    
    public ImageView audioIcon, recordIcon, playRecordIcon;
    public TextView wordEnText, hintText, scoreText, commentText;
    public LinearLayout shieldLayout, scoreLayout;
    public Button prevButton, nextButton;
    public ImageView shieldIcon1, shieldIcon2, shieldIcon3, shieldIcon4, shieldIcon5;
    
    //状态：0空闲  1录音中  3播放中
    public int recordState;
    /**
     * Set in onViewCreated to the word length divided by 12, plus 2. For example, an 8-character
     * word gives 0 + 2 = 2 seconds and a 25-character word gives 2 + 2 = 4.
     */
    public int recordSeconds;
    
    /**
     * Final, so if BookGlobals.selectedWords is later pointed at another list, this field still
     * holds the list it saw at construction.
     */
    public final ArrayList<Volume> wordList;
    /**
     * Ends with "/", so file names are appended to it directly.
     */
    public String audioDir;
    public Volume currentWord;
    public MediaPlayer mediaPlayer;
    public AudioRecorder recorder;
    
    /**
     * Records which player was started last, so onCompletion restores the matching icon.
     */
    public int clickedViewId;
    /**
     * hasResult is set when a score arrives and playbackDone when playback ends or fails. Each of
     * those handlers restores the idle hint only if the other flag is already true.
     */
    public boolean hasResult, playbackDone;
    
    public hbWordRead()
    {
        this.mediaPlayer = null;
        this.recorder = null;
        // The same list object as BookGlobals.selectedWords, which BookGlobals.lastIndex indexes
        // into.
        this.wordList = BookGlobals.selectedWords;
    }
    
    /**
     * stop is guarded by isPlaying because MediaPlayer.stop throws in some states. Clearing the
     * fields makes the null checks in the click handlers and in onCompletion skip their work
     * afterwards, and cancelling the timer keeps onFinish from touching the recorder.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(mediaPlayer != null)
        {
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(recorder != null)
        {
            recorder.release();
            recorder = null;
        }
        if(countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        label = "HBWordRead";
        return inflater.inflate(R.layout.fragment_hbwordread, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        //设置标题
        activity.setTitleText(BookGlobals.searchText, "绘本单词");
        // If the folder is missing and cannot be created, the early return leaves every listener
        // unset and mediaPlayer null, so no control on the screen responds.
        this.audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/";
        File audioFolder = new File(audioDir);
        if(!audioFolder.exists() && !audioFolder.mkdirs())
            return;
        //程序的主状态判断
        if(BookGlobals.lastIndex >= wordList.size() || BookGlobals.lastIndex < 0)
            BookGlobals.lastIndex = 0;
        // Created once per view and reset before each new data source.
        mediaPlayer = new MediaPlayer();
        
        //页面元素解析出来
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView wordCnText = rootView.findViewById(R.id.tvWordcn);
        TextView wordPronul = rootView.findViewById(R.id.tvPhonetic);
        audioIcon = rootView.findViewById(R.id.ivAudio0);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        hintText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shieldIcon1 = rootView.findViewById(R.id.ivShield1);
        shieldIcon2 = rootView.findViewById(R.id.ivShield2);
        shieldIcon3 = rootView.findViewById(R.id.ivShield3);
        shieldIcon4 = rootView.findViewById(R.id.ivShield4);
        shieldIcon5 = rootView.findViewById(R.id.ivShield5);
        
        // Read only after the clamp above, so an index left out of range by earlier navigation
        // falls back to the first word.
        currentWord = wordList.get(BookGlobals.lastIndex);
        NavClickListener navListener = new NavClickListener();
        
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            }
        });
        
        final int wordCount = wordList.size();
        // The title counts from 1. For example, lastIndex 2 in a list of 10 shows "第3/10个".
        titleText.setText(String.format(Locale.CHINESE, "单词读音（第%d/%d个）", BookGlobals.lastIndex + 1, wordCount));
        // Hidden on the first word because there is no earlier entry to step back to.
        if(BookGlobals.lastIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        nextButton.setText("继续");
        prevButton.setOnClickListener(navListener);
        nextButton.setOnClickListener(navListener);
        wordEnText.setText(currentWord.volumeCode);
        // A "|" in volumeOrder becomes an HTML line break. For example, "a|b" is shown on two
        // lines.
        wordCnText.setText(Html.fromHtml(currentWord.volumeOrder.replace("|", "<br>")));
        wordPronul.setText(currentWord.volumeTitle);
        this.recordSeconds = (currentWord.volumeCode.length() / 12 + 2);
        final String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        hintText.setText(hint);
        recordState = 0;
        
        // An empty volumeCover means there is no word audio, so the icon is disabled and gets no
        // listener.
        if(!TextUtils.isEmpty(currentWord.volumeCover))
        {
            audioIcon.setImageLevel(1);
            PlayClickListener playListener = new PlayClickListener();
            audioIcon.setOnClickListener(playListener);
            audioIcon.setEnabled(true);
        }
        else
        {
            audioIcon.setImageLevel(0);
            audioIcon.setEnabled(false);
        }
        // The recording file is userId_volumeLevel.wav. The permission callback records to the
        // same name without the extension. The playback icon shows level 1 only when that file
        // exists and is non-empty.
        final String filePath = audioDir + MainApp.settings.userId + "_" + currentWord.volumeLevel + ".wav";
        File fileCheck = new File(filePath);
        if(fileCheck.exists() && fileCheck.isFile() && fileCheck.length() > 0)
            playRecordIcon.setImageLevel(1);
        else
            playRecordIcon.setImageLevel(0);
        // RecordPlayClickListener reads the path from the tag of the view that was clicked, which
        // is the layout. The icon carries a copy of the same path.
        playRecordLayout.setTag(filePath);
        playRecordIcon.setTag(filePath);
        playRecordLayout.setOnClickListener(new RecordPlayClickListener());
        recordLayout.setOnClickListener(new RecordClickListener());
        
        // reset returns the player to its idle state, so the next click can set a new data source.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Completion is ignored while isPaused is set.
                if(isPaused)
                    return;
                if(mediaPlayer != null)
                {
                    mediaPlayer.reset();
                    recordState = 0;
                    recordIcon.setImageResource(R.drawable.ic_record);
                    // clickedViewId decides which icon goes back to its ready look.
                    if(clickedViewId == R.id.ivAudio0)
                        audioIcon.setImageLevel(1);
                    else if(clickedViewId == R.id.rlPlayRecord)
                        refreshImageLevel(playRecordIcon);
                    playbackDone = true;
                    if(hasResult)
                    {//有评分结果时恢复录音提示
                        hintText.setText(hint);
                    }
                }
            }
        });
        // Both stay hidden until the first score arrives.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
    }
    
    public class RecordClickListener implements View.OnClickListener
    {
        public final hbWordRead reader = hbWordRead.this;

        @Override
        public void onClick(View view)
        {
            // recordState is set to 1 before the permission request, so repeated taps while the
            // request is pending are ignored. A denial sets it back to 0.
            if(recordState != 0)
                return;
            recordState = 1;
            // Request code 9 must match the check in onPermissionResult, or the result is dropped
            // and recordState stays at 1.
            activity.requestPermissions(9, new PermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }
        
        final hbWordRead getOuter()
        {
            return hbWordRead.this;
        }
        
        public class PermissionCallback implements BaseActivity.PermissionCallback
        {
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults)
            {
                if(requestCode == 9)
                {
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // The playback icon is dimmed to level 0 while recording.
                        getOuter().playRecordIcon.setImageLevel(0);
                        getOuter().recordIcon.setImageResource(R.drawable.ic_record_u);
                        final String filePrefix = MainApp.settings.userId + "_" + getOuter().currentWord.volumeLevel;
                        final String audioPath = getOuter().audioDir + filePrefix;
                        // An existing recorder is reused; otherwise the holder's INSTANCE is
                        // taken.
                        if(getOuter().recorder == null)
                            getOuter().recorder = AudioRecorder.Holder.INSTANCE;
                        getOuter().recorder.start(audioPath, new RecordSaveCallback(RecordClickListener.this, audioPath, filePrefix));
                        // The timer runs for recordSeconds in milliseconds and ticks each second.
                        // For example, 3 seconds gives a 3000 ms timer.
                        getOuter().countDownTimer = getOuter().new RecordTimer(getOuter().recordSeconds * 1000, 1000);
                        getOuter().countDownTimer.start();
                        getOuter().recorder.setCallback(null);//这个录音是没有评分的
                    }
                    else
                    {
                        getOuter().recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    public class ResultCallback implements AudioScoreRequest.ScoreCallback
    {
        @Override
        public void onScore(int code, String score, int shields, String comment)
        {
            // Scores that arrive while the activity is finishing or while isPaused is set leave the
            // views untouched.
            if(activity.isFinishing())
                return;
            if(isPaused)
                return;
            
            if(code == 0)
            {
                // Each of the five icons is filled when shields is at least its position. For
                // example, shields = 3 fills icons 1 to 3 and leaves icons 4 and 5 empty.
                if(shields >= 1)
                    shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                if(shields >= 2)
                    shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                if(shields >= 3)
                    shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                if(shields >= 4)
                    shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                if(shields >= 5)
                    shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            scoreLayout.setVisibility(View.VISIBLE);
            final String scoreString = String.format(Locale.CHINESE, "得分：%s", score);
            scoreText.setText(scoreString);
            commentText.setText(comment);
            hasResult = true;
            // The idle record hint, record icon and playback icon are restored here only if
            // playback has already finished. Otherwise onCompletion restores the hint later.
            if(playbackDone)
            {
                final String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                hintText.setText(hint);
                recordIcon.setImageResource(R.drawable.ic_record);
                refreshImageLevel(playRecordIcon);
            }
        }
    }
    
    public class RecordTimer extends CountDownTimer
    {
        public final int totalSeconds;
        
        public RecordTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
            // Whole seconds, derived from the length in milliseconds. For example, 3000 ms gives
            // 3. onTick uses this as the upper bound of the countdown it shows.
            this.totalSeconds = (int)(millisInFuture / 1000);
        }
        
        @Override
        public void onFinish()
        {
            if(activity.isFinishing())
                return;
            if(isPaused)
                return;
            // An IllegalStateException from stop is printed and swallowed, and recorder is cleared
            // either way, so the next recording takes a recorder again in the permission callback.
            if(recorder != null)
            {
                try
                {
                    recorder.stop();
                }
                catch(IllegalStateException e)
                {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
        
        @Override
        public void onTick(long millisUntilFinished)
        {
            if(activity.isFinishing())
                return;
            if(isPaused)
                return;
            if(recorder == null)
                return;
            // The countdown hint is shown only while recording.
            if(recordState == 1)
            {
                // Integer division rounds down. For example, 2999 ms left shows 2, and values
                // outside 0..totalSeconds are not shown.
                final int remaining = (int)(millisUntilFinished / 1000);
                if(remaining >= 0 && remaining <= totalSeconds)
                {
                    final String hint = String.format(Locale.CHINESE, "%d秒后结束", remaining);
                    hintText.setText(hint);
                }
            }
        }
    }
    
    public class PlayClickListener implements View.OnClickListener
    {//单词读音的播放
        @Override
        public void onClick(View view)
        {
            // recordState is set to 3 before preparing, so other clicks are blocked during the
            // synchronous prepare call.
            if(recordState != 0)
                return;//这里包含了录音按钮在录音中的情况，因为此时recordState==1
            if(mediaPlayer == null)
                return;
            clickedViewId = R.id.ivAudio0;
            recordState = 3;
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            try
            {
                mediaPlayer.reset();
                // A non-empty cached file named after the book index and volumeCover is played
                // directly. Otherwise the proxy cache supplies a URL built from volumeSubtitle
                // with volumeCover as the filename parameter.
                String audioUrl = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + currentWord.volumeCover;
                File checker = new File(audioUrl);
                if(!checker.exists() || checker.length() <= 0)
                {//分为本地文件存在和不存在两种情况分别处理
                    audioUrl = MainApp.getProxyCache().getProxyUrl(currentWord.volumeSubtitle + "&filename=" + currentWord.volumeCover);
                }
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.prepare();
            }
            catch(IOException e)
            {
                // A failed load restores the idle state and hint, and sets playbackDone, so a
                // later score can refresh the controls.
                recordIcon.setImageResource(R.drawable.ic_record);
                audioIcon.setImageLevel(1);
                playbackDone = true;
                recordState = 0;
                final String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                hintText.setText(hint);
                return;
            }
            if(!mediaPlayer.isPlaying())
            {
                // While the word plays, its icon drops to level 0 and the playback icon is
                // refreshed from its tagged file.
                audioIcon.setImageLevel(0);
                refreshImageLevel(playRecordIcon);
                mediaPlayer.start();
            }
        }
    }
    
    public class RecordPlayClickListener implements View.OnClickListener
    {//用户录音回放
        @Override
        public void onClick(View view)
        {
            if(recordState != 0)
                return;
            // A missing tag returns before any state changes, so the screen stays idle.
            String audioUrl = (String)view.getTag();
            if(audioUrl == null)
                return;
            if(mediaPlayer == null)
                return;
            clickedViewId = R.id.rlPlayRecord;
            recordState = 3;
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            try
            {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.prepare();
            }
            catch(IOException e)
            {
                recordIcon.setImageResource(R.drawable.ic_record);
                refreshImageLevel(playRecordIcon);
                playbackDone = true;
                recordState = 0;
                final String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                hintText.setText(hint);
                return;
            }
            if(!mediaPlayer.isPlaying())
            {
                // While the recording plays, its icon drops to level 0 and the word-audio icon
                // shows level 1.
                playRecordIcon.setImageLevel(0);
                audioIcon.setImageLevel(1);
                mediaPlayer.start();
            }
        }
    }
    
    public class NavClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The earlier button steps the shared index back by one, but never below 0, and then
            // navigates to the same destination as the back icon. The continue button leaves the
            // index unchanged.
            if(v == prevButton)
            {
                activity.playClickSound();
                if(BookGlobals.lastIndex > 0)
                    BookGlobals.lastIndex--;
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            }
            else if(v == nextButton)
            {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenwordwrite, null, null);
            }
        }
    }
    
}
