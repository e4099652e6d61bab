/*
 * Runs an online word-dictation screen. It loads a unit's word list, either already in memory or
 * from a server request, and downloads missing audio into a per-book folder. It then plays each
 * word a set number of times with a pause between plays, and the user spells the word on an
 * on-screen letter keypad. onViewCreated restores saved settings, binds the views and wires the
 * listeners; onDataReceived fills unit.m_dtwordlist and queues downloads, and populateWordList
 * builds the adapter from it. playWord starts a word together with a PlaybackTimer, whose onFinish
 * chooses to repeat, advance, loop or stop, and posts the next playWord through the handler.
 * currentItem, repeatCounter, timer and handler are shared by all these paths, so stopPlayback and
 * playWord clear the timer and pending posts before changing them.
 */
package com.nordetor.mjxgnyyqsb.columns.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import book.model.Reader;
import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 单词在线听写 Fragment：
 * - 展示 UI 控件，支持顺序/乱序播放、循环、速度调节等功能
 * - 管理单词列表、英文字母输入面板、播放控制
 */
public class DtWordOnline extends ImagePreviewFragment {
    // 可变状态字段
    public Reader currentItem;                  // 当前正在播放的单词
    /**
     * Names of audio files already present under audioBasePath. onDataReceived adds each name as
     * soon as its download is queued, so the same file is not requested twice even when several
     * words in one response share it.
     */
    public List<String> loadedAudio;            // 已预加载的音频文件名列表
    /**
     * Set once in onViewCreated from MainApp.filesDir and the current book index, ending in
     * "/mp3/"; file names are appended to it directly, so it has to keep that trailing slash.
     */
    public String audioBasePath;                // 本地音频文件根路径
    /**
     * Read once when the fragment is constructed; when it is null, onViewCreated returns before
     * binding anything, so the view fields below stay null.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.selectedUnit; // 当前单元信息

    public WordAdapter wordAdapter;             // 列表适配器
    public SeekBar intervalSeekBar;             // 读音间隔 SeekBar
    public TextView intervalText;               // 显示当前间隔秒数
    public SeekBar repeatSeekBar;               // 重复次数 SeekBar
    public TextView repeatText;                 // 显示当前重复次数
    public Switch orderSwitch;                  // 乱序开关
    public Switch loopSwitch;                   // 循环开关
    public SeekBar speedSeekBar;                // 语速 SeekBar
    public TextView speedText;                  // 显示当前语速描述
    public ListView wordList;                   // 单词列表控件
    public Button actionButton;                 // 播放/暂停 按钮
    public ProgressBar progressBar;             // 下载进度条
    public TextView wordText;                   // 显示当前单词占位与输入
    public LinearLayout letterContainer;        // 字母按钮容器

    public MediaPlayer mediaPlayer;             // 本地音频播放器
    /**
     * Non-null only while a word's play window is running; playWord creates it, and onFinish,
     * stopPlayback and onDestroy set it back to null, which onFinish checks so it can return
     * early.
     */
    public PlaybackTimer timer;                 // 播放总时长计时器

    /**
     * A new Handler is created for each delayed step (the next play after the interval, or the
     * next word 800 ms after a correct answer); only the latest is held, and its pending posts are
     * removed before any new playback and on destroy.
     */
    public Handler handler;                     // 用于延迟播放下一个词

    public boolean showOriginal = false;        // 是否显示原文
    /**
     * pendingCount rises when cacheAudio queues a download and loadedCount when one reports back;
     * the loading popup closes once loadedCount reaches pendingCount, which is also the progress
     * bar's maximum.
     */
    public int pendingCount, loadedCount;       // 待下载音频总数 / 已完成下载数
    public int interval;                        // 播放间隔秒数
    public int repeatTimes;                     // 每词重复次数
    /**
     * Counts finished plays of the current word; PlaybackTimer.onFinish advances once it reaches
     * repeatTimes. Its parity also picks the file in playWord: even counts use readerName, odd
     * counts use readerDate when that is not empty.
     */
    public int repeatCounter;                   // 当前已重复次数
    public boolean shuffle;                     // 是否乱序播放
    public boolean loopEnabled;                 // 是否循环播放
    /**
     * The seek bar stores progress + 3 here, so 10 is normal 1.0x and the playback rate is speed /
     * 10; the timer window is the clip length scaled by 10 / speed.
     */
    public int speed;                           // 语速（以 0.1 倍为单位）
    /**
     * One "_ " pair per letter of the current word, e.g. "_ _ _ " for three letters; typing
     * replaces the underscore and keeps the space, so letter i always sits at index i * 2.
     */
    public String underscorePattern;            // 默认下划线占位字符串


    /**
     * 释放界面资源：
     * - 标记已销毁
     * - 若弹窗存在则关闭，取消计时器并释放 mediaPlayer
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // The timer and the handler are cleared before the player is released, because both can
        // reach playWord, which uses mediaPlayer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // A released player cannot be reused; nulling it makes playWord and stopPlayback
            // return early for any late call.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 创建界面布局：加载 fragment_dtwordonline.xml
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "DTWordOnline";

        return inflater.inflate(R.layout.fragment_dtwordonline, container, false);
    }

    /**
     * 界面创建完成后执行：
     * 1. 绑定控件并初始化状态
     * 2. 从 SharedPreferences 读取用户上次设置
     * 3. 加载单词列表或请求单词数据
     * 4. 设置控件监听器（SeekBar、Switch、按钮等）
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a selected unit the method returns before super.onViewCreated and before any
        // view is bound, so no listener is installed and the fields stay null.
        if (unit == null) {
            return;
        }

        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText("听写助手", "单词在线听写");

        // Records a summary line under a key built from "ItemStudied" and
        // activity.drawerLayoutRef, in the same "YSMJFiles" preferences that hold the dictation
        // settings.
        SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        editor.putString("ItemStudied" + activity.drawerLayoutRef, "您听写了 " + unit.unitname + "的单词。");
        editor.apply();

        // 初始化已缓存的音频文件列表
        loadedAudio = ApiUtil.listFileNames((audioBasePath = ViewUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/mp3/")));

        // ---------------- 1. 绑定控件 ----------------
        TextView titleView    = rootView.findViewById(R.id.tvTitle);
        intervalText          = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar       = rootView.findViewById(R.id.sbInterval);
        repeatText            = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar         = rootView.findViewById(R.id.sbRepeat);
        orderSwitch           = rootView.findViewById(R.id.swOrder);
        loopSwitch            = rootView.findViewById(R.id.swLoop);
        speedSeekBar          = rootView.findViewById(R.id.sbSpeed);
        speedText             = rootView.findViewById(R.id.tvSpeed);
        wordList              = rootView.findViewById(R.id.lvWordlist);
        actionButton          = rootView.findViewById(R.id.btAction);
        Button showButton     = rootView.findViewById(R.id.btSpy);
        wordText              = rootView.findViewById(R.id.tvWorden);
        letterContainer       = rootView.findViewById(R.id.llLetters);
        Button clearButton    = rootView.findViewById(R.id.btClear);
        Button deleteButton   = rootView.findViewById(R.id.btDel);
        Button okButton       = rootView.findViewById(R.id.btOK);

        // ControlTouchListener switches on these exact labels, so changing a label here means
        // changing its case string as well.
        clearButton.setText("清空");    // 清空输入框
        okButton.setText("确定");       // 确认输入
        deleteButton.setText("删除");   // 删除最后一个输入字符

        // ---------------- 2. 从 SharedPreferences 读取上次保存的设置 ----------------
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // Defaults when nothing is saved: 6 seconds between plays, 3 plays per word, list order,
        // no looping, speed 10 (1.0x). The keys match the ones the listeners below write.
        interval       = prefs.getInt("DTWordOnlineInterval", 6);
        repeatTimes    = prefs.getInt("DTWordOnlineRepeat", 3);
        shuffle        = prefs.getBoolean("DTWordOnlineDisturb", false);
        loopEnabled    = prefs.getBoolean("DTWordOnlineLoop", false);
        speed          = prefs.getInt("DTWordOnlineSpeed", 10);

        // 初始化控件显示
        intervalSeekBar.setMax(8); // 8 秒
        // The interval seek bar's progress is the interval in seconds directly, 0 to 8.
        intervalSeekBar.setProgress(interval);
        intervalText.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", interval));

        repeatSeekBar.setMax(4); // 最多 5 次（0~4）
        // The repeat bar stores the count minus one, so progress 0..4 means 1..5 plays; a saved
        // repeatTimes of 3 shows as progress 2.
        repeatSeekBar.setProgress(repeatTimes - 1);
        repeatText.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatTimes));

        // These values are set before the listeners are attached further down, so restoring them
        // does not play a click or write back to preferences.
        orderSwitch.setChecked(shuffle);
        loopSwitch.setChecked(loopEnabled);

        // The speed bar's progress is speed minus 3, so the default 10 sits at progress 7 and the
        // bar cannot give a speed below 3.
        speedSeekBar.setProgress(speed - 3);
        String ypText = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
        // Label bands: below 6 very slow, 6 to 7 slower, 8 to 9 slightly slow, exactly 10 normal,
        // 11 to 12 slightly fast, 13 to 15 faster, 16 and up very fast. Example: speed 12 gives
        // "语速：1.2 稍快".
        if (speed < 6) {
            ypText += " 很慢";
        } else if (speed < 8) {
            ypText += " 较慢";
        } else if (speed < 10) {
            ypText += " 稍慢";
        } else if (speed == 10) {
            ypText += " 正常";
        } else if (speed < 13) {
            ypText += " 稍快";
        } else if (speed < 16) {
            ypText += " 较快";
        } else {
            ypText += " 很快";
        }
        speedText.setText(ypText);

        // ---------------- 3. 加载单词数据或显示加载进度弹窗 ----------------
        if (unit.m_dtwordlist != null && unit.m_dtwordlist.size() > 0) {
            // Words already held by the unit are reused with no server call and no popup, so no
            // downloads are started for them here.
            populateWordList(); // 已有数据直接填充列表
        } else {
            // 弹出加载进度弹窗
            popupWindow = new PopupWindow();
            // The popup shows download progress; onDataReceived closes it when nothing needs
            // downloading, the cacheAudio callback when the last file arrives, and onDestroy
            // otherwise.
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            View contentView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            progressBar = contentView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(contentView);
            // Once the popup is up, a WordUploadTask asks for operation 33 with the unit id; its
            // answer returns through onDataReceived with the same op code.
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);

            // 启动异步任务请求单词数据
            new WordUploadTask(activity).requestDictationWords(String.valueOf(33), String.valueOf(unit._id));
        }

        // ---------------- 4. 初始化播放状态、界面文字 ----------------
        repeatCounter = 0;
        // Title, the "开始" button text and repeatCounter 0 together form the idle state that the
        // action button checks.
        titleView.setText(String.format(Locale.getDefault(), "听写 %s", unit.unitname));
        actionButton.setText("开始");

        // 设置“语速” SeekBar 和显示文本
        speedSeekBar.setProgress(speed - 3);
        // Rebuilds the speed label from the same speed value with the same bands as above.
        String yyText = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
        if (speed < 6) {
            yyText += " 很慢";
        } else if (speed < 8) {
            yyText += " 较慢";
        } else if (speed < 10) {
            yyText += " 稍慢";
        } else if (speed == 10) {
            yyText += " 正常";
        } else if (speed < 13) {
            yyText += " 稍快";
        } else if (speed < 16) {
            yyText += " 较快";
        } else {
            yyText += " 很快";
        }
        speedText.setText(yyText);

        // ---------------- 5. 初始化 MediaPlayer 及播放完成回调 ----------------
        mediaPlayer = new MediaPlayer();
        // Completion only clears the row's playing flag; moving to the next play is driven by
        // PlaybackTimer, not by this callback. While paused the flag is left alone.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isPaused) {
                    return;
                }

                // 播放完成后移除列表项上的播放图标
                if (currentItem != null) {
                    currentItem.readerAutoPlay = false;
                    wordAdapter.notifyDataSetChanged(); // 刷新列表
                }
            }
        });

        // An error also clears currentItem, so the next PlaybackTimer.onFinish returns early and
        // the run stops instead of advancing.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (currentItem != null) {
                    currentItem.readerAutoPlay = false;
                    currentItem = null;
                    wordAdapter.notifyDataSetChanged();
                }
                // Returning false reports the error as unhandled, so MediaPlayer then calls the
                // completion listener above, which finds currentItem null and does nothing.
                return false;
            }
        });

        // ---------------- 6. 设置各控件的监听器 ----------------
        // 6.1 “开始”/“暂停” 按钮
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own text is the play state: "开始" means idle, anything else means
                // playing. Starting resets the repeat count and resumes at the current word's
                // position, or at position 0 when none is set.
                if (actionButton.getText().toString().equals("开始")) {
                    repeatCounter = 0;
                    // 播放当前或第一个项
                    playWord(DtWordOnline.this, currentItem != null ? currentItem.readerZoom : 0, true);
                } else {
                    // Stopping keeps currentItem, so the next "开始" plays the same word again
                    // rather than the first one.
                    stopPlayback(DtWordOnline.this);
                }
            }
        });

        // 6.2 “播放间隔” SeekBar
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The comparison skips the click sound and the preferences write when the bar
                // reports the value already held; a new interval takes effect at the next timer
                // finish.
                if (DtWordOnline.this.interval != progress) {
                    activity.playClickSound();
                    intervalText.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", progress));
                    DtWordOnline.this.interval = progress;

                    SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    editor.putInt("DTWordOnlineInterval", interval);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 6.3 “重复次数” SeekBar
        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns the 0..4 progress back into 1..5 plays before comparing with repeatTimes.
                progress++;
                if (progress != DtWordOnline.this.repeatTimes) {
                    activity.playClickSound();
                    repeatText.setText(String.format(Locale.CHINESE, "重复次数：%d次", progress));
                    DtWordOnline.this.repeatTimes = progress;

                    SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    editor.putInt("DTWordOnlineRepeat", repeatTimes);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 6.4 “循环” 开关
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Looping is read only when the last row finishes its plays, so switching it
                // during a run changes the current pass.
                if (DtWordOnline.this.loopEnabled != isChecked) {
                    activity.playClickSound();
                    DtWordOnline.this.loopEnabled = isChecked;

                    SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    editor.putBoolean("DTWordOnlineLoop", loopEnabled);
                    editor.apply();
                }
            }
        });

        // 6.5 “乱序” 开关
        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (DtWordOnline.this.shuffle != isChecked) {
                    activity.playClickSound();
                    // Playback stops first because populateWordList renumbers every row's
                    // readerZoom and drops currentItem, which a running timer would otherwise
                    // still use.
                    stopPlayback(DtWordOnline.this); // 停止当前播放
                    DtWordOnline.this.shuffle = isChecked;
                    // 保存到 SharedPreferences
                    SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    editor.putBoolean("DTWordOnlineDisturb", shuffle);
                    editor.apply();
                    populateWordList(); // 重新填充列表（乱序时打乱顺序）
                }
            }
        });
        // 6.6 “语速” SeekBar
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This listener saves on every change without comparing first; the new rate is
                // applied the next time playWord starts a clip.
                speed = progress + 3;
                String yyText1 = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
                if (speed < 6) {
                    yyText1 += " 很慢";
                } else if (speed < 8) {
                    yyText1 += " 较慢";
                } else if (speed < 10) {
                    yyText1 += " 稍慢";
                } else if (speed == 10) {
                    yyText1 += " 正常";
                } else if (speed < 13) {
                    yyText1 += " 稍快";
                } else if (speed < 16) {
                    yyText1 += " 较快";
                } else {
                    yyText1 += " 很快";
                }
                speedText.setText(yyText1);
                // 保存到 SharedPreferences
                SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                editor.putInt("DTWordOnlineSpeed", speed);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 6.7 “看原文” / “关原文” 按钮
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text holds the toggle state; showOriginal decides in
                // WordAdapter.getView whether each row also shows readerMode.
                if (showButton.getText().toString().equals("看原文")) {
                    showButton.setText("关原文");
                    showOriginal = true;
                } else {
                    showButton.setText("看原文");
                    showOriginal = false;
                }
                if (wordAdapter != null) {
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });

        // 6.8 底部控制按钮（清空、删除、确定）
        ControlTouchListener touchListener = new ControlTouchListener();
        // One listener serves all three buttons and tells them apart by their text.
        clearButton.setOnTouchListener(touchListener);
        deleteButton.setOnTouchListener(touchListener);
        okButton.setOnTouchListener(touchListener);
    }

    /**
     * 判断给定的 position 是否在 ListView 可见区域内，若在则返回对应的子 View
     */
    public View getVisibleChildView(ListView listView, int position) {
        if (listView == null) {
            return null;
        }

        int firstVisibleItem = listView.getFirstVisiblePosition();
        int lastVisibleItem = listView.getLastVisiblePosition();

        if (position >= firstVisibleItem && position <= lastVisibleItem) {
            // 计算 position 在可视区域中的索引
            int childIndex = position - firstVisibleItem;
            // Children are indexed from the first visible row, so with rows 10 to 15 on screen,
            // position 12 is child 2; off-screen rows have no view and give null, and the adapter
            // then redraws them from the Reader flags.
            return listView.getChildAt(childIndex);
        }

        return null;
    }

    /**
     * 使用后台任务下载并缓存音频文件
     *
     * @param url      文件地址
     * @param filename 保存到本地的文件路径
     */
    public final void cacheAudio(String url, String filename) {
        // Counted before the task starts, so the total is complete when onDataReceived sets the
        // progress maximum after queueing every file.
        pendingCount++; // 增加待下载数量

        new FileDownloadTask(new FileDownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResult(String result) {
                // Each result advances the bar by one; the popup closes on the call that brings
                // loadedCount up to pendingCount.
                loadedCount++; // 下载完成，已加载数增加
                progressBar.setProgress(loadedCount);

                // 检查是否全部下载完成
                if (loadedCount >= pendingCount) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
            }
        }).executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{url, filename});
    }

    /**
     * 填充单词列表：
     * - 根据当前单元的 m_wordtype 筛选单词
     * - 可选择是否乱序（disturb）
     */
    public final void populateWordList() {
        // 生成过滤与排序后的单词列表
        if (unit.m_dtwordlist != null && unit.m_dtwordlist.size() > 0) {
            // A filtered, renumbered copy; unit.m_dtwordlist itself keeps its own order.
            ArrayList<Reader> filteredList = new ArrayList<>();

            for (Reader r : unit.m_dtwordlist) {
                // A word is kept when its readerPage matches a bit set in unit.m_wordtype: page 0
                // needs bit 1, page 1 bit 2, page 3 bit 4, page 5 bit 8. Example: m_wordtype 5
                // keeps pages 0 and 3 only, and any other page value never passes.
                if ((r.readerPage == 0 && (unit.m_wordtype & 1) > 0) ||
                        (r.readerPage == 1 && (unit.m_wordtype & 2) > 0) ||
                        (r.readerPage == 3 && (unit.m_wordtype & 4) > 0) ||
                        (r.readerPage == 5 && (unit.m_wordtype & 8) > 0)) {
                    filteredList.add(r);
                }
            }

            if (filteredList.size() > 0) {
                // The old current word may be missing from the new list or get a new position, so
                // it is cleared before the readerZoom values are rewritten.
                if (currentItem != null) {
                    currentItem.readerAutoPlay = false;
                    currentItem = null;
                }

                // Only this copy is shuffled, so each rebuild with shuffle on gives a fresh order.
                if (shuffle) {
                    Collections.shuffle(filteredList);
                }

                for (int j = 0; j < filteredList.size(); j++) {
                    // readerZoom becomes the row position in the adapter; playWord,
                    // getVisibleChildView, the item click and the timer all treat it as that
                    // position, so it is rewritten whenever the list is rebuilt.
                    filteredList.get(j).readerZoom = j;
                    filteredList.get(j).readerAutoPlay = false;
                }

                wordAdapter = new WordAdapter(getContext(), filteredList);
                wordList.setAdapter(wordAdapter);
                // The click position goes straight to playWord and equals readerZoom because of
                // the numbering above.
                wordList.setOnItemClickListener(new ItemClickListener());
            } else {
                Toast.makeText(getContext(), "没有符合的单词。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ListView 列表项点击监听
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // A tapped word starts with a fresh repeat count and a fresh input panel.
            repeatCounter = 0;
            playWord(DtWordOnline.this, position, true);
        }
    }

    /**
     * 接收异步任务返回的数据：
     * - 处理“获取单元单词列表”回调
     * - 解析 JSON 并保存到 unit.m_dtwordlist
     * - 同时开始下载缺少的音频
     *
     */
    @Override
    public void onDataReceived(int op, String message, JSONArray jsonResponse, String filename, byte[] fileData) {
        // Only op 33, the word-list request sent from onViewCreated, is handled; any other op is
        // ignored.
        if (op == 33) { // 单元单词接口
            // The counters are reset so the popup check below counts only the downloads this
            // response queues.
            pendingCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);

            // A null response still reaches the end of the method: both counters are 0, and 0 >= 0
            // closes the popup.
            if (jsonResponse != null) {
                // 清空旧数据
                unit.m_dtwordlist = new ArrayList<>();

                // 解析每一项：字段顺序：[mode, key, token, name, id, date, url, type]
                for (int i = 0; i < jsonResponse.length(); i++) {
                    // Each entry is itself an array read by position; absent positions become
                    // empty strings, or 0 for the page number, and that page number later decides
                    // in populateWordList whether the word is listed.
                    JSONArray jsonObject = jsonResponse.optJSONArray(i);
                    String field0 = jsonObject.optString(0, "");
                    String field1 = jsonObject.optString(1, "");
                    String field2 = jsonObject.optString(2, "");
                    String field3 = jsonObject.optString(3, "");
                    String field4 = jsonObject.optString(4, "");
                    String field5 = jsonObject.optString(5, "");
                    String field6 = jsonObject.optString(6, "");
                    int field7     = jsonObject.optInt(7, 0);

                    Reader reader = new Reader();
                    reader.readerMode = field0;
                    reader.readerKey = field1;
                    reader.readerToken = field2;
                    reader.readerName = field3;
                    reader.readerId = field4;
                    reader.readerDate = field5;
                    reader.readerUrl = field6;
                    reader.readerPage = field7;

                    unit.m_dtwordlist.add(reader);

                    // 缓存第一个音频文件
                    if (field4.length() > 2 && !loadedAudio.contains(field3) && isInAudioDir(field3)) {
                        // Position 4 is the download address for the file named at position 3
                        // (readerName, the first-play audio). It is fetched only when the address
                        // is longer than two characters, the name is not yet known, and the name
                        // resolves inside audioBasePath.
                        cacheAudio(field4, audioBasePath + field3);
                        // Marking the name at once stops a later entry that names the same file
                        // from queueing it again.
                        loadedAudio.add(field3);
                    }
                    // 缓存第二个音频文件
                    if (field6.length() > 2 && !loadedAudio.contains(field5) && isInAudioDir(field5)) {
                        // Position 6 downloads the file named at position 5 (readerDate, used on
                        // odd-numbered repeats), under the same three checks.
                        cacheAudio(field6, audioBasePath + field5);
                        loadedAudio.add(field5);
                    }
                }

                // 填充列表 UI
                populateWordList();
            }

            // The maximum is only known here, after every download has been queued.
            progressBar.setMax(pendingCount);
            // Closes the popup when nothing was queued or every download has already reported
            // back; otherwise the cacheAudio callback closes it.
            if (loadedCount >= pendingCount && popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * 判断文件名拼接后的路径是否位于本地音频目录之内
     */
    private boolean isInAudioDir(String name) {
        try {
            // Both paths are made canonical so that "..", symbolic links and repeated separators
            // are resolved before the comparison.
            File base = new File(audioBasePath).getCanonicalFile();
            File target = new File(audioBasePath + name).getCanonicalFile();
            // The prefix must include the separator, so a name resolving to the folder itself or
            // to a sibling folder whose name starts the same way is rejected; an IOException while
            // resolving also counts as outside.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 计时器，用于控制当前词播放完毕后等待 interval 秒再播放下一个
     */
    public class PlaybackTimer extends CountDownTimer {
        /**
         * playWord passes the scaled clip length as the total and a 17 ms tick; only onFinish does
         * any work.
         */
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 每 tick 不需要额外处理
        }

        @Override
        public void onFinish() {
            // A paused fragment neither advances nor clears the timer.
            if (isPaused) {
                return;
            }

            // The field is null once stopPlayback or playWord has cancelled this run, so a finish
            // for a replaced timer does nothing.
            if (timer == null) {
                return;
            }

            // Cleared before any new post, so a later stopPlayback does not cancel a timer that
            // has already finished.
            timer = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            if (activity.isFinishing() || isPaused) {
                return;
            }

            if (mediaPlayer == null) {
                return;
            }

            // If the clip is still playing when the window ends, it is paused so the next play
            // starts from a stopped player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            if (currentItem == null) {
                return;
            }

            int nextIndex = -1;
            boolean playNext = true;

            // 重复播放逻辑
            repeatCounter++;
            // repeatCounter counts finished plays. With repeatTimes 3 the word plays with counter
            // 0, 1 and 2; the third finish makes it 3, resets it to 0 and moves on.
            if (repeatCounter >= repeatTimes) {
                // 播放次数达到设定值，重置计数器，移除当前播放图标
                repeatCounter = 0;

                currentItem.readerAutoPlay = false;
                // A visible row's icon is hidden directly; the cleared readerAutoPlay flag covers
                // the row if it is drawn again later.
                View visibleView = getVisibleChildView(wordList, currentItem.readerZoom);
                if (visibleView != null) {
                    visibleView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }

                // 判断是否是最后一项
                if (currentItem.readerZoom >= wordAdapter.items.size() - 1) {
                    // 如果是最后一项且 loopEnabled 为 true，则循环回到第一项
                    nextIndex = (loopEnabled ? 0 : -1);
                } else {
                    // 否则播放下一项
                    nextIndex = currentItem.readerZoom + 1;
                }
                playNext = true;
            } else {
                // 播放次数未达到设定值，重复播放当前项
                nextIndex = currentItem.readerZoom;
                // A repeat passes reset false, so the letters already typed and the keypad stay as
                // they are.
                playNext = false;
            }

            // nextIndex -1 means the last row finished without looping. Otherwise the next play
            // waits interval seconds, and an interval of 0 posts it immediately.
            if (nextIndex >= 0) {
                // A fresh Handler replaces the old one, whose posts were removed above.
                handler = new Handler();
                int finalNextIndex = nextIndex;
                boolean finalPlayNext = playNext;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playWord(DtWordOnline.this, finalNextIndex, finalPlayNext);
                    }
                }, interval * 1000);
            } else {
                // 停止播放，重置状态
                View visibleView = getVisibleChildView(wordList, currentItem.readerZoom);
                // End of the run: the last row loses its highlight and icon, currentItem is
                // cleared and the button returns to "开始", so the next start begins at position 0.
                if (visibleView != null) {
                    ViewUtils.setBackgroundAndVisibility(visibleView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }

                currentItem.readerAutoPlay = false;
                currentItem = null;
                actionButton.setText("开始");
            }
        }
    }

    /**
     * WordAdapter：自定义 ListView 的数据适配器
     */
    public class WordAdapter extends BaseAdapter {
        /**
         * The same list whose readerZoom values equal the positions; playWord and PlaybackTimer
         * index into it directly.
         */
        public ArrayList<Reader> items;
        public LayoutInflater inflater;

        public WordAdapter(Context context, ArrayList<Reader> values) {
            items = values;
            inflater = LayoutInflater.from(context);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WordViewHolder holder;
            View view;

            // Holder pattern: a recycled row keeps its child lookups in the tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_dtonline, parent, false);
                holder = new WordViewHolder();
                holder.playIcon    = view.findViewById(R.id.ivclickplay);
                holder.wordLabel   = view.findViewById(R.id.tvShowen);
                holder.translationText = view.findViewById(R.id.tvTxtcn);
                view.setTag(holder);
            } else {
                view   = convertView;
                holder = (WordViewHolder) view.getTag();
            }

            Reader item = items.get(position);
            // Background, translation and icon are set on every call from currentItem and the
            // Reader flags, because a recycled view may still show another row's state set
            // directly by playWord.
            view.setBackgroundResource(
                    currentItem != null && item.readerZoom == currentItem.readerZoom
                            ? R.drawable.shape_textview_p
                            : R.drawable.shape_textview
            );

            holder.wordLabel.setText(item.readerKey);

            // Shows readerMode, the spelling the "确定" check compares against, only while
            // showOriginal is on.
            if (showOriginal) {
                holder.translationText.setText(item.readerMode);
                holder.translationText.setVisibility(View.VISIBLE);
            } else {
                holder.translationText.setVisibility(View.GONE);
            }

            if (item.readerAutoPlay) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }

            return view;
        }

        public class WordViewHolder {
            public ImageView   playIcon;
            public TextView    wordLabel;
            public TextView    translationText;
        }
    }

    /**
     * “清空”/“删除”/“确定”按钮的触摸监听：按下时变色，松开时执行对应操作
     */
    public class ControlTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The pressed look is set on DOWN and cleared on UP or CANCEL; the action itself runs
            // only on UP.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                // A cancelled touch restores the background without acting.
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;
                // With no current word there is nothing to check or edit; returning false reports
                // this UP as not consumed.
                if (currentItem == null) {
                    return false;
                }

                String  label  = ((Button) v).getText().toString();
                switch (label) {
                    case "确定": { // 确认输入是否正确
                        activity.playClickSound();
                        // The answer is readerMode, compared with the typed panel letter by
                        // letter, ignoring case.
                        String correctAnswer = currentItem.readerMode;
                        String userInput = wordText.getText().toString();
                        SpannableString spannedInput = new SpannableString(userInput);
                        boolean allCorrect = true;

                        // 遍历英文字母，逐个比较
                        for (int i = 0; i < correctAnswer.length(); i++) {
                            String expectedChar = correctAnswer.substring(i, i + 1);
                            // A blank "_" at a position simply fails to match. Example: answer
                            // "cat" against panel "c a x " gives green, green, red.
                            String userChar = userInput.substring(i * 2, i * 2 + 1); // 每个字母占 2 个字符（含下划线或空格）

                            // Each span covers the letter and the space after it.
                            if (expectedChar.toLowerCase().equals(userChar.toLowerCase())) {
                                // 字符正确：设为绿色
                                spannedInput.setSpan(
                                        new ForegroundColorSpan(Color.GREEN),
                                        i * 2,
                                        i * 2 + 2,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                            } else {
                                // 字符错误：设为红色
                                spannedInput.setSpan(
                                        new ForegroundColorSpan(Color.RED),
                                        i * 2,
                                        i * 2 + 2,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                                allCorrect = false;
                            }
                        }

                        wordText.setText(spannedInput);

                        // Advances only when every letter matched and the word is not the last
                        // row; a correct last word stays on screen.
                        if (allCorrect && wordAdapter != null && wordAdapter.items != null
                                && currentItem.readerZoom < wordAdapter.items.size() - 1) {
                            // 全部正确，自动跳到下一项
                            stopPlayback(DtWordOnline.this); // 停止当前播放
                            // stopPlayback sets the button to "开始", so it is set back to "暂停" to
                            // show playing during the 800 ms wait.
                            actionButton.setText("暂停");

                            // 延迟 800ms 后播放下一个词
                            handler = new Handler();
                            // stopPlayback removed the older posts, so this is the only scheduled
                            // step; currentItem is read when the post runs.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    repeatCounter = 0;
                                    // 播放下一个项
                                    playWord(DtWordOnline.this, currentItem.readerZoom + 1, true);
                                }
                            }, 800);
                        }
                        break;
                    }
                    case "清空": {
                        activity.playClickSound();
                        // Restores the blank pattern built by the last playWord call with reset
                        // true.
                        wordText.setText(underscorePattern); // 恢复默认占位
                        break;
                    }
                    case "删除": {
                        activity.playClickSound();
                        String currentText = wordText.getText().toString();
                        // The first placeholder marks where typing stopped; every pair before it
                        // holds a letter.
                        int firstSpaceIndex = currentText.indexOf("_ ");
                        // Index -1 (panel full) or 0 (nothing typed): the last pair is set back to
                        // "_ ". Example: "c a t " becomes "c a _ ".
                        if (firstSpaceIndex < 2) {
                            // 已填满或尚未输入：将最后一格恢复为占位
                            String newText = currentText.substring(0, currentText.length() - 2) + "_ ";
                            wordText.setText(newText);
                        } else {
                            // 删除最后一个已输入的字符
                            String newText = currentText.substring(0, firstSpaceIndex - 2)
                                    + "_ " + currentText.substring(firstSpaceIndex);
                            // Otherwise the letter just before the first placeholder is blanked.
                            // Example: in "c a _ " the placeholder is at 4, so the result is "c _
                            // _ ".
                            wordText.setText(newText);
                        }
                        break;
                    }
                }
            }
            return true;
        }
    }

    /**
     * 英文字母按钮的触摸反馈监听器（字母键盘）
     * 按下时改变背景，松开或取消时恢复
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;
                String wordReal = wordText.getText().toString();
                // 找到第一个 "_ " 占位下划线的位置，用字母替换
                int firstSpaceIndex = wordReal.indexOf("_ ");
                // Only the underscore at that index is replaced and the space after it kept, so "c
                // _ _ " with "a" becomes "c a _ ". A full panel plays the wrong sound instead.
                if ((firstSpaceIndex > -1)) {
                    activity.playClickSound();
                    String clickedLetter = ((TextView) view).getText().toString();
                    String replaced = wordReal.substring(0, firstSpaceIndex)
                            + clickedLetter
                            + wordReal.substring(firstSpaceIndex + 1);
                    wordText.setText(replaced);
                } else {
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }

    /**
     * 停止播放逻辑：
     * 1. 取消 CountDownTimer
     * 2. 移除 Handler 消息
     * 3. 隐藏当前播放行的播放图标
     * 4. 暂停 MediaPlayer 并重置按钮文本
     *
     * @param self 当前 Fragment 实例
     */
    public static void stopPlayback(DtWordOnline self) {
        // Nothing is stopped once the activity is finishing or the fragment is marked paused. A
        // null player means the view was never set up or has been released.
        if (self.activity.isFinishing() || self.isPaused) {
            return;
        }

        // A null player means the view was never set up or has been released, so there is nothing
        // to stop.
        if (self.mediaPlayer == null) {
            return;
        }

        // The timer and pending posts go first, so neither can start another word after this call.
        if (self.timer != null) {
            self.timer.cancel();
            self.timer = null;
        }
        if (self.handler != null) {
            self.handler.removeCallbacksAndMessages(null);
        }
        // currentItem is kept; only its playing flag and icon are cleared.
        if (self.currentItem != null) {
            self.currentItem.readerAutoPlay = false;
            View viewForVisibility = self.getVisibleChildView(self.wordList, self.currentItem.readerZoom);
            if (viewForVisibility != null) {
                viewForVisibility.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
        }

        if (self.mediaPlayer.isPlaying()) {
            self.mediaPlayer.pause();
        }

        // Returns the button to idle, which the action button reads as a request to start.
        self.actionButton.setText("开始");
    }

    /**
     * 播放指定索引的单词：
     * 1. 停止当前播放与计时
     * 2. 如果需要重置输入面板（reset=true），生成下划线及字母键盘
     * 3. 为目标词项设置选中背景与播放图标
     * 4. 若对应音频已下载则立即播放
     * 5. 启动 CountDownTimer，控制播放完成后的间隔逻辑
     *
     * @param self   当前 Fragment 实例
     * @param toPlay 要播放的单词在 ListView 中的位置索引
     * @param reset  是否重置输入面板中的下划线与字母键盘
     */
    public static void playWord(DtWordOnline self, int toPlay, boolean reset) {
        // A missing adapter or a position outside it leaves the current state untouched.
        if (toPlay < 0
                || self.wordAdapter == null
                || self.wordAdapter.items == null
                || toPlay > self.wordAdapter.items.size() - 1) {
            return;
        }
        Reader targetItem = self.wordAdapter.items.get(toPlay);
        if (targetItem == null) {
            return;
        }
        // With a released player nothing can play, so the state is left as it is.
        if (self.mediaPlayer == null) {
            return;
        }

        // 1. 停止现有播放并取消计时
        if (self.timer != null) {
            // Cancelling first keeps an older timer or post from calling playWord again while this
            // word starts.
            self.timer.cancel();
            self.timer = null;
        }
        if (self.handler != null) {
            self.handler.removeCallbacksAndMessages(null);
        }
        // The previous row loses its highlight and icon before currentItem moves.
        if (self.currentItem != null) {
            View oldVisible = self.getVisibleChildView(self.wordList, self.currentItem.readerZoom);
            if (oldVisible != null) {
                ViewUtils.setBackgroundAndVisibility(oldVisible, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            }
            self.currentItem.readerAutoPlay = false;
        }

        self.currentItem = targetItem;

        // 2. 如果需要重置输入界面
        if (reset) {
            // The keypad is rebuilt from scratch for the new word.
            self.letterContainer.removeAllViews();
            self.underscorePattern = "";
            // An empty readerMode leaves an empty pattern and no keypad.
            int wordLength = self.currentItem.readerMode.length();
            if (wordLength > 0) {
                // 生成下划线序列
                StringBuilder sbInit = new StringBuilder();
                List<String> lettersList = new ArrayList<>();
                // Each distinct character of the word is collected once, case and non-letters as
                // they are, so "Apple" gives A, p, l, e.
                for (int k = 0; k < wordLength; k++) {
                    sbInit.append("_ ");
                    String ch = self.currentItem.readerMode.substring(k, k + 1);
                    if (!lettersList.contains(ch)) {
                        lettersList.add(ch);
                    }
                }
                self.underscorePattern = sbInit.toString();
                int missingLetters = lettersList.size();
                // The keypad gets MainApp.currentBook.dailyGoal extra letters beyond the word's
                // own. Example: "apple" has 4 distinct letters; with dailyGoal 6, needed is 10,
                // which is below 20, so 6 random lowercase letters not yet present are added.
                int needed = missingLetters + MainApp.currentBook.dailyGoal;
                // When needed is not below 26 minus dailyGoal, the whole lowercase alphabet is
                // added instead, so the keypad shows all 26 letters plus any other characters of
                // the word.
                if (needed < 26 - MainApp.currentBook.dailyGoal) {
                    while (lettersList.size() < needed) {
                        char randomChar = (char) ('a' + (int)(Math.random() * 26));
                        String strChar = String.valueOf(randomChar);
                        if (!lettersList.contains(strChar)) {
                            lettersList.add(strChar);
                        }
                    }
                } else {
                    for (int k = 0; k < 26; k++) {
                        String ch = String.valueOf((char) (97 + k));
                        if (!lettersList.contains(ch)) {
                            lettersList.add(ch);
                        }
                    }
                }

                // Shuffled so the word's own letters are not grouped at the start.
                Collections.shuffle(lettersList);

                int buttonSize = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                int btnMargin = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                // Each key takes its 44dp size plus a 1dp margin on both sides.
                int buttonWidth = buttonSize + btnMargin * 2;
                int horizontalPadding = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2;
                // The row width is MainApp.readCount minus 12dp of padding on each side.
                int availableWidth = MainApp.readCount - horizontalPadding;
                int buttonsPerRow = availableWidth / buttonWidth;
                int totalRows = (int)Math.ceil((double) lettersList.size() / buttonsPerRow);
                // Rows are balanced instead of filled greedily: 10 keys with room for 7 per row
                // give 2 rows of 5 rather than 7 and 3.
                int lettersPerLayout = (int)Math.ceil((double) lettersList.size() / totalRows);

                LinearLayout currentLayout = null;
                LetterTouchListener letterTouchListener = self.new LetterTouchListener();
                for (int k = 0; k < lettersList.size(); k++) {
                    // A new row starts every lettersPerLayout keys; k 0 always starts one, so
                    // currentLayout is set before the first addView.
                    if (k % lettersPerLayout == 0) {
                        currentLayout = new LinearLayout(self.activity);
                        LinearLayout.LayoutParams rowParams = ViewUtils.configureLinearLayout(currentLayout, 0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rowParams.gravity = Gravity.CENTER;
                        currentLayout.setLayoutParams(rowParams);
                        self.letterContainer.addView(currentLayout);
                    }
                    TextView letterButton = new TextView(self.activity);
                    letterButton.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                    );
                    btnParams.gravity = Gravity.CENTER;
                    btnParams.setMargins(
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                    );
                    letterButton.setLayoutParams(btnParams);
                    letterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    letterButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    letterButton.setText(lettersList.get(k));
                    letterButton.setTextColor(self.getResources().getColor(R.color.colorLightBlack));
                    letterButton.setBackgroundResource(R.drawable.gradual_blue);
                    // One LetterTouchListener instance serves every key and reads the letter from
                    // the key's own text.
                    letterButton.setOnTouchListener(letterTouchListener);
                    currentLayout.addView(letterButton);
                }
            }
            // Also runs for an empty word, clearing whatever was typed before.
            self.wordText.setText(self.underscorePattern);
        }

        // 3. 给目标行设置选中背景并显示播放图标
        View visibleView = self.getVisibleChildView(self.wordList, self.currentItem.readerZoom);
        // Only a visible row can be changed directly; the readerAutoPlay flag set next lets
        // getView show the icon if the row scrolls into view later.
        if (visibleView != null) {
            ViewUtils.setBackgroundAndVisibility(visibleView, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        }

        self.currentItem.readerAutoPlay = true;

        // 4. 播放本地已下载的音频（奇数次重复时优先使用第二个音频）
        String filename;
        // With repeatTimes 3 and both files present, a word plays readerName, readerDate,
        // readerName.
        if (self.repeatCounter % 2 == 0) {
            filename = self.audioBasePath + targetItem.readerName;
        } else {
            if (!TextUtils.isEmpty(targetItem.readerDate)) {
                filename = self.audioBasePath + targetItem.readerDate;
            } else {
                filename = self.audioBasePath + targetItem.readerName;
            }
        }
        boolean ready = false;
        // Only a file already on disk is played; a missing or unreadable file leaves ready false,
        // but the timer below still runs, so the sequence keeps its timing.
        if (ViewUtils.fileExists(filename)) { // 本地文件存在
            // reset puts the player back in the idle state that setDataSource requires.
            self.mediaPlayer.reset();
            try {
                self.mediaPlayer.setDataSource(filename);
                // prepare is synchronous, so start can follow directly once it returns.
                self.mediaPlayer.prepare();
                ready = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (ready) {
            // Playback speed can only be set on API 23 and up; older devices play at normal speed
            // while the timer still uses the speed factor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The rate is reapplied only when it differs by more than 0.01 from the player's
                // current rate.
                if (Math.abs(self.mediaPlayer.getPlaybackParams().getSpeed() - self.speed / 10.0f) > 0.01) {
                    self.mediaPlayer.setPlaybackParams(
                            self.mediaPlayer.getPlaybackParams().setSpeed(self.speed / 10.0f)
                    );
                }
            }
            self.mediaPlayer.start();
        }

        // 5. 启动计时器，时长为按语速换算后的音频时长，间隔 17ms
        self.timer = self.new PlaybackTimer(self.mediaPlayer.getDuration() * 10 / self.speed, 0x11);
        // The window is getDuration() * 10 / speed milliseconds: a 1500 ms clip at speed 15 gives
        // 1000 ms, after which onFinish handles the repeat or the advance.
        self.timer.start();

        // 6. 若当前项不在可视区域，则将其滚动到可见位置
        if (self.currentItem.readerZoom < self.wordList.getFirstVisiblePosition()
                || self.currentItem.readerZoom > self.wordList.getLastVisiblePosition()) {
            // An off-screen row is scrolled to by making it the selected row;
            // requestFocusFromTouch lets setSelection take effect in touch mode.
            self.wordList.requestFocusFromTouch();
            self.wordList.setSelection(self.currentItem.readerZoom);
        }

        // The button shows "暂停", so the next tap calls stopPlayback.
        self.actionButton.setText("暂停"); // 播放中，按钮文本改为“暂停”
    }
}
