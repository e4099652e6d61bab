/*
 * Shows a summary of the selected unit's wrong-answer exercise book, counting its exercises by
 * type, and opens either the first exercise or the results screen. When the unit's cached list can
 * be reused, onViewCreated tallies it at once. Otherwise it clears the list, shows a loading popup
 * with the buttons disabled, and sends a request whose reply is handled in onDataReceived. That
 * callback turns each reply row into a Chapter, appends it to the unit's list and queues downloads
 * for image or audio files not already known. pendingCount and loadedCount, shared by
 * onDataReceived and downloadFile, decide when finishLoading dismisses the popup and enables the
 * buttons.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Chapter;
import app.res.styleable.ApiUtil;

public class exerBook extends ImagePreviewFragment {

    /**
     * Captured once in the constructor, so the fragment keeps working on the unit that was
     * selected when it was created, even if the selection changes later.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Set true only by finishLoading; both button handlers do nothing until then.
     */
    public boolean loaded;
    public Button startButton, checkButton;
    public TextView exerCountView, type1CountView, type2CountView, type3CountView,
            type4CountView, type5CountView, type6CountView, type7CountView,
            type8CountView, type9CountView, type14CountView, type15CountView, type16CountView;
    /**
     * Names loaded from imageDir and audioDir by ApiUtil.loadStringList; onDataReceived checks
     * each file name against them and adds it when a download starts, so a name repeated within
     * one reply is fetched once.
     */
    public List<String> imageNames, audioNames;
    public String imageDir, audioDir;
    /**
     * pendingCount counts downloads started by downloadFile and loadedCount counts those that
     * reported back; loading is complete once loadedCount reaches pendingCount.
     */
    public int pendingCount, loadedCount;
    /**
     * Exists only when the reload path built the popup; its maximum is set to pendingCount after
     * the reply has been parsed.
     */
    public ProgressBar loadingProgress;

    /* ---------------- Constructor ---------------- */
    public exerBook() {
        this.unitInfo = MainApp.currentBook.selectedUnit;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // The popup is shown on the activity's decor view rather than inside this fragment's
        // layout, so it has to be dismissed here or it would stay on screen after the view is
        // gone.
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label="ExerBook";
        return inflater.inflate(R.layout.fragment_exerbook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint,"错题本");

        startButton=rootView.findViewById(R.id.btStart);
        checkButton=rootView.findViewById(R.id.btCheck);
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        tvTitle.setText("错题本");

        exerCountView=rootView.findViewById(R.id.tvExerCount);
        type1CountView=rootView.findViewById(R.id.tvType1Count);
        type2CountView=rootView.findViewById(R.id.tvType2Count);
        type3CountView=rootView.findViewById(R.id.tvType3Count);
        type4CountView=rootView.findViewById(R.id.tvType4Count);
        type5CountView=rootView.findViewById(R.id.tvType5Count);
        type6CountView=rootView.findViewById(R.id.tvType6Count);
        type7CountView=rootView.findViewById(R.id.tvType7Count);
        type8CountView=rootView.findViewById(R.id.tvType8Count);
        type9CountView=rootView.findViewById(R.id.tvType9Count);
        type14CountView=rootView.findViewById(R.id.tvType14Count);
        type15CountView=rootView.findViewById(R.id.tvType15Count);
        type16CountView=rootView.findViewById(R.id.tvType16Count);


        // Both directories are per book; for curBookIndex 3 images go under filesDir +
        // "/book3/img/", and the trailing slash lets a file name be appended directly.
        imageDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/img/";
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/";
        imageNames = ApiUtil.loadStringList(imageDir);
        audioNames = ApiUtil.loadStringList(audioDir);


        // 已有错题列表时直接统计，否则从服务器重新加载
        if(!MainApp.currentBook.enableSound && unitInfo.m_exerlist!=null) {

            // Reached only when enableSound is false and the unit already holds a list, so counts
            // come from memory with no request; enableSound being true forces a reload even when a
            // list exists.
            int count = unitInfo.m_exerlist.size();
            if (count > 0) {
                int qc1 = 0, qc2 = 0, qc3 = 0, qc4 = 0, qc5 = 0, qc6 = 0, qc7 = 0,
                        qc8 = 0, qc9 = 0, qc14 = 0, qc15=0,qc16=0;


                // Orders 9, 11 and 13 share one counter and one line of text; any order matching
                // no case, such as 10 or 12, is included in the total but in no type line.
                for (int i = 0; i < count; i++) {
                    Chapter info = unitInfo.m_exerlist.get(i);
                    switch (info.order) {
                    case 1:
                        qc1++;
                        break;
                    case 2:
                        qc2++;
                        break;
                    case 3:
                        qc3++;
                        break;
                    case 4:
                        qc4++;
                        break;
                    case 5:
                        qc5++;
                        break;
                    case 6:
                        qc6++;
                        break;
                    case 7:
                        qc7++;
                        break;
                    case 8:
                        qc8++;
                        break;
                    case 9:
                    case 11:
                    case 13:
                        qc9++;
                        break;
                    case 14:
                        qc14++;
                        break;
                    case 15:
                        qc15++;
                        break;
                    case 16:
                        qc16++;
                        break;
                    }
                }

                // Each type line is made visible only when its count is positive, so only the
                // types present appear under the total.
                exerCountView.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", count));
                if (qc1 > 0) {
                    type1CountView.setText("    选择题" + qc1 + "题；");
                    type1CountView.setVisibility(View.VISIBLE);
                }
                if (qc2 > 0) {
                    type2CountView.setText("    选图题" + qc2 + "题；");
                    type2CountView.setVisibility(View.VISIBLE);
                }
                if (qc3 > 0) {
                    type3CountView.setText("    排序题" + qc3 + "题；");
                    type3CountView.setVisibility(View.VISIBLE);
                }
                if (qc4 > 0) {
                    type4CountView.setText("    听力选择题" + qc4 + "题；");
                    type4CountView.setVisibility(View.VISIBLE);
                }
                if (qc5 > 0) {
                    type5CountView.setText("    匹配题" + qc5 + "题；");
                    type5CountView.setVisibility(View.VISIBLE);
                }
                if (qc6 > 0) {
                    type6CountView.setText("    图片匹配题" + qc6 + "题；");
                    type6CountView.setVisibility(View.VISIBLE);
                }
                if (qc7 > 0) {
                    type7CountView.setText("    填空题" + qc7 + "题；");
                    type7CountView.setVisibility(View.VISIBLE);
                }
                if (qc8 > 0) {
                    type8CountView.setText("    语音测评题" + qc8 + "题；");
                    type8CountView.setVisibility(View.VISIBLE);
                }
                if (qc9 > 0) {
                    type9CountView.setText("    提示填空题" + qc9 + "题；");
                    type9CountView.setVisibility(View.VISIBLE);
                }
                if (qc14 > 0) {
                    type14CountView.setText("    单词填空题" + qc14 + "题；");
                    type14CountView.setVisibility(View.VISIBLE);
                }
                if (qc15 > 0) {
                    type15CountView.setText("    阅读理解题" + qc15 + "题；");
                    type15CountView.setVisibility(View.VISIBLE);
                }
                if (qc16 > 0) {
                    type16CountView.setText("    完形填空题" + qc16 + "题；");
                    type16CountView.setVisibility(View.VISIBLE);
                }

                // No downloads are needed on this path, so loading finishes immediately.
                finishLoading();
            } else {
                // loaded stays false here, so both buttons ignore taps for an empty book.
                exerCountView.setText("您的错题本中还没有记录。");
            }

        }
        else
        {
            // 停用所有按钮
            MainApp.currentBook.enableSound=false;
            // The popup below is set to take no touches, so taps still reach the page; the buttons
            // are disabled for that reason, and back taps are ignored while popupWindow is set.
            // Clearing enableSound above means a later visit reuses the list built from this
            // reply.
            startButton.setEnabled(false);
            checkButton.setEnabled(false);

            // 显示窗口
            popupWindow = new PopupWindow();
            // 设置每个子布局的高度和宽度
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            //设置焦点
            popupWindow.setFocusable(false);
            //设置弹窗外不可点击
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);

            //设置布局
            View popView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            // The bar starts at zero; its maximum is only known once onDataReceived has queued
            // every download.
            loadingProgress = popView.findViewById(R.id.pbLoading);
            loadingProgress.setProgress(0);
            popupWindow.setContentView(popView);


            //以下第一个参数是一个View。作用是用来获取当前的窗口的view和它的一些属性，我们只需要让back与PopupWindow在一个窗口就OK
            //所以直接选用一个指代当前窗口view，其他View也行
            //后面两个参数 x  y偏移量，我这里偏移到了整个窗口的中心
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);


            // The old list is replaced before the request goes out because onDataReceived only
            // appends to it.
            unitInfo.m_exerlist = new ArrayList<>();
            loaded = false;

            WordUploadTask task = new WordUploadTask(activity);
            // 133 matches the only funcId case that onDataReceived handles.
            String funcid = String.valueOf(133);
            HashMap<String, String> paras = new HashMap<>();
            paras.put("funcid", funcid);
            task.addCommonParams(paras);
            task.requestMode = 1;
            task.requestUrl = "https://app.example/v3/exerdata/getexerbook";
            // The task runs on the shared thread pool, so nothing after this line can rely on the
            // list being filled; that happens later in onDataReceived.
            task.executeOnExecutor(WordUploadTask.THREAD_POOL);

        }


        rootView.findViewById(R.id.ivBack).setOnClickListener(v-> {
            // Ignored while loading; finishLoading sets popupWindow to null, which allows back
            // navigation again.
            if(popupWindow != null)
                return;

            activity.playClickSound();
            activity.navController.navigate(R.id.id_home, null, null);

        });


        startButton.setOnClickListener(v-> {
            // Guards against taps before loading finishes and against an empty book.
            if(!loaded) return;

            int count = unitInfo.m_exerlist.size();
            if (count <= 0) return;

            activity.playClickSound();
            //study Chapter 到这里，要更新页面状态为学习状态
            unitInfo.StudyingIndex=0;
            unitInfo.m_Exerstate=0;

            Chapter info = unitInfo.m_exerlist.get(0);
            // Only the first exercise's order picks the destination; 11 and 13 share id_exertype11
            // while 9 has its own screen, and unlisted orders such as 10 or 12 do nothing after
            // the click sound.
            switch (info.order) {
            case 1:
                activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 14:
                activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 11:
            case 13:
                activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 16:
                activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
            default:
                break;
            }
        });
        checkButton.setOnClickListener(v-> {
            if(!loaded) return;

            int count = unitInfo.m_exerlist.size();
            if (count <= 0) return;

            activity.playClickSound();
            //study Chapter 这里要更新状态到结果状态
            activity.navController.navigate(R.id.id_exerfinish,null,null);
            // State 1 is set after navigating, whereas the start button sets state 0 before
            // navigating.
            unitInfo.m_Exerstate=1;
        });
    }


    /**
     * Each call raises pendingCount before its task starts, and every completion raises
     * loadedCount and advances the bar. The result string is not inspected, so a download that
     * fails still counts as done. Whichever completion brings loadedCount up to pendingCount calls
     * finishLoading.
     */
    public final void downloadFile(String url, String path) {
        pendingCount++;
        new FileDownloadTask(new FileDownloadTask.DownloadListener() {
            @Override public void onResult(String result) {
                loadedCount++;
                loadingProgress.setProgress(loadedCount);
                if(loadedCount >= pendingCount) {
                    finishLoading();
                }
            }

            @Override public void onProgress(Integer... progress) {}
        }).executeOnExecutor(WordUploadTask.THREAD_POOL, url, path);
    }

    /**
     * True only when name resolves to a path strictly below dir. For dir "/f/book1/img/" and name
     * "a.png" the target ends in "/img/a.png" and passes; "../a.png" resolves to "/f/book1/a.png"
     * and an empty name resolves to dir itself, so both fail. An IOException while resolving also
     * yields false.
     */
    private static boolean isWithinDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            // Adding the separator stops a sibling such as "/f/book1/img2" from matching the
            // prefix "/f/book1/img".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reached from the cached path in onViewCreated, from the end of onDataReceived when no
     * downloads are pending, or from the last download callback; the null check on popupWindow
     * keeps a repeated call from dismissing twice.
     */
    public final void finishLoading() {
        loaded = true;
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        startButton.setEnabled(true);
        checkButton.setEnabled(true);
    }

    /* ---------------- HTTP Callbacks ---------------- */
    @Override
    public void onDataReceived(int funcId, String msg, JSONArray arr, String params, byte[] data) {
        // Only funcId 133 is handled; any other id passes through the switch with no effect.
        switch (funcId) {
        case 133:
            //getExerBook
            pendingCount = 0;
            loadedCount = 0;
            loadingProgress.setProgress(loadedCount);

            int c1 = 0, c2 = 0, c3 = 0, c4 = 0, c5 = 0, c6 = 0, c7 = 0,
                    c8 = 0, c9 = 0, c14 = 0, c15=0,c16=0;

            int itemcount=0;
            if (arr != null) {
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    JSONArray item = arr.optJSONArray(i);
                    // Each row is a JSON array read by position; missing numeric cells default to
                    // 0 (or -1 for the pass state) and missing text cells to an empty string (or
                    // "-1" for the stamp).
                    int book_index = item.optInt(0,0);
                    int order = item.optInt(1,0);
                    // Keeps orders up to 9 plus 11, 13, 14, 15 and 16; rows with 10, 12 or above
                    // 16 are dropped before they reach the count or the list.
                    if(!(order <= 9 || order==11||order==13 || order == 14
                            || order == 16 || order == 15)) continue;


                    String exerid = item.optString(2, "");
                    String exer_images = item.optString(3,"");
                    String exer_audios =  item.optString(4,"");
                    String exer_texts = item.optString(5,"");
                    String extraImgs = item.optString(6,"");
                    String extraAudio = item.optString(7,"");
                    String extrstr = item.optString(8,"");
                    String VerbStr = item.optString(9,"");
                    String passStr = item.optString(10,"");
                    int passState = item.optInt(11,-1);
                    int verbIndex = item.optInt(12,0);
                    String randStamp = item.optString(13,"-1");

                    // itemcount is raised before the title is built, so the first kept row is
                    // shown as 第1题 even when earlier rows were skipped.
                    itemcount++;
                    Chapter info = new Chapter();
                    // Cells are mapped onto Chapter fields by position as listed; columns 4 and 7
                    // are not stored and serve only as download URLs below.
                    info.pageStart = book_index;
                    info.order = order;
                    info.chapterTitle = exerid;
                    info.id = exer_images;
                    info.number = exer_texts;
                    info.summary = extraImgs;
                    info.chapterPath = "第" + itemcount + "题";   // 用计数器作为显示的题号

                    info.content = extrstr;
                    info.alias = VerbStr;
                    info.notes = passStr;
                    info.progress = passState;
                    info.score = verbIndex;
                    info.stamp = randStamp;


                    switch (order) {
                    case 1: c1++; break;
                    case 2: c2++; break;
                    case 3: c3++; break;
                    case 4: c4++; break;
                    case 5: c5++; break;
                    case 6: c6++; break;
                    case 7: c7++; break;
                    case 8: c8++; break;
                    case 9:
                    case 11:
                    case 13:
                        c9++;
                        break;
                    case 14: c14++; break;
                    case 15: c15++; break;
                    case 16: c16++; break;
                    }

                    // pages records the exercise's zero-based position in the unit's list, taken
                    // before the add; with three earlier entries the new one gets 3.
                    info.pages = unitInfo.m_exerlist.size();
                    unitInfo.m_exerlist.add(info);

                    // 下载图片和语音文件
                    if (order == 1 || order == 15) {
                        if (extraAudio.length() > 2 && !imageNames.contains(extraImgs)
                                && isWithinDir(imageDir, extraImgs)) {
                            downloadFile(extraAudio, imageDir + extraImgs);
                            imageNames.add(extraImgs);
                        }
                    } else if (order == 2 ) {
                        // 加载图片
                        if (exer_images.trim().length() > 0  && exer_audios.trim().length() > 0) {
                            // Column 3 holds file names and column 4 the matching URLs, one per
                            // CRLF-separated line, paired by index; for names "a.png\r\nb.png" and
                            // two URLs, each URL is saved under the name at the same position.
                            String[] txts = exer_images.split("\r\n");
                            String[] imgs = exer_audios.split("\r\n");
                            for (int m = 0; m < imgs.length; m++) {
                                if (imgs[m].length() > 2 && !imageNames.contains(txts[m])
                                        && isWithinDir(imageDir, txts[m])) {
                                    downloadFile(imgs[m], imageDir + txts[m]); // 都在同一个目录下
                                    imageNames.add(txts[m]);
                                }
                            }
                        }
                        // 加载语音
                        if (extraAudio.length() > 2 && !audioNames.contains(extraImgs)
                                && isWithinDir(audioDir, extraImgs))  {
                            // The column 6 name is also used for order 2's audio file, but it is
                            // checked against audioNames and saved under audioDir, so it does not
                            // clash with an image of the same name.
                            downloadFile(extraAudio, audioDir + extraImgs);
                            audioNames.add(extraImgs);
                        }
                    } else if (order == 3 || order == 4 || order == 7 || order == 8 || order==11) {
                        // Orders 3, 4, 7, 8 and 11 each fetch at most one audio file, handled like
                        // the order 2 audio; orders 5, 9, 13, 14 and 16 fetch nothing.
                        if (extraAudio.length() > 2 && !audioNames.contains(extraImgs)
                                && isWithinDir(audioDir, extraImgs)) {
                            downloadFile(extraAudio, audioDir + extraImgs);
                            audioNames.add(extraImgs);
                        }

                    } else if (order ==6) {
                        // Order 6 pairs names and URLs exactly as order 2 does, but fetches no
                        // audio.
                        if (exer_images!=null && exer_images.trim().length() > 0
                                && exer_audios!=null && exer_audios.trim().length() > 0) {
                            String[] txts = exer_images.split("\r\n");
                            String[] imgs = exer_audios.split("\r\n");
                            for (int m = 0; m < imgs.length; m++) {
                                if (imgs[m].length() > 2 && !imageNames.contains(txts[m])
                                        && isWithinDir(imageDir, txts[m])) {
                                    downloadFile(imgs[m], imageDir + txts[m]); // 都在同一个目录下
                                    imageNames.add(txts[m]);
                                }
                            }
                        }
                    }

                }
            }

            // Set only after every row is parsed, because pendingCount is final only then.
            loadingProgress.setMax(pendingCount);
            // itemcount counts kept rows only, so it equals the number of entries appended to the
            // list by this reply.
            if (itemcount > 0) {
                exerCountView.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", itemcount));
            } else {
                exerCountView.setText("您的错题本中还没有记录。");
            }

            if (c1 > 0) {
                type1CountView.setText("    选择题" + c1 + "题；");
                type1CountView.setVisibility(View.VISIBLE);
            }
            if (c2 > 0) {
                type2CountView.setText("    选图题" + c2 + "题；");
                type2CountView.setVisibility(View.VISIBLE);
            }
            if (c3 > 0) {
                type3CountView.setText("    排序题" + c3 + "题；");
                type3CountView.setVisibility(View.VISIBLE);
            }
            if (c4 > 0) {
                type4CountView.setText("    听力选择题" + c4 + "题；");
                type4CountView.setVisibility(View.VISIBLE);
            }
            if (c5 > 0) {
                type5CountView.setText("    匹配题" + c5 + "题；");
                type5CountView.setVisibility(View.VISIBLE);
            }
            if (c6 > 0) {
                type6CountView.setText("    图片匹配题" + c6 + "题；");
                type6CountView.setVisibility(View.VISIBLE);
            }
            if (c7 > 0) {
                type7CountView.setText("    填空题" + c7 + "题；");
                type7CountView.setVisibility(View.VISIBLE);
            }
            if (c8 > 0) {
                type8CountView.setText("    语音测评题" + c8 + "题；");
                type8CountView.setVisibility(View.VISIBLE);
            }
            if (c9 > 0) {
                type9CountView.setText("    提示填空题" + c9 + "题；");
                type9CountView.setVisibility(View.VISIBLE);
            }
            if (c14 > 0) {
                type14CountView.setText("    单词填空题" + c14 + "题；");
                type14CountView.setVisibility(View.VISIBLE);
            }
            if (c15 > 0) {
                type15CountView.setText("    阅读理解题" + c15 + "题；");
                type15CountView.setVisibility(View.VISIBLE);
            }
            if (c16 > 0) {
                type16CountView.setText("    完形填空题" + c16 + "题；");
                type16CountView.setVisibility(View.VISIBLE);
            }


            // With no downloads queued both counters are 0 and loading ends here; otherwise the
            // last download callback ends it.
            if(loadedCount >= pendingCount) {
                finishLoading();
            }
            break;
        }
    }

}
