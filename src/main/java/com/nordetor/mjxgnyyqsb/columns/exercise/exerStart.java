/*
 * Shows the start screen for one unit's exercises, loads that unit's exercise list from the
 * server, downloads the pictures and audio the list names, and then lets the user start, retry or
 * review the exercises. onViewCreated shows a blocking loading popup and sends the list requests;
 * onDataReceived parses each reply into Chapter items and calls downloadFile for every missing
 * media file. Each finished download bumps a counter, and onLoadFinished closes the popup and
 * enables the buttons once every queued download is done and the needed replies have arrived. The
 * shared state is the task counters, the exerListLoaded and hasExercises flags, and the non-null
 * popupWindow, which blocks back and menu clicks while loading.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Chapter;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerStart extends ImagePreviewFragment {

    // 本页根据传参unitinfo，確定所属章节，合并上一次练习结果，并显示到界面中。
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Enabled by onLoadFinished only when unitInfo.m_exerlist is non-empty; its handler clears the
     * results of that list and restarts it.
     */
    public Button tryAgainButton;
    /**
     * Set true only when the function-128 reply has been parsed; download callbacks need it before
     * they may end loading.
     */
    public boolean exerListLoaded;

    /**
     * True when the unit already had a list on entry, or once the function-127 reply arrives, even
     * an empty one; it gates the retry and check handlers and the end of loading.
     */
    public boolean hasExercises;
    public Button checkButton;
    public Button startButton;

    /**
     * Counts downloads queued by downloadFile; completedTasks counts their callbacks, and loading
     * can end only when completed reaches total.
     */
    public int totalTasks;
    public int completedTasks;

    public String imageDir;
    public String audioDir;
    /**
     * Seeded from the files already on disk; a name is added as soon as its download is queued, so
     * a name repeated later in the same reply is not fetched twice.
     */
    public List<String> imageFiles;
    public List<String> audioFiles;
    /**
     * Items parsed from the function-128 reply; the start button copies this list into
     * unitInfo.m_exerlist.
     */
    public ArrayList<Chapter> parsedExercises;
    public ProgressBar progressBar;

    /**
     * Captures the currently selected unit once, so selectedUnit must be set before the fragment
     * is created, as the unit menu does before navigating back to this screen.
     */
    public exerStart() {
        unitInfo = MainApp.currentBook.selectedUnit;
    }

    // 根据第一题的题型跳转到对应的练习页面
    public static void navigateToExercise(exerStart data) {
        // Picks the screen from the order of the first item only; orders 11 and 13 share one
        // screen, and any order not listed (such as 10 or 12) leaves the user on this page.
        switch (data.unitInfo.m_exerlist.get(0).order) {
            case 1:
                data.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                data.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                data.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                data.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                data.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                data.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                data.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                data.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                data.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                data.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                data.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                data.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                data.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing the popup here keeps the loading window from outliving the view; setting it
        // to null also matches the checks the click handlers make.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Opens a menu of every cached unit so the user can switch units without going back to the
     * unit list.
     */
    public class BookMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ignored while the loading popup is up or when no unit cache has been filled.
            if (popupWindow != null) return;
            if (MainApp.currentBook.unitCache == null) return;
            activity.playClickSound();
            // 创建PopupMenu对象
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            BookInfo.UnitInfo entry;
            int count = MainApp.currentBook.unitCache.size();
            for (int i = 0; i < count; i++) {
                entry = MainApp.currentBook.unitCache.get(i);
                // Item ids are one-based (i + 1) and the click handler subtracts 1, so id 3
                // selects cache index 2.
                MenuItem item = menu.add(0, (i + 1), i, entry.fullName);
                // Units whose userType is zero or less are listed but cannot be picked.
                if (entry.userType <= 0) {
                    item.setEnabled(false);
                }
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (popupWindow != null) return false;
                    activity.playClickSound();
                    int index = item.getItemId() - 1;
                    MainApp.currentBook.selectedUnit = MainApp.currentBook.unitCache.get(index);
                    MainApp.currentBook.selectedIndex = index;
                    // Navigating to this same destination creates a new fragment, whose
                    // constructor picks up the unit just stored in selectedUnit.
                    activity.navController.navigate(R.id.id_exerstart, null, null);
                    return true;
                }
            });

            // 显示PopupMenu
            popupMenu.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // label is a field of the superclass; this fragment sets it to "ExerStart".
        label = "ExerStart";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exerstart, container, false);
    }

    @Override // 在这里初始化视图并为点击事件设置监听器
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A unit id of -400 gets a different title pair than the normal units.
        if (unitInfo._id == -400) {
            activity.setTitleText("错题本", "开始练习");
        } else {
            activity.setTitleText("同步练习", "开始练习");
        }
        // The popup starts non-null here and stays so until onLoadFinished or onDestroyView, which
        // is what makes back and menu clicks return early during loading.
        popupWindow = new PopupWindow();

        // 设置布局的宽高
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置外部区域是否可点击
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        // Not focusable and not touchable, so the popup only shows progress and neither takes
        // input nor closes on outside taps.
        popupWindow.setTouchable(false);
        // 加载弹出窗口的布局
        View contentView = View.inflate(getContext(), R.layout.popwindow_loading, null);

        // Progress starts at 0; its maximum is set to totalTasks only after a reply has queued its
        // downloads.
        progressBar = contentView.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);

        // 设置弹出窗口的布局
        popupWindow.setContentView(contentView);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        parsedExercises = new ArrayList<>();
        // Media paths depend on the current book index, e.g. index 3 gives filesDir +
        // "/book3/img/" and "/book3/audio/".
        imageDir = MainApp.filesDir + "/book"+ MainApp.currentBook.curBookIndex+"/img/";
        audioDir = MainApp.filesDir + "/book"+ MainApp.currentBook.curBookIndex+"/audio/";

        imageFiles = ApiUtil.listFiles(imageDir);
        audioFiles = ApiUtil.listFiles(audioDir);

        // Both counters start at zero, so a reply that queues no downloads passes the completed >=
        // total test at once.
        totalTasks = 0;
        completedTasks = 0;

        // Only a unit that arrives without a list asks for function 127; its items become
        // unitInfo.m_exerlist, so retry and check work without a new list.
        if (unitInfo.m_exerlist == null || unitInfo.m_exerlist.size() == 0) {
            hasExercises = false;
            WordUploadTask lastExerTask = new WordUploadTask(activity);
            HashMap<String, String> lastExerParams = ViewUtils.singletonMap("funcid", String.valueOf(127));
            ViewUtils.putIntAndSetParams(unitInfo._id, lastExerParams, "unitid",
                    lastExerTask, lastExerParams);
            lastExerTask.requestMode = 1;
            lastExerTask.requestUrl = "https://app.studyserver.example/v3/exerdata/getlastexer";
            lastExerTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
        } else {
            hasExercises = true;
        }

        // Function 128 is always requested and supplies the list that the start button uses,
        // whether or not the unit already had one.
        exerListLoaded = false;
        WordUploadTask exerListTask = new WordUploadTask(activity);
        HashMap<String, String> exerListParams = ViewUtils.mapOfTwoPairs("funcid", String.valueOf(128), "marketid", "C");
        exerListParams.put("bookid", String.valueOf(MainApp.currentBook.curBookIndex));
        ViewUtils.putIntAndPair(unitInfo._id, exerListParams, "unitid", "type", "0");
        // Asks for the listed types, a count of 20 and random order; the reply parser still skips
        // any type outside its own filter.
        exerListParams.put("typelist", "(1,2,3,4,5,6,7,8,9,11,14,15,16)");
        exerListParams.put("count", "20");
        exerListParams.put("random", "1");
        // Only this request is passed through addCommonParams; the 127 and 129 requests are built
        // without it.
        exerListTask.addCommonParams(exerListParams);
        exerListTask.requestMode = 1;
        exerListTask.requestUrl = "https://app.studyserver.example/v3/exerdata/exerlist";
        exerListTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);


        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        tvTitle.setText(unitInfo.fullName);

        // 通过 SharedPreferences 存储数据
        SharedPreferences.Editor sharedPreferences = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        // Stores a note naming this unit under a key built from "ItemStudied" plus
        // activity.drawerLayoutRef, overwriting the previous note for that key.
        sharedPreferences.putString(ViewUtils.newBuilder("ItemStudied").append(activity.drawerLayoutRef).toString(), ViewUtils.newBuilder("您做了 ").append(unitInfo.fullName).append(" 的练习。").toString());
        sharedPreferences.apply();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is ignored until loading has finished and the popup is cleared.
                if (popupWindow != null) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_exerciseunit, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new BookMenuListener());
        // All three buttons start disabled; onLoadFinished enables them.
        startButton.setEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // The new 128 list replaces whatever list the unit had, and saveExerciseData
                // reports the order of its items before the exercise begins.
                unitInfo.m_exerlist = parsedExercises;
                saveExerciseData();

                // With an empty list the request is still sent, but no state is reset and the
                // screen does not change.
                if (unitInfo.m_exerlist.size() > 0) {
                    unitInfo.StudyingIndex = 0;
                    unitInfo.m_Exerstate = 0;
                    unitInfo.m_ExerStarttime = new Date();

                    navigateToExercise(exerStart.this);
                }
            }
        });
        tryAgainButton = rootView.findViewById(R.id.btTryagain);
        tryAgainButton.setEnabled(false);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state reset below goes to the first item, matching the index reset by the
                // start button.
                if (!hasExercises) return;
                activity.playClickSound();
                // Try-again reuses the current list, either the unit's own or the one from 127.
                // Each item is cleared to progress -1, stamp "" and score -1.
                int count = unitInfo.m_exerlist.size();
                // An empty list does nothing, so no state changes and no navigation happens.
                if (count > 0) {
                    Chapter item;
                    //重置练习
                    for (int i = 0; i < count; i++) {
                        item = unitInfo.m_exerlist.get(i);
                        item.progress = -1;
                        item.stamp = "";
                        item.score = -1;
                    }
                    unitInfo.StudyingIndex = 0;
                    unitInfo.m_Exerstate = 0;
                    unitInfo.m_ExerStarttime = new Date();
                    navigateToExercise(exerStart.this);
                }
            }
        });
        checkButton.setEnabled(false);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasExercises) return;
                activity.playClickSound();

                // The state is set to 1 after the navigate call, on the same unitInfo object the
                // finish screen reads.
                activity.navController.navigate(R.id.id_exerfinish, null, null);
                unitInfo.m_Exerstate = 1;
            }
        });
    }

    // 每个下载任务计数，全部完成且数据已加载后关闭加载窗口
    public final void downloadFile(String imageUrl, String savePath) {
        // Paths outside the two media directories are dropped before totalTasks is counted, so a
        // refused file can never hold the popup open.
        if (!isInsideMediaDir(savePath)) return;
        totalTasks++;

        new FileDownloadTask(new FileDownloadTask.DownloadListener() {
            @Override
            public void onResult(String path) {
                // The same listener also updates the progress bar, whose maximum is totalTasks at
                // that moment.
                completedTasks++;
                progressBar.setProgress(completedTasks);
                // When the last download ends before the list reply has been parsed, nothing
                // happens here; onDataReceived then makes the final call.
                if (completedTasks >= totalTasks) {
                    // 所有下载已完成，执行后续代码；
                    if (exerListLoaded && hasExercises) {
                        onLoadFinished();
                    }
                }
            }
            @Override
            public void onProgress(Integer... progress) {
            }

        }).executeOnExecutor(WordUploadTask.THREAD_POOL, imageUrl, savePath);
    }

    /**
     * Resolves "." and ".." through getCanonicalPath and accepts only paths under imageDir or
     * audioDir, so a name such as "../x" taken from a reply is refused.
     */
    private boolean isInsideMediaDir(String path) {
        try {
            String target = new File(path).getCanonicalPath();
            for (String dir : new String[]{imageDir, audioDir}) {
                // The trailing separator stops a sibling folder from matching, e.g.
                // ".../book3/img2/a" does not start with ".../book3/img/".
                String base = new File(dir).getCanonicalPath() + File.separator;
                if (target.startsWith(base)) return true;
            }
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside both directories.
            return false;
        }
        return false;
    }

    /**
     * Called from a download callback or from either reply handler, whichever meets its condition
     * last; a call after the popup has already been cleared only enables the buttons again.
     */
    public final void onLoadFinished() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow= null;
        }
        // Start is enabled even with an empty list; its handler then sends the save request but
        // does not navigate.
        startButton.setEnabled(true);
        // Retry and check depend on the unit's current list, which for a unit without one comes
        // from the 127 reply.
        if (unitInfo.m_exerlist != null && unitInfo.m_exerlist.size() > 0) {
            tryAgainButton.setEnabled(true);
            checkButton.setEnabled(true);
        }
    }

    /**
     * Sends function 129 with the unit id, "size" and one key per item ("item0", "item1", and so
     * on) holding that item's pageStart, in list order.
     */
    private void saveExerciseData() {
        HashMap<String, String> mp = new HashMap<>();
        mp.put("unitid", String.valueOf(unitInfo._id));

        Chapter item;
        int size;

        size = parsedExercises.size();
        mp.put("size", String.valueOf(size));

        for (int i = 0; i < size; i++) {
            item = parsedExercises.get(i);
            // For a list of pageStarts [40, 17] this gives size=2, item0=40, item1=17; an empty
            // list sends only unitid, size=0 and funcid.
            mp.put(ViewUtils.concatStringInt("item", i), String.valueOf(item.pageStart));
        }
        WordUploadTask initTask = new WordUploadTask(activity);
        ViewUtils.putIntAndSetParams(129, mp, "funcid", initTask, mp);
        initTask.requestMode = 1;
        initTask.requestUrl = "https://app.studyserver.example/v3/exerdata/exerinit";
        initTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
    }



    /**
     * Both replies are rows of at least eleven columns: 0 pageStart, 1 type, 2 title, 3 name list,
     * 4 URL list, 5 number, 6 file name, 7 media URL, 8 content, 9 alias, 10 notes; the 127 rows
     * also carry progress, score and stamp.
     */
    @Override
    public void onDataReceived(int funcid, String code, JSONArray data, String message, byte[] bytes) {
        // 处理获取到的数据
        if (funcid == 128) {
            Chapter item;
            // Resets the bar before the new downloads are queued; completedTasks itself is not
            // reset.
            progressBar.setProgress(0);
            int countY;
            String[] keys;
            String[] values;
            if (data != null) {
                // countY counts only accepted rows, so rows typed [1, 10, 2] give two items
                // numbered 1 and 2 and a total of 2.
                countY = 0;
                for (int i = 0; i < data.length(); i++) {
                    JSONArray exeritem = data.optJSONArray(i);
                    int pageStart = exeritem.optInt(0, 0);
                    int exerType = exeritem.optInt(1, 0); //: 跳过类型(10、12)
                    // Accepts every type up to 9, including 0 and negatives, plus 11, 13, 14, 15
                    // and 16; type 13 is kept here although the request's typelist does not name
                    // it.
                    if (exerType <= 9 || exerType == 11 || exerType == 13 || exerType == 14 || exerType == 15 || exerType == 16) {
                        String chaperName = exeritem.optString(2, "");
                        String content = exeritem.optString(3, "");
                        String explain = exeritem.optString(4, "");
                        String tags = exeritem.optString(5, "");
                        String summary = exeritem.optString(6, "");
                        String sound = exeritem.optString(7, "");
                        String innertags = exeritem.optString(8, "");
                        String alias = exeritem.optString(9, "");
                        String description = exeritem.optString(10, "");

                        countY += 1;
                        item = new Chapter();
                        item.pageStart = pageStart;
                        item.order = exerType;
                        item.chapterTitle = chaperName;
                        // Column 3 goes to item.id, column 8 to item.content, and column 4 is only
                        // used for downloads, not stored.
                        item.id = content;
                        item.number = tags;
                        item.summary = summary;
                        item.chapterPath = ViewUtils.concatWithInt("第", countY, "题");
                        item.content = innertags;
                        item.alias = alias;
                        item.notes = description;
                        // pages holds the item's position in parsedExercises, taken before the
                        // add, so the first item gets 0.
                        item.pages = parsedExercises.size();
                        parsedExercises.add(item);
                        // 下载list


                        if (exerType == 1 || exerType == 15) {
                            // Types 1 and 15 save their single media URL under the image folder; a
                            // URL of two characters or fewer is treated as absent.
                            if (sound.length() > 2 && (!imageFiles.contains(summary))) {
                                downloadFile(sound, imageDir + summary);
                                imageFiles.add(summary);
                            }
                        } else if (exerType == 2) {
                            if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(explain)) {
                                // Column 3 holds file names and column 4 holds URLs, one per CRLF
                                // line, paired by position: line j's URL is saved under line j's
                                // name.
                                keys = content.split("\r\n");
                                values = explain.split("\r\n");
                                for (int j = 0; j < values.length; j++) {
                                    if (values[j].length() > 2 && !imageFiles.contains(keys[j])) {
                                        downloadFile(values[j], imageDir + keys[j]);
                                        imageFiles.add(keys[j]);
                                    }
                                }
                            }

                            // Type 2 can also fetch one audio file besides its images.
                            if (sound.length() > 2 && (!audioFiles.contains(summary))) {
                                downloadFile(sound, audioDir + summary);
                                audioFiles.add(summary);
                            }
                        } else if (exerType == 3 || exerType == 4 || exerType == 7 || exerType == 8 || exerType == 11) {
                            if (sound.length() > 2 && (!audioFiles.contains(summary))) {
                                downloadFile(sound, audioDir + summary);
                                audioFiles.add(summary);
                            }
                        } else if (exerType == 6) {
                            // Type 6 fetches only the paired images, with no audio.
                            if (content != null && content.trim().length() > 0 && explain != null && explain.trim().length() > 0) {
                                keys = content.split("\r\n");
                                values = explain.split("\r\n");
                                for (int j = 0; j < values.length; j++) {
                                    if (values[j].length() > 2 && !imageFiles.contains(keys[j])) {
                                        downloadFile(values[j], imageDir + keys[j]);
                                        imageFiles.add(keys[j]);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                countY = 0;
            }
            // Set before the final check, so download callbacks that finish after this point can
            // also end loading.
            exerListLoaded = true;

            // The maximum covers every download queued so far, both those already done and those
            // still running.
            progressBar.setMax(totalTasks);
            TextView textView = rootView.findViewById(R.id.tvExerCount);
            textView.setText(String.format(Locale.CHINESE, "    本次测验共%d题。", countY));
            // The count shown and stored is the number of accepted rows, not the number of rows in
            // the reply.
            unitInfo.m_exerCount = countY;

            // With hasExercises still false the function-127 reply is awaited, and that handler or
            // a later download callback ends loading.
            if (completedTasks >= totalTasks && hasExercises) {
                onLoadFinished();
            }
        } else if (funcid == 127) {
            int count;
            Chapter item;
            // An empty or missing reply leaves unitInfo.m_exerlist as it was, but hasExercises is
            // still set below.
            if (data != null && (count = data.length()) > 0) {
                // A fresh list is built, so items from an earlier reply are not kept.
                unitInfo.m_exerlist = new ArrayList<>();

                int index;
                String[] keys;
                String[] values;

                index = 0;
                for (int i = 0; i < count; i++) {
                    JSONArray exeritem = data.optJSONArray(i);
                    int pageStart = exeritem.optInt(0, 0);
                    int exerType = exeritem.optInt(1, 0); //: 跳过类型(10、12)

                    if (exerType <= 9 || exerType == 11 || exerType == 13 || exerType == 14 || exerType == 15 || exerType == 16) {
                        String chaperName = exeritem.optString(2, "");
                        String content = exeritem.optString(3, "");
                        String explain = exeritem.optString(4, "");
                        String tags = exeritem.optString(5, "");
                        String summary = exeritem.optString(6, "");
                        String sound = exeritem.optString(7, "");
                        String innertags = exeritem.optString(8, "");
                        String alias = exeritem.optString(9, "");
                        String description = exeritem.optString(10, "");

                        // Unlike the 128 reply, these rows carry the previous attempt's results;
                        // missing values default to progress -1, score 0 and stamp "-1".
                        int progress = exeritem.optInt(11, -1);
                        int result = exeritem.optInt(12, 0);
                        String stamp = exeritem.optString(13, "-1");


                        index += 1;
                        item = new Chapter();
                        item.pageStart = pageStart;
                        item.order = exerType;
                        item.chapterTitle = chaperName;
                        item.id = content;
                        item.number = tags;
                        item.summary = summary;
                        item.chapterPath = ViewUtils.concatWithInt("第", index, "题");
                        item.content = innertags;
                        item.alias = alias;
                        item.notes = description;
                        item.pages = parsedExercises.size();
                        item.progress = progress;
                        item.score = result;
                        item.stamp = stamp;

                        // pages ends up as the item's position in unitInfo.m_exerlist, replacing
                        // the value taken from parsedExercises just above.
                        item.pages = unitInfo.m_exerlist.size();
                        unitInfo.m_exerlist.add(item);

                        if (exerType == 1 || exerType == 15) {
                            if (sound.length() > 2 && (!imageFiles.contains(summary))) {
                                downloadFile(sound, imageDir + summary);
                                imageFiles.add(summary);
                            }
                        } else if (exerType == 2) {
                            if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(explain)) {
                                keys = content.split("\r\n");
                                values = explain.split("\r\n");
                                for (int j = 0; j < values.length; j++) {
                                    if (values[j].length() > 2 && !imageFiles.contains(keys[j])) {
                                        downloadFile(values[j], imageDir + keys[j]);
                                        imageFiles.add(keys[j]);
                                    }
                                }
                            }

                            if (sound.length() > 2 && (!audioFiles.contains(summary))) {
                                downloadFile(sound, audioDir + summary);
                                audioFiles.add(summary);
                            }
                        } else if (exerType == 3 || exerType == 4 || exerType == 7 || exerType == 8 || exerType == 11) {
                            if (sound.length() > 2 && (!audioFiles.contains(summary))) {
                                downloadFile(sound, audioDir + summary);
                                audioFiles.add(summary);
                            }
                        } else if (exerType == 6) {
                            if (content != null && content.trim().length() > 0 && explain != null && explain.trim().length() > 0) {
                                keys = content.split("\r\n");
                                values = explain.split("\r\n");
                                for (int j = 0; j <values.length; j++) {
                                    if (values[j].length() > 2 && !imageFiles.contains(keys[j])) {
                                        downloadFile(values[j], imageDir + keys[j]);
                                        imageFiles.add(keys[j]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Set on every 127 reply, so loading can end even when the unit has no previous list.
            hasExercises = true;

            progressBar.setMax(totalTasks);
            // Both replies must have arrived and every download must be done; when the 128 reply
            // comes later, its own check ends loading.
            if (completedTasks >= totalTasks && exerListLoaded) {
                onLoadFinished();
            }
        }
    }
}
