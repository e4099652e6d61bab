/*
 * Runs a dictation screen for the selected unit: it lists the unit's words, plays each word's
 * audio file from the book's mp3 folder, and steps through the list on a timer. The settings for
 * gap, repeats, order, looping and speed are read from the "YSMJFiles" preferences and written
 * back to them. When the unit has no word list yet, it requests one with protocol 33 and shows a
 * progress popup. onDataReceived then stores the rows, queues the audio downloads and builds the
 * list. Playback is a chain: playWord starts the audio and a PlayTimer, and the timer's onFinish
 * posts the next playWord through handler after the gap; stopPlayback or a new playWord cancels
 * both.
 */
package com.nordetor.mjxgnyyqsb.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import book.model.Reader;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

/**
 * Uses activity, rootView, popupWindow, isPaused, destroyed and label without declaring them, so
 * they come from ImagePreviewFragment.
 */
public class DtWordPaper extends ImagePreviewFragment {
    /**
     * Folder holding the word audio, ending in a separator; every playback and download path is
     * this plus a file name.
     */
    public String audioDir;
    public WordAdapter adapter;
    public ListView wordList;
    public Button actionButton;
    public MediaPlayer mediaPlayer;
    /**
     * Row now playing or last played; its readerZoom is its list position, and null means playback
     * starts from the top.
     */
    public Reader currentWord;
    /**
     * Read once when the fragment is built; onViewCreated does nothing when it is null.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.selectedUnit;
    /**
     * Timer for the current play; stopPlayback and playWord null it so that a stale onFinish
     * returns early.
     */
    public PlayTimer playTimer;
    /**
     * Holds the delayed call to the next playWord, created fresh in each onFinish; clearing its
     * messages drops a pending step.
     */
    public Handler handler;
    public TextView intervalText;
    public SeekBar intervalSeek;
    public TextView repeatText;
    public SeekBar repeatSeek;
    public TextView speedText;
    public SeekBar speedSeek;
    public Switch orderSwitch;
    public Switch loopSwitch;
    /**
     * Gap between plays in seconds, 0 to 8 from the seek bar.
     */
    public int interval;
    /**
     * Plays per word, 1 to 5; the seek bar shows it less one.
     */
    public int repeatCount;
    public boolean randomOrder;
    public boolean loopEnabled;
    /**
     * Playback rate in tenths, so 10 is normal speed; the seek bar shows it less three.
     */
    public int speed;
    public ProgressBar loadingBar;
    /**
     * Count of downloads started for this load, compared against loadedCount to decide when the
     * popup closes.
     */
    public int totalCount;
    public int loadedCount;
    /**
     * File names already present or queued, checked so that a file shared by several rows
     * downloads once.
     */
    public List<String> queuedWords;
    /**
     * Plays already done for currentWord; even values use readerName, odd values use readerDate.
     */
    public int repeatIndex;

    /**
     * Maps an adapter position to its on-screen row, or null when the row is scrolled off. For
     * example, with first visible 10 and position 12, the result is child 2.
     */
    public View getViewAtPosition(ListView listView, int position) {
        if (listView == null) return null;

        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        if (position < firstVisible || position > lastVisible) return null;

        int index = position - firstVisible;
        return listView.getChildAt(index);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets the inherited label before the view exists.
        label = "DTWordPaper";
        return inflater.inflate(R.layout.fragment_dtwordpaper, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Skipped before super, so with no selected unit none of the views below are bound and no
        // listeners are set.
        if (unit == null) return;

        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText("听写助手", "单词纸质听写");

        SharedPreferences.Editor sp = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        // Stored under the Home tile's slot, which Home shows as that tile's study line.
        sp.putString("ItemStudied" + activity.drawerLayoutRef, "您听写了 " + unit.unitname + "的单词。");
        sp.apply();

        // For example, with book index 2 this gives filesDir + "/book2/mp3/".
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/mp3/";
        // Seeds the names treated as already present, so onDataReceived does not download them
        // again.
        queuedWords = ApiUtil.buildQueue(audioDir);

        TextView titleText = rootView.findViewById(R.id.tvTitle);
        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalSeek = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeek = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeek = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        wordList = rootView.findViewById(R.id.lvWordlist);
        actionButton = rootView.findViewById(R.id.btAction);

        /* config */
        Context settingsContext = activity.getApplicationContext();
        SharedPreferences prefs = settingsContext.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);

        // The defaults apply on first use: no gap, three plays, list order, no loop, normal speed.
        interval = prefs.getInt("DTWordInterval", 0);
        repeatCount = prefs.getInt("DTWordRepeat", 3);
        randomOrder = prefs.getBoolean("DTWordDisturb", false);
        loopEnabled = prefs.getBoolean("DTWordLoop", false);
        speed = prefs.getInt("DTWordSpeed", 10);

        intervalSeek.setMax(8);
        intervalSeek.setProgress(interval);
        intervalText.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", interval));

        repeatSeek.setMax(4);
        // The bar runs 0 to 4, so the default repeat of 3 puts it at 2.
        repeatSeek.setProgress(repeatCount - 1);
        repeatText.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));

        orderSwitch.setChecked(randomOrder);
        loopSwitch.setChecked(loopEnabled);

        // The bar's max is left unset here; speed is its progress plus 3, so progress 7 is speed
        // 10.
        speedSeek.setProgress(speed - 3);
        String speedStr = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
        // Labels follow these bands: below 6, 6–7, 8–9, exactly 10, 11–12, 13–15, then 16 and up.
        // For example, speed 12 shows "语速：1.2 稍快".
        if (speed < 6)
            speedStr += " 很慢";
        else if (speed < 8)
            speedStr += " 较慢";
        else if (speed < 10)
            speedStr += " 稍慢";
        else if (speed == 10)
            speedStr += " 正常";
        else if (speed < 13)
            speedStr += " 稍快";
        else if (speed < 16)
            speedStr += " 较快";
        else
            speedStr += " 很快";

        speedText.setText(speedStr);
        /* config end */

        if (unit.m_dtwordlist != null && unit.m_dtwordlist.size() > 0) {
            // Rows already held in memory are reused, with no request and no popup.
            refreshWordList();
        } else {
            // The popup stays up until onDataReceived finds every queued download done.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View loadingView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            loadingBar = loadingView.findViewById(R.id.pbLoading);
            loadingBar.setProgress(0);
            popupWindow.setContentView(loadingView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            WordUploadTask task = new WordUploadTask(activity);
            // The 33 here must match the protoId that onDataReceived checks.
            task.requestDictationWords(String.valueOf(33), String.valueOf(unit._id));
        }

        repeatIndex = 0;

        titleText.setText(String.format(Locale.getDefault(), "听写 %s", unit.unitname));
        actionButton.setText("播放");

        // Sets the bar and label again with the same rule as above, after the list is set up.
        speedSeek.setProgress(speed - 3);
        String tempStr = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
        if (speed < 6)
            tempStr += " 很慢";
        else if (speed < 8)
            tempStr += " 较慢";
        else if (speed < 10)
            tempStr += " 稍慢";
        else if (speed == 10)
            tempStr += " 正常";
        else if (speed < 13)
            tempStr += " 稍快";
        else if (speed < 16)
            tempStr += " 较快";
        else
            tempStr += " 很快";

        speedText.setText(tempStr);

        // One player serves the whole screen; playWord resets it for each file, and onDestroy
        // releases it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Moving to the next step is left to PlayTimer; this only clears the row's play
                // icon flag and redraws.
                if (isPaused)
                    return;

                if (currentWord != null) {
                    currentWord.readerAutoPlay = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (currentWord != null) {
                    currentWord.readerAutoPlay = false;
                    adapter.notifyDataSetChanged();
                }

                // Returning false makes MediaPlayer also call the completion listener. That
                // listener only clears the same row's play flag again.
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text holds the state: "播放" starts and "暂停" stops.
                if (actionButton.getText().toString().equals("播放")) {
                    repeatIndex = 0;
                    // Restarts from the row last played, or from row 0 when nothing has played,
                    // with the repeat count reset.
                    playWord(currentWord != null ? currentWord.readerZoom : 0);
                } else {
                    stopPlayback();
                }
            }
        });

        intervalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                // Acts only on a real change, so a change to the same value makes no sound and no
                // write.
                if (interval != value) {
                    activity.playClickSound();

                    String intervalStr = String.format(Locale.CHINESE, "读音间隔：%d秒", value);
                    intervalText.setText(intervalStr);
                    interval = value;

                    SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    editor.putInt("DTWordInterval", interval);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        repeatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Turns the 0–4 bar value into a 1–5 repeat count.
                i += 1;
                if (i != repeatCount) {
                    activity.playClickSound();

                    String repeatStr = String.format(Locale.CHINESE, "重复次数：%d次", i);
                    repeatText.setText(repeatStr);
                    repeatCount = i;

                    SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    editor.putInt("DTWordRepeat", repeatCount);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (loopEnabled != b) {
                    activity.playClickSound();

                    loopEnabled = b;
                    SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    editor.putBoolean("DTWordLoop", loopEnabled);
                    editor.apply();
                }
            }
        });
        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (randomOrder != b) {
                    activity.playClickSound();

                    // Playback stops first, because refreshWordList clears currentWord and
                    // renumbers every row.
                    stopPlayback();

                    randomOrder = b;

                    SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                    editor.putBoolean("DTWordDisturb", randomOrder);
                    editor.apply();

                    // Rebuilds the list in the new order, shuffled or as stored.
                    refreshWordList();
                }
            }
        });
        speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Unlike the other bars, this writes the value on every change, with no check for
                // an unchanged one.
                speed = i + 3;

                String value = String.format(Locale.CHINESE, "语速：%.1f", speed / 10.0);
                if (speed < 6)
                    value += " 很慢";
                else if (speed < 8)
                    value += " 较慢";
                else if (speed < 10)
                    value += " 稍慢";
                else if (speed == 10)
                    value += " 正常";
                else if (speed < 13)
                    value += " 稍快";
                else if (speed < 16)
                    value += " 较快";
                else
                    value += " 很快";

                speedText.setText(value);

                SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
                editor.putInt("DTWordSpeed", speed);
                editor.apply();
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
     * Plays one audio file for the row at index and arms the timer that decides the next step.
     * Out-of-range indexes, a missing adapter and a released player are ignored.
     */
    public void playWord(int index) {
        if (index < 0 || adapter == null || adapter.items == null) return;
        if (index > adapter.items.size() - 1) return;

        final Reader word = adapter.items.get(index);

        if (word == null || mediaPlayer == null) return;

        // Cancels any pending timer or delayed step, so that only one chain runs at a time.
        if (playTimer != null) { playTimer.cancel(); playTimer = null; }
        if (handler != null) handler.removeCallbacksAndMessages(null);

        // Removes the highlight from the previous row; the row may be off screen, and then only
        // its flag is cleared.
        if (currentWord != null) {
            View curView = getViewAtPosition(wordList, currentWord.readerZoom);
            if (curView != null) {
                ViewUtils.setBackgroundAndVisibility(curView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            }

            currentWord.readerAutoPlay = false;
        }

        currentWord = word;
        View curView = getViewAtPosition(wordList, currentWord.readerZoom);
        if (curView != null) {
            ViewUtils.setBackgroundAndVisibility(curView, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        }

        currentWord.readerAutoPlay = true;

        boolean isReady = true;

        // With repeatCount 3, the plays use readerName, then readerDate, then readerName. A row
        // with no readerDate uses readerName every time.
        String path = audioDir;
        if (repeatIndex % 2 == 0) path += currentWord.readerName;
        else {
            if (!TextUtils.isEmpty(word.readerDate))
                path += currentWord.readerDate;
            else path += currentWord.readerName;
        }

        // A missing or unreadable file skips start() but still arms the timer below, so the chain
        // goes on.
        if (ViewUtils.fileExists(path)) {
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                isReady = false;
            }
        } else {
            isReady = false;
        }

        if (isReady) {
            // Playback speed can only be set from API level M; on older devices the audio plays at
            // normal rate.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Calls setPlaybackParams only when the rate differs by more than 0.01.
                if (Math.abs(mediaPlayer.getPlaybackParams().getSpeed() - (float)speed / 10) > 0.01)
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed((float)speed / 10));
            }

            mediaPlayer.start();
        }

        // Scales the wait to the playback rate. For example, a 2000 ms file at speed 15 gives
        // 2000*10/15 = 1333 ms; ticks every 17 ms do nothing.
        playTimer = new PlayTimer((mediaPlayer.getDuration() * 10) / speed, 17);
        playTimer.start();

        // Scrolls only when the row is off screen, so a visible row does not jump.
        if (currentWord.readerZoom < wordList.getFirstVisiblePosition() || currentWord.readerZoom > wordList.getLastVisiblePosition()) {
            wordList.requestFocusFromTouch();
            wordList.setSelection(currentWord.readerZoom);
        }

        actionButton.setText("暂停");
    }

    /**
     * Halts the chain by cancelling the timer and the pending step, hides the current row's icon
     * and pauses the player. currentWord is kept, so "播放" resumes at the same row.
     */
    public void stopPlayback() {
        // Does nothing while the activity is finishing or while isPaused is set, so UI state is
        // left as it is.
        if (activity.isFinishing() || isPaused) return;
        if (mediaPlayer == null) return;

        if (playTimer != null) { playTimer.cancel(); playTimer = null; }
        if (handler != null) handler.removeCallbacksAndMessages(null);

        if (currentWord != null) {
            currentWord.readerAutoPlay = false;

            View curView = getViewAtPosition(wordList, currentWord.readerZoom);
            if (curView != null) {
                View imageView = curView.findViewById(R.id.ivclickplay);
                imageView.setVisibility(View.GONE);
            }
        }

        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        actionButton.setText("播放");
    }

    /**
     * Starts one background download and counts it in totalCount; each result counts in
     * loadedCount and moves the bar. The popup closes when the two meet.
     */
    public final void downloadAudio(String fileUrl, String filePath) {
        totalCount++;

        FileDownloadTask task = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
            @Override
            public void onResult(String result) {
                // Counts every result, whatever its outcome, so a failed download still lets the
                // popup close.
                loadedCount++;
                loadingBar.setProgress(loadedCount);

                if (loadedCount >= totalCount) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });
        // Runs on the shared thread pool of WordUploadTask, with the source and the target path as
        // arguments.
        task.executeOnExecutor(WordUploadTask.THREAD_POOL, fileUrl, filePath);
    }

    /**
     * Builds the adapter from the unit's rows, keeping only the readerPage values enabled in
     * m_wordtype. Each kept row is renumbered with its new position in readerZoom.
     */
    public final void refreshWordList() {
        if (unit.m_dtwordlist != null && unit.m_dtwordlist.size() > 0) {

            List<Reader> tempList = new ArrayList<>();
            for (Reader word : unit.m_dtwordlist) {
                // Each bit enables one page value: 0x01 for 0, 0x02 for 1, 0x04 for 3 and 0x08 for
                // 5. For example, m_wordtype 5 keeps pages 0 and 3; any other page value is always
                // dropped.
                if ((word.readerPage == 0 && (unit.m_wordtype & 0x01) > 0)
                        || (word.readerPage == 1 && (unit.m_wordtype & 0x02) > 0)
                        || (word.readerPage == 3 && (unit.m_wordtype & 0x04) > 0)
                        || (word.readerPage == 5 && (unit.m_wordtype & 0x08) > 0)
                ) tempList.add(word);
            }

            if (tempList.size() > 0) {
                // The old current row is dropped, because its position is about to change.
                if (currentWord != null) {
                    currentWord.readerAutoPlay = false;
                    currentWord = null;
                }

                if (randomOrder) // 随机
                    Collections.shuffle(tempList);
                // After this, readerZoom equals the adapter position, which playWord,
                // getViewAtPosition and ItemClickListener rely on.
                for (int jj = 0; jj < tempList.size(); jj++) {
                    tempList.get(jj).readerZoom = jj;
                    tempList.get(jj).readerAutoPlay = false;
                }

                // tempList is created as an ArrayList above, so the cast holds.
                adapter = new WordAdapter(getActivity(), (ArrayList<Reader>) tempList);
                wordList.setAdapter(adapter);
                wordList.setOnItemClickListener(new ItemClickListener());
            } else {
                // Leaves any earlier adapter in place when the filter keeps no rows.
                Toast.makeText(getActivity(), "没有符合的单词。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDataReceived(int protoId, String queryId, JSONArray readerList, String errMsg, byte[] result) {
        // Only the reply to the protocol-33 request made in onViewCreated is handled; other ids
        // are ignored.
        if (protoId == 33) {
            // The counters are reset before the loop, since downloadAudio adds to them.
            totalCount = loadedCount = 0;
            loadingBar.setProgress(0);

            if (readerList != null) {
                // reader list
                unit.m_dtwordlist = new ArrayList<>();

                // Each entry is an array of eight columns, read by position with empty or zero
                // defaults for missing ones.
                for (int i = 0; i < readerList.length(); i++) {
                    JSONArray item = readerList.optJSONArray(i);

                    Reader reader = new Reader();
                    reader.readerMode = item.optString(0,"");
                    reader.readerKey = item.optString(1,"");
                    reader.readerToken = item.optString(2,"");
                    reader.readerName = item.optString(3,"");
                    reader.readerId = item.optString(4,"");
                    reader.readerDate = item.optString(5,"");    //音频
                    reader.readerUrl = item.optString(6,"");
                    reader.readerPage = item.optInt(7,0);

                    unit.m_dtwordlist.add(reader);

                    // Downloads from the column-4 source into readerName when that source is
                    // longer than two characters, the name is not yet queued and it resolves
                    // inside audioDir.
                    if (reader.readerId.length() > 2 && !queuedWords.contains(reader.readerName) && isInAudioDir(reader.readerName)) {
                        downloadAudio(reader.readerId, audioDir + reader.readerName);
                        queuedWords.add(reader.readerName);
                    }

                    // The same rule applies to the second audio file, taken from column 6 into
                    // readerDate.
                    if (reader.readerUrl.length() > 2 && !queuedWords.contains(reader.readerDate) && isInAudioDir(reader.readerDate)) {
                        downloadAudio(reader.readerUrl, audioDir + reader.readerDate);
                        queuedWords.add(reader.readerDate);
                    }
                }

                refreshWordList();
            }

            // The max is set after every download is queued, so results that arrive first still
            // show against it.
            loadingBar.setMax(totalCount);

            // When no download was queued, both counts are 0 and the popup closes here at once.
            if (loadedCount >= totalCount) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    /**
     * True only when name resolves to a path strictly below audioDir. For example, "a.mp3" passes,
     * while "../x.mp3" or a name that resolves to audioDir itself fails.
     */
    private boolean isInAudioDir(String name) {
        try {
            File base = new File(audioDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stands in for audio completion as the driver of the chain; its length comes from playWord.
     */
    public class PlayTimer extends CountDownTimer {
        public PlayTimer(long millis, long interval) {
            super(millis, interval);
        }

        @Override
        public void onFinish() {
            // A cleared playTimer means this timer was replaced or stopped, so it does nothing.
            if (isPaused || playTimer == null) return;

            playTimer = null;
            if (handler != null) handler.removeCallbacksAndMessages(null);

            if (activity.isFinishing() || isPaused) return;
            if (mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            if (currentWord == null) return;

            int nextIndex = -1;
            // For example, with repeatCount 3: after the first play repeatIndex becomes 1 and the
            // same row plays again. After the third it reaches 3, resets to 0 and the next row
            // follows.
            repeatIndex++;

            if (repeatIndex < repeatCount) {
                nextIndex = currentWord.readerZoom;
            } else {
                repeatIndex = 0;

                currentWord.readerAutoPlay = false;

                View curView = getViewAtPosition(wordList, currentWord.readerZoom);
                if (curView != null) {
                    View imageView = curView.findViewById(R.id.ivclickplay);
                    imageView.setVisibility(View.GONE);
                }

                // At the last row the chain loops to 0 only when looping is on; otherwise
                // nextIndex stays -1.
                if (currentWord.readerZoom >= adapter.items.size() - 1) {
                    if (loopEnabled) nextIndex = 0;
                } else {
                    nextIndex = currentWord.readerZoom + 1;
                }
            }

            if (nextIndex >= 0) {
                handler = new Handler();
                final int finalNextIndex = nextIndex;
                // Waits interval seconds before the next play; playWord clears this handler's
                // messages first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playWord(finalNextIndex);
                    }
                }, interval * 1000);
            } else {
                // End of the list with no loop: clears the highlight and the current row, and
                // shows the play label again.
                View curView = getViewAtPosition(wordList, currentWord.readerZoom);
                if (curView != null) {
                    ViewUtils.setBackgroundAndVisibility(curView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }

                currentWord.readerAutoPlay = false;
                currentWord = null;
                actionButton.setText("播放");
            }
        }

        @Override
        public void onTick(long l) {
        }
    }

    /**
     * Position i is the row's readerZoom, because refreshWordList numbers rows in adapter order; a
     * tap starts that row from its first play.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            repeatIndex = 0;
            playWord(i);
        }
    }

    /**
     * Shows the filtered rows; the play icon follows readerAutoPlay, and the highlight follows the
     * row that matches currentWord.
     */
    public class WordAdapter extends BaseAdapter {
        public ArrayList<Reader> items;
        public LayoutInflater inflater;

        public WordAdapter(Context context, ArrayList<Reader> items) {
            super();
            this.items = items;
            this.inflater = LayoutInflater.from(context);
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
            // The position serves as the id, which matches readerZoom after refreshWordList.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the tag, so the view lookups happen once per
            // row view.
            if (view == null) {
                view = inflater.inflate(R.layout.item_dttext, viewGroup, false);

                holder = new ViewHolder();

                holder.playIcon = view.findViewById(R.id.ivclickplay);
                holder.englishText = view.findViewById(R.id.tvShowen);
                holder.phoneticText = view.findViewById(R.id.tvPhonetic);
                holder.textCn = view.findViewById(R.id.tvTxtcn);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Reader word = items.get(i);

            // Compares positions, not objects, so a row is highlighted when it has the same
            // readerZoom as the current one.
            view.setBackgroundResource(currentWord != null && word.readerZoom == currentWord.readerZoom ? R.drawable.shape_textview_p : R.drawable.shape_textview);

            // readerMode goes into tvShowen, readerToken into tvPhonetic and readerKey into
            // tvTxtcn.
            holder.englishText.setText(word.readerMode);
            holder.phoneticText.setText(word.readerToken);
            holder.textCn.setText(word.readerKey);

            if (word.readerAutoPlay)
                holder.playIcon.setVisibility(View.VISIBLE);
            else holder.playIcon.setVisibility(View.GONE);

            return view;
        }

        /**
         * Caches the four child views of one row layout.
         */
        public class ViewHolder {
            public ImageView playIcon;
            public TextView englishText;
            public TextView phoneticText;
            public TextView textCn;
        }
    }
}
