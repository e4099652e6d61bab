/*
 * Shows the selected unit's word book as pages of 20 words, with all state kept on
 * MainApp.currentBook.selectedUnit (cached m_wordlist, StudyingPage, wordcount, StudyingIndex).
 * loadWordPage either shows a page sliced from the cached list or posts a request with funcid 103;
 * onDataReceived parses the reply into Lesson objects, appends them to the cache, queues audio
 * downloads and shows the page. A loading popup stays up until every queued download has reported
 * back. Rows load their images lazily and share one MediaPlayer for audio. The page buttons move
 * StudyingPage and call loadWordPage again; the study buttons set StudyingIndex and navigate away.
 */
package com.nordetor.mjxgnyyqsb.columns.danci;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import app.consent.BitmapDownloadTask;
import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import book.model.Lesson;

public class WordBook extends ImagePreviewFragment {
    /**
     * Image level set on the playing row's button once the player has prepared.
     */
    public static final int ZERO_INDEX = 0;
    /**
     * Shared by every row; created in onViewCreated and released and nulled in onDestroyView, so
     * PlayAudioListener checks for null first.
     */
    public MediaPlayer mediaPlayer;

    public ListView wordListView;
    public PlayAudioListener playClickListener;
    /**
     * Play button of the row tapped last; the prepare and completion listeners change its image
     * level, and a new tap refreshes it before pausing.
     */
    public ImageView playingImage;
    public TextView titleView;
    public TextView prevPageButton;
    public TextView nextPageButton;
    public LayoutInflater inflater;
    public WordAdapter wordAdapter;
    public ProgressBar progressBar;

    public String audioDir;
    /**
     * Names already in audioDir or already queued in this view; checked before each download so
     * one file is fetched only once.
     */
    public List<String> downloadedNames;
    public String imageDir;

    /**
     * Downloads queued for the current page reply; onDataReceived resets both counters to 0, and
     * the popup closes once completedDownloads reaches this value.
     */
    public int pendingDownloads;
    public int completedDownloads;

    /**
     * Turns a row index within the current page into an index in the whole list, e.g. page 3, row
     * 5 gives (3-1)*20+5 = 45, then opens the study screen.
     */
    public static void startStudyAt(WordBook wordBookFragment, int studyIdx) {
        wordBookFragment.activity.playClickSound();
        BookInfo.UnitInfo unit = MainApp.currentBook.selectedUnit;
        unit.StudyingIndex = (unit.StudyingPage - 1) * 20 + studyIdx;
        wordBookFragment.activity.navController.navigate(R.id.id_wordmain, null, null);
    }

    /**
     * Chooses between a request and the cache: showHints set, or no list yet, clears the cache and
     * requests page 1; a page past what is cached (30 words cached means 2 pages, so page 3)
     * requests it and keeps the cached words; otherwise the page is sliced from the cache.
     */
    public final void loadWordPage() {
        boolean reload = MainApp.currentBook.showHints;
        boolean clearList = reload;
        if (!reload) {
            ArrayList<Lesson> m_wordlist = MainApp.currentBook.selectedUnit.m_wordlist;
            if (m_wordlist == null) {
                clearList = true;
                reload = true;
            } else if (MainApp.currentBook.selectedUnit.StudyingPage > pageCount(m_wordlist.size(), 20)) {
                // 当前页尚未加载：继续请求，保留已加载的单词
                reload = true;
            }
        }
        // A cleared cache always restarts at page 1, since replies are only appended after the
        // pages already held.
        if (clearList) {
            if (MainApp.currentBook.selectedUnit.m_wordlist != null) {
                MainApp.currentBook.selectedUnit.m_wordlist.clear();
                MainApp.currentBook.selectedUnit.m_wordlist.trimToSize();
                MainApp.currentBook.selectedUnit.m_wordlist = null;
            }
            MainApp.currentBook.selectedUnit.m_wordlist = new ArrayList<>();
            MainApp.currentBook.selectedUnit.StudyingPage = 1;
        }
        // The popup is neither focusable nor touchable; while it is non-null, ItemClickListener
        // ignores row taps.
        if (reload) {
            if (this.popupWindow != null) {
                this.popupWindow.dismiss();
            }
            this.popupWindow = new PopupWindow();
            this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setFocusable(false);
            this.popupWindow.setOutsideTouchable(false);
            this.popupWindow.setTouchable(false);

            // Progress starts at 0; its maximum is set only after the reply has been parsed and
            // the downloads counted.
            View loadingView = android.view.View.inflate(this.getContext(), R.layout.popwindow_loading, null);
            this.progressBar = (ProgressBar) loadingView.findViewById(R.id.pbLoading);
            this.progressBar.setProgress(0);
            this.popupWindow.setContentView(loadingView);
            this.popupWindow.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // 启动 WordUploadTask
            WordUploadTask task = new WordUploadTask(this.activity);
            // The funcid must equal the reqId onDataReceived checks, and the page size 20 must
            // match the slicing and page counts used elsewhere.
            String requestId = String.valueOf(103);
            String pageStr = String.valueOf(MainApp.currentBook.selectedUnit.StudyingPage);
            String sizeStr = String.valueOf(20);
            HashMap<String, String> content = new HashMap<>();
            content.put("funcid", requestId);
            content.put("pageindex", pageStr);
            content.put("pagesize", sizeStr);
            task.addCommonParams(content);
            task.requestMode = 1;
            task.requestUrl = "https://app.service.example/v3/wordbook/getwordbook";
            // Runs on the shared pool; onDataReceived handles replies with reqId 103.
            task.executeOnExecutor(WordUploadTask.THREAD_POOL);
        }
        if (!reload) {
            // 无需请求，加载单词列表
            if (MainApp.currentBook.selectedUnit.m_wordlist.size() != 0) {
                ArrayList<Lesson> arrayList = new ArrayList<>();
                // 按照当前页数，从单词总表中取出当页对应的单词表，绑定到 ListView
                int m2 = (MainApp.currentBook.selectedUnit.StudyingPage - 1) * 20;
                while (m2 < Math.min(MainApp.currentBook.selectedUnit.StudyingPage * 20, MainApp.currentBook.selectedUnit.m_wordlist.size())) {
                    arrayList.add(MainApp.currentBook.selectedUnit.m_wordlist.get(m2));
                    ++m2;
                }
                showWords(arrayList);
            } else {
                titleView.setText("您尚未添加单词到单词本。");
                prevPageButton.setVisibility(View.INVISIBLE);
                nextPageButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed and nulled so it does not outlive the view; the player is
        // released and nulled so a late tap does nothing.
        this.dismissed = true;
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // Kept for WordAdapter, which inflates its rows with it.
        this.inflater = inflater;
        this.label = "WordBook";
        return inflater.inflate(R.layout.fragment_wordbook, container, false);
    }

    /**
     * Counts the download as pending before it starts; the callback counts every result, whatever
     * its string, as completed.
     */
    public final void downloadMedia(String url, String path) {
        pendingDownloads++;
        FileDownloadTask downloadTask = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
            @Override
            public void onResult(String str) {
                WordBook wordBook = WordBook.this;
                int i = wordBook.completedDownloads + 1;
                wordBook.completedDownloads = i;
                // Once completed reaches pending, the popup closes and the adapter redraws so rows
                // can use the new files.
                progressBar.setProgress(i);
                if (completedDownloads >= pendingDownloads && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                    wordAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });
        downloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, url, path);
    }

    /**
     * Ceiling division with 0 for an empty total; e.g. 40 words give 2 pages and 41 give 3.
     * pageSize must not be zero.
     */
    public final int pageCount(int total, int pageSize) {
        if (total == 0) {
            return 0;
        }
        return (total % pageSize == 0) ? (total / pageSize) : (1 + total / pageSize);
    }

    /**
     * Both paths are made canonical, which resolves ".." and links, and the target must lie
     * strictly below dir: an empty or null name, a name that resolves to dir itself, a sibling
     * such as "audio2", or an IOException all give false.
     */
    private static boolean isInsideDir(String dir, String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Binds only the given page's words, not the whole cache; an empty list shows the empty-book
     * message and hides both page buttons.
     */
    public final void showWords(ArrayList<Lesson> list) {
        if (list.size() > 0) {
            this.wordAdapter = new WordAdapter(list);
            this.wordListView.setAdapter(this.wordAdapter);
            this.wordListView.setOnItemClickListener(new ItemClickListener());
            // The page total comes from the server's wordcount, not the cache size, so Next stays
            // shown for pages not yet loaded.
            final int pageCount = pageCount(MainApp.currentBook.selectedUnit.wordcount, 20);
            this.titleView.setText(String.format(Locale.getDefault(), "单词本（%d/%d页）", MainApp.currentBook.selectedUnit.StudyingPage, pageCount));
            // Next is shown only before the last page and Prev only after page 1; fresh listeners
            // are attached each time the page is shown.
            if (MainApp.currentBook.selectedUnit.StudyingPage < pageCount) {
                this.nextPageButton.setVisibility(View.VISIBLE);
                this.nextPageButton.setOnClickListener(this.new NextPageListener());
            } else {
                this.nextPageButton.setVisibility(View.INVISIBLE);
            }
            if (MainApp.currentBook.selectedUnit.StudyingPage > 1) {
                this.prevPageButton.setVisibility(View.VISIBLE);
                this.prevPageButton.setOnClickListener(this.new PrevPageListener());
            } else {
                this.prevPageButton.setVisibility(View.INVISIBLE);
            }
        } else {
            this.titleView.setText("您尚未添加单词到单词本。");
            this.prevPageButton.setVisibility(View.INVISIBLE);
            this.nextPageButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化工具条
        this.activity.setTitleText(MainApp.currentBook.selectHint, "单词本");
        // Resets the session mode; the Follow and Dictation buttons set it to 1 and 2 before
        // navigating.
        MainApp.settings.sessionState = 0;

        // 加载单词音频、图片显示目录
        this.audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/";
        this.downloadedNames = ApiUtil.listFileNames(this.audioDir); // 目录中已下载文件名
        this.imageDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/img/";
        File imgDir = new File(this.imageDir);
        // If the image directory is missing and cannot be made, setup stops here: no player, no
        // buttons, and no page is loaded.
        if (!imgDir.exists() && !imgDir.mkdirs()) {
            return;
        }
        // 播放单词音频
        this.playClickListener = new PlayAudioListener();
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared( MediaPlayer mediaPlayer) {
                if (playingImage != null) {
                    playingImage.setImageLevel(ZERO_INDEX);
                }
            }
        });
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mediaPlayer) {
                if (playingImage != null) {
                    refreshImageLevel(playingImage);
                }
            }
        });

        // rootView is an inherited field and must already hold the inflated layout here.
        this.wordListView = (ListView) rootView.findViewById(R.id.lvWords);
        // 单词本将翻页信息显示在 TitleView 中
        this.titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        this.prevPageButton = (TextView) rootView.findViewById(R.id.tvPrepage);
        this.nextPageButton = (TextView) rootView.findViewById(R.id.tvNxtpage);
        this.titleView.setText("单词本");

        rootView.findViewById(R.id.btStudy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                // Each study button acts only when the cache holds words, so a tap before the
                // first reply does nothing.
                if (MainApp.currentBook.selectedUnit.m_wordlist != null && MainApp.currentBook.selectedUnit.m_wordlist.size() > 0) {
                    startStudyAt(WordBook.this, 0);
                }
            }
        });

        rootView.findViewById(R.id.btFollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                if (MainApp.currentBook.selectedUnit.m_wordlist != null && MainApp.currentBook.selectedUnit.m_wordlist.size() > 0) {
                    MainApp.settings.sessionState = 1;
                    activity.playClickSound();
                    // Starts at the first word of the current page, e.g. page 2 gives
                    // StudyingIndex 20.
                    MainApp.currentBook.selectedUnit.StudyingIndex = (MainApp.currentBook.selectedUnit.StudyingPage - 1) * 20;
                    activity.navController.navigate(R.id.id_wordread, null, null);
                }
            }
        });

        rootView.findViewById(R.id.btDictation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                if (MainApp.currentBook.selectedUnit.m_wordlist != null && MainApp.currentBook.selectedUnit.m_wordlist.size() > 0) {
                    MainApp.settings.sessionState = 2;
                    activity.playClickSound();
                    MainApp.currentBook.selectedUnit.StudyingIndex = (MainApp.currentBook.selectedUnit.StudyingPage - 1) * 20;
                    activity.navController.navigate(R.id.id_wordwrite, null, null);
                }
            }
        });

        // 加载当前页可见的单词数据
        this.loadWordPage();
    }

    @Override
    public void onDataReceived(int reqId, String desc, JSONArray data, String md5, byte[] bytes) {
        Lesson w;
        if (reqId == 103) {
            // A new reply starts a new download batch, so both counters and the progress bar
            // restart from 0.
            this.completedDownloads = this.pendingDownloads = 0;
            this.progressBar.setProgress(0);
            ArrayList<Lesson> list = new ArrayList<>();
            if (data != null) {
                // 获取单词列表
                int pgIdx = data.optInt(0, 0);
                int pgSize = data.optInt(1, 20);
                // 单词总数
                MainApp.currentBook.selectedUnit.wordcount = data.optInt(2, 0);
                int pgCount = data.optInt(3, 0);

                // 解析单词集 JSONArray，形成 Lesson 列表
                JSONArray items = data.optJSONArray(4);
                // Rows are appended only if this reply is for the page being studied and the cache
                // has not already taken it; e.g. page 2 with 20 words is accepted only while fewer
                // than (2-1)*20+20 = 40 words are cached, so a repeated reply is not appended
                // twice.
                if (items != null && MainApp.currentBook.selectedUnit.wordcount > 0 && pgCount > 0
                        && MainApp.currentBook.selectedUnit.StudyingPage == pgIdx
                        && MainApp.currentBook.selectedUnit.m_wordlist.size() < (MainApp.currentBook.selectedUnit.StudyingPage - 1) * pgSize + pgCount) {

                    // 解析每个单词 JSONArray，绑定到 Lesson
                    for (int i = 0; i < items.length(); i++) {
                        JSONArray item = items.optJSONArray(i);

                        // Each row is read by fixed position; missing fields become 0 or an empty
                        // string.
                        int lessonTag = item.optInt(0, 0);
                        String word = item.optString(2, "");
                        String meaning = item.optString(3, "");
                        String phonetic = item.optString(4, "");
                        String audioName = item.optString(5, "");
                        String audioUrl = item.optString(6, "");
                        String meaningAudioName = item.optString(7, "");
                        String meaningAudioUrl = item.optString(8, "");
                        String phoneticAudio = item.optString(9, "");
                        String phoneticAudioName = item.optString(10, "");
                        String imageName = item.optString(11, "");
                        String imageUrl = item.optString(12, "");
                        String sentence = item.optString(15, "");
                        String sentenceCn = item.optString(16, "");
                        String sentenceAudio = item.optString(17, "");
                        String pronUs = item.optString(18, "");
                        String pronUk = item.optString(19, "");
                        String relatedKeys = item.optString(20, "");
                        String relatedValues = item.optString(21, "");
                        String relatedNote = item.optString(22, "");
                        String phrase = item.optString(23, "");
                        String phraseKeys = item.optString(24, "");
                        String phraseValues = item.optString(25, "");
                        String extraA = item.optString(26, "");
                        String extraB = item.optString(27, "");
                        String extraC = item.optString(28, "");
                        String extraD = item.optString(29, "");
                        int frequency = item.optInt(30, 0);
                        int difficulty = item.optInt(31, 0);
                        item.optString(32, "");
                        String source = item.optString(36, "");
                        String sourceCn = item.optString(37, "");
                        String sourceExtra = item.optString(38, "");
                        String sourceText = item.optString(39, "");
                        String sourceDetail = item.optString(40, "");

                        // CRLF and "^" both become <br>, and one pass collapses doubled breaks;
                        // the adapter later turns <br> into spaces.
                        meaning = meaning.replace("\r\n", "<br>")
                                .replace("^", "<br>")
                                .replace("<br><br>", "<br>");
                        w = new Lesson();
                        w.lessonTag = lessonTag;
                        w.word = word;
                        w.meaning = meaning;
                        w.phonetic = phonetic;
                        w.antonym = sentence;
                        w.similarText = sentenceCn;
                        w.collocation = sentenceAudio;
                        w.translations = phrase;
                        w.sampleAudioNames = phraseKeys;
                        w.spelling = pronUs;
                        w.forms = pronUk;
                        w.audioNames = relatedKeys;
                        w.exampleText = relatedNote;
                        w.note = extraA;
                        w.differ = extraB;
                        w.wordGroups = extraC;
                        w.derived = extraD;
                        w.similarId = frequency;
                        w.groupId = difficulty;
                        w.sourceBook = source;
                        w.wordFunction = sourceCn;
                        w.wordRoot = sourceExtra;
                        w.prefix = sourceText;
                        w.suffix = sourceDetail;
                        w.audioName = audioName;
                        w.exampleAudio = meaningAudioName;
                        w.videoFile = phoneticAudio;
                        w.videoUrl = phoneticAudioName;
                        w.imageFile = imageName;
                        w.imageUrl = imageUrl;

                        // An audio file is queued only when its URL is longer than 2 characters,
                        // its name is not already known and it resolves inside audioDir. The name
                        // is recorded at once, so a later row in this reply naming the same file
                        // is skipped.
                        if (audioUrl.length() > 2 && !this.downloadedNames.contains(audioName) && isInsideDir(this.audioDir, audioName)) {
                            this.downloadMedia(audioUrl, this.audioDir + audioName);
                            this.downloadedNames.add(audioName);
                        }

                        if (meaningAudioUrl.length() > 2 && !this.downloadedNames.contains(meaningAudioName) && isInsideDir(this.audioDir, meaningAudioName)) {
                            this.downloadMedia(meaningAudioUrl, this.audioDir + meaningAudioName);
                            this.downloadedNames.add(meaningAudioName);
                        }

                        // Keys and values are parallel "##"-separated lists of file names and
                        // URLs; each value at j downloads to the key at j.
                        if (relatedKeys != null && relatedKeys.trim().length() > 0 && relatedValues != null && relatedValues.trim().length() > 0) {
                            String[] keys = relatedKeys.split("##");
                            String[] values = relatedValues.split("##");
                            for (int j = 0; j < values.length; j++) {
                                if (values[j].length() > 2 && !this.downloadedNames.contains(keys[j]) && isInsideDir(this.audioDir, keys[j])) {
                                    this.downloadMedia(values[j], this.audioDir + keys[j]);
                                    this.downloadedNames.add(keys[j]);
                                }
                            }
                        }

                        if (phraseKeys != null && phraseKeys.trim().length() > 0 && phraseValues != null && phraseValues.trim().length() > 0) {
                            String[] keys = phraseKeys.split("##");
                            String[] values = phraseValues.split("##");
                            for (int j = 0; j < values.length; j++) {
                                if (values[j].length() > 2 && !this.downloadedNames.contains(keys[j]) && isInsideDir(this.audioDir, keys[j])) {
                                    this.downloadMedia(values[j], this.audioDir + keys[j]);
                                    this.downloadedNames.add(keys[j]);
                                }
                            }
                        }

                        w.chapterList = new ArrayList<>();
                        // Each word goes both into the unit's whole cache and into this page's
                        // list for display.
                        MainApp.currentBook.selectedUnit.m_wordlist.add(w);
                        list.add(w);
                    }
                }
            }
            // Clears the forced-reload flag, so later loadWordPage calls use the cache.
            MainApp.currentBook.showHints = false;
            this.showWords(list);
            // Set only after parsing, so the maximum is the number of files queued; when none were
            // queued, 0 >= 0 closes the popup right away.
            this.progressBar.setMax(this.pendingDownloads);
            if (this.completedDownloads >= this.pendingDownloads && this.popupWindow != null) {
                this.popupWindow.dismiss();
                this.popupWindow = null;
            }
        }
    }

    /**
     * Shows one page of Lesson rows; rows are reused through ViewHolder tags.
     */
    public class WordAdapter extends BaseAdapter {
        public final ArrayList<Lesson> items;

        public WordAdapter(ArrayList<Lesson> list) {
            this.items = list;
        }

        @Override
        public View getView(final int position, View var, ViewGroup viewGroup) {
            ViewHolder holder;
            if (var == null) {
                var = inflater.inflate(R.layout.item_wordlist, viewGroup, false);
                holder = new ViewHolder();
                holder.playButton = var.findViewById(R.id.ivclickplay);
                holder.wordView = var.findViewById(R.id.tvWord);
                holder.meaningView = var.findViewById(R.id.tvWordcn);
                holder.starLayout = var.findViewById(R.id.llStar);
                holder.wordImageView = var.findViewById(R.id.ivWord);
                var.setTag(holder);
            } else {
                holder = (ViewHolder) var.getTag();
            }

            final Lesson bean = items.get(position);
            holder.wordView.setText(bean.word);
            // The row text is the phonetic followed by the meaning, with "|" and <br> turned into
            // spaces and then rendered as HTML.
            String meaning = bean.meaning.replace("|", " ");
            String mean = bean.phonetic + meaning.replace("<br>", " ");
            holder.meaningView.setText(Html.fromHtml(mean));

            // The drawable and tag are cleared first so a reused row does not keep the previous
            // word's picture.
            holder.wordImageView.setImageDrawable(null);
            holder.wordImageView.setTag(null);
            if (!TextUtils.isEmpty(bean.imageFile) && !TextUtils.isEmpty(bean.imageUrl) && isInsideDir(imageDir, bean.imageFile)) {
                final String path = imageDir + bean.imageFile;
                // The tag records which file the row is waiting for; a late bitmap is set only if
                // the tag still matches, since the row may have been reused.
                holder.wordImageView.setTag(path);
                File file = new File(path);
                // A missing, non-regular or zero-length file is downloaded; otherwise it is
                // decoded from disk.
                boolean ngDownload = !file.exists() || !file.isFile() || file.length() <= 0;
                if (ngDownload) {
                    final ImageView iv = holder.wordImageView;
                    BitmapDownloadTask bmTask = new BitmapDownloadTask( new BitmapDownloadTask.BitmapListener() {
                        @Override
                        public void onBitmapLoaded( Bitmap bitmap) {
                            if (path.equals(iv.getTag())) {
                                iv.setImageBitmap(bitmap);
                            }
                        }
                    }, true);
                    bmTask.executeOnExecutor(WordUploadTask.THREAD_POOL, bean.imageUrl, path);
                } else {
                    Bitmap bm = BitmapFactory.decodeFile(imageDir + bean.imageFile);
                    holder.wordImageView.setImageBitmap(bm);
                }
            }

            // Star rating is hidden for the unit whose id is -100.
            if (MainApp.currentBook.selectedUnit._id == -100) {
                holder.starLayout.setVisibility(View.GONE);
            }
            holder.playButton.setOnClickListener(playClickListener);
            // The tag holds the audio path that PlayAudioListener reads when the button is tapped.
            holder.playButton.setTag(audioDir + bean.audioName);
            refreshImageLevel(holder.playButton); // 初始化播放按钮图片

            return var;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns null; only the position is used, as getItemId shows.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public class ViewHolder {
            public LinearLayout starLayout;
            public TextView meaningView;
            public TextView wordView;
            public ImageView playButton;
            public ImageView wordImageView;
        }
    }

    /**
     * Plays the file named in the tapped view's tag on the shared player. A missing or empty file
     * is ignored, a playing clip is paused first, and prepare runs on the calling thread; if it
     * throws, nothing plays.
     */
    public class PlayAudioListener implements View.OnClickListener {
        @Override
        public void onClick( View view) {
            if (mediaPlayer == null) return;
            String path = (String) view.getTag();
            File file = new File(path);
            if (!file.exists() || file.length() <= 0) return;
            if (mediaPlayer.isPlaying()) {
                refreshImageLevel(playingImage);
                mediaPlayer.pause();
            }
            playingImage = (ImageView) view;
            // reset is required before setDataSource can be called on a player that has already
            // played.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.start();
        }
    }

    public class PrevPageListener implements android.view.View.OnClickListener {
        public PrevPageListener() {
        }

        @Override
        public void onClick( View arg3) {
            // Steps back a page; a page at or below zero is not loaded.
            --MainApp.currentBook.selectedUnit.StudyingPage;
            if (MainApp.currentBook.selectedUnit.StudyingPage > 0) {
                loadWordPage();
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick( AdapterView<?> arg0, View arg1, int pos, long arg3) {
            // LoadingView弹出时，禁止点击事件
            if (popupWindow != null) {
                return;
            }
            // pos counts within the current page; startStudyAt adds the page offset.
            startStudyAt(WordBook.this, pos);
        }
    }

    public class NextPageListener implements android.view.View.OnClickListener {
        public NextPageListener() {
        }

        @Override
        public void onClick( View arg3) {
            // Steps forward; the page is loaded only if it is within the total page count from
            // wordcount.
            ++MainApp.currentBook.selectedUnit.StudyingPage;
            if (MainApp.currentBook.selectedUnit.StudyingPage <= WordBook.this.pageCount(MainApp.currentBook.selectedUnit.wordcount, 20)) {
                WordBook.this.loadWordPage();
            }
        }
    }
}
