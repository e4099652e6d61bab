/*
 * Shows a dictionary entry for a word typed by the user and fetches it in stages. The query button
 * sends a lookup whose reply reaches onDataReceived as request type 78. If the server's local
 * dictionary has an entry, its fields are parsed into the shared WordEntry held by
 * MainApp.currentBook. Otherwise LookupCallback queries an online dictionary, then
 * ExamplesCallback fetches example sentences for each translation; an empty online reply falls
 * back to a translation request answered as type 104. Each stage fills the same WordEntry and
 * calls showEntry, which rebuilds the view and binds pronunciation audio, images and video from
 * the per-book audio directory.
 */
package com.nordetor.mjxgnyyqsb.columns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.consent.FileDownloadTask;
import app.consent.BitmapDownloadTask;
import app.consent.HttpRequestTask;
import app.consent.ImagePreviewFragment;
import app.consent.SpeechSynthesisTask;
import app.consent.VideoTouchListener;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.textbook.ui.DictionaryHolder;
import app.util.ViewUtils;

/**
 * The public view fields are looked up in onViewCreated and used by showEntry and the listeners.
 * The remaining fields carry state between the query button, the network callbacks and the audio
 * player.
 */
public class Dictionary extends ImagePreviewFragment {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Trimmed text of the current query. It is set by the query button and by showEntry, and is
     * used to build display text and request bodies.
     */
    public String queryWord;
    public TextView playVideoText;
    public ScrollView resultScroll;
    public Button addWordButton;
    public Button clearButton;
    public View divider;
    public LinearLayout definitionContainer;
    public ProgressBar loadingBar;
    public CustomVideoView videoView;
    public TextView wordText;
    public ImageView wordImage;
    public EditText inputEdit;
    public FrameLayout videoContainer;

    /**
     * A single player shared by every audio icon in the view. It is created in onViewCreated and
     * released and nulled in onDestroyView, so AudioClickListener must check it for null.
     */
    public MediaPlayer mediaPlayer;
    /**
     * One listener instance is attached to the headword and to every example line that has audio;
     * it reads the audio source from the clicked view's tag.
     */
    public AudioClickListener audioClickListener;
    /**
     * Set to true by the query button and cleared by bindWordAudio, so the headword pronunciation
     * plays automatically once per query and not when the entry is only redrawn.
     */
    public boolean playAfterLoad;
    /**
     * Video position saved by onPause; zero means onResume does nothing.
     */
    public int videoPosition;
    /**
     * Per-book directory for downloaded and synthesized media. Every local file name in an entry
     * is resolved against it and checked with isUnderAudioDir.
     */
    public String audioDir;

    /**
     * Animated icon of the view whose audio is playing. It is kept so that starting another clip,
     * completion or an error can rewind it to frame 0.
     */
    public AnimationDrawable playingAnimation;

    /**
     * Id returned when a request is sent; a type 78 response with a different id is ignored, so
     * only the latest lookup is shown.
     */
    public String pendingRequestId;
    /**
     * Number of example requests sent by LookupCallback. It is compared with pendingExampleCount
     * to decide when to redraw after the last reply.
     */
    public int expectedExampleCount;
    /**
     * Number of example replies received so far; ExamplesCallback increments it on every
     * non-paused completion, whether or not the reply succeeded.
     */
    public int pendingExampleCount;

    /**
     * True when the query contains a character in the CJK range tested by the query button. It
     * selects the language direction of every online request and which example sentence is voiced.
     */
    public boolean isChineseQuery;
    /**
     * Taken from element 0 of the type 78 parameters and passed as the first argument to
     * startDownload.
     */
    public String normalizedWord;
    /**
     * Taken from element 1 of the type 78 parameters and passed to every speech synthesis call.
     */
    public String pronunciationLang;

    /**
     * Sent as request headers on both online calls; filled from elements 2 and 3 of the type 78
     * parameters.
     */
    public String subscriptionKey;
    public String subscriptionRegion;

    /**
     * Starts speech synthesis on the shared thread pool, passing the four strings in the order
     * text, lang, filePath, voiceName. An empty text or lang starts nothing. Callers pass
     * normalizedWord as text and the words to speak as voiceName, with a random .mp3 name under
     * audioDir as filePath. The fragment is handed to the task through a DictionaryHolder.
     */
    public static void startDownload(Dictionary fragment, String text, String lang, String filePath, String voiceName) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(lang)) {
            return;
        }
        SpeechSynthesisTask task = new SpeechSynthesisTask(new DictionaryHolder(fragment));
        task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{text, lang, filePath, voiceName});
    }

    /**
     * 显示一个完整的单词词条：顶部单词/图像/视频区域 +
     * 下面多个章节（释义、例句、音节、近义词、辨析等）。
     */
    public final void showEntry(WordEntry entry) {
        // Order matters: queryWord is set first, and later stages and callbacks read the same
        // field after showEntry has run.
        queryWord = entry.query;
        inputEdit.setText(queryWord);
        wordText.setText(entry.displayText);

        // “+” 按钮：仅当 frequency 大于 0 时显示
        if (entry.frequency > 0) {
            addWordButton.setVisibility(View.VISIBLE);
        } else {
            addWordButton.setVisibility(View.GONE);
        }

        // 图片或视频区域
        if (entry.videoFile.length() > 0 || entry.imageFile.length() > 0) {
            videoContainer.setVisibility(View.VISIBLE);
        } else {
            videoContainer.setVisibility(View.GONE);
        }

        // 单词发音
        if (entry.audioFile.length() > 0 && isUnderAudioDir(audioDir + entry.audioFile)) {
            String audioPath = audioDir + entry.audioFile;
            File audioFile = new File(audioPath);
            // A file that is missing, is a directory or has zero length counts as absent. A partly
            // failed download that left an empty file is therefore fetched again.
            boolean needDownload = !audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0L;
            if (needDownload) {
                // Only a URL longer than three characters is downloaded. With a shorter one and no
                // usable local file, the headword icon is not rebound in this branch.
                if (entry.audioUrl.length() > 3) {
                    String targetPath = audioPath;
                    FileDownloadTask task = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
                        @Override
                        public void onProgress(Integer... values) {
                        }

                        @Override
                        public void onResult(String downPath) {
                            // The task reports the path it wrote; any other string is shown to the
                            // user as the error text, and the audio is bound only on an exact
                            // match.
                            if (!downPath.equals(targetPath)) {
                                Toast.makeText(activity, "Download error: " + downPath, Toast.LENGTH_LONG).show();
                            } else {
                                bindWordAudio(targetPath);
                            }
                        }
                    });
                    // Arguments are the source URL followed by the destination path, which must
                    // match targetPath for the result to be accepted.
                    task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{entry.audioUrl, audioPath});
                }
            } else {
                bindWordAudio(audioPath);
            }
        } else if (entry.audioUrl.length() > 3) {
            bindWordAudio(entry.audioUrl);
        } else {
            // Clears the icon and click handler so a previous entry's audio cannot be replayed on
            // this word.
            wordText.setCompoundDrawables(null, null, null, null);
            wordText.setOnClickListener(null);
        }

        // 单词图片
        if (entry.imageFile.length() > 0 && isUnderAudioDir(audioDir + entry.imageFile)) {
            File imageFile = new File(audioDir + entry.imageFile);
            boolean needDownload = !imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0L;
            wordImage.setVisibility(View.VISIBLE);
            if (needDownload) {
                BitmapDownloadTask.BitmapListener listener = new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bmp) {
                        wordImage.setImageBitmap(bmp);
                    }
                };
                BitmapDownloadTask task = new BitmapDownloadTask(listener, true);
                task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{entry.imageUrl, audioDir + entry.imageFile});
            } else {
                wordImage.setImageBitmap(BitmapFactory.decodeFile(audioDir + entry.imageFile));
            }
        } else {
            wordImage.setVisibility(View.GONE);
        }

        // 单词视频
        if (MainApp.adsDisabled || entry.videoFile == null || entry.videoFile.length() <= 2) {
            playVideoText.setVisibility(View.GONE);
        } else {
            // Cached videos are keyed by book index plus file name; for example, book 3 and
            // "cat.mp4" give cacheDir + "3_cat.mp4".
            String cachePath = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + entry.videoFile;
            File videoFile = new File(cachePath);
            if (videoFile.exists() && videoFile.isFile() && videoFile.length() > 0L) {
                videoView.setVideoPath(cachePath);
                playVideoText.setVisibility(View.VISIBLE);
            } else {
                String rawUrl = entry.videoUrl;
                String fileName = entry.videoFile;
                if (!TextUtils.isEmpty(rawUrl) && !TextUtils.isEmpty(fileName)) {
                    // Without a cached copy, "&filename=<name>" is appended to the video URL and
                    // playback goes through the proxy cache's URL. The play label appears only
                    // when both URL and name are non-empty.
                    rawUrl += "&filename=" + fileName;
                    String url = MainApp.getProxyCache().getProxyUrl(rawUrl);
                    videoView.setVideoPath(url);
                    playVideoText.setVisibility(View.VISIBLE);
                }
            }
        }

        // ---- 清空上一个词条的所有章节 ----
        for (int idx = 0; idx < definitionContainer.getChildCount(); ++idx) {
            LinearLayout sectionLayout = (LinearLayout) definitionContainer.getChildAt(idx);
            if (sectionLayout != null) {
                sectionLayout.removeAllViews();
            }
        }
        definitionContainer.removeAllViews();

        // Types set by the parsers are zero or more, so -1 forces a new card for the first
        // section. Consecutive sections with equal type share one card; for example, the synonym,
        // antonym and homophone sections (all type 3) appear together.
        int lastType = -1;
        LinearLayout currentSection = null;

        // 逐章节添加
        for (int s = 0; s < entry.sections.size(); ++s) {
            DictSection section = entry.sections.get(s);

            // A new bordered card with 1dp padding and margins starts only when the type changes;
            // sections of equal type that are not adjacent get separate cards.
            if (lastType != section.type) {
                currentSection = new LinearLayout(activity);
                currentSection.setOrientation(LinearLayout.VERTICAL);
                currentSection.setBackgroundResource(R.drawable.shape_item_view);
                currentSection.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                llp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                currentSection.setLayoutParams(llp);
                definitionContainer.addView(currentSection);
            }

            lastType = section.type;

            // Always non-null after the first iteration; each section adds its title line to the
            // current card before its lines.
            if (currentSection != null) {
                TextView titleView = new TextView(activity);
                titleView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, 0);
                titleView.setTextColor(0xFF000000);
                titleView.setText(section.title);
                currentSection.addView(titleView);

                // Most recent text line in this section. A following "##" marker line attaches its
                // audio to it, and a marker before any text line is ignored.
                TextView lastTextType0 = null;

                for (int i = 0; i < section.lines.size(); ++i) {
                    String line = section.lines.get(i).trim();
                    String audioKey = "";

                    // Blank lines are skipped; addLine already drops them, but lines are trimmed
                    // again here.
                    if (line.equals("")) {
                        continue;
                    }
                    // A marker line is "##name" or "##name##source". For "##a1.mp3##src", rest
                    // becomes "a1.mp3##src", hashIndex is 6, audioKey is "src" and rest is
                    // "a1.mp3". A bare "##" has length 2 and is rendered as text. In "####" the
                    // inner "##" sits at index 0, so rest stays "##" and no download source is
                    // found.
                    if (line.length() > 2 && line.startsWith("##")) {
                        // "##文件名##下载地址"：为上一行文字绑定音频
                        if (lastTextType0 != null) {
                            String rest = line.substring(2);
                            int hashIndex = rest.indexOf("##");
                            if (hashIndex > 0) {
                                audioKey = rest.substring(hashIndex + 2);
                                rest = rest.substring(0, hashIndex);
                            }
                            // The local file path is built from audioDir and the name. Lines that
                            // resolve outside audioDir are skipped entirely.
                            String audioPath = ViewUtils.appendPair(new StringBuilder(), audioDir, rest);
                            if (!isUnderAudioDir(audioPath)) {
                                continue;
                            }
                            File audioFile = new File(audioPath);
                            boolean needDownload = !audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0L;
                            if (needDownload) {
                                // Without a download source, a missing file leaves the line
                                // without audio.
                                if (audioKey.length() > 0) {
                                    // Copies of the path and view are captured for the callback,
                                    // because lastTextType0 moves on as the loop continues.
                                    String targetPath = audioPath;
                                    TextView targetView = lastTextType0;
                                    FileDownloadTask task = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
                                        @Override
                                        public void onProgress(Integer... values) {
                                        }

                                        @Override
                                        public void onResult(String downPath) {
                                            if (!downPath.equals(targetPath)) {
                                                Toast.makeText(activity, "Download error: " + downPath, Toast.LENGTH_LONG).show();
                                            } else {
                                                bindAudioTag(targetPath, targetView);
                                            }
                                        }
                                    });
                                    task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{audioKey, audioPath});
                                }
                            } else {
                                bindAudioTag(audioPath, lastTextType0);
                            }
                        }
                    } else {
                        // Underlined spans get an orange font tag. This only takes effect in
                        // sections marked isHtml; plain sections show the tags literally.
                        String formatted = line.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                        Object content = formatted;
                        TextView contentView = new TextView(activity);
                        contentView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        contentView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        if (section.isHtml) {
                            content = Html.fromHtml(formatted);
                        }
                        contentView.setText((CharSequence) content);
                        currentSection.addView(contentView);
                        // Only text lines update this reference, so several marker lines in a row
                        // would all target the same text line.
                        lastTextType0 = contentView;
                    }
                }
            }
        }

        resultScroll.setVisibility(View.VISIBLE);

        // 缩小字号直到单词在一行内放得下
        wordText.post(new Runnable() {
            @Override
            public void run() {
                TextView textview = wordText;
                LinearLayout parent = (LinearLayout) textview.getParent();
                // Space available to the text: parent width minus the parent's and the TextView's
                // horizontal padding.
                float paddingTotal = 0.0F + (float) parent.getWidth() - (float) parent.getPaddingLeft() - (float) parent.getPaddingRight()
                        - (float) textview.getPaddingLeft() - (float) textview.getPaddingRight();
                float textSize = textview.getTextSize();
                // Each pass applies a size, then measures at that size. For a word measuring 360px
                // at 40px with 300px available, 40 is applied, measured too wide, then 38 and so
                // on until a measurement fits.
                do {
                    // Unit 0 is pixels, matching getTextSize, which returns pixels.
                    textview.setTextSize(0, textSize);
                    textSize -= 2.0F;
                } while (!(textSize <= 2.0F || textview.getPaint().measureText(textview.getText().toString()) <= paddingTotal));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is kept only if the video was playing, so onResume does not start a video
        // the user had stopped.
        boolean wasPlaying = videoView.isPlaying();
        // isPlaying is read before pause(), because pausing would make it false.
        videoView.pause();
        videoPosition = wasPlaying ? videoView.getCurrentPosition() : 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is stopped if needed, released and nulled so later clicks on audio icons
        // return early.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // label is read by code outside this method.
        label = "Dictionary";
        return inflater.inflate(R.layout.fragment_dictionary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the activity title with the current book's hint and the dictionary heading.
        activity.setTitleText(MainApp.currentBook.selectHint, "词典查询");

        videoPosition = 0;
        playAfterLoad = false;
        // Per-book audio directory under filesDir, ending with "/audio/" so file names can be
        // appended directly.
        audioDir = ViewUtils.appendTwo(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.curBookIndex, "/audio/");

        File audioDirFile = new File(audioDir);
        // If the directory neither exists nor can be created, setup stops before any view is
        // looked up or listener attached.
        if (!audioDirFile.exists() && !audioDirFile.mkdirs()) {
            return;
        }

        clearButton = rootView.findViewById(R.id.btClear);
        divider = rootView.findViewById(R.id.vvSplit);

        inputEdit = rootView.findViewById(R.id.edInput);
        Button queryButton = rootView.findViewById(R.id.btQuery);
        wordText = rootView.findViewById(R.id.tvWord);
        wordImage = rootView.findViewById(R.id.ivWord);
        playVideoText = rootView.findViewById(R.id.tvPlayvideo);
        videoView = rootView.findViewById(R.id.vvWord);
        resultScroll = rootView.findViewById(R.id.svQuery);
        definitionContainer = rootView.findViewById(R.id.llDef);
        videoContainer = rootView.findViewById(R.id.flVideo);
        addWordButton = rootView.findViewById(R.id.btAddword);
        loadingBar = rootView.findViewById(R.id.pbLoading);

        resultScroll.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        videoView.attachMediaController();
        // The video view's size from the layout is recorded on it. The same LayoutParams object is
        // given to the image, so both occupy the same box and swap in place.
        FrameLayout.LayoutParams videoLp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        videoView.videoWidth = videoLp.width;
        videoView.videoHeight = videoLp.height;
        videoView.setOnTouchListener(new VideoTouchListener(videoView));
        videoView.setLayoutParams(videoLp);
        wordImage.setLayoutParams(videoLp);

        // Everything but the input is hidden until an entry is shown or a query is sent.
        videoView.setVisibility(View.GONE);
        wordImage.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        playVideoText.setVisibility(View.GONE);

        mediaPlayer = new MediaPlayer();
        audioClickListener = new AudioClickListener();

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query flow stops playing audio and video, then sends a lookup whose type 78
                // reply ends in onDataReceived. An empty or whitespace-only input does nothing.
                queryWord = inputEdit.getText().toString().trim();
                if (queryWord.length() <= 0) return;

                if (mediaPlayer != null) mediaPlayer.pause();
                videoView.setVisibility(View.GONE);
                wordImage.setVisibility(View.GONE);
                videoView.pause();
                // Requests automatic playback of the new word's pronunciation when bindWordAudio
                // runs for it.
                playAfterLoad = true;

                isChineseQuery = Pattern.compile("[\u4e00-\u9fa5]").matcher(queryWord).find();
                if (isChineseQuery) {
                    // The third argument is "1" for a Chinese query and "0" otherwise; the
                    // returned id is stored so that only this reply is shown.
                    pendingRequestId = new WordUploadTask(activity)
                            .lookupDictionary(String.valueOf(78), queryWord, "1");
                } else {
                    pendingRequestId = new WordUploadTask(activity)
                            .lookupDictionary(String.valueOf(78), queryWord, "0");
                }

                // The keyboard is hidden only on API 23 and later, and only when some view has
                // focus.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && activity.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

                // The clear button and divider appear once a query has been sent and are hidden
                // again by the clear button.
                clearButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                MainApp.instance.maybeShowAd(activity, 5);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.setText("");
                clearButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        });

        playVideoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the loading bar through the video view, then swaps the image for the video
                // before starting playback.
                videoView.setProgressVisibility(loadingBar, View.VISIBLE);
                playVideoText.setVisibility(View.GONE);
                wordImage.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            }
        });

        // After playback the still image and play label come back. Callbacks arriving while the
        // fragment is paused are ignored here and in the listeners below.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isPaused) return;
                wordImage.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                playVideoText.setVisibility(View.VISIBLE);
            }
        });

        // The image is hidden only when the first video frame renders, so it stays visible while
        // the stream buffers.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (isPaused) return;
                mp.setLooping(false);
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (isPaused) return false;
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            wordImage.setVisibility(View.GONE);
                            return true;
                        }
                        return false;
                    }
                });
            }
        });

        // A failed video deletes the file at the view's path if it is a regular file, so a broken
        // cached copy is not reused; a proxy URL is not a local file and is left alone. Returning
        // false lets MediaPlayer go on to call the completion listener, which restores the image.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (isPaused) return false;
                File cachedFile = new File(videoView.videoPath);
                if (cachedFile.isFile() && cachedFile.exists()) {
                    cachedFile.delete();
                }
                mp.reset();
                return false;
            }
        });

        // Sends the current entry's frequency and book index; the reply arrives as request type
        // 72. Nothing is sent without an entry or with frequency 0.
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WordEntry dict = MainApp.currentBook.dictionary;
                if (dict != null && dict.frequency > 0) {
                    pendingRequestId = new WordUploadTask(activity)
                            .addWord(String.valueOf(72), "1",
                                    String.valueOf(MainApp.currentBook.dictionary.frequency), "0",
                                    String.valueOf(MainApp.currentBook.curBookIndex));
                }
            }
        });

        // When the view is recreated, the last entry kept in currentBook is shown again without a
        // new request.
        if (MainApp.currentBook.dictionary != null) {
            showEntry(MainApp.currentBook.dictionary);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only when onPause saved a non-zero position, that is, when the video was
        // playing.
        if (videoPosition != 0) {
            videoView.seekTo(videoPosition);
            videoView.start();
        }
    }

    /**
     * Makes the headword clickable with a 16dp animated speaker icon. The tag holds a local path
     * or a URL, which AudioClickListener passes to MediaPlayer. When a query is pending, it plays
     * at once and clears the flag, so later rebinds of the same entry stay silent.
     */
    public final void bindWordAudio(String audioSource) {
        Drawable icon = getResources().getDrawable(R.drawable.animation_playaudio);
        int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
        icon.setBounds(0, 0, size, size);
        wordText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
        wordText.setCompoundDrawables(icon, null, null, null);
        wordText.setTag(audioSource);
        wordText.setOnClickListener(audioClickListener);
        if (playAfterLoad) {
            audioClickListener.onClick(wordText);
            playAfterLoad = false;
        }
    }

    /**
     * Same binding as bindWordAudio for a content line, with a 14dp icon and no padding; it never
     * auto-plays.
     */
    public final void bindAudioTag(String audioUrl, TextView target) {
        Drawable icon = getResources().getDrawable(R.drawable.animation_playaudio);
        int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp14);
        icon.setBounds(0, 0, size, size);
        target.setCompoundDrawablePadding(0);
        target.setCompoundDrawables(icon, null, null, null);
        target.setTag(audioUrl);
        target.setOnClickListener(audioClickListener);
    }

    /**
     * True only when the canonical path lies strictly inside audioDir. The separator suffix
     * rejects a sibling such as "/x/audio2/a" for base "/x/audio" and rejects the directory
     * itself. "/x/audio/../a.mp3" resolves to "/x/a.mp3" and fails. Canonicalisation errors count
     * as outside.
     */
    private boolean isUnderAudioDir(String path) {
        try {
            String base = new File(audioDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDataReceived(int requestType, String requestId, JSONArray params, String soundUrl, byte[] voiceBytes) {
        // 场景 ①：服务器返回字典查词结果（78）
        if (requestType == 78) {
            // Replies to an older query, or to a request whose id has since been replaced, are
            // dropped here.
            if (!requestId.equals(pendingRequestId)) {
                return;
            }
            // 1. 初始化或清空当前 dictionary 对象
            BookInfo bookInfo = MainApp.currentBook;
            // The entry is reused and cleared rather than replaced when it exists, so showEntry
            // and the later callbacks all fill the same object in currentBook.
            WordEntry entry = bookInfo.dictionary;
            if (entry == null) {
                bookInfo.dictionary = new WordEntry();
            } else {
                entry.clear();
            }
            // 2. 设置原始查询词
            MainApp.currentBook.dictionary.query = queryWord;
            // 3. 从整体 JSON 数组里解析字段
            normalizedWord = params.optString(0, "");
            pronunciationLang = params.optString(1, "");
            subscriptionKey = params.optString(2, "");
            subscriptionRegion = params.optString(3, "");

            JSONArray dictArray = params.optJSONArray(4); // 里层字典包含音标、释义、例句等
            // No local record: an online lookup is sent instead and the method returns without
            // drawing. LookupCallback continues from its reply.
            if (dictArray == null) {
                // 本地词典没有结果时改查在线词典
                String url;
                // The language direction follows isChineseQuery: Chinese to English for Chinese
                // input, English to Chinese otherwise.
                if (isChineseQuery) {
                    url = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=zh-Hans&to=en";
                } else {
                    url = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=en&to=zh-Hans";
                }
                HashMap<String, String> headers = ViewUtils.singletonMap(
                        "Content-Type", "application/json"
                );
                headers.put("Ocp-Apim-Subscription-Key", subscriptionKey);
                headers.put("Ocp-Apim-Subscription-Region", subscriptionRegion);

                // The request body is a one-element array, [{"Text": queryWord}].
                JSONArray paramArray = new JSONArray();
                JSONObject one = new JSONObject();
                try {
                    one.put("Text", queryWord);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                paramArray.put(one);
                String body = paramArray.toString();
                HttpRequestTask.HttpCallback cb = new LookupCallback();
                HttpRequestTask task = new HttpRequestTask(url, 4, headers, body, cb);
                task.executeOnExecutor(WordUploadTask.THREAD_POOL);
                return;
            } else {
                // Positional record layout: 0 and 1 are phonetics, 2 to 7 are local names and
                // remote sources for audio, image and video, 9 to 26 are text fields, and 27 is
                // the frequency used by the add-word button.
                String phoneticUK = dictArray.optString(0, "");
                String phoneticUS = dictArray.optString(1, "");
                MainApp.currentBook.dictionary.audioFile = dictArray.optString(2, "");
                MainApp.currentBook.dictionary.audioUrl = dictArray.optString(3, "");
                MainApp.currentBook.dictionary.imageFile = dictArray.optString(4, "");
                MainApp.currentBook.dictionary.imageUrl = dictArray.optString(5, "");
                MainApp.currentBook.dictionary.videoFile = dictArray.optString(6, "");
                MainApp.currentBook.dictionary.videoUrl = dictArray.optString(7, "");
                String audiotrans = phoneticUK;
                // With both phonetics present, the word is followed by both, each behind its
                // label. With one present, the word and that phonetic are joined by a space. With
                // none, only the word is shown.
                if (phoneticUK.length() > 0 && phoneticUS.length() > 0) {
                    audiotrans = ViewUtils.appendPair(new StringBuilder(queryWord).append(" 美: ")
                            .append(phoneticUK).append("  英:"), phoneticUS, "");
                } else if (phoneticUK.length() > 0) {
                    audiotrans = queryWord + " " + phoneticUK;
                } else if (phoneticUS.length() > 0) {
                    audiotrans = queryWord + " " + phoneticUS;
                } else {
                    audiotrans = queryWord;
                }
                MainApp.currentBook.dictionary.displayText = audiotrans;
                // 2.2 例句信息
                String trans = dictArray.optString(9, ""); // 释义
                String sentences = dictArray.optString(10, ""); // 例句
                String cnSentences = dictArray.optString(11, ""); // 例句音频文件名
                String enSentences = dictArray.optString(12, ""); // 例句音频地址

                // 2.3 单词拼写与分析
                String syllables = dictArray.optString(13, ""); // 音节
                String transform = dictArray.optString(14, ""); // 变化
                String synonyms = dictArray.optString(15, "");  // 近义词
                String antonyms = dictArray.optString(16, "");  // 反义词
                String homophones = dictArray.optString(17, "");// 同音词

                // 2.4 词源与相关
                String derivation = dictArray.optString(18, ""); // 词义推导
                String roots = dictArray.optString(19, "");      // 词根
                String prefixes = dictArray.optString(20, "");   // 前缀
                String suffixes = dictArray.optString(21, "");   // 后缀
                String collocations = dictArray.optString(22, ""); // 搭配
                String mnemonics = dictArray.optString(23, ""); // 助记
                String analysis = dictArray.optString(24, "");   // 辨析
                // 2.5 其他
                String phonics = dictArray.optString(25, "");   // 拼读
                String funFacts = dictArray.optString(26, "");  // 趣记
                MainApp.currentBook.dictionary.frequency = dictArray.optInt(27, 0);

                // 构建词典各个章节
                DictSection section = null;

                if (trans.trim().length() > 0) {
                    section = new DictSection("【释义】", false);
                    section.type = 0;
                    MainApp.currentBook.dictionary.sections.add(section);
                    // Definitions are separated by '^', and each part becomes one line of the
                    // section.
                    String[] parts = trans.split("\\^");
                    for (int i = 0; i < parts.length; i++) {
                        section.addLine(parts[i]);
                    }
                }
                // Example text shorter than six characters after trimming is ignored. The section
                // is HTML, so markup in the sentences is rendered.
                if (sentences.trim().length() > 5) {
                    section = new DictSection("【例句】", true);
                    section.type = 0;
                    MainApp.currentBook.dictionary.sections.add(section);
                    // Sentences are separated by CRLF, and their audio names and sources by "##".
                    // The three lists are matched by position, and a missing position gives an
                    // empty string.
                    String[] sentenceList = sentences.split("\r\n");
                    String[] cnSentenceList = cnSentences.split("##");
                    String[] enSentenceList = enSentences.split("##");

                    for (int i = 0; i < sentenceList.length; i++) {
                        String senEn = sentenceList[i];
                        String senCn = "";
                        String senTr = "";
                        String senUrl = "";
                        if (i < cnSentenceList.length) {
                            senCn = cnSentenceList[i];
                        }
                        if (i < enSentenceList.length) {
                            senTr = enSentenceList[i];
                        }
                        // Text after "##" in a sentence is split off and added as its own line
                        // after the audio marker. With "A##B", names "a.mp3##b.mp3" and sources
                        // "u1##u2", the first sentence yields "A", "##a.mp3##u1", "B". showEntry
                        // then attaches a.mp3 to line "A".
                        int pos = senEn.indexOf("##");
                        if (pos >= 0) {
                            senUrl = senEn.substring(pos + 2);
                            senEn = senEn.substring(0, pos);
                        }
                        section.addLine(senEn);
                        section.addLine("##" + senCn + "##" + senTr);
                        section.addLine(senUrl);
                    }
                }

                // The type numbers decide which adjacent sections share a card in showEntry.
                // Definitions and examples share type 0, and synonyms, antonyms and homophones
                // share type 3. Roots, prefixes and suffixes share type 5.
                if (syllables.length() > 0) {
                    section = new DictSection("【音节】", false);
                    section.type = 1;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(syllables);
                }
                if (transform.length() > 0) {
                    section = new DictSection("【变化】", false);
                    section.type = 2;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(transform);
                }
                if (synonyms.length() > 0) {
                    section = new DictSection("【近义词】", false);
                    section.type = 3;
                    MainApp.currentBook.dictionary.sections.add(section);
                    // List separators "##" are shown as ". " in the synonym-style sections.
                    section.addLine(synonyms.replace("##", ". "));
                }
                if (antonyms.length() > 0) {
                    section = new DictSection("【反义词】", false);
                    section.type = 3;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(antonyms.replace("##", ". "));
                }
                if (homophones.length() > 0) {
                    section = new DictSection("【同音词】", false);
                    section.type = 3;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(homophones.replace("##", ". "));
                }

                if (derivation.length() > 0) {
                    section = new DictSection("【词义推导】", false);
                    section.type = 4;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(derivation);
                }
                if (roots.length() > 0) {
                    section = new DictSection("【词根】", false);
                    section.type = 5;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(roots);
                }
                if (prefixes.length() > 0) {
                    section = new DictSection("【前缀】", false);
                    section.type = 5;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(prefixes);
                }
                if (suffixes.length() > 0) {
                    section = new DictSection("【后缀】", false);
                    section.type = 5;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(suffixes);
                }
                if (collocations.length() > 0) {
                    section = new DictSection("【搭配】", false);
                    section.type = 6;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(collocations);
                }
                if (mnemonics.length() > 0) {
                    section = new DictSection("【助记】", false);
                    section.type = 7;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(mnemonics);
                }
                if (analysis.length() > 0) {
                    section = new DictSection("【辨析】", false);
                    section.type = 8;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(analysis);
                }
                if (phonics.length() > 0) {
                    section = new DictSection("【拼读】", false);
                    section.type = 9;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(phonics);
                }
                if (funFacts.length() > 0) {
                    section = new DictSection("【趣记】", false);
                    section.type = 10;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(funFacts);
                }
            }

        }

        // 场景 ②：服务器返回“添加单词结果”（72）
        else if (requestType == 72) {
            // An add-word reply is ignored when there is no current entry.
            if (MainApp.currentBook.dictionary == null) {
                return;
            }

            String word = queryWord;
            StringBuilder msgBuilder = new StringBuilder();
            // For this request type, the result string arrives in the soundUrl argument; only "OK"
            // counts as success.
            String result = soundUrl;

            if (result.equals("OK")) {
                // A successful add sets the book's showHints flag before the confirmation toast;
                // neither outcome redraws the entry.
                MainApp.currentBook.showHints = true;
                msgBuilder = ViewUtils.newBuilderThree("添加", "单词“", word);
                msgBuilder.append("”成功。");
            } else {
                msgBuilder.append("未能正确").append("添加");
                msgBuilder.append("单词“").append(word).append("，请稍后再试。");
            }

            String toastMsg = msgBuilder.toString();
            Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        // 场景 ③：服务器返回翻译查询结果（104）
        else if (requestType == 104) {
            if (MainApp.currentBook.dictionary == null) {
                return;
            }
            // An empty translation reply turns the display text into the query followed by a
            // not-found message, and the entry is drawn without sections.
            if (params == null || params.length() <= 0) {
                MainApp.currentBook.dictionary.displayText = ViewUtils.appendPair(new StringBuilder(), queryWord, "  抱歉，没有查到这个单词。");
            } else {
                int langType = params.optInt(0, 0);
                JSONArray infoArray = params.optJSONArray(1);
                String audioUrl = infoArray.optString(1, "");
                String trans = infoArray.optString(2, "");
                String imageUrl = infoArray.optString(3, "");
                // The local audio name is cleared, so showEntry streams audioUrl instead of
                // looking in audioDir.
                MainApp.currentBook.dictionary.audioFile = "";

                DictSection section;
                // 先把“翻译结果”加到 dictionary
                if (trans.length() > 0) {
                    section = new DictSection("【译文】", false);
                    section.type = 0;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(trans);
                }

                // params[0] selects the layout of the rest: 0 for a Chinese result, 1 for an
                // English result, anything else shows the not-found message.
                if (langType == 0) {
                    // 中文词典结果
                    MainApp.currentBook.dictionary.audioUrl = imageUrl;
                    JSONArray entries = params.optJSONArray(2);
                    JSONArray references = params.optJSONArray(4);
                    JSONArray otherEntries = params.optJSONArray(3);
                    JSONObject others = params.optJSONObject(5);

                    StringBuilder def = new StringBuilder();
                    // Entries are joined with "；", skipping the literal strings "null" and "NULL".
                    // For ["a","null","b"], def becomes "a；b；", the trailing separator is removed,
                    // and the display reads "word [a；b]".
                    if (entries != null && entries.length() > 0) {
                        for (int j = 0; j < entries.length(); j++) {
                            String str = entries.optString(j, "");
                            if (str != null && !str.equals("null") && !str.equals("NULL")) {
                                def.append(str);
                                def.append("；");
                            }
                        }
                    }
                    if (def.length() > 0) {
                        def.deleteCharAt(def.length() - 1);
                        MainApp.currentBook.dictionary.displayText = queryWord + " [" + def + "]";
                    } else {
                        MainApp.currentBook.dictionary.displayText = queryWord;
                    }
                    // Each alternate entry is followed by "；<br>", so the HTML section shows one
                    // per line.
                    if (otherEntries != null && otherEntries.length() > 0) {
                        def = new StringBuilder();
                        for (int j = 0; j < otherEntries.length(); j++) {
                            def.append(otherEntries.optString(j, "")).append("；<br>");
                        }
                        section = new DictSection("【参考释义】", true);
                        section.type = 0;
                        MainApp.currentBook.dictionary.sections.add(section);
                        section.addLine(def.toString());
                    }
                    // Reference explanations are joined with "<br>" into a single HTML line.
                    if (references != null && references.length() > 0) {
                        def = new StringBuilder();
                        for (int j = 0; j < references.length(); j++) {
                            def.append(references.optString(j, "")).append("<br>");
                        }
                        section = new DictSection("【解释】", true);
                        section.type = 0;
                        MainApp.currentBook.dictionary.sections.add(section);
                        section.addLine(def.toString());
                    }
                    // Each non-empty field of the extra object adds an indented labelled line. If
                    // all are empty, the titled section is still added, but with no lines, because
                    // addLine drops blank text.
                    if (others != null) {
                        String usage = "";
                        if (others.optString("from", "").length() > 0) {
                            usage = ViewUtils.newBuilderWith(usage, "&nbsp;&nbsp;来源：").append(others.optString("from", "")).append("<br>").toString();
                        }
                        if (others.optString("grammer", "").length() > 0) {
                            usage = ViewUtils.newBuilderWith(usage, "&nbsp;&nbsp;用法：").append(others.optString("grammer", "")).append("<br>").toString();
                        }
                        if (others.optString("pinyin", "").length() > 0) {
                            usage = ViewUtils.newBuilderWith(usage, "&nbsp;&nbsp;拼音：").append(others.optString("pinyin", "")).append("<br>").toString();
                        }
                        if (others.optString("explain", "").length() > 0) {
                            usage = ViewUtils.newBuilderWith(usage, "&nbsp;&nbsp;含义：").append(others.optString("explain", "")).append("<br>").toString();
                        }
                        if (others.optString("example", "").length() > 0) {
                            usage = ViewUtils.newBuilderWith(usage, "&nbsp;&nbsp;例句：").append(others.optString("example", "")).append("<br>").toString();
                        }
                        if (others.optString("synonyms", "").length() > 0) {
                            usage = ViewUtils.newBuilderWith(usage, "&nbsp;&nbsp;同义：").append(others.optString("synonyms", "")).append("<br>").toString();
                        }
                        if (others.optString("antonym", "").length() > 0) {
                            usage = ViewUtils.newBuilderWith(usage, "&nbsp;&nbsp;反义：").append(others.optString("antonym", "")).append("<br>").toString();
                        }
                        section = new DictSection("【成语】", true);
                        section.type = 0;
                        MainApp.currentBook.dictionary.sections.add(section);
                        section.addLine(usage);
                    }

                } else if (langType == 1) {
                    // 英文词典结果
                    MainApp.currentBook.dictionary.audioUrl = audioUrl;
                    JSONArray definitions = params.optJSONArray(2);
                    JSONObject transforms = params.optJSONObject(3);
                    JSONArray similar = params.optJSONArray(4);
                    String phonetic = "";

                    // Each definitions element is an array of a phonetic object, part-of-speech
                    // tags and groups of meanings. Group k is paired with tag k when it exists.
                    // Tag "n." with group ["x","y"] gives "n.&nbsp;x；y；<br>".
                    if (definitions != null && definitions.length() > 0) {
                        StringBuilder def = new StringBuilder();
                        for (int j = 0; j < definitions.length(); j++) {
                            JSONArray sub = definitions.optJSONArray(j);
                            if (sub != null) {
                                JSONArray posArray, synArray;
                                JSONObject phoneticJson = sub.optJSONObject(0);
                                posArray = sub.optJSONArray(1);
                                synArray = sub.optJSONArray(2);
                                if (phoneticJson != null) {
                                    // UK then US phonetics are appended as "(英音)[..]/(美音)[..]/"
                                    // and the final slash is cut. phonetic is not reset between
                                    // definition elements, so later elements extend the same
                                    // string.
                                    if (phoneticJson.optString("uk", "").length() > 0) {
                                        phonetic = ViewUtils.newBuilderWith(phonetic, "(英音)[").append(phoneticJson.optString("uk", "")).append("]/").toString();
                                    }
                                    if (phoneticJson.optString("us", "").length() > 0) {
                                        phonetic = ViewUtils.newBuilderWith(phonetic, "(美音)[").append(phoneticJson.optString("us", "")).append("]/").toString();
                                    }
                                    if (phonetic.length() > 0) {
                                        phonetic = phonetic.substring(0, phonetic.length() - 1);
                                    }
                                }

                                int sc = synArray.length();
                                int tl = posArray.length();

                                for (int k = 0; k < sc; k++) {
                                    StringBuilder d = new StringBuilder();
                                    JSONArray sub2 = synArray.optJSONArray(k);
                                    for (int s = 0; s < sub2.length(); s++) {
                                        String str = sub2.optString(s, "");
                                        d.append(str).append("；");
                                    }
                                    if (k < tl) {
                                        String tag = posArray.optString(k, "");
                                        d.insert(0, tag + "&nbsp;");
                                    }
                                    def.append(d).append("<br>");
                                }
                            }
                            phonetic = ViewUtils.concatTwo(phonetic, "；");
                        }
                        section = new DictSection("【词义】", true);
                        section.type = 0;
                        MainApp.currentBook.dictionary.sections.add(section);
                        section.addLine(def.toString());
                    }
                    // The heading is the query plus whatever phonetic text was gathered, which may
                    // be empty.
                    MainApp.currentBook.dictionary.displayText = queryWord + " " + phonetic;

                    // Word forms are listed in a fixed key order: plural, third person, -ing,
                    // past, past participle, comparative, superlative. Keys that are absent are
                    // skipped. Each form list is joined with "/" and passed through
                    // ViewUtils.trimEnd before it is appended.
                    if (transforms != null) {
                        JSONArray itemArray;
                        StringBuilder trs = new StringBuilder();
                        itemArray = transforms.optJSONArray("pl");
                        if (itemArray != null) {
                            trs.append("&nbsp;&nbsp;复数：");
                            StringBuilder sb = new StringBuilder();
                            for (int s = 0; s < itemArray.length(); s++) {
                                sb.append(itemArray.optString(s, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(ViewUtils.trimEnd(sb, 1, 0));
                            trs.append(sb);
                            trs.append("<br>");
                        }
                        itemArray = transforms.optJSONArray("third");
                        if (itemArray != null) {
                            trs.append("&nbsp;&nbsp;第三人称单数：");
                            StringBuilder sb = new StringBuilder();
                            for (int s = 0; s < itemArray.length(); s++) {
                                sb.append(itemArray.optString(s, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(ViewUtils.trimEnd(sb, 1, 0));
                            trs.append(sb);
                            trs.append("<br>");
                        }
                        itemArray = transforms.optJSONArray("ing");
                        if (itemArray != null) {
                            trs.append("&nbsp;&nbsp;进行时：");
                            StringBuilder sb = new StringBuilder();
                            for (int s = 0; s < itemArray.length(); s++) {
                                sb.append(itemArray.optString(s, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(ViewUtils.trimEnd(sb, 1, 0));
                            trs.append(sb);
                            trs.append("<br>");
                        }
                        itemArray = transforms.optJSONArray("past");
                        if (itemArray != null) {
                            trs.append("&nbsp;&nbsp;过去时：");
                            StringBuilder sb = new StringBuilder();
                            for (int s = 0; s < itemArray.length(); s++) {
                                sb.append(itemArray.optString(s, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(ViewUtils.trimEnd(sb, 1, 0));
                            trs.append(sb);
                            trs.append("<br>");
                        }
                        itemArray = transforms.optJSONArray("done");
                        if (itemArray != null) {
                            trs.append("&nbsp;&nbsp;完成时：");
                            StringBuilder sb = new StringBuilder();
                            for (int s = 0; s < itemArray.length(); s++) {
                                sb.append(itemArray.optString(s, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(ViewUtils.trimEnd(sb, 1, 0));
                            trs.append(sb);
                            trs.append("<br>");
                        }
                        itemArray = transforms.optJSONArray("er");
                        if (itemArray != null) {
                            trs.append("&nbsp;&nbsp;比较级：");
                            StringBuilder sb = new StringBuilder();
                            for (int s = 0; s < itemArray.length(); s++) {
                                sb.append(itemArray.optString(s, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(ViewUtils.trimEnd(sb, 1, 0));
                            trs.append(sb);
                            trs.append("<br>");
                        }
                        itemArray = transforms.optJSONArray("est");
                        if (itemArray != null) {
                            trs.append("&nbsp;&nbsp;最高级：");
                            StringBuilder sb = new StringBuilder();
                            for (int s = 0; s < itemArray.length(); s++) {
                                sb.append(itemArray.optString(s, ""));
                                sb.append("/");
                            }
                            sb = new StringBuilder(ViewUtils.trimEnd(sb, 1, 0));
                            trs.append(sb);
                            trs.append("<br>");
                        }
                        section = new DictSection("【词形变化】", true);
                        section.type = 1;
                        MainApp.currentBook.dictionary.sections.add(section);
                        section.addLine(trs.toString());
                    }

                    // Similar words are joined with "/" into one plain-text line, type 2.
                    if (similar != null && similar.length() > 0) {
                        StringBuilder trs = new StringBuilder();
                        for (int j = 0; j < similar.length(); j++) {
                            trs.append(similar.optString(j, ""));
                            trs.append("/");
                        }
                        section = new DictSection("【近义词】", false);
                        section.type = 2;
                        MainApp.currentBook.dictionary.sections.add(section);
                        section.addLine(trs.toString());
                    }
                } else {
                    MainApp.currentBook.dictionary.displayText = ViewUtils.appendPair(new StringBuilder(), queryWord, "  抱歉，没有查到这个单词。");
                }
            }
        } else {
            // Unknown request types return without redrawing.
            return;
        }
        // Reached after a local dictionary record or a translation reply has been parsed. The
        // online path returned earlier and draws from LookupCallback.
        showEntry(MainApp.currentBook.dictionary);
    }

    /**
     * Handles the online lookup reply. It adds one definition section per translation and, where
     * present, a synonym section. It also sends an example request for each back-translation that
     * matches the source word, then draws the entry before any examples arrive. An empty reply, or
     * one without translations, falls back to a translation request answered as type 104.
     */
    public class LookupCallback implements HttpRequestTask.HttpCallback {
        @Override
        public void onStart(URL url) {

        }

        @Override
        public void onComplete(HttpRequestTask requestTask, HttpRequestTask.HttpResponse response) {
            // Replies that arrive while the fragment is paused are dropped, so nothing is drawn
            // for them.
            if (isPaused) {
                return;
            }
            BookInfo baseinfo = MainApp.currentBook;
            WordEntry entry = baseinfo.dictionary;
            // The entry is cleared again so the online results replace anything set before the
            // request.
            if (entry == null) {
                entry = new WordEntry();
                baseinfo.dictionary = entry;
            } else {
                entry.clear();
            }
            entry.query = queryWord;
            // With no body, the query is sent for translation with language code "zh" or "en";
            // that reply comes back through onDataReceived as type 104.
            if (response == null || TextUtils.isEmpty(response.body)) {
                if (isChineseQuery) {
                    new WordUploadTask(activity).translateWord(String.valueOf(104), queryWord, "zh");
                } else {
                    new WordUploadTask(activity).translateWord(String.valueOf(104), queryWord, "en");
                }
                return;
            }
            // response不为 null 且 body 非空
            JSONArray dict;
            try {
                // A body that is not a JSON array shows an error message as the heading instead of
                // results.
                dict = new JSONArray(response.body);
            } catch (JSONException e) {
                entry.displayText = "解析数据错误，请重试。";
                showEntry(entry);
                return;
            }
            JSONObject d = dict.optJSONObject(0);
            // This local normalizedWord, not the field, is compared with the back-translations
            // below; the field from the server parameters is what startDownload receives. Both
            // fall back to queryWord when the reply lacks them.
            String normalizedWord = d.optString("normalizedSource", queryWord);
            String localDisplayText = d.optString("displaySource", queryWord);
            MainApp.currentBook.dictionary.displayText = localDisplayText;
            // For an English query, the displayed word is synthesized into a random
            // eight-character .mp3 name in audioDir. That name becomes the entry's audio file.
            if (!isChineseQuery) {
                // 合成单词的发音音频
                String audioFileName = ApiUtil.randomId(8) + ".mp3";
                MainApp.currentBook.dictionary.audioFile = audioFileName;
                startDownload(Dictionary.this, Dictionary.this.normalizedWord, pronunciationLang,
                        ViewUtils.appendPair(new StringBuilder(), audioDir, audioFileName), localDisplayText);
            }
            JSONArray tl = d.optJSONArray("translations");
            // 解析翻译选项
            if (tl == null || tl.length() <= 0) {
                if (isChineseQuery) {
                    new WordUploadTask(activity).translateWord(String.valueOf(104), queryWord, "zh");
                } else {
                    new WordUploadTask(activity).translateWord(String.valueOf(104), queryWord, "en");
                }
                return;
            }
            for (int i = 0; i < tl.length(); i++) {
                JSONObject item = tl.optJSONObject(i);
                String secnname = item.optString("normalizedTarget");
                String dispname = item.optString("displayTarget");
                String tag = item.optString("posTag");

                String pos = "";
                // Known part-of-speech tags become short prefixes followed by a space. Unknown or
                // empty tags add nothing, so "NOUN" with "x" gives the line "n. x".
                switch (tag) {
                    case "ADJ":
                        pos += "adj.";
                        break;
                    case "ADV":
                        pos += "adv.";
                        break;
                    case "NOUN":
                        pos += "n.";
                        break;
                    case "VERB":
                        pos += "v.";
                        break;
                    case "CONJ":
                        pos += "conj.";
                        break;
                    case "PREP":
                        pos += "prep.";
                        break;
                    case "PRON":
                        pos += "pron.";
                        break;
                    case "DET":
                        pos += "det.";
                        break;
                    case "MODAL":
                        pos += "modal v.";
                        break;
                    case "":
                        break;
                }
                if (!TextUtils.isEmpty(pos)) {
                    pos += " ";
                }
                // 添加翻译结果
                DictSection section = new DictSection("【释义】", false);
                // The translation's index becomes its section type. Its synonyms and examples,
                // which use the same index, join its card, and each translation gets its own card.
                section.type = i;
                MainApp.currentBook.dictionary.sections.add(section);
                section.addLine(pos + dispname);
                // For a Chinese query, the translation itself is voiced. The marker line "##name"
                // attaches the synthesized file to the definition line once it exists.
                if (isChineseQuery) {// 合成译文的发音音频
                    String audioFileName = ApiUtil.randomId(8) + ".mp3";
                    section.addLine("##" + audioFileName);
                    startDownload(Dictionary.this, Dictionary.this.normalizedWord, pronunciationLang,
                            ViewUtils.appendPair(new StringBuilder(), audioDir, audioFileName), dispname);
                }
                // 获取近义词
                String url1;
                JSONArray bts = item.optJSONArray("backTranslations");
                StringBuilder sbBT = new StringBuilder();
                if (bts != null) {
                    // Both counters are reset for every translation that has back-translations
                    // before its example requests are counted.
                    expectedExampleCount = 0;
                    pendingExampleCount = 0;
                    for (int j = 0; j < bts.length(); j++) {
                        JSONObject itemBt = bts.optJSONObject(j);
                        String name = itemBt.optString("normalizedText");
                        // The back-translation equal to the source word triggers an example
                        // request for that source and target pair. Every other back-translation is
                        // collected, separated by ";", as a synonym.
                        if (normalizedWord.equals(name)) {
                            // 请求该译法的例句
                            if (isChineseQuery) {
                                url1 = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=zh-Hans&to=en";
                            } else {
                                url1 = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=en&to=zh-Hans";
                            }
                            HashMap<String, String> headers1 = ViewUtils.singletonMap(
                                    "Content-Type", "application/json"
                            );
                            headers1.put("Ocp-Apim-Subscription-Key", subscriptionKey);
                            headers1.put("Ocp-Apim-Subscription-Region", subscriptionRegion);
                            JSONArray paramArray1 = new JSONArray();
                            JSONObject one = new JSONObject();
                            try {
                                one.put("Text", name);
                                one.put("Translation", secnname);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            paramArray1.put(one);
                            String body1 = paramArray1.toString();
                            // The callback carries the translation index, so its examples are
                            // typed to join that translation's card.
                            ExamplesCallback cb = new ExamplesCallback(i);
                            HttpRequestTask task = new HttpRequestTask(url1, 4, headers1, body1, cb);
                            task.execute();
                            ++expectedExampleCount;
                        } else {
                            sbBT.append(itemBt.optString("displayText"));
                            sbBT.append(";");
                        }
                    }
                }
                if (sbBT.toString().trim().length() > 0) {
                    section = new DictSection("【近义词】", false);
                    section.type = i;
                    MainApp.currentBook.dictionary.sections.add(section);
                    section.addLine(sbBT.toString());
                }
            }
            // Draws the definitions immediately; example replies redraw the entry once
            // pendingExampleCount reaches expectedExampleCount.
            showEntry(MainApp.currentBook.dictionary);
        }

        @Override
        public void onProgress(URL url, int current, int total) {

        }

        @Override
        public void onFailure(String error) {

        }
    }

    /**
     * One titled block of lines inside an entry. type decides which adjacent sections share a card
     * in showEntry, and isHtml decides whether lines pass through Html.fromHtml.
     */
    public static class DictSection {
        public int type;
        public String title;
        public boolean isHtml;
        public ArrayList<String> lines;

        public DictSection(String title, boolean isHtml) {
            this.title = title;
            this.isHtml = isHtml;
            this.lines = new ArrayList<>();
        }

        /**
         * Stores the trimmed line and drops it if nothing remains. Callers can therefore pass
         * optional parts, such as an empty audio source, without adding blank lines.
         */
        public void addLine(String line) {
            String trimmed = line.trim();
            if (trimmed.length() > 0) {
                this.lines.add(line.trim());
            }
        }
    }

    /**
     * Everything showEntry needs to draw one word: heading text, local names and remote sources
     * for audio, image and video, the frequency for adding the word, and the ordered sections.
     */
    public static class WordEntry {
        public int frequency = 0;
        public String query = "";
        public String displayText = "";
        public String audioFile = "";
        public String audioUrl = "";
        public String imageFile = "";
        public String imageUrl = "";
        public String videoFile = "";
        public String videoUrl = "";
        public ArrayList<DictSection> sections = new ArrayList<>();

        /**
         * Resets every field, query included, so callers set query again after clearing.
         * trimToSize releases the list capacity of the previous entry.
         */
        public void clear() {
            frequency = 0;
            displayText = "";
            query = "";
            audioFile = "";
            audioUrl = "";
            imageFile = "";
            imageUrl = "";
            videoFile = "";
            videoUrl = "";
            sections.clear();
            sections.trimToSize();
        }
    }

    /**
     * Plays the audio stored in a clicked view's tag through the shared MediaPlayer. While it
     * plays, the view's left drawable is animated. The drawable is assumed to be the animated
     * speaker icon set by bindWordAudio or bindAudioTag.
     */
    public class AudioClickListener implements View.OnClickListener {
        public AudioClickListener() {
        }

        @Override
        public void onClick(View v) {
            String path = (String) v.getTag();
            TextView tv = (TextView) v;
            if (mediaPlayer == null) {
                return;
            }
            // A clip that is still playing is stopped and its icon rewound to frame 0, so only one
            // animation runs at a time.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (playingAnimation != null) {
                    playingAnimation.selectDrawable(0);
                    playingAnimation.stop();
                }
            }

            playingAnimation = (AnimationDrawable) tv.getCompoundDrawables()[0];
            if (playingAnimation != null) {
                playingAnimation.start();
            }

            // reset returns the player to the idle state that setDataSource requires after a
            // previous clip or a stop.
            mediaPlayer.reset();
            try {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (isPaused) {
                            return;
                        }
                        if (playingAnimation != null) {
                            playingAnimation.selectDrawable(0);
                            playingAnimation.stop();
                        }
                    }
                });
                // On a playback error the icon is rewound and the player reset; returning false
                // leaves MediaPlayer's default error handling in place.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (isPaused) {
                            return false;
                        }
                        if (playingAnimation != null) {
                            playingAnimation.selectDrawable(0);
                            playingAnimation.stop();
                        }
                        mediaPlayer.reset();
                        return false;
                    }
                });
                mediaPlayer.setDataSource(path);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (isPaused) {
                            return;
                        }
                        mp.start();
                    }
                });
                // Preparation runs asynchronously and playback starts in onPrepared, unless the
                // fragment has been paused by then.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                if (playingAnimation != null) {
                    playingAnimation.selectDrawable(0);
                    playingAnimation.stop();
                }
                mediaPlayer.reset();
            }
        }
    }

    /**
     * 回调：例句请求结束后触发
     */
    public class ExamplesCallback implements HttpRequestTask.HttpCallback {
        /**
         * Index of the translation this request belongs to. It becomes the example section's type,
         * so the section groups with that translation.
         */
        public final int exampleIndex;

        public ExamplesCallback(int index) {
            this.exampleIndex = index;
        }

        /**
         * Redraws only once every example request counted in expectedExampleCount has answered;
         * earlier replies just add their sections.
         */
        private void showIfLast() {
            if (pendingExampleCount >= expectedExampleCount) {
                showEntry(MainApp.currentBook.dictionary);
            }
        }

        @Override
        public void onStart(URL url) {
        }

        @Override
        public void onProgress(URL url, int progressPercent, int downloadedBytes) {
        }

        @Override
        public void onComplete(HttpRequestTask task, HttpRequestTask.HttpResponse response) {
            if (isPaused) {
                return;
            }
            // Counted before any other check, so empty, unparsable or example-less replies still
            // count toward completion; a reply while paused returns before counting.
            pendingExampleCount++;
            if (MainApp.currentBook.dictionary == null) {
                return;
            }
            if	(response == null || TextUtils.isEmpty(response.body)) {
                Toast.makeText(activity, "没有例句。", Toast.LENGTH_LONG).show();
                showIfLast();
                return;
            }
            String exampleString = response.body;
            // 4. 解析返回的 JSON 并添加例句
            JSONArray exampleList;
            try {
                exampleList = new JSONArray(exampleString);
            } catch (JSONException e) {
                Toast.makeText(activity, "解析数据错误。", Toast.LENGTH_LONG).show();
                showIfLast();
                return;
            }
            JSONObject exampleJson = exampleList.optJSONObject(0);
            JSONArray exampleArray = exampleJson.optJSONArray("examples");
            if (exampleArray == null) {
                showIfLast();
                return;
            }
            int sentenceCount = exampleArray.length();
            if (sentenceCount <= 0) {
                showIfLast();
                return;
            }
            // 4.1 创建一个 DictSection，标题为“例句”
            DictSection exampleSection = new DictSection("【例句】", true);
            exampleSection.type = exampleIndex;

            // 4.2 遍历最多 5 条例句，生成每条的中英文内容
            int maxCount = Math.min(sentenceCount, 5);
            for (int k = 0; k < maxCount; k++) {
                JSONObject oneExample = exampleArray.optJSONObject(k);

                // “原句”部分
                String srcPrefix = oneExample.optString("sourcePrefix");
                String srcTerm = oneExample.optString("sourceTerm");
                String srcSuffix = oneExample.optString("sourceSuffix");

                // “译文”部分
                String tgtPrefix = oneExample.optString("targetPrefix");
                String tgtTerm = oneExample.optString("targetTerm");
                String tgtSuffix = oneExample.optString("targetSuffix");
                String voiceName = ApiUtil.randomId(8) + ".mp3";

                String srcSentence = srcPrefix + "<u>" + srcTerm + "</u>" + srcSuffix;
                String tgtSentence = tgtPrefix + "<u>" + tgtTerm + "</u>" + tgtSuffix;
                exampleSection.addLine(srcSentence);
                // Only the first example is voiced, and it is always the English sentence: the
                // source sentence for an English query, the target for a Chinese one. The marker
                // line follows that sentence so showEntry attaches the audio to it.
                if (k == 0 && !isChineseQuery) {
                        exampleSection.addLine("##" + voiceName);
                        startDownload(Dictionary.this, normalizedWord, pronunciationLang,
                                ViewUtils.appendPair(new StringBuilder(), audioDir, voiceName),
                                ViewUtils.concat3(srcPrefix, srcTerm, srcSuffix));
                }
                exampleSection.addLine(tgtSentence);
                if (k == 0 && isChineseQuery) {
                        exampleSection.addLine("##" + voiceName);
                        startDownload(Dictionary.this, normalizedWord, pronunciationLang,
                                ViewUtils.appendPair(new StringBuilder(), audioDir, voiceName),
                                ViewUtils.concat3(tgtPrefix, tgtTerm, tgtSuffix));
                }
            }
            // 插在同组第一个章节之后，没有同组章节时放到末尾
            ArrayList<DictSection> sections = MainApp.currentBook.dictionary.sections;
            int sectionCount = sections.size();
            int i;
            for (i = 0; i < sectionCount; i++) {
                DictSection ds = sections.get(i);
                if (exampleIndex == ds.type) {
                    break;
                }
            }
            if (i < sectionCount - 1) {
                sections.add(i + 1, exampleSection);
            } else {
                sections.add(exampleSection);
            }
            // Same completion test as showIfLast: the entry is redrawn only after the last
            // expected example reply.
            if (pendingExampleCount >= expectedExampleCount) {
                showEntry(MainApp.currentBook.dictionary);
            }
        }

        @Override
        public void onFailure(String errorMessage) {
        }
    }
}
