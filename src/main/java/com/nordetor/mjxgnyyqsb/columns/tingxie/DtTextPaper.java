/*
 * Plays a unit's text segments as timed audio clips for paper dictation, with settings for gap,
 * repeats, shuffle, loop and speed saved to the "YSMJFiles" preferences. When the selected unit
 * has no segment list, onViewCreated shows a loading popup and requests code 114. onDataReceived
 * then turns the JSON rows into Score items, starts downloads of missing audio into audioDir, and
 * calls showList. showList renumbers the items to display order, and playItem seeks into the clip,
 * starts it and arms a PlaybackTimer whose onFinish replays, advances, wraps or stops, posting the
 * next playItem through handler after the gap. currentItem, playedRepeats, playbackTimer, handler
 * and mediaPlayer are shared by all these paths, which clear the old timer and handler before
 * arming new ones.
 */
package com.nordetor.mjxgnyyqsb.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Score;
import app.ui.dictation.TextPaperProgressListener;
import app.util.ViewUtils;
import app.res.styleable.ApiUtil;

/**
 * Fields are public because the static helpers stopPlayback and playItem receive the fragment as a
 * parameter and read and write its state directly, alongside the inner timer, listener and adapter
 * classes.
 */
public class DtTextPaper extends ImagePreviewFragment {

    /**
     * Path of the file currently prepared in mediaPlayer; playItem compares against it to skip
     * reset and prepare when the next item uses the same file, and it is null while nothing is
     * validly loaded.
     */
    public String currentPath;
    /**
     * Item being played, or null when idle; its scoreRank is both its list row and its adapter
     * index, which every lookup here relies on.
     */
    public Score currentItem;
    /**
     * Read once when the fragment is constructed; onViewCreated stops early when it is null.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
    public TextView repeatLabel,intervalLabel,speedLabel;
    public ListView listView;
    public Switch orderSwitch,loopSwitch;
    public SeekBar speedBar;
    public SeekBar repeatBar;
    public SeekBar intervalBar;
    public boolean shuffle,loopEnabled;
    /**
     * speed is in tenths (10 plays at 1.0x); repeatTimes is how many times each item plays;
     * playedRepeats counts plays of the current item already finished, and is reset on every
     * manual start and on every advance.
     */
    public int speed,repeatTimes,intervalSeconds,playedRepeats;
    public Button playButton;
    public MediaPlayer mediaPlayer;
    /**
     * Holds at most one pending delayed playItem; every path that clears it also sets it to null,
     * so a fresh Handler is created when the next one is scheduled.
     */
    public Handler handler;
    /**
     * Only one timer is live at a time: every path cancels and nulls this before arming another,
     * and onFinish ignores a finish while this is null.
     */
    public PlaybackTimer playbackTimer;//控制单句播放时长的计时器
    /**
     * File names already in audioDir plus labels whose download has started, checked before each
     * download so a label is fetched at most once.
     */
    public List<String>queuedFiles;
    public TextItemAdapter adapter;
    public String audioDir;//下载音频目录
    public ProgressBar loadProgress;
    /**
     * pendingCount is the number of downloads started by the last data response and is the
     * progress bar's max; the popup is closed once loadedCount reaches it.
     */
    public int pendingCount,loadedCount;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Inherited flag set before cleanup so other code can tell the fragment is gone.
        released = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inherited label set before the layout is inflated.
        label="DTTextPaper";
        return inflater.inflate(R.layout.fragment_dttextpaper, container, false);
    }
    /**
     * Times one segment of a clip; onTick is empty, so only onFinish matters, and it decides
     * whether to replay, advance, wrap to the top or end the run.
     */
    public class PlaybackTimer extends CountDownTimer {

        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // A paused fragment or a timer already cancelled (field nulled) must not advance
            // playback.
            if (isPaused || playbackTimer == null) return;
            // Cleared first so the timer that a later playItem arms is the only live one.
            playbackTimer = null;
            int index = -1;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);  // 清除所有 handler 相关的回调
                handler = null;
            }
            // The player is only paused, not reset, so a replay of the same file can skip the
            // prepare step in playItem.
            if (!activity.isFinishing() && !isPaused) {
                if (mediaPlayer == null) return;
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                if (currentItem == null) return;
                //有重复次数。
                if (playedRepeats + 1 >= repeatTimes) {
                    // Reaching here means the item has now played repeatTimes times: with
                    // repeatTimes 3, the first two finishes raise playedRepeats to 1 and 2 and
                    // replay, and the third gives 3 >= 3, resets the counter and moves on.
                    playedRepeats = 0;
                    currentItem.passed = false;
                    View cur = getChildViewAt(listView, currentItem.scoreRank);//隐藏当前项目的播放图标
                    if (cur != null) {
                        ImageView iv = cur.findViewById(R.id.ivclickplay);
                        iv.setVisibility(View.GONE);
                    }
                    // Past the last row the run wraps to row 0 when loop is on; otherwise it ends.
                    if (currentItem.scoreRank >= adapter.items.size() - 1)//当前播放项目是最后一项
                        index = loopEnabled ? 0 : -1;//-1表示结束
                    else index = currentItem.scoreRank + 1;
                } else {
                    // Same row again; playItem will seek back to its start offset.
                    playedRepeats = playedRepeats + 1;
                    index = currentItem.scoreRank;
                }
                if (index >= 0) {
                    // Copied into a final local so the anonymous Runnable can use it.
                    final int target = index;
                    // With a 0 second gap the post still runs later, after this callback returns,
                    // not inside it.
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playItem(DtTextPaper.this, target);
                        }
                    }, 1000L * intervalSeconds);
                } else {
                    // End of run: restore the plain background, forget the item and show "播放", so
                    // the next press starts again from row 0.
                    View cur = getChildViewAt(listView, currentItem.scoreRank);//底板背景+图标消失
                    if (cur != null) ViewUtils.setBackgroundAndVisibility(cur, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                    currentItem.passed = false;
                    currentItem = null;
                    playButton.setText("播放");
                }
            }
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns before super and before any view is wired when no unit is selected.
        if(unitInfo==null)return;
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText("听写助手","课文纸质听写");
        // Writes a summary sentence under a key suffixed with activity.drawerLayoutRef.
        SharedPreferences.Editor sp=ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        String key="ItemStudied"+ activity.drawerLayoutRef;
        String value="您听写了 "+unitInfo.unitname+"的课文。";
        sp.putString(key,value);
        sp.apply();//异步写入
        // Ends with a slash so an item's scoreLabel can be appended directly to form its file
        // path.
        audioDir =MainApp.filesDir+"/book"+ MainApp.currentBook.curBookIndex+"/mp3/";
        queuedFiles=ApiUtil.listFiles(audioDir);
        TextView titleTextView = rootView.findViewById(R.id.tvTitle);
        intervalLabel=rootView.findViewById(R.id.tvInterval);
        intervalBar=rootView.findViewById(R.id.sbInterval);
        repeatLabel=rootView.findViewById(R.id.tvRepeat);
        repeatBar=rootView.findViewById(R.id.sbRepeat);
        orderSwitch=rootView.findViewById(R.id.swOrder);
        loopSwitch=rootView.findViewById(R.id.swLoop);
        speedBar=rootView.findViewById(R.id.sbSpeed);
        speedLabel=rootView.findViewById(R.id.tvSpeed);
        listView = rootView.findViewById(R.id.lvTextlist);
        playButton=rootView.findViewById(R.id.btAction);
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // Defaults when nothing is saved: 0 second gap, 3 repeats, no shuffle, no loop, speed 10
        // (1.0x).
        intervalSeconds = preferences.getInt("DTTextInterval", 0);
        repeatTimes = preferences.getInt("DTTextRepeat", 3);
        shuffle =  preferences.getBoolean("DTTextDisturb", false);
        loopEnabled =  preferences.getBoolean("DTTextLoop", false);
        speed =  preferences.getInt("DTTextSpeed", 10);
        String s=String.format(Locale.getDefault(),"读音间隔：%d秒",intervalSeconds);
        // Gap bar runs 0 to 8 and its progress equals the gap in seconds.
        intervalBar.setMax(8);
        intervalBar.setProgress(intervalSeconds);
        intervalLabel.setText(s);
        s=String.format(Locale.getDefault(),"重复次数：%d次",repeatTimes);
        // Repeat bar runs 0 to 4 and maps to 1 to 5 repeats, so the progress is repeatTimes minus
        // 1.
        repeatBar.setMax(4);
        repeatBar.setProgress(repeatTimes-1);
        repeatLabel.setText(s);
        orderSwitch.setChecked(shuffle);
        loopSwitch.setChecked(loopEnabled);
        // Progress is speed minus 3, so progress 0 means 0.3x; these saved values are restored
        // before the listeners are attached, so restoring them plays no click and rewrites no
        // preference.
        speedBar.setProgress(speed-3);
        // Label example: speed 8 shows "语速：0.8 稍慢" because 8 fails the < 8 test but passes < 10;
        // speed 13 shows "1.3 较快".
        s = String.format(Locale.CHINESE, "语速：%.1f", speed/10.0);
        if (speed < 6) s += " 很慢";
        else if (speed < 8) s += " 较慢";
        else if (speed < 10) s += " 稍慢";
        else if (speed == 10) s += " 正常";
        else if (speed < 13) s += " 稍快";
        else if (speed < 16) s += " 较快";
        else s += " 很快";
        speedLabel.setText(s);
        // Without segments, a blocking loading popup is shown and the list is built later in
        // onDataReceived; otherwise it is built right away.
        if(unitInfo.m_dttextlist==null||unitInfo.m_dttextlist.size()<=0){
            popupWindow = new PopupWindow();//下载音频
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(requireContext(), R.layout.popwindow_loading, null);
            loadProgress = contentView.findViewById(R.id.pbLoading);
            loadProgress.setProgress(0);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // 114 is the code onDataReceived checks before handling the reply.
            new WordUploadTask(activity).requestDictationText(String.valueOf(114));
        }else showList();
        playedRepeats=0;
        titleTextView.setText(String.format(Locale.getDefault(),"听写 %s",unitInfo.unitname));
        playButton.setText("播放");
        speedBar.setProgress(speed-3);
        s = String.format(Locale.CHINESE, "语速：%.1f", speed/10.0);
        if (speed < 6) s += " 很慢";
        else if (speed < 8) s += " 较慢";
        else if (speed < 10) s += " 稍慢";
        else if (speed == 10) s += " 正常";
        else if (speed < 13) s += " 稍快";
        else if (speed < 16) s += " 较快";
        else s += " 很快";
        speedLabel.setText(s);
        // 初始化 Media Player
        mediaPlayer = new MediaPlayer();
        // Completion only hides the play icon; moving on is left to the PlaybackTimer, whose
        // length defines each segment.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {//单个音频播放完毕
                // Ignored while paused.
                if (isPaused) return;//已切换隐藏
                if (currentItem != null) {
                    currentItem.passed = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Returning false makes MediaPlayer also call the completion listener, which then finds
        // currentItem null and does nothing.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (currentItem != null) {
                    currentItem.passed=false;
                    currentItem = null;
                    adapter.notifyDataSetChanged();
                }
                return false;//后续处理同setOnCompletionListener方法
            }
        });
        // The button text is the play state: "播放" when idle or stopped, "暂停" set by playItem while
        // playing. After a stop, currentItem is kept, so the next press restarts that item from
        // its start offset.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playButton.getText().toString().equals("播放")) {
                    playedRepeats = 0;
                    playItem(DtTextPaper.this,currentItem != null ? currentItem.scoreRank : 0);
                } else stopPlayback(DtTextPaper.this);
            }
        });
        // The equality test skips no-op changes; a new gap applies to the next delay that onFinish
        // schedules.
        intervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (intervalSeconds != progress) {
                    activity.playClickSound();
                    String s=String.format(Locale.CHINESE,"读音间隔：%d秒",progress);
                    intervalLabel.setText(s);
                    intervalSeconds = progress;
                    SharedPreferences.Editor sp = ViewUtils.getPrefsEditor(activity,
                            "YSMJFiles", Context.MODE_PRIVATE);
                    sp.putInt("DTTextInterval", intervalSeconds);
                    sp.apply();//异步写入
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        repeatBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 2 gives 3 repeats.
                int rt=1+progress;
                if(rt!=repeatTimes){
                    activity.playClickSound();
                    String s=String.format(Locale.CHINESE,"重复次数：%d次",rt);
                    repeatLabel.setText(s);
                    repeatTimes=rt;
                    SharedPreferences.Editor sp= ViewUtils.getPrefsEditor(activity,
                            "YSMJFiles", Context.MODE_PRIVATE);
                    sp.putInt("DTTextRepeat",repeatTimes);
                    sp.apply();//异步写入
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Read by onFinish only at the end of the list, so a change applies the next time the run
        // reaches the last row.
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (loopEnabled != isChecked) {
                    activity.playClickSound();
                    loopEnabled = isChecked;
                    SharedPreferences.Editor sp= ViewUtils.getPrefsEditor(activity,
                            "YSMJFiles", Context.MODE_PRIVATE);
                    sp.putBoolean("DTTextLoop",loopEnabled);
                    sp.apply();//异步写入
                }
            }
        });
        // Playback stops first because showList renumbers every scoreRank and clears currentItem,
        // so no running timer or posted play carries on into the rebuilt order.
        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (shuffle != isChecked) {
                    activity.playClickSound();
                    stopPlayback(DtTextPaper.this);
                    shuffle=isChecked;
                    SharedPreferences.Editor sp=ViewUtils.getPrefsEditor(activity,
                            "YSMJFiles", Context.MODE_PRIVATE);
                    sp.putBoolean("DTTextDisturb",shuffle);
                    sp.apply();//异步写入
                    showList();
                }
            }
        });
        // No equality test here, so every progress change relabels and saves; progress 7 gives
        // speed 10 and "1.0 正常". The new speed applies at the next playItem.
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress + 3;
                String text = String.format(Locale.CHINESE, "语速：%.1f", speed/10.0);
                if (speed < 6) text += " 很慢";
                else if (speed < 8) text += " 较慢";
                else if (speed < 10) text += " 稍慢";
                else if (speed == 10) text += " 正常";
                else if (speed < 13) text += " 稍快";
                else if (speed < 16) text += " 较快";
                else text += " 很快";
                speedLabel.setText(text);
                SharedPreferences.Editor sp=ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                sp.putInt("DTTextSpeed",speed);
                sp.apply();//异步写入
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    /**
     * Rebuilds the list in stored or shuffled order; the list is copied so shuffling leaves
     * unitInfo's order intact, though the Score objects themselves are shared and renumbered in
     * place.
     */
    public final void showList() {
        //界面初始化。
        if (unitInfo.m_dttextlist != null && unitInfo.m_dttextlist.size() > 0) {
            //切换时立即清除缓存的当前项。
            if (currentItem != null) {
                currentItem.passed = false;
                currentItem = null;
            }
            ArrayList<Score> items = new ArrayList<>(unitInfo.m_dttextlist);
            if (shuffle) Collections.shuffle(items);
            //按显示顺序重新编号。
            for (int i = 0; i < items.size(); i++) {
                // Makes scoreRank equal the display position, which playItem, onFinish,
                // getChildViewAt and the adapter use as the row index.
                items.get(i).scoreRank = i;
                items.get(i).passed = false;
            }
            // A new adapter and click listener are installed on every call.
            adapter = new TextItemAdapter(requireContext(), items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ItemClickListener());
        }
        else Toast.makeText(requireContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
    }
    /**
     * Does nothing when the activity is finishing, the fragment is paused or there is no player.
     * It pauses instead of resetting, so the prepared file and currentPath survive for a resume.
     */
    public static void stopPlayback(DtTextPaper d) {
        if (!(d.activity.isFinishing()||d.isPaused)&&d.mediaPlayer!=null) {
            if(d.playbackTimer!=null){
                d.playbackTimer.cancel();
                d.playbackTimer=null;
            }
            if(d.handler!=null){
                d.handler.removeCallbacksAndMessages(null);  // 清除所有 handler 相关的回调
                d.handler=null;
            }
            if(d.currentItem!=null){
                d.currentItem.passed=false;
                View cur= d.getChildViewAt(d.listView,d.currentItem.scoreRank);
                if(cur!=null){
                    ImageView imageView=cur.findViewById(R.id.ivclickplay);
                    imageView.setVisibility(View.GONE);
                }
            }
            if (d.mediaPlayer.isPlaying()) {
                d.mediaPlayer.pause();
            }
            d.playButton.setText("播放");
        }
    }
    /**
     * Plays the row at position: it clears any pending timer and handler, restores the old row,
     * marks the new one, prepares its file if different, seeks and starts, arms the segment timer
     * and scrolls the row into view.
     */
    public static void playItem(DtTextPaper d, int position) {
//位置为-1表示结束
        if (position < 0||d.adapter==null||d.adapter.items==null||position>d.adapter.items.size()-1) return;
        // A missing or unreadable file skips starting the player, but the timer below is still
        // armed, so the run still moves on after the segment length.
        boolean playable = true;
        Score item = d.adapter.items.get(position);
        if (item!=null&&d.mediaPlayer != null) {
            if (d.playbackTimer != null) {
                d.playbackTimer.cancel();
                d.playbackTimer = null;
            }
            if (d.handler != null) {
                d.handler.removeCallbacksAndMessages(null);  // 清除所有 handler 相关的回调
                d.handler=null;
            }
            //恢复显示
            if (d.currentItem != null) {
                // Only a visible row has a view to restore; an off-screen row is redrawn by
                // getView.
                View last = d.getChildViewAt(d.listView, d.currentItem.scoreRank);
                if (last != null) {//可见的
                    ViewUtils.setBackgroundAndVisibility(last, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);//"音"不可见
                }
                d.currentItem.passed = false;
            }
            d.currentItem = item;
            View cur = d.getChildViewAt(d.listView, item.scoreRank);
            if (cur != null) {//当前可见
                ViewUtils.setBackgroundAndVisibility(cur, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
            }
            // getView shows the play icon for rows with passed set, so a row scrolled into view
            // later still shows it.
            d.currentItem.passed = true;
            String filePath = d.audioDir + item.scoreLabel;
            // The same file is already prepared, so only the seek below is needed.
            if (!filePath.equals(d.currentPath)) {
                // Refuses a label that resolves outside audioDir or a file not yet downloaded.
                if (isInsideDir(d.audioDir, filePath) && ViewUtils.fileExists(filePath)) {
                    d.mediaPlayer.reset();
                    try {
                        // Cleared before loading so a failed prepare leaves no stale path that a
                        // later call would wrongly reuse.
                        d.currentPath = null;
                        d.mediaPlayer.setDataSource(filePath);
                        d.mediaPlayer.prepare();
                        d.currentPath = filePath;
                    } catch (IOException e) {
                        e.printStackTrace();
                        playable = false;
                    }
                } else {
                    playable = false;
                }
            }
            if (playable) {
                // Playback speed can only be set from API 23, and it is set only when the current
                // speed differs by more than 0.01.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Math.abs(d.mediaPlayer.getPlaybackParams().getSpeed() - d.speed / 10.0f) > 0.01)
                        d.mediaPlayer.setPlaybackParams(d.mediaPlayer.getPlaybackParams().setSpeed(d.speed / 10.0f));
                }
                // maxScore holds the start offset in seconds; 2.5 becomes a 2500 ms seek.
                d.mediaPlayer.seekTo((int) (item.maxScore * 1000));
                d.mediaPlayer.start();
            }
            // With an end time, the segment is end minus start: 6.0 and 2.5 give 3500 ms; an end
            // of 0 plays from the start offset to the clip's end.
            long dur = item.scoreValue > 0.001 ? (int) ((item.scoreValue - item.maxScore) * 1000) : d.mediaPlayer.getDuration() - (int) (item.maxScore * 1000);
            // The length is scaled by 10/speed to match the playback rate: 3500 ms at speed 14
            // gives 2500 ms. The bar keeps speed at 3 or more.
            d.playbackTimer = d.new PlaybackTimer(dur * 10 / d.speed, 17);
            d.playbackTimer.start();
            // Scrolls only when the row is outside the visible range.
            if (d.currentItem.scoreRank < d.listView.getFirstVisiblePosition() || d.currentItem.scoreRank > d.listView.getLastVisiblePosition()) {
                d.listView.requestFocusFromTouch();
                d.listView.setSelection(d.currentItem.scoreRank);//滚动到播放项目。
            }
            d.playButton.setText("暂停");
        }
    }


    /**
     * A tap starts a fresh count of repeats at the tapped row, whose position equals its
     * scoreRank.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            playedRepeats = 0;
            playItem(DtTextPaper.this,position);
        }
    }
    /**
     * Compares canonical paths, so ".." and symlinks are resolved first; the separator suffix
     * means a directory "/x/mp3" does not accept "/x/mp3b/a", and the directory itself is not
     * accepted. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Maps an adapter position to a child of the ListView, which holds only visible rows: with
     * first visible 5, position 7 is child 2, and an off-screen position gives null.
     */
    public View getChildViewAt(ListView listView, int position) {
        if (listView == null) return null;
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        // 计算目标子视图的索引
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            // 根据位置返回对应的子视图
            return listView.getChildAt(position - firstVisiblePosition);
        } else return null;// 目标子视图在屏幕之外
    }
    /**
     * Shows the current order of items, reusing row views through a holder stored in the view's
     * tag.
     */
    public class TextItemAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public ArrayList<Score> items;
        public class ItemViewHolder {
            public ImageView playIcon;
            public TextView englishText,phoneticText,chineseText;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // 如果convertView为null, 则需要inflate一个新的item布局
            // 否则的话, 说明我们可以复用之前已经存在的item布局
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dttext, parent, false);
                // 对holder进行初始化
                holder = new ItemViewHolder();
                holder.playIcon = convertView.findViewById(R.id.ivclickplay);
                holder.englishText = convertView.findViewById(R.id.tvShowen);
                holder.phoneticText=convertView.findViewById(R.id.tvPhonetic);
                holder.chineseText=convertView.findViewById(R.id.tvTxtcn);
                // 将ViewHolder设置为tag
                convertView.setTag(holder);
            } else {
                // 从tag中重新获取ViewHolder
                holder = (ItemViewHolder) convertView.getTag();
            }
            Score item = items.get(position);
            // The highlight follows currentItem by rank, so recycled views don't keep a stale
            // background.
            convertView.setBackgroundResource((currentItem != null && item.scoreRank == currentItem.scoreRank)? R.drawable.shape_textview_p:R.drawable.shape_textview);
            holder.englishText.setText(item.scoreNote);
            // The phonetic line is always hidden in this list.
            holder.phoneticText.setVisibility(View.GONE);
            holder.chineseText.setText(item.scoreText);
            if(item.passed)holder.playIcon.setVisibility(View.VISIBLE);
            else holder.playIcon.setVisibility(View.GONE);
            return convertView;
        }

        public TextItemAdapter(Context context, ArrayList<Score> list) {
            items=list;
            this.inflater=LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, which after showList equal each item's scoreRank.
            return position;
        }


    }

    /**
     * Handles the reply to request 114: rebuilds the unit's segment list from the JSON rows,
     * queues missing audio downloads and updates the loading popup.
     */
    @Override
    public void onDataReceived(int num,String data,JSONArray json, String info, byte[] image){
        if(num==114){
            // Counts are reset for this response before any downloads are queued.
            pendingCount=0;
            loadedCount=0;
            loadProgress.setProgress(0);
            // With a null array the list is left as it was; both counts stay 0, so the popup is
            // closed below.
            if(json!=null){
                // Replaces any earlier list for the unit.
                unitInfo.m_dttextlist=new ArrayList<>();
                for(int i=0;i<json.length();i++){
                    JSONArray item=json.optJSONArray(i);
                    item.optInt(0,0);
                    // Row layout: index 1 is the upper line of text, 2 the lower line, 3 the audio
                    // file name, 4 the download source, 5 and 6 the start and end in seconds.
                    String itemNote=item.optString(1,"");
                    String itemText=item.optString(2,"");
                    String itemLabel=item.optString(3,"");
                    String text=item.optString(4,"");
                    String score1=item.optString(5,"0");
                    String score2=item.optString(6,"0");
                    Score score=new Score();
                    score.scoreNote=itemNote;
                    score.scoreText=itemText;
                    score.scoreLabel=itemLabel;
                    // Start and end default to "0"; an end of 0 makes playItem play to the clip's
                    // end.
                    score.maxScore=Double.parseDouble(score1);
                    score.scoreValue=Double.parseDouble(score2);
                    unitInfo.m_dttextlist.add(score);
                    // A download starts only when a source of more than 2 characters is given, the
                    // file is not already present or queued, and the target stays inside audioDir.
                    if(text.length()>2&&!queuedFiles.contains(itemLabel)&&isInsideDir(audioDir, audioDir +itemLabel)){
                        String saved =audioDir +itemLabel;
                        ++pendingCount;
                        // Each task gets the source and the target path and runs on
                        // WordUploadTask.THREAD_POOL; the label is then queued so a label repeated
                        // in the same reply is fetched once.
                        new FileDownloadTask(new TextPaperProgressListener(this))
                                .executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{text,saved});
                        queuedFiles.add(itemLabel);
                    }
                }
                // The list is shown as soon as all rows are parsed, before any download has
                // finished.
                showList();
            }
            // The bar's max is the number of downloads started, so loadedCount is measured against
            // it.
            loadProgress.setMax(pendingCount);
            // With nothing pending (0 >= 0) the popup closes now; when downloads were started, it
            // stays open here.
            if(loadedCount>=pendingCount&&popupWindow!=null){
                popupWindow.dismiss();
                popupWindow=null;
            }
        }
    }

}
