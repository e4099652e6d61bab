/*
 * Shows the word list of the current book's selected unit. When the unit holds no words, it
 * requests them with id 110. It turns each response row into a Lesson and queues downloads of the
 * word's images and audio into the book's img/ and audio/ folders. While downloads run, a loading
 * popup is shown; totalTasks and completedTasks drive its progress bar and its dismissal, and the
 * back, menu and item clicks are ignored until it closes. WordAdapter draws each word with its
 * meaning, image and three stars, and one shared MediaPlayer plays a row's audio. Four mode
 * buttons set sessionState, and a second tap opens the matching study screen.
 */
package com.nordetor.mjxgnyyqsb.columns.word;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.consent.BitmapDownloadTask;
import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Chapter;
import book.model.Lesson;
import app.ui.word.audio.WordSettingsDialog;
import app.res.styleable.ApiUtil;

/**
 * The code below reads the inherited fields activity, rootView, popupWindow, destroyed, isPaused
 * and label, calls the inherited refreshImageLevel, and overrides the onDataReceived callback.
 */
public class WordList extends ImagePreviewFragment {
    public ListView listView;
    /**
     * Kept from onCreateView so WordAdapter.getView can inflate rows with it.
     */
    public LayoutInflater inflater;
    public TextView titleView;
    /**
     * Both paths end with a slash, so file names are appended directly, e.g. filesDir +
     * "/book2/img/" + "cat.png".
     */
    public String imgPath;
    public String audioPath;
    /**
     * These lists are checked with contains() before any download. Each name is added as soon as
     * its download is queued, so a name repeated later is not fetched twice.
     */
    public List<String> imageNames;
    public List<String> audioNames;
    /**
     * One listener instance serves every row's play icon; the row's audio path travels in the
     * icon's view tag.
     */
    public PlayClickListener playListener;
    public MediaPlayer mediaPlayer;
    /**
     * Play icon of the clip last started; the completion callback and the next click refresh this
     * icon.
     */
    public ImageView playingImage;
    public ProgressBar progressBar;
    public WordAdapter adapter;
    /**
     * Counts downloads accepted by downloadFile; after a response is parsed it becomes the
     * progress bar's maximum.
     */
    public int totalTasks;      // 总任务数
    /**
     * Raised by each download's onResult; the loading popup closes once it reaches totalTasks.
     */
    public int completedTasks;  // 已完成任务数

    /**
     * Plays the file named by the clicked icon's tag; nothing happens once the player has been
     * released.
     */
    public class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (mediaPlayer == null) {
                return;
            }
            String filePath = (String) view.getTag();
            File file = new File(filePath);
            // A file that is absent or zero bytes, such as one not yet downloaded, is skipped and
            // never handed to the player.
            if (file.exists() && file.length() > 0) {
                // The interrupted row's icon is refreshed before playingImage is overwritten,
                // because onCompletion only ever refreshes the current playingImage.
                if (mediaPlayer.isPlaying()){
                    refreshImageLevel(playingImage);
                    mediaPlayer.pause();
                }
                playingImage = (ImageView) view;
                // reset returns the player to the idle state that setDataSource requires, whatever
                // state the previous clip left it in.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(filePath);
                    // prepare blocks the UI thread until the file is ready; on IOException the new
                    // icon is refreshed and start is skipped.
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    refreshImageLevel(playingImage);
                    return;
                }
                mediaPlayer.start();
            }
        }
    }
    /**
     * Marks the fragment destroyed, dismisses the loading popup and frees the player; nulling
     * mediaPlayer makes later play clicks return early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (mediaPlayer != null) {
            // stop is called only while playing, but release runs in every state.
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * Stores the inflater for the adapter and sets the inherited label before inflating the
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        label = "WordList";
        return inflater.inflate(R.layout.fragment_wordlist, container, false);
    }
    /**
     * Without a selected unit it navigates back to the unit list and does nothing else; otherwise
     * it sets up folders, player and buttons, then either shows the cached words or requests them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (MainApp.currentBook.selectedUnit == null) {
            activity.navController.navigate(R.id.id_wordunit, null, null);
            return;
        }
        activity.setTitleText("单词学习",MainApp.currentBook.selectedUnit.unitname);
        // The mode falls back to 0 each time the view is created, which matches btStudy being
        // given the primary background below.
        MainApp.settings.sessionState = 0;
        imgPath = MainApp.filesDir+ "/book" + MainApp.currentBook.curBookIndex+ "/img/";
        audioPath = MainApp.filesDir+ "/book" + MainApp.currentBook.curBookIndex+ "/audio/";
        imageNames = ApiUtil.listFileNames(imgPath);
        audioNames = ApiUtil.listFileNames(audioPath);
        playListener = new WordList.PlayClickListener();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (playingImage != null) {
                    playingImage.setImageLevel(0);
                }
            }
        });

        // Completion refreshes the icon of the clip that finished, except while the inherited
        // isPaused flag is set.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (isPaused) return;

                if (playingImage != null) {
                    refreshImageLevel(playingImage);
                }
            }
        });
        listView = rootView.findViewById(R.id.lvWords);
        titleView =  (TextView) rootView.findViewById(R.id.tvTitle);
        titleView.setText(MainApp.currentBook.selectedUnit.unitname);
        // 添加点击事件监听器
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the loading popup exists, this button cannot leave the screen.
                if (popupWindow != null) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordunit, null, null);
            }
        });
        // 添加点击事件监听器
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new WordList.MenuClickListener());

        // All four mode buttons follow one pattern. Tapping the button of the current sessionState
        // opens the study screen at word 0. Tapping another button only switches sessionState to
        // 0, 1, 2 or 3 and moves the primary background to it. Example: in state 0, tapping
        // btFollow sets state 1; tapping it again calls navigateToStudy, which opens id_wordread.
        Button btStudy = (Button) rootView.findViewById(R.id.btStudy);
        Button btFollow = (Button) rootView.findViewById(R.id.btFollow);
        Button btDictation = (Button) rootView.findViewById(R.id.btDictation);
        Button btRead = (Button) rootView.findViewById(R.id.btRead);
        btStudy.setBackgroundResource(R.drawable.ic_button_primary);
        btStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApp.settings.sessionState == 0) {
                    navigateToStudy(WordList.this, 0);
                } else {
                    MainApp.settings.sessionState = 0;
                    btStudy.setBackgroundResource(R.drawable.ic_button_primary);
                    btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                    btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                    btRead.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        btFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApp.settings.sessionState == 1) {
                    navigateToStudy(WordList.this, 0);
                } else {
                    MainApp.settings.sessionState = 1;
                    btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                    btFollow.setBackgroundResource(R.drawable.ic_button_primary);
                    btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                    btRead.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        btDictation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApp.settings.sessionState == 2) {
                    navigateToStudy(WordList.this, 0);
                } else {
                    MainApp.settings.sessionState = 2;
                    btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                    btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                    btDictation.setBackgroundResource(R.drawable.ic_button_primary);
                    btRead.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        btRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 3 has no branch of its own in navigateToStudy, so a second tap on btRead
                // opens id_wordmain, the same screen as mode 0.
                if (MainApp.settings.sessionState == 3) {
                    navigateToStudy(WordList.this, 0);
                } else {
                    MainApp.settings.sessionState = 3;
                    btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                    btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                    btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                    btRead.setBackgroundResource(R.drawable.ic_button_primary);
                }
            }
        });

        // The word list is cached on the unit and requested only when it is null or empty;
        // otherwise the rows are shown at once.
        if (MainApp.currentBook.selectedUnit.m_wordlist == null || MainApp.currentBook.selectedUnit.m_wordlist.size() == 0) {
            // The popup is neither focusable nor touchable. Its presence (popupWindow != null) is
            // what the back, menu and item handlers test to block input until downloads finish.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            View contentView = View.inflate(getContext(), R.layout.popwindow_loading,null);
            progressBar = contentView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);

            WordUploadTask task = new WordUploadTask(activity);
            // Request id 110 is the id onDataReceived checks before parsing, and the unit's _id is
            // passed along with it.
            task.requestWordList(String.valueOf(110),String.valueOf(MainApp.currentBook.selectedUnit._id),"1");
        } else {
            adapter = new WordAdapter(MainApp.currentBook.selectedUnit.m_wordlist);
            listView.setAdapter(adapter);
            // 设置列表项点击监听器
            listView.setOnItemClickListener(new WordList.ItemClickListener());
        }
    }

    /**
     * Both paths are resolved with getCanonicalPath, which removes ".." and follows symlinks. The
     * base also gets a trailing separator so a sibling folder cannot match. Example: base
     * "/f/book1/img/" resolves to "/f/book1/img/", and "/f/book1/img/../audio/a.mp3" resolves to
     * "/f/book1/audio/a.mp3", so the result is false. "/f/book1/img2/x.png" fails the prefix test
     * too. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String filePath) {
        try {
            String basePath = new File(base).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Targets outside imgPath and audioPath return before being counted, so they never hold the
     * popup open. Each accepted file raises totalTasks and is run on the shared THREAD_POOL with
     * url and filePath.
     */
    public final void downloadFile(String url, String filePath){
        if (!isInsideFolder(imgPath, filePath) && !isInsideFolder(audioPath, filePath)) {
            return;
        }
        //下载
        totalTasks ++;
        FileDownloadTask downloadTask = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... progress) {};

            // Every result counts as completed, whatever its content. When the count reaches the
            // total, the popup is dismissed and the list is redrawn so rows read the newly saved
            // files.
            @Override
            public void onResult(String result) {
                completedTasks++;
                progressBar.setProgress(completedTasks);
                if (completedTasks >= totalTasks) {
                    // The null check lets only the first callback that reaches the total dismiss
                    // the popup.
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                        adapter.notifyDataSetChanged();
                    }
                }
            }


        });
        downloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL,url,filePath);
    }

    /**
     * Handles only responses with id 110. The old word list is discarded and rebuilt from array,
     * where each element is one word given as a positional JSONArray. Each referenced file not yet
     * in imageNames or audioNames is queued for download.
     */
    @Override
    public void onDataReceived(final int id, String label, JSONArray array, String str, byte[] bytes) {
        if (id == 110) {
            // The counters restart for each response, so progress and dismissal count only
            // downloads queued by this parse.
            totalTasks = 0;      // 总任务数
            completedTasks = 0;  // 已完成任务数
            progressBar.setProgress(completedTasks);
            if (MainApp.currentBook.selectedUnit.m_wordlist != null) {
                MainApp.currentBook.selectedUnit.m_wordlist.clear();
                MainApp.currentBook.selectedUnit.m_wordlist.trimToSize();
                MainApp.currentBook.selectedUnit.m_wordlist = null;
            }
            MainApp.currentBook.selectedUnit.m_wordlist = new ArrayList<Lesson>();
            // Each word adds 2 and each of its chapters adds 1. For example, three words with 2, 0
            // and 1 chapters give 6 + 3 = 9, which is stored as m_questionCount.
            int questionCount = 0;
            if (array != null) {
                JSONArray jsonArray = null;
                for (int s = 0; s < array.length(); s++) {
                    jsonArray = array.optJSONArray(s);
                    Lesson item = new Lesson();
                    questionCount += 2;
                    // Fields are read by position with defaults of 0 or "", so a short row gives
                    // empty values instead of throwing.
                    int lessonTag = jsonArray.optInt(0, 0);
                    String title = jsonArray.optString(1, "");
                    String rawDescription = jsonArray.optString(2, "");
                    String subtitle = jsonArray.optString(3, "");
                    String audioKey = jsonArray.optString(4, "");
                    String audioUrl = jsonArray.optString(5, "");
                    String audioKey1 = jsonArray.optString(6, "");
                    String audioUrl1 = jsonArray.optString(7, "");
                    String phonetic = jsonArray.optString(8, "");
                    String phoneticAlt = jsonArray.optString(9, "");
                    String imageFile = jsonArray.optString(10, "");
                    String imageUrl = jsonArray.optString(11, "");
                    String imageName = jsonArray.optString(14, "");
                    String exampleCn = jsonArray.optString(15, "");
                    String extraImage = jsonArray.optString(16, "");
                    String pronunciationAlt = jsonArray.optString(17, "");
                    String pronunciation = jsonArray.optString(18, "");
                    String sentenceNames = jsonArray.optString(19, "");
                    String sentenceUrls = jsonArray.optString(20, "");
                    String sentence = jsonArray.optString(21, "");
                    String ipa = jsonArray.optString(22, "");
                    String phraseNames = jsonArray.optString(23, "");
                    String phraseUrls = jsonArray.optString(24, "");
                    String courseName = jsonArray.optString(25, "");
                    String backImg = jsonArray.optString(26, "");
                    String courseKey = jsonArray.optString(27, "");
                    String scoreTag = jsonArray.optString(28, "");
                    int favoriteTag = jsonArray.optInt(29, 0);
                    int lessonGroup = jsonArray.optInt(30, 0);
                    jsonArray.optInt(31, 0);
                    int lessonFlag = jsonArray.optInt(33, 0);
                    int lessonScore = jsonArray.optInt(34, 0);
                    int lessonWeight = jsonArray.optInt(35, 0);
                    int lessonRank = jsonArray.optInt(36, 0);
                    int lessonIndex = jsonArray.optInt(37, 0);
                    int lessonStatus = jsonArray.optInt(38, 0);
                    int lessonOrder = jsonArray.optInt(39, 0);
                    int lessonPage = jsonArray.optInt(40, 0);
                    jsonArray.optInt(41, 0);
                    JSONArray chapterArray = jsonArray.optJSONArray(42);
                    jsonArray.optString(43, "");

                    // When position 42 holds no array, the loop does not run and the word gets an
                    // empty chapter list.
                    ArrayList<Chapter> chapterList = new ArrayList<>();
                    for (int ii = 0; chapterArray != null && ii < chapterArray.length(); ii++) {
                        questionCount ++;
                        JSONArray chapterJson = chapterArray.optJSONArray(ii);
                        int type = chapterJson.optInt(1, 0);
                        String summary = chapterJson.optString(2, "");
                        String chapterTitle = chapterJson.optString(3, "");
                        String chapterId = chapterJson.optString(4, "");
                        String imageUrls = chapterJson.optString(5, "");
                        String number = chapterJson.optString(6, "");
                        String fileName = chapterJson.optString(7, "");
                        String mediaUrl = chapterJson.optString(8, "");
                        String content = chapterJson.optString(9, "");
                        String notes = chapterJson.optString(10, "");
                        Chapter chapter = new Chapter();
                        chapter.order = type;
                        chapter.chapterTitle = chapterTitle;
                        chapter.id = chapterId;
                        chapter.number = number;
                        chapter.title = fileName;
                        chapter.summary = summary;
                        chapter.content = content;
                        chapter.notes = notes;
                        chapterList.add(chapter);

                        // For type 2, chapterId and imageUrls are CRLF-separated lists paired by
                        // position, so name k is saved under imgPath from URL k. The chapter's own
                        // mediaUrl is saved as audio under fileName.
                        if (type == 2) {
                            if (chapterId != null && chapterId.trim().length() > 0 && imageUrls != null && imageUrls.trim().length() > 0){
                                String[] nameArray = chapterId.split("\r\n");
                                String[] urlArray = imageUrls.split("\r\n");
                                for (int iii = 0; iii < urlArray.length; iii++) {
                                    // A URL of two characters or fewer is treated as absent; every
                                    // URL below uses the same length test.
                                    if (urlArray[iii].length() > 2) {
                                        if (!imageNames.contains(nameArray[iii])) {
                                            this.downloadFile(urlArray[iii], imgPath + nameArray[iii]);
                                            // The name is recorded as soon as its download is
                                            // queued, so a later chapter or word with the same
                                            // name does not queue it again.
                                            imageNames.add(nameArray[iii]);
                                        }
                                    }
                                }
                            }
                            if (mediaUrl.length() > 2) {
                                if (!audioNames.contains(fileName)) {
                                    this.downloadFile(mediaUrl, audioPath + fileName);
                                    audioNames.add(fileName);
                                }
                            }
                        } else if (type == 1) {
                            if (mediaUrl.length() > 2) {
                                if (!imageNames.contains(fileName)) {
                                    this.downloadFile(mediaUrl, imgPath + fileName);
                                    imageNames.add(fileName);
                                }
                            }
                        }
                    }
                    item.chapterList = chapterList;
                    // Both CRLF and "^" become <br>, then a single pass collapses doubled breaks.
                    // For example, "a\r\n^b" becomes "a<br><br>b" and then "a<br>b". Because
                    // replace scans left to right without overlap, "<br><br><br>" only shrinks to
                    // "<br><br>".
                    String description = rawDescription.replace("\r\n", "<br>").replace("^","<br>").replace("<br><br>", "<br>");

                    item.lessonTag = lessonTag;
                    item.word = title;
                    item.meaning = description;
                    item.phonetic = subtitle;
                    item.lessonFlag = lessonFlag;
                    item.lessonScore = lessonScore;
                    item.lessonWeight = lessonWeight;
                    item.starCount = lessonRank;
                    // The chapter count decides which progress values are kept. With no chapters
                    // all four stay -1; with one, lessonIndex and lessonStatus are kept; with two
                    // or more, all four are kept. The third-star logic in getView relies on these
                    // -1 markers.
                    if (chapterList.size() == 0) {
                        item.lessonIndex = -1;
                        item.lessonStatus = -1;
                        item.lessonOrder = -1;
                        item.lessonPage = -1;
                    } else if (chapterList.size() == 1) {
                        item.lessonIndex = lessonIndex;
                        item.lessonStatus = lessonStatus;
                        item.lessonOrder = -1;
                        item.lessonPage = -1;
                    } else {
                        item.lessonIndex = lessonIndex;
                        item.lessonStatus = lessonStatus;
                        item.lessonOrder = lessonOrder;
                        item.lessonPage = lessonPage;
                    }
                    item.similarId = favoriteTag;
                    item.groupId = lessonGroup;
                    item.antonym = imageName;
                    item.similarText = exampleCn;
                    item.collocation = extraImage;
                    item.spelling = pronunciationAlt;
                    item.forms = pronunciation;
                    item.audioNames = sentenceNames;
                    item.exampleText = sentence;
                    item.translations = ipa;
                    item.sampleAudioNames = phraseNames;
                    item.note = courseName;
                    item.differ = backImg;
                    item.wordGroups = courseKey;
                    item.derived = scoreTag;
                    item.wordFunction = "";
                    item.wordRoot = "";
                    item.prefix = "";
                    item.suffix = "";
                    item.audioName = audioKey;
                    item.exampleAudio = audioKey1;
                    item.videoFile = phonetic;
                    item.videoUrl = phoneticAlt;
                    item.imageFile = imageFile;
                    item.imageUrl = imageUrl;
                    // The word's two audio files are queued under their keys in audioPath,
                    // skipping keys already known.
                    if (audioUrl.length() > 2) {
                        if (!audioNames.contains(audioKey)) {
                            this.downloadFile(audioUrl, audioPath + audioKey);
                            audioNames.add(audioKey);
                        }
                    }
                    if (audioUrl1.length() > 2) {
                        if (!audioNames.contains(audioKey1)) {
                            this.downloadFile(audioUrl1, audioPath + audioKey1);
                            audioNames.add(audioKey1);
                        }
                    }
                    // Sentence and phrase audio arrive as "##"-separated name and URL lists paired
                    // by position. For example, names "s1.mp3##s2.mp3" with two URLs queue two
                    // files.
                    if (sentenceNames != null && sentenceNames.trim().length() > 0 && sentenceUrls != null && sentenceUrls.trim().length() > 0){
                        String[] nameArray = sentenceNames.split("##");
                        String[] urlArray = sentenceUrls.split("##");
                        for (int n = 0; n < urlArray.length; n++) {
                            if (urlArray[n].length() > 2) {
                                if (!audioNames.contains(nameArray[n])) {
                                    this.downloadFile(urlArray[n], audioPath + nameArray[n]);
                                    audioNames.add(nameArray[n]);
                                }
                            }
                        }
                    }
                    if (phraseNames != null && phraseNames.trim().length() > 0 && phraseUrls != null && phraseUrls.trim().length() > 0){
                        String[] nameArray = phraseNames.split("##");
                        String[] urlArray = phraseUrls.split("##");
                        for (int n = 0; n < urlArray.length; n++) {
                            if (urlArray[n].length() > 2) {
                                if (!audioNames.contains(nameArray[n])) {
                                    this.downloadFile(urlArray[n], audioPath + nameArray[n]);
                                    audioNames.add(nameArray[n]);
                                }
                            }
                        }
                    }
                    MainApp.currentBook.selectedUnit.m_wordlist.add(item);
                }
            }
            // The maximum is set only after every download of this response has been queued, so it
            // equals the final totalTasks.
            progressBar.setMax(totalTasks);
            // An empty result leaves the list without an adapter and puts a placeholder text in
            // the title.
            if (MainApp.currentBook.selectedUnit.m_wordlist.size() > 0) {
                adapter = new WordList.WordAdapter(MainApp.currentBook.selectedUnit.m_wordlist);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new WordList.ItemClickListener());
            } else {
                titleView.setText("数据整理中...");
            }
            MainApp.currentBook.selectedUnit.m_questionCount = questionCount;
            // If nothing needed downloading, both counters are still 0 here and the popup closes
            // immediately; otherwise the last onResult closes it.
            if (completedTasks >= totalTasks) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }
    /**
     * Stores the starting word index on the unit and picks the screen from sessionState: 1 opens
     * id_wordread, 2 opens id_wordwrite, and any other value opens id_wordmain.
     */
    public static void navigateToStudy(WordList list, int position) {
        list.activity.playClickSound();
        MainApp.currentBook.selectedUnit.StudyingIndex = position;
        if (MainApp.settings.sessionState == 1) {
            list.activity.navController.navigate(R.id.id_wordread, null,null);
        }  else  if (MainApp.settings.sessionState == 2) {
            list.activity.navController.navigate(R.id.id_wordwrite, null,null);
        } else {
            list.activity.navController.navigate(R.id.id_wordmain, null,null);
        }
    }

    /**
     * Draws the unit's Lesson list, one row per word, reusing row views through a ViewHolder
     * stored in each row's tag.
     */
    public class  WordAdapter extends BaseAdapter {

        public final ArrayList<Lesson> items;

        public WordAdapter(ArrayList<Lesson> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position itself serves as the row id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            WordAdapter.ViewHolder holder;
            // Child views are looked up once per inflated row and cached in the ViewHolder;
            // recycled rows take them from the tag.
            if (convertView == null) {
                convertView = inflater.inflate( R.layout.item_wordlist, viewGroup, false);
                holder = new WordAdapter.ViewHolder();
                holder.playView = (ImageView) convertView.findViewById(R.id.ivclickplay);
                holder.wordView = (TextView) convertView.findViewById(R.id.tvWord);
                holder.wordCnView = (TextView) convertView.findViewById(R.id.tvWordcn);
                holder.star1View = (ImageView) convertView.findViewById(R.id.ivStar1);
                holder.star2View = (ImageView) convertView.findViewById(R.id.ivStar2);
                holder.star3View = (ImageView) convertView.findViewById(R.id.ivStar3);
                holder.wordImageView = (ImageView) convertView.findViewById(R.id.ivWord);
                convertView.setTag(holder);
            } else {
                holder = (WordAdapter.ViewHolder) convertView.getTag();
            }
            Lesson item = items.get(i);
            holder.wordView.setText(item.word);

            // Pipes and <br> breaks become spaces, and the phonetic field is put in front before
            // HTML rendering. For example, phonetic "ab " with meaning "x|y<br>z" shows "ab x y
            // z".
            String desc = item.meaning.replace("|"," ");
            desc = item.phonetic + desc.replace("<br>"," ");
            holder.wordCnView.setText(Html.fromHtml(desc));

            // A recycled row first loses its old bitmap and tag, so it never shows another word's
            // picture while its own loads.
            holder.wordImageView.setImageBitmap(null);
            holder.wordImageView.setTag(null);
            // An image is shown only when both name and URL are set and the resulting path stays
            // inside imgPath.
            if (!TextUtils.isEmpty(item.imageFile) && !TextUtils.isEmpty(item.imageUrl)
                    && isInsideFolder(imgPath, imgPath + item.imageFile)){
                String _filePath = imgPath + item.imageFile;
                holder.wordImageView.setTag(_filePath);
                File fileImg = new File(_filePath);
                // A file that is missing, not a regular file, or empty is downloaded; any other
                // file is decoded from disk on the UI thread.
                boolean update = (!fileImg.exists() || !fileImg.isFile() || fileImg.length() <= 0);
                if (update) {
                    ImageView imageView = holder.wordImageView;
                    BitmapDownloadTask task = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            // The tag is compared with the expected path, so a bitmap that arrives
                            // after the row was reused for another word is dropped.
                            if (_filePath.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        };
                    }, true);
                    task.executeOnExecutor(WordUploadTask.THREAD_POOL, item.imageUrl, _filePath);
                } else {
                    holder.wordImageView.setImageBitmap(BitmapFactory.decodeFile(_filePath));
                }
            }
            // The first star lights at a lessonScore of 3 or more, the second at a starCount of 3
            // or more.
            if (item.lessonScore >= 3) {
                holder.star1View.setImageResource(R.drawable.ic_star_on);
            } else {
                holder.star1View.setImageResource(R.drawable.ic_star_off);
            }
            if (item.starCount >= 3) {
                holder.star2View.setImageResource(R.drawable.ic_star_on);
            } else {
                holder.star2View.setImageResource(R.drawable.ic_star_off);
            }

            // The third star works case by case. A word with no chapters (both values -1) needs
            // both other stars lit. Otherwise the star stays off while lessonIndex or lessonOrder
            // is between 0 and 2, and lights in every other case. Example: one chapter with
            // lessonIndex 5 gives lessonOrder -1, so neither test matches and the star is on;
            // lessonIndex 1 turns it off.
            if (item.lessonIndex == -1 && item.lessonOrder == -1) {
                if (item.lessonScore >= 3 && item.starCount >= 3) {
                    holder.star3View.setImageResource(R.drawable.ic_star_on);
                } else {
                    holder.star3View.setImageResource(R.drawable.ic_star_off);
                }
            } else if (item.lessonIndex >= 0 && item.lessonIndex < 3) {
                holder.star3View.setImageResource(R.drawable.ic_star_off);
            } else if (item.lessonOrder >= 0 && item.lessonOrder < 3) {
                holder.star3View.setImageResource(R.drawable.ic_star_off);
            } else  {
                holder.star3View.setImageResource(R.drawable.ic_star_on);
            }
            holder.playView.setOnClickListener(playListener);
            // PlayClickListener reads this path from the tag, so each rebind points a recycled
            // icon at the current word's audio.
            holder.playView.setTag( audioPath + item.audioName);
            refreshImageLevel(holder.playView);
            return convertView;
        }
        /**
         * Holds one row's child views so getView skips findViewById on recycled rows.
         */
        public class ViewHolder {
            public ImageView playView;
            public TextView wordView;
            public TextView wordCnView;
            public ImageView star1View;
            public ImageView star2View;
            public ImageView star3View;
            public ImageView wordImageView;
        }
    }


    /**
     * Opens the study screen at the tapped word, except while the loading popup exists.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        // 列表项点击监听器

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (popupWindow != null) return;
            navigateToStudy(WordList.this, position);
        }
    }
    /**
     * Shows the word settings dialog; taps are ignored while the loading popup exists or while the
     * book's unit list is null.
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (popupWindow != null) return;
            if (MainApp.currentBook.units == null) return;
            activity.playClickSound();
            WordSettingsDialog dialog = new WordSettingsDialog(activity);
            dialog.show();
        }
    }
}
