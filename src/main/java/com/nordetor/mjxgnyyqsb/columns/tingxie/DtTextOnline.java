/*
 * Runs online dictation of a textbook unit's sentences, with each sentence played as a time slice
 * of an audio clip. On entry it takes the unit's sentence list, or asks the server for it (request
 * 114) and starts downloading missing clips in onDataReceived. refreshList then builds the list
 * adapter and numbers the items. playItem and PlaybackTimer work as a loop: playItem seeks and
 * starts the clip and arms a timer for the slice length, and the timer's onFinish schedules the
 * next playItem through a Handler. The fields currentItem, repeatCount, timer, handler and player
 * carry that loop's state. The letter tiles and the delete, clear and OK buttons let the user
 * spell the sentence into answerView and check it against the expected text.
 */
package com.nordetor.mjxgnyyqsb.columns.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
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

import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.ui.dictation.OnlineProgressListener;
import book.model.Score;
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
 * Playback settings are read from and written back to the "YSMJFiles" preferences. At most one
 * timer and one handler are live at a time, because every path that starts or stops playback
 * cancels both first.
 */
public class DtTextOnline extends ImagePreviewFragment {
    /**
     * pendingCount counts the clip downloads started by the last server reply. The popup is
     * dismissed straight away in onDataReceived only when loadedCount has already reached that
     * number.
     */
    public int loadedCount;
    public int pendingCount;
    public boolean shuffleEnabled;
    public MediaPlayer player;
    /**
     * Seconds of silence between two plays. The interval seek bar's progress 0..10 maps to 2..12
     * seconds.
     */
    public int readInterval;
    public boolean loop;
    /**
     * Local folder for this book's clips. A clip's path is this prefix plus the item's scoreLabel,
     * so the value must end with a separator.
     */
    public String mediaBaseUrl;
    public ProgressBar loadingBar;
    public TextView intervalLabel;
    public TextListAdapter adapter;
    public SeekBar intervalSeekBar;
    public TextView repeatLabel;
    /**
     * One "_" per character of the current item's scoreNote. The clear button restores the answer
     * to this string.
     */
    public String blankText;
    public PlaybackTimer timer;
    public LinearLayout lettersLayout;
    /**
     * repeatCount counts the plays of the current item that have already finished. repeatTimes
     * (1..5 from the repeat seek bar) is how many plays an item gets before playback moves on.
     */
    public int repeatCount;
    public int repeatTimes;
    public SeekBar repeatSeekBar;
    /**
     * The item being played or last played. Its scoreRank is also its position in the adapter,
     * because refreshList sets the rank to the list index.
     */
    public Score currentItem;
    public Switch orderSwitch;
    public Switch loopSwitch;
    public TextView speedLabel;
    public SeekBar speedSeekBar;
    public ListView listView;
    /**
     * Path last loaded into player. playItem uses it to reuse the prepared source when the same
     * clip is played again.
     */
    public String currentUrl;
    public Button actionButton;
    /**
     * Playback rate in tenths, so 10 is normal speed. The speed seek bar's progress is speed minus
     * 3.
     */
    public int speed;
    public TextView answerView;
    public Handler handler;
    /**
     * Captured once, when the fragment object is created. A null value makes onViewCreated return
     * early, before any view is wired.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.selectedUnit;
    public boolean showOriginal = false;
    /**
     * Clip names that are already present or already requested. It is used to avoid starting a
     * second download for the same file.
     */
    public List<String> usedWords;

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (null != timer) {//如果不为null,则终止计时
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (null != player) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        label = "DTTextOnline";
        return inflater.inflate(R.layout.fragment_dttextonline, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Returning before super.onViewCreated skips the base setup as well as all the wiring
        // below.
        if (unit == null) return;
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText("听写助手", "课文在线听写");

        SharedPreferences.Editor itemTudied = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        // Records a "last studied" message under a key built from activity.drawerLayoutRef.
        itemTudied.putString("ItemStudied" + activity.drawerLayoutRef, "您听写了 " + unit.unitname + "的课文。");
        itemTudied.apply();

        // Folder layout is filesDir/book<curBookIndex>/mp3/, for example filesDir/book3/mp3/ for
        // book index 3.
        mediaBaseUrl = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/mp3/";
        // The names returned for the media folder seed usedWords, so onDataReceived does not
        // download those names again.
        usedWords = ApiUtil.readLines(mediaBaseUrl);
        TextView titleView = rootView.findViewById(R.id.tvTitle);
        intervalLabel = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatLabel = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedLabel = rootView.findViewById(R.id.tvSpeed);
        listView = rootView.findViewById(R.id.lvTextlist);
        actionButton = rootView.findViewById(R.id.btAction);
        Button spyButton = rootView.findViewById(R.id.btSpy);
        answerView = rootView.findViewById(R.id.tvWorden);
        lettersLayout = rootView.findViewById(R.id.llLetters);
        Button clearButton = rootView.findViewById(R.id.btClear);
        Button deleteButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);

        clearButton.setText("清空");
        okButton.setText("确定");
        deleteButton.setText("删除");

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // Defaults are used when nothing is saved yet: an 8 s interval, 3 repeats, sequential
        // order, no looping, and speed 10.
        readInterval = prefs.getInt("DTTextOnlineInterval", 8);
        repeatTimes = prefs.getInt("DTTextOnlineRepeat", 3);
        shuffleEnabled = prefs.getBoolean("DTTextOnlineDisturb", false);
        loop = prefs.getBoolean("DTTextOnlineLoop", false);
        speed = prefs.getInt("DTTextOnlineSpeed", 10);

        intervalSeekBar.setMax(10);
        // The seek bars use zero-based ranges. For example, an interval of 8 sets progress 6 and a
        // repeat of 3 sets progress 2.
        intervalSeekBar.setProgress(readInterval - 2);
        intervalLabel.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", readInterval));
        repeatSeekBar.setMax(4);
        repeatSeekBar.setProgress(repeatTimes - 1);
        repeatLabel.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatTimes));
        orderSwitch.setChecked(shuffleEnabled);
        loopSwitch.setChecked(loop);
        speedSeekBar.setProgress(speed - 3);
        // Speed is shown as a rate with a word band added. For example, speed 12 gives "语速：1.2
        // 稍快", 10 is "正常", and 16 or more is "很快".
        String newText = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
        if (speed < 6) newText = newText + " 很慢";
        else if (speed < 8) newText = newText + " 较慢";
        else if (speed < 10) newText = newText + " 稍慢";
        else if (speed == 10) newText = newText + " 正常";
        else if (speed < 13) newText = newText + " 稍快";
        else if (speed < 16) newText = newText + " 较快";
        else {
            newText = newText + " 很快";
        }
        speedLabel.setText(newText);
        // A cached list is shown at once. Otherwise a loading popup covers the screen and the list
        // is built later, when onDataReceived handles the server reply.
        if (unit.m_dttextlist!=null && unit.m_dttextlist.size()>0) refreshList();
        else
        {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            @SuppressLint("InflateParams") View popupView = View.inflate(requireContext(), R.layout.popwindow_loading, null);

            loadingBar = popupView.findViewById(R.id.pbLoading);
            loadingBar.setProgress(0);

            popupWindow.setContentView(popupView);

            // 显示PopupWindow
            View rootView = getActivity().getWindow().getDecorView();
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            //向服务器请求所有课文列表
            WordUploadTask task = new WordUploadTask(activity);
            // The code 114 sent here is the module number that onDataReceived matches the reply
            // against.
            task.requestDictationText(String.valueOf(114));

        }
        repeatCount = 0;
        titleView.setText(String.format(Locale.getDefault(), "听写 %s", unit.unitname));
        actionButton.setText("播放");

        speedSeekBar.setProgress(speed - 3);
        newText = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
        if (speed < 6) newText = newText + " 很慢";
        else if (speed < 8) newText = newText + " 较慢";
        else if (speed < 10) newText = newText + " 稍慢";
        else if (speed == 10) newText = newText + " 正常";
        else if (speed < 13) newText = newText + " 稍快";
        else if (speed < 16) newText = newText + " 较快";
        else {
            newText = newText + " 很快";
        }
        speedLabel.setText(newText);
        // A single MediaPlayer serves the whole screen. playItem resets it only when the clip path
        // changes.
        player = new MediaPlayer();
        player.setOnCompletionListener(mp -> {
            // At the natural end of a clip the row's play icon is hidden, unless playback is
            // paused. The timer, not this callback, decides what plays next.
            if (isPaused) return;
            if (null != currentItem) {
                currentItem.passed = false;
                adapter.notifyDataSetChanged();
            }
        });
        // On a player error the current item is dropped, so the OK button has nothing to check
        // against. Returning false lets the platform also call the completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            if (null != currentItem) {
                currentItem.passed = false;
                currentItem = null;
                adapter.notifyDataSetChanged();
            }
            return false;
        });
        actionButton.setOnClickListener(v -> {
            // The button text acts as the play/pause state. Play restarts the current item from
            // its first repeat, or starts item 0 when no item is current.
            if (actionButton.getText().toString().equals("播放")) {
                repeatCount = 0;
                playItem(currentItem == null ? 0 : currentItem.scoreRank, true);
            } else pausePlayback();
        });
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The guard skips the click sound and the preference write when the mapped value
                // is unchanged. The value is progress + 2, so progress 6 gives 8 seconds.
                if (readInterval != progress + 2) {
                    activity.playClickSound();
                    String newText = String.format(Locale.CHINESE, "读音间隔：%d秒", progress + 2);
                    intervalLabel.setText(newText);
                    readInterval = progress + 2;
                    SharedPreferences.Editor prefs = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    prefs.putInt("DTTextOnlineInterval", readInterval);
                    prefs.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is progress + 1, so the five positions give 1..5 plays per item.
                if (repeatTimes != progress + 1) {
                    activity.playClickSound();
                    String newText = String.format(Locale.CHINESE, "重复次数：%d次", progress + 1);
                    repeatLabel.setText(newText);
                    repeatTimes = progress + 1;
                    SharedPreferences.Editor prefs = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    prefs.putInt("DTTextOnlineRepeat", repeatTimes);
                    prefs.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        loopSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (loop != isChecked) {
                activity.playClickSound();
                loop = isChecked;
                SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                editor.putBoolean("DTTextOnlineLoop", loop);
                editor.apply();
            }
        });

        orderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (shuffleEnabled != isChecked) {
                activity.playClickSound();
                // Playback is paused before the list is rebuilt, because refreshList renumbers
                // every item and clears currentItem.
                pausePlayback();
                shuffleEnabled = isChecked;
                SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                editor.putBoolean("DTTextOnlineDisturb", shuffleEnabled);
                editor.apply();
                refreshList();
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This listener has no "unchanged" guard, so every progress event rewrites the
                // label and the saved speed. A new speed takes effect at the next playItem call.
                speed = progress + 3;
                String newText = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
                if (speed < 6) newText = newText + " 很慢";
                else if (speed < 8) newText = newText + " 较慢";
                else if (speed < 10) newText = newText + " 稍慢";
                else if (speed == 10) newText = newText + " 正常";
                else if (speed < 13) newText = newText + " 稍快";
                else if (speed < 16) newText = newText + " 较快";
                else {
                    newText = newText + " 很快";
                }
                speedLabel.setText(newText);
                SharedPreferences.Editor prefs = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                prefs.putInt("DTTextOnlineSpeed", speed);
                prefs.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        spyButton.setOnClickListener(v -> {
            // Toggles whether each row shows its scoreNote. Refreshing the adapter redraws the
            // visible rows with the new setting.
            if (spyButton.getText().toString().equals("看原文")) {
                spyButton.setText("关原文");
                showOriginal = true;
            } else {
                spyButton.setText("看原文");
                showOriginal = false;
            }
            if (adapter != null) adapter.notifyDataSetChanged();
        });
        // One shared listener serves all three buttons and tells them apart by their text.
        ButtonTouchListener buttonListener = new ButtonTouchListener();
        clearButton.setOnTouchListener(buttonListener);
        deleteButton.setOnTouchListener(buttonListener);
        okButton.setOnTouchListener(buttonListener);
    }

    @Override
    public void onDataReceived(int module, String query, JSONArray result, String formatedText, byte[] bytes) {
        if (module == 114) {
            pendingCount = 0;
            loadedCount = 0;
            loadingBar.setProgress(0);
            if (null != result) {
                // The unit's list is replaced with a fresh one, so a repeated reply does not
                // append duplicates.
                unit.m_dttextlist = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    JSONArray entry = result.optJSONArray(i);
                    entry.optInt(0, 0);
                    String sNote = entry.optString(1, "");//英文
                    String sText = entry.optString(2, "");
                    String sLabel = entry.optString(3, "");//文件名
                    String suffix = entry.optString(4, "");
                    String saveAt = entry.optString(5, "0");//开始
                    String question = entry.optString(6, "0");//终止
                    Score item = new Score();
                    // Line breaks become spaces and runs of spaces are collapsed. For example,
                    // "a\r\nb   c" becomes "a b c", which keeps the blank count equal to the
                    // visible characters.
                    item.scoreNote = sNote.trim().replace("\r\n", " ").replace("\n", " ").replace("   ", " ").replace("   ", " ").replace("  ", " ");
                    item.scoreText = sText;
                    item.scoreLabel = sLabel;
                    // maxScore holds the slice start and scoreValue the slice end, both in
                    // seconds. A non-numeric string throws NumberFormatException here.
                    item.maxScore = Double.parseDouble(saveAt);
                    item.scoreValue = Double.parseDouble(question);
                    unit.m_dttextlist.add(item);
                    // No download is started when the source column is 2 characters or shorter,
                    // when the name is already known, or when the name would resolve outside the
                    // media folder.
                    if (suffix.length() <= 2 || usedWords.contains(sLabel) || !isInsideMediaDir(sLabel)) continue;
                    String url = mediaBaseUrl + sLabel;
                    pendingCount++;
                    OnlineProgressListener listener = new OnlineProgressListener(this);
                    FileDownloadTask task = new FileDownloadTask(listener);
                    // Downloads run on WordUploadTask's pool. The name is added to usedWords right
                    // away, so a later row with the same file name is not fetched twice.
                    task.executeOnExecutor(WordUploadTask.THREAD_POOL, suffix, url);
                    usedWords.add(sLabel);
                }
                refreshList();
            }
            loadingBar.setMax(pendingCount);
            // loadedCount was zeroed above, so the popup closes here only if no download was
            // started (pendingCount is 0) or every started download was already counted.
            if (loadedCount >= pendingCount) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    /**
     * Resolves both paths canonically, so names such as "../x" or symlinks that lead outside the
     * folder are rejected. Any IOException is treated as outside.
     */
    private boolean isInsideMediaDir(String name) {
        try {
            File base = new File(mediaBaseUrl).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The added separator makes a sibling folder such as "mp3x" fail the prefix test for
            // "mp3". It also rejects a name that resolves to the folder itself.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the unit's list in the current order setting. Shuffling works on a copy of the list,
     * so the unit's own order is kept.
     */
    public final void refreshList() {
        if (unit.m_dttextlist != null && unit.m_dttextlist.size() > 0) {
            if (currentItem != null) {
                currentItem.passed = false;
                currentItem = null;
            }
            ArrayList<Score> textList = new ArrayList<>(unit.m_dttextlist);
            if (shuffleEnabled) Collections.shuffle(textList);
            for (int j = 0; j < textList.size(); j++) {
                // The rank written into each shared Score object is its list index. playItem,
                // getItemView and the adapter all rely on rank being equal to position.
                textList.get(j).scoreRank = j;
                textList.get(j).passed = false;
            }
            adapter = new TextListAdapter(requireContext(), textList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ItemClickListener());
        } else {
            Toast.makeText(requireContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("SetTextI18n")
    public void playItem(int position, boolean first) {
        if (position < 0) return;
        if (adapter == null || adapter.items == null) return;
        if (position > adapter.items.size() - 1) return;
        Score current = adapter.items.get(position);
        if (current == null || player == null) return;
        // The pending timer and delayed call are cancelled first, so an old schedule cannot fire a
        // second advance.
        if (timer != null) {
            timer.cancel();//取消计时
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Un-highlights the previous row only if it is on screen. Rows off screen get their look
        // from the adapter's getView when they scroll in.
        if (null != currentItem) {
            View last_row_view = getItemView(listView, currentItem.scoreRank);
            if (last_row_view != null)
                ViewUtils.setBackgroundAndVisibility(last_row_view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            currentItem.passed = false;
        }
        currentItem = current;
        if (first) {
            lettersLayout.removeAllViews();
            blankText = "";
            int length = currentItem.scoreNote.length();
            if (length > 0) {
                StringBuilder blanks = new StringBuilder();
                ArrayList<String> charList = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    blanks.append("_");
                    String word = currentItem.scoreNote.substring(i, i + 1);
                    if (!charList.contains(word)) {
                        charList.add(word);
                    }
                }
                blankText = blanks.toString();
                //补充字母砖块
                int totalBricks = charList.size() + MainApp.currentBook.dailyGoal;
                if (totalBricks < 26 - MainApp.currentBook.dailyGoal) {
                    while (charList.size() < totalBricks) {
                        char c_code = (char) (Math.random() * 26 + 'a');
                        String c_word = String.valueOf(c_code);
                        if (!charList.contains(c_word)) charList.add(c_word);
                    }
                } else {
                    //超过最大数量，按字母表顺序添加
                    for (int i = 0; i < 26; i++) {
                        char c_code = (char) ('a' + i);
                        String c_word = String.valueOf(c_code);
                        if (!charList.contains(c_word)) charList.add(c_word);
                    }
                }
                // Shuffling mixes the answer's characters in with the extra letters, so the tile
                // order does not spell the word.
                Collections.shuffle(charList);//乱序
                int letterWidth = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                int textPadding = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                int letterItemWidth = letterWidth + textPadding;//每个砖块所需宽度+两侧的margin
                int outPadding = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2;
                int screenWidth = MainApp.readCount - outPadding;//屏幕宽度-留出的外边距
                int letterItemCount = screenWidth / letterItemWidth;//平均每行可摆砖块个数
                // The rows are balanced instead of filling the first row up. For example, 10 tiles
                // with room for 7 per row gives 2 rows and ceil(10/2) = 5 tiles per row, rather
                // than rows of 7 and 3.
                int lineCount = (int) Math.ceil((double) charList.size() / letterItemCount);//最后可拆分出的行数
                int blocksInLine = (int) Math.ceil((double) charList.size() / lineCount);//平均每行可摆砖块个数
                LinearLayout line = null;
                LetterTouchListener letterTouchListener=new LetterTouchListener();
                for (int i = 0; i < charList.size(); i++) {
                    // A new horizontal row is started every blocksInLine tiles, beginning with the
                    // first tile.
                    if (i % blocksInLine == 0) {
                        line = new LinearLayout(activity);
                        LinearLayout.LayoutParams layoutParams = ViewUtils.configureLinearLayout(line, LinearLayout.HORIZONTAL, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        line.setLayoutParams(layoutParams);
                        lettersLayout.addView(line);
                    }
                    TextView textView = new TextView(activity);
                    textView.setGravity(Gravity.CENTER);
                    int width = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                    int height = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                    LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(width, height);
                    margins.gravity = Gravity.CENTER;
                    int margin = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    margins.setMargins(margin, margin, margin, margin);
                    textView.setLayoutParams(margins);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    textView.setText(charList.get(i));
                    textView.setTextColor(this.getResources().getColor(R.color.colorLightBlack));
                    textView.setBackgroundResource(R.drawable.gradual_blue);
                    textView.setOnTouchListener(letterTouchListener);
                    line.addView(textView);
                }
            }
            // Shows the blanks. If scoreNote is empty, this clears the answer and no tiles are
            // built.
            answerView.setText(blankText);
        }
        View cur_row_view = getItemView(listView, currentItem.scoreRank);
        if (cur_row_view != null)
            ViewUtils.setBackgroundAndVisibility(cur_row_view, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        currentItem.passed = true;
        // The clip path is always built from the folder and the label, even when the file was
        // never downloaded. isValidUrl below decides whether a load is tried.
        String filePath = mediaBaseUrl + current.scoreLabel;
        boolean success = true;
        // The same clip played again reuses the prepared player and only seeks. currentUrl is
        // cleared when prepare() fails, so it names the last path that loaded.
        if (!filePath.equals(currentUrl)) {//判断路径是否改变,改变则重新加载
            if (ViewUtils.isValidUrl(filePath)) {
                player.reset();
                try {
                    // Set before prepare() and cleared if it fails, so currentUrl names the last
                    // path that loaded.
                    currentUrl = filePath;
                    player.setDataSource(filePath);
                    player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    currentUrl = null;
                    success = false;
                }
            } else {
                success = false;
            }
        }
        if (success) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Playback rate control needs API 23. The parameters are rewritten only when the
                // current rate differs from speed/10 by more than 0.01. On older devices, clips
                // play at normal rate while the timer is still scaled by speed.
                if (Math.abs(player.getPlaybackParams().getSpeed() - (speed / 10.0f)) > 0.01) {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed / 10.0f));
                }
            }
            // Every play, including repeats, starts at the slice start. For example, maxScore 3.5
            // seeks to 3500 ms.
            player.seekTo((int) (current.maxScore * 1000));
            player.start();
        }
        long elapse;
        // The slice length runs from start to end time. When there is no end time (0 or less), it
        // runs to the end of the clip. For example, 3.5 s to 7.0 s gives 3500 ms.
        if (current.scoreValue > 0.001)
            elapse = (int) ((current.scoreValue - current.maxScore) * 1000);
        else elapse = player.getDuration() - (int) (current.maxScore * 1000);
        // The length is scaled to the playback rate. For example, 3500 ms at speed 12 lasts 3500 *
        // 10 / 12 = 2916 ms of real time. At speed 5 it lasts 7000 ms.
        elapse = elapse * 10 / speed;
        timer = new PlaybackTimer(elapse, 17);
        timer.start();
        // The list is scrolled only when the item's row is off screen.
        if (current.scoreRank >= listView.getFirstVisiblePosition() && current.scoreRank <= listView.getLastVisiblePosition())
            ;
        else {
            listView.requestFocusFromTouch();
            listView.setSelection(current.scoreRank);
        }
        actionButton.setText("暂停");
    }

    /**
     * Stops the playback loop but keeps currentItem, so the play button restarts that same item
     * from its first repeat.
     */
    public void pausePlayback() {
        if (activity.isFinishing()) return;
        if (isPaused) return;
        if (null == player) return;
        if (null != timer) {//如果不为null,则终止计时
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (null != currentItem) {
            currentItem.passed = false;
            View cur_row_view = getItemView(listView, currentItem.scoreRank);
            if (cur_row_view != null)
                cur_row_view.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
        }
        if (player.isPlaying()) player.pause();
        actionButton.setText("播放");
    }

    /**
     * Returns the row view for a list position, or null when that position is not on screen,
     * because only visible rows exist as children.
     */
    public View getItemView(ListView listView, int targetPosition) {
        if (listView == null) return null;
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (targetPosition >= firstVisiblePosition && targetPosition <= lastVisiblePosition) {
            // Child indices count from the first visible row. For example, with position 5 first
            // on screen, position 7 is child 2.
            int childIndex = targetPosition - firstVisiblePosition;
            return listView.getChildAt(childIndex);
        }
        return null;
    }

    /**
     * Counts down one scaled slice. onTick has no work, so only onFinish matters.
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
            if (isPaused) return;
            // A timer whose field has already been cleared is ignored, so it cannot trigger a
            // second advance.
            if (timer == null) return;
            timer = null;
            if (null != handler) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (activity.isFinishing()) return;
            if (isPaused) return;
            if (null == player) return;
            if (player.isPlaying()) player.pause();
            if (null == currentItem) return;
            int rank;
            boolean destPlay = false;
            // Each item plays repeatTimes times. With 3 repeats, the plays run with counts 0, 1
            // and 2, and after the third play 2 + 1 >= 3, so playback moves to the next item.
            if (repeatCount + 1 >= repeatTimes) {//达到最大播放次数
                repeatCount = 0;//重置
                currentItem.passed = false;
                View cur_row_view = getItemView(listView, currentItem.scoreRank);
                if (cur_row_view != null)
                    cur_row_view.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                // After the last item, playback wraps to item 0 when looping is on. Otherwise rank
                // -1 ends playback.
                if (currentItem.scoreRank >= adapter.items.size() - 1) {//课文尾部
                    if (loop) rank = 0;
                    else rank = -1;
                } else rank = currentItem.scoreRank + 1;
                destPlay = true;
            } else {
                repeatCount++;
                rank = currentItem.scoreRank;
            }
            if (rank >= 0) {
                handler = new Handler();
                int finalRank = rank;
                boolean finalDestPlay = destPlay;
                // The next play waits readInterval seconds, so with an 8 s interval it starts 8000
                // ms after the slice ends. The new item gets fresh tiles, while a repeat keeps the
                // typed answer.
                handler.postDelayed(() -> playItem(finalRank, finalDestPlay), readInterval * 1000);
            } else {
                // End of list without looping: the row is un-highlighted, the current item is
                // dropped and the button returns to play.
                View cur_row_view = getItemView(listView, currentItem.scoreRank);
                if (cur_row_view != null) {
                    ViewUtils.setBackgroundAndVisibility(cur_row_view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }
                currentItem.passed = false;
                currentItem = null;
                actionButton.setText("播放");
            }
        }
    }

    /**
     * Adapter over the list order built by refreshList. Position, item id and scoreRank are the
     * same number.
     */
    public class TextListAdapter extends BaseAdapter {

        public ArrayList<Score> items;
        public LayoutInflater inflater;

        public TextListAdapter(Context context, ArrayList<Score> entries) {
            this.items = entries;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dtonline, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.playIcon = convertView.findViewById(R.id.ivclickplay);
                viewHolder.englishText = convertView.findViewById(R.id.tvShowen);
                viewHolder.chineseText = convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Score entry = items.get(i);
            // Every bind resets the highlight, so a recycled row cannot keep the highlight of the
            // item it showed before.
            convertView.setBackgroundResource((currentItem != null && entry.scoreRank == currentItem.scoreRank) ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            viewHolder.englishText.setText(entry.scoreText);
            if (showOriginal) {
                viewHolder.chineseText.setText(entry.scoreNote);
                viewHolder.chineseText.setVisibility(View.VISIBLE);
            } else viewHolder.chineseText.setVisibility(View.GONE);
            // passed marks the item that is playing, and it controls the play icon.
            if (entry.passed) viewHolder.playIcon.setVisibility(View.VISIBLE);
            else viewHolder.playIcon.setVisibility(View.GONE);
            return convertView;
        }

        public class ViewHolder {
            public ImageView playIcon;
            public TextView englishText;
            public TextView chineseText;
        }
    }

    /**
     * Tapping a row plays it as a fresh item with its repeat count reset.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            repeatCount = 0;
            playItem(position, true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public class LetterTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;
                String newWord = answerView.getText().toString();
                // A tile fills the leftmost blank. For example, "c__" and tile "a" give "ca_".
                // When no blank is left, the wrong sound plays and the answer is unchanged.
                int offset = newWord.indexOf("_");
                if (offset > -1) {
                    activity.playClickSound();
                    String oldWord = ((TextView)view).getText().toString();
                    newWord = newWord.substring(0, offset) + oldWord + newWord.substring(offset + 1);
                    answerView.setText(newWord);
                } else {
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public class ButtonTouchListener implements View.OnTouchListener {

        @SuppressLint("SetTextI18n")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;
                String sel = ((Button) view).getText().toString();
                String newWord;
                int offset;
                switch (sel) {
                    case "删除":
                        activity.playClickSound();
                        newWord = answerView.getText().toString();
                        // nothing to delete before a sentence has been played
                        if (newWord.isEmpty()) break;
                        // Delete clears the character just before the first blank. For example,
                        // "ca__" becomes "c___". With no blank (or a blank only at the start), the
                        // last character is turned into a blank, so "cat" becomes "ca_".
                        offset = newWord.indexOf("_");
                        if (offset < 1) {
                            newWord = newWord.substring(0, newWord.length() - 1) + "_";
                        } else {
                            newWord = newWord.substring(0, offset - 1) + "_" + newWord.substring(offset);
                        }
                        answerView.setText(newWord);
                        break;
                    case "清空":
                        activity.playClickSound();
                        // Clear restores the blanks of the current item, or the empty string if
                        // none was played since the tiles were last built.
                        newWord = blankText;
                        answerView.setText(newWord);
                        break;
                    case "确定":
                        activity.playClickSound();
                        // nothing to check once playback has ended or failed
                        if (currentItem == null) break;
                        String sOK = currentItem.scoreNote;
                        String sAnswer = answerView.getText().toString();
                        SpannableString coloredString = new SpannableString(sAnswer);
                        // Colours each character green when it matches the expected text ignoring
                        // case, and red otherwise. For example, "Cbt" against "cat" is green, red,
                        // green. The loop runs over the answer's length, which matches scoreNote's
                        // length when it was built from blankText.
                        for (int i = 0; i < sAnswer.length(); i++) {
                            String c1 = sOK.substring(i, i + 1);
                            String c2 = sAnswer.substring(i, i + 1);
                            coloredString.setSpan((c1.toLowerCase().equals(c2.toLowerCase())) ? new ForegroundColorSpan(0xFF00FF00) : new ForegroundColorSpan(0xFFFF0000), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        answerView.setText(coloredString);
                        break;
                }
            }
            return true;
        }
    }
}
