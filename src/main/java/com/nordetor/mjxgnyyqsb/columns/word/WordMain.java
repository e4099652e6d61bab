/*
 * Shows one word of the selected unit as a study card and runs its audio, video and navigation.
 * onViewCreated reads the Lesson at the unit's StudyingIndex and fills the header, the star row,
 * the picture or video area and the detail sections. It then starts playback, either by acting as
 * if the first usable audio icon were tapped, or, in offline auto mode, by posting a PlayViewTask
 * loop on the main looper. Moving to another word changes StudyingIndex on the shared unit and
 * navigates to the word screen again, which rebuilds it. One MediaPlayer serves the audio icons,
 * example sentences and the auto loop, and onDestroyView releases it; replies to the network
 * requests arrive in onDataReceived.
 */
package com.nordetor.mjxgnyyqsb.columns.word;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Dimension;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.InfoDialog;
import app.consent.ResourceTables;
import app.consent.WordUploadTask;
import book.model.Lesson;
import app.ui.word.audio.AudioLoader;
import app.ui.word.audio.WordSettingsDialog;

/**
 * Word study screen built on ImagePreviewFragment, which supplies activity, rootView, isPaused,
 * label, refreshImageLevel and the onDataReceived callback. Most of its state is public fields
 * that the inner listener classes and PlayViewTask read and write directly, so changing a field's
 * meaning affects several classes at once.
 */
public class WordMain extends ImagePreviewFragment {

    public Button btPre;
    public ProgressBar pbVideoLoading;
    /**
     * False while a spelled-out word is in progress. AudioClickListener ignores every tap until
     * the spelling's OnFinishedListener sets it back to true.
     */
    public boolean readyToPlay;
    /**
     * Path of the word's own audio. onViewCreated builds it whenever audioName is non-empty, even
     * if the file is absent. PlayViewTask plays it on even playIdx values and does not look at
     * whether the icon is enabled.
     */
    public String wordAudioFile;
    /**
     * Called by mPlayer's completion callback after a clip ends. It is non-null only while a
     * spelling hand-off is pending, and it clears itself before loading the real file, so that
     * file's own completion does not call it again.
     */
    public OnFinishedListener listener;
    /**
     * Single player for word, example and sentence clips. onViewCreated creates it and
     * onDestroyView releases and nulls it, so every user checks for null first.
     */
    public MediaPlayer mPlayer;
    /**
     * Pause flag for the auto loop. Any non-zero value makes PlayViewTask re-post itself every 100
     * ms without advancing. NavClickListener sets 1 for the pause label and 0 when resuming.
     */
    public int pendingPlay;
    /**
     * View id of the audio view used last. The player callbacks look it up in rootView to change
     * that view's image level, and AudioClickListener replaces it only after stopping the old
     * clip.
     */
    public int id;
    /**
     * Tag returned by the last addWord call. onDataReceived drops a 72 reply whose str_p differs
     * from it.
     */
    public String requestTag;
    /**
     * Path of the example audio, built like wordAudioFile but from exampleAudio. PlayViewTask
     * plays it on odd playIdx values.
     */
    public String audioFile;
    /**
     * Video position in milliseconds saved by onPause. A value of 0 means there is nothing to
     * restore, so onResume skips the seek.
     */
    public int savedProgress;
    /**
     * Number of clips the auto loop has started for this word. Attempts with an empty path or a
     * failed load are counted too.
     */
    public int playIdx;
    /**
     * Main-looper handler that runs PlayViewTask. It is created only in offline auto mode and
     * nulled in onDestroyView, and a run that finds it null does nothing.
     */
    public Handler handler;
    /**
     * Index of the word-group line tapped last. The 74 reply is split on ## and this index picks
     * the entry to show.
     */
    public int groupIndex;
    public Button btNxt;
    public TextView tvPlayVideo;
    public CustomVideoView vvWord;
    public Lesson word;
    /**
     * The running auto-loop task. It is null once the loop has finished, onDestroyView has removed
     * it, or a run found the activity gone.
     */
    public PlayViewTask runable;
    public ImageView ivWord;
    public TextView tvWorden;
    /**
     * Contents of Letter.data, read near the end of onViewCreated. It is null when the file is
     * missing, empty or unreadable, and null turns spelling off.
     */
    public byte[] letterData;

    public final BookInfo.UnitInfo unit;
    public final ArrayList<Lesson> wordlist;

    {
        // Runs at construction, so MainApp.currentBook.selectedUnit must already be set when this
        // fragment is created. Both fields keep the objects current at that moment. The navigation
        // code changes StudyingIndex on this same unit, and that is what the next instance reads.
        this.unit = MainApp.currentBook.selectedUnit;
        this.wordlist = unit.m_wordlist;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved after pausing, and only if the video was playing, so onResume can
        // seek back to the same frame.
        boolean wasPlaying = this.vvWord.isPlaying();
        this.vvWord.pause();
        this.savedProgress = wasPlaying ? this.vvWord.getCurrentPosition() : 0;

    }

    /**
     * Stops the auto loop before dropping the handler, so no queued PlayViewTask stays posted. It
     * then stops the player if it is playing and releases it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.handler != null) {
            if (this.runable != null) {
                this.handler.removeCallbacks(this.runable);
                this.runable = null;
            }

            // With the handler null, a PlayViewTask run that was already taken off the queue
            // returns without acting, because it checks the handler before using the player.
            this.handler = null;
        }

        if (this.mPlayer != null) {
            if (this.mPlayer.isPlaying()) {
                this.mPlayer.stop();
            }

            // release frees the player's native resources. Setting the field to null makes the
            // listeners and PlayViewTask treat the player as gone instead of calling into a
            // released one.
            this.mPlayer.release();
            this.mPlayer = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // label is an inherited field. The layout is inflated without attaching because the
        // fragment framework adds the returned view to the container itself.
        label = "WordMain";
        return inflater.inflate(R.layout.fragment_wordmain, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        int savedProgress = this.savedProgress;

        // onViewCreated resets savedProgress to 0, so the first resume after creation never seeks.
        // Only a pause taken while the video was playing leaves a position to restore.
        if (savedProgress != 0) {
            this.vvWord.seekTo(savedProgress);
            this.vvWord.start();
        }
    }

    /**
     * Reads a whole file into one array sized by available() and filled by a single read. It
     * returns null when the file does not exist, has size 0, an IOException occurs, or the read
     * returns no bytes. Otherwise it returns that array.
     */
    public final byte[] getByteFromLocal(String path) {
        int len = 0;
        File file = new File(path);

        if (!file.exists())
            return null;

        byte[] bytes = null;

        try (FileInputStream inStream = new FileInputStream(file)) {
            FileChannel fc = inStream.getChannel();

            // A zero-length file is treated like a missing one, so callers only need one null
            // check.
            if (fc.size() == 0) {
                return null;
            }

            bytes = new byte[inStream.available()];

            len = inStream.read(bytes);
            inStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return len > 0 ? bytes : null;
    }

    /**
     * Binds the whole card for unit.StudyingIndex. The order matters: the player and its listeners
     * must exist, and the audio icons must have their tags and listeners, before the auto-play at
     * the end calls clickListener.onClick on them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Image cache folder for the current book. If it is missing and cannot be created, the
        // method returns before any view, field or player is set up.
        String path = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/img/";
        File folder = new File(path);

        if ((!folder.exists()) && (!folder.mkdirs()))
            return;

        // Puts an out-of-range StudyingIndex back to the first word; for example index 12 on an
        // 8-word list becomes 0. selectedUnit is the same object that unit captured at
        // construction, unless selectedUnit has been replaced since.
        if (MainApp.currentBook.selectedUnit.StudyingIndex >= wordlist.size()) {
            MainApp.currentBook.selectedUnit.StudyingIndex = 0;
        }

        savedProgress = 0;
        // readyToPlay starts true so that the first tap, or the auto-play below, is accepted.
        readyToPlay = true;

        mPlayer = new MediaPlayer();
        // When a clip is prepared, the view recorded in id is set to image level 0. It stays there
        // until completion or a stop calls refreshImageLevel on it.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                View audioView = rootView.findViewById(id);

                if (audioView instanceof ImageView) {
                    ((ImageView) audioView).setImageLevel(0);
                }
            }
        });
        // On completion the last audio view is restored through refreshImageLevel, then control
        // passes to listener, for example the real word audio after spelling. While isPaused is
        // set, neither step runs.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isPaused)
                    return;

                if ((mp != null) && (rootView != null)) {
                    View audioView = rootView.findViewById(id);

                    if (audioView instanceof ImageView) {
                        refreshImageLevel((ImageView) audioView);
                    }
                }

                if (listener != null) {
                    listener.onFinished();
                }
            }
        });

        // All views are looked up in rootView; the LinearLayout sections are filled by adding
        // child views further down.
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        tvWorden = rootView.findViewById(R.id.tvWorden);
        TextView tvWordfrom = rootView.findViewById(R.id.tvWordfrom);
        TextView tvWordcn = rootView.findViewById(R.id.tvWordcn);
        TextView tvPhonetic = rootView.findViewById(R.id.tvPhonetic);
        ImageView ivAudio0 = rootView.findViewById(R.id.ivAudio0);
        ImageView ivAudio1 = rootView.findViewById(R.id.ivAudio1);
        vvWord = rootView.findViewById(R.id.vvWord);
        ivWord = rootView.findViewById(R.id.ivWord);
        btPre = rootView.findViewById(R.id.btPre);
        btNxt = rootView.findViewById(R.id.btNxt);
        LinearLayout llWordExample = rootView.findViewById(R.id.llExample);
        LinearLayout llWordAntonym = rootView.findViewById(R.id.llAntonym);
        LinearLayout llWordSimilar = rootView.findViewById(R.id.llSynonym);
        LinearLayout llWordCollocation = rootView.findViewById(R.id.llCollocation);
        LinearLayout llWordSpelling = rootView.findViewById(R.id.llSpelling);
        LinearLayout llWordForms = rootView.findViewById(R.id.llForms);
        LinearLayout llWordNote = rootView.findViewById(R.id.llNote);
        LinearLayout llWordDiffer = rootView.findViewById(R.id.llDiffer);
        LinearLayout llWordGroup = rootView.findViewById(R.id.llWordgroup);
        LinearLayout llWordDerived = rootView.findViewById(R.id.llDerived);
        LinearLayout llWordFun = rootView.findViewById(R.id.llWordFun);
        LinearLayout llWordRoot = rootView.findViewById(R.id.llWordRoot);
        tvPlayVideo = rootView.findViewById(R.id.tvPlayvideo);
        pbVideoLoading = rootView.findViewById(R.id.pbLoading);
        LinearLayout llStar = rootView.findViewById(R.id.llStar);
        ImageView ivStar1 = rootView.findViewById(R.id.ivStar1);
        ImageView ivStar2 = rootView.findViewById(R.id.ivStar2);
        ImageView ivStar3 = rootView.findViewById(R.id.ivStar3);

        pbVideoLoading.setVisibility(View.GONE);
        // word is the Lesson at the clamped index. Every later section, the title bar and the
        // audio paths read from it.
        word = wordlist.get(unit.StudyingIndex);

        activity.setTitleText(unit.unitname, word.word);
        AudioClickListener clickListener = new AudioClickListener();
        NavClickListener navClickListener = new NavClickListener();

        Button btAddword = rootView.findViewById(R.id.btAddword);

        // Units with _id -100 get the remove label and drawable, and all others the add label.
        // setCompoundDrawables draws a drawable only within bounds already set on it, so each one
        // first gets a 24dp square.
        if (unit._id == -100) {
            btAddword.setText("移出单词本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0
                    , getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
                    , getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddword.setCompoundDrawables(null, drawable, null, null);
        } else {
            btAddword.setText("加入单词本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0
                    , getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
                    , getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddword.setCompoundDrawables(null, drawable, null, null);
        }

        // Sends the request only for words with a positive lessonTag. The five string parameters
        // are 72, 0, the lessonTag, the selected unit's _id and the current book index, in that
        // order. The tag that addWord returns is kept so onDataReceived can match the reply.
        btAddword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (word.lessonTag > 0) {
                    int funcId = 72;
                    int hasEBook = 0;
                    int bookID = MainApp.currentBook.selectedUnit._id;
                    int unitID = MainApp.currentBook.curBookIndex;
                    String str_p3 = String.valueOf(funcId);
                    String str_p4 = String.valueOf(hasEBook);
                    String str_p5 = String.valueOf(word.lessonTag);
                    String str_p6 = String.valueOf(bookID);
                    String str_p7 = String.valueOf(unitID);
                    WordUploadTask wordUploadTask = new WordUploadTask(activity);
                    requestTag = wordUploadTask.addWord(str_p3, str_p4, str_p5, str_p6, str_p7);
                }
            }
        });

        ImageView ivBack = rootView.findViewById(R.id.ivBack);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();

                int unitId = unit._id;
                NavController controller = activity.navController;
                // Goes back to the word book screen for the -100 unit and to the word list for
                // every other unit.
                int destId = unitId == -100 ? R.id.id_wordbook : R.id.id_wordlist;
                controller.navigate(destId, null, null);
            }
        });

        ImageView ivMenu = rootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new WordMenuClickListener());

        // The title shows position and total; for example StudyingIndex 4 with wordcount 20 fills
        // the format with 5 and 20. The total comes from unit.wordcount, not from wordlist.size().
        int wordcount = unit.wordcount;
        String wordFormat = (unit._id == -100) ? "单词本（第%d/%d个）" : "单词（第%d/%d个）";
        tvTitle.setText(String.format(Locale.CHINESE, wordFormat, unit.StudyingIndex + 1, wordcount));
        // INVISIBLE rather than GONE keeps the button's space on the first word. Offline auto mode
        // later makes it visible again as the pause button.
        btPre.setVisibility((unit.StudyingIndex == 0) ? View.INVISIBLE : View.VISIBLE);

        // Temporary label. The block at the end of the method sets the final labels for both
        // buttons depending on sessionState.
        btNxt.setText("继续");
        btPre.setOnClickListener(navClickListener);
        btNxt.setOnClickListener(navClickListener);

        tvWorden.setText(word.word);
        // The source book line appears only for the -100 unit, whose words can come from different
        // books.
        if (unit._id == -100) {
            tvWordfrom.setVisibility(View.VISIBLE);
            tvWordfrom.setText("(来自：" + word.sourceBook + "）");
        } else {
            tvWordfrom.setVisibility(View.GONE);
        }

        // Senses in meaning are separated by |, and each one becomes an HTML line break; for
        // example n. apple|v. eat shows as two lines.
        tvWordcn.setText(Html.fromHtml(word.meaning.replace("|", "<br>")));
        tvPhonetic.setText(word.phonetic);

        // Hidden for the -100 unit. Otherwise star 1 needs lessonScore of at least 3 and star 2
        // needs starCount of at least 3. If lessonIndex or lessonOrder is non-negative, star 3 is
        // off when either value lies in 0 to 2 and on otherwise; for example lessonIndex 5 with
        // lessonOrder -1 turns it on. If both are negative, star 3 needs both earlier thresholds,
        // so score 4 with starCount 2 leaves it off.
        if (unit._id == -100) {
            llStar.setVisibility(View.GONE);
        } else {
            llStar.setVisibility(View.VISIBLE);

            if (word.lessonScore >= 3) {
                ivStar1.setImageResource(R.drawable.ic_star_on);
            } else {
                ivStar1.setImageResource(R.drawable.ic_star_off);
            }

            if (word.starCount >= 3) {
                ivStar2.setImageResource(R.drawable.ic_star_on);
            } else {
                ivStar2.setImageResource(R.drawable.ic_star_off);
            }

            if ((word.lessonIndex >= 0) || (word.lessonOrder >= 0)) {
                if ((word.lessonIndex >= 0) && (word.lessonIndex < 3)) {
                    ivStar3.setImageResource(R.drawable.ic_star_off);
                } else if ((word.lessonOrder >= 0) && (word.lessonOrder < 3)) {
                    ivStar3.setImageResource(R.drawable.ic_star_off);
                } else {
                    ivStar3.setImageResource(R.drawable.ic_star_on);
                }
            } else {
                if ((word.lessonScore >= 3) && (word.starCount >= 3)) {
                    ivStar3.setImageResource(R.drawable.ic_star_on);
                } else {
                    ivStar3.setImageResource(R.drawable.ic_star_off);
                }
            }
        }

        // The word icon works only when the local file exists, is a regular file and is non-empty;
        // its tag then carries the path that AudioClickListener plays. Level 1 marks a usable file
        // and 0 an unusable one. wordAudioFile keeps the path even when the file is absent.
        boolean audio0Enabled;

        if (!TextUtils.isEmpty(this.word.audioName)) {
            this.wordAudioFile = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + this.word.audioName;
            File localAudio = new File(this.wordAudioFile);

            if (localAudio.exists() && localAudio.isFile() && (localAudio.length() > 0)) {
                ivAudio0.setTag(this.wordAudioFile);
                audio0Enabled = true;
                ivAudio0.setImageLevel(1);
                ivAudio0.setOnClickListener(clickListener);
            } else {
                audio0Enabled = false;
                ivAudio0.setImageLevel(0);
            }
        } else {
            audio0Enabled = false;
            ivAudio0.setImageLevel(0);
        }

        ivAudio0.setEnabled(audio0Enabled);

        // Same checks for the example icon, whose path is kept in audioFile.
        boolean audio1Enabled;

        if (!TextUtils.isEmpty(this.word.exampleAudio)) {
            this.audioFile = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + this.word.exampleAudio;
            File localAudio = new File(this.audioFile);

            if (localAudio.exists() && localAudio.isFile() && (localAudio.length() > 0)) {
                ivAudio1.setTag(this.audioFile);
                audio1Enabled = true;
                ivAudio1.setImageLevel(1);
                ivAudio1.setOnClickListener(clickListener);
            } else {
                audio1Enabled = false;
                ivAudio1.setImageLevel(0);
            }
        } else {
            audio1Enabled = false;
            ivAudio1.setImageLevel(0);
        }

        ivAudio1.setEnabled(audio1Enabled);

        vvWord.attachMediaController();
        // The video and the picture share one LayoutParams object, so both get the same height:
        // 0.56 of readCount - 40. For example readCount 1120 gives 1080 × 0.56 = 604.8, cast to
        // 604 pixels. The width is left as the layout set it.
        int videoWidth = MainApp.readCount - 40;
        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) vvWord.getLayoutParams();
        videoParams.height = (int) (videoWidth * 0.56);
        vvWord.setVideoSize(videoParams.width, videoParams.height);
        vvWord.setLayoutParams(videoParams);
        ivWord.setLayoutParams(videoParams);

        // Both start hidden. The toggle appears below only when a video path is assigned.
        vvWord.setVisibility(View.GONE);
        tvPlayVideo.setVisibility(View.GONE);

        // No video is set up when sessionState is 3, or when videoFile is null or at most two
        // characters long. The toggle then stays hidden and only the picture area is used.
        if ((MainApp.settings.sessionState == 3) || (this.word.videoFile == null) || (this.word.videoFile.length() <= 2)) {

        } else {
            // Completion resets the toggle to its play label and icon and puts the picture back
            // over the video, so the next tap starts playback from the toggle again.
            vvWord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When isPaused is set, completion leaves the view as it is.
                    if (isPaused)
                        return;
                    final Drawable drawable = getResources().getDrawable(R.drawable.ic_play_video);
                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20)
                            , getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                    tvPlayVideo.setCompoundDrawables(drawable, null, null, null);
                    tvPlayVideo.setText("播放视频");
                    ivWord.setVisibility(View.VISIBLE);
                    vvWord.setVisibility(View.GONE);
                }
            });

            // The prepared player plays once and scales the video to fit. The picture stays
            // visible until the info listener sees the first rendered frame.
            vvWord.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // The picture is hidden only when video rendering starts, so it
                            // remains on screen while the stream loads. Every other info code
                            // returns false and is left to default handling.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                ivWord.setVisibility(View.GONE);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                }
            });

            // Deletes the file named by vvWord.videoPath when it exists as a regular file, then
            // resets the player. Returning false leaves any further error handling to the video
            // view.
            vvWord.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // 清除当前的缓存文件
                    File localFile = new File(vvWord.videoPath);
                    if (localFile.isFile() && localFile.exists()) {
                        localFile.delete();
                    }

                    mp.reset();
                    return false;
                }
            });

            // Play the cached video if present, otherwise stream it through the proxy cache
            String videoPath = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + this.word.videoFile;
            File localVideo = new File(videoPath);

            // A missing or empty cached copy falls back to streaming. The cached name is appended
            // directly to cacheDir; for example book 3 with videoFile a.mp4 looks for cacheDir
            // followed by 3_a.mp4.
            if (!localVideo.exists() || !localVideo.isFile() || (localVideo.length() <= 0)) {
                String videoUrl = this.word.videoUrl;
                String videoName = this.word.videoFile;

                // Without both a URL and a file name, no path is set and the toggle stays hidden,
                // so there is no way to start a video that has no source.
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(videoName)) {
                    // The file name is added to the URL as a filename parameter. The address
                    // returned by the proxy cache, not the raw URL, is what the video view loads.
                    videoPath = MainApp.getProxyCache().getProxyUrl(videoUrl + "&filename=" + videoName);
                    tvPlayVideo.setVisibility(View.VISIBLE);
                    vvWord.setVideoPath(videoPath);
                }
            } else {
                tvPlayVideo.setVisibility(View.VISIBLE);
                vvWord.setVideoPath(videoPath);
            }

            // The toggle's label holds its state. With the 播放视频 label it shows the loading
            // indicator, swaps the picture for the video and starts it. With any other label it
            // shows the picture again and pauses the video, so the next play tap resumes from that
            // point.
            tvPlayVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = tvPlayVideo.getText().toString();
                    Drawable drawable;

                    if (tag.equals("播放视频")) {
                        vvWord.setProgressVisibility(pbVideoLoading, View.VISIBLE);
                        drawable = getResources().getDrawable(R.drawable.ic_play_picture);
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20)
                                , getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        tvPlayVideo.setCompoundDrawables(drawable, null, null, null);
                        tvPlayVideo.setText("回到图片");
                        ivWord.setVisibility(View.GONE);
                        vvWord.setVisibility(View.VISIBLE);
                        vvWord.start();
                    } else {
                        drawable = getResources().getDrawable(R.drawable.ic_play_video);
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20)
                                , getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        tvPlayVideo.setCompoundDrawables(drawable, null, null, null);
                        tvPlayVideo.setText("播放视频");
                        ivWord.setVisibility(View.VISIBLE);
                        vvWord.setVisibility(View.GONE);
                        vvWord.pause();
                    }
                }
            });
        }

        // A picture needs both imageFile and imageUrl. When the copy in the book's img folder is
        // missing or empty, done is true and the image is downloaded on WordUploadTask.THREAD_POOL
        // with the URL and the target path, then shown from the callback. Otherwise the local file
        // is decoded directly.
        if (!TextUtils.isEmpty(this.word.imageFile) && !TextUtils.isEmpty(this.word.imageUrl)) {
            String imageFile = new StringBuilder().append(path).append(this.word.imageFile).toString();
            File curImageFile = new File(imageFile);
            boolean done = !curImageFile.exists() || !curImageFile.isFile() || (curImageFile.length() <= 0);
            if (done) {
                new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        ivWord.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{this.word.imageUrl, imageFile});

            } else {
                this.ivWord.setImageBitmap(BitmapFactory.decodeFile(imageFile));
            }
        } else if (!MainApp.adsDisabled && (MainApp.settings.sessionState != 3)) {
            if ((this.word.videoFile == null) || (this.word.videoFile.length() <= 2)) {
                FrameLayout flVideo = rootView.findViewById(R.id.flVideo);
                flVideo.setVisibility(View.GONE);
            }
        } else {
            FrameLayout imgLayout = rootView.findViewById(R.id.flVideo);
            imgLayout.setVisibility(View.GONE);
        }

        // The example section pairs data by position. meaning, exampleText and translations are
        // split on |, so sense i uses exampleText[i] and translations[i], with "" when an array is
        // shorter. The two audio lists are split on ## and consumed in order across all senses by
        // their own counters.
        String[] meanItems = this.word.meaning.split("\\|");
        String[] exampleText = this.word.exampleText.split("\\|");
        String[] exampleAudio = this.word.audioNames.split("##");
        String[] differText = this.word.translations.split("\\|");
        String[] differAudio = this.word.sampleAudioNames.split("##");
        // exists becomes true once any sentence line longer than three characters is seen. If none
        // is seen, the section is hidden after the loop.
        boolean exists = false;
        int exampleAudioIdx = 0;
        int differAudioIdx = 0;

        // A sense that is blank after removing CRLF adds nothing and consumes no audio entries.
        for (int index = 0; index < meanItems.length; ++index) {
            String meanItem = meanItems[index].replace("\r\n", "");

            if (meanItem.length() > 0) {
                String item = (index < exampleText.length) ? exampleText[index] : "";
                String differ = (index < differText.length) ? differText[index] : "";
                TextView tvMean;
                LinearLayout.LayoutParams lp;

                // A bold sense heading is added only when there are several senses. With one
                // sense, the meaning line in the header already shows it.
                if (meanItems.length > 1) {
                    tvMean = new TextView(WordMain.this.activity);
                    lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT
                            , LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    tvMean.setLayoutParams(lp);

                    tvMean.setTextSize(Dimension.SP, 14);
                    tvMean.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    tvMean.setText(Html.fromHtml(meanItem));
                    tvMean.setTextColor(this.getResources().getColor(R.color.colorLightBlack));
                    llWordExample.addView(tvMean);
                }

                // viewLeft records where a sentence's text begins, so its translation line can
                // start at the same place.
                int viewLeft;

                if (item.length() > 0) {
                    // Each CRLF-separated line is one example sentence.
                    String[] itemParts = item.split("\r\n");

                    for (int itemIdx = 0; itemIdx < itemParts.length; ++itemIdx) {
                        String itemPart = itemParts[itemIdx];
                        String audioFile;

                        // Lines of three characters or fewer are skipped and take no audio entry.
                        // Longer lines always take the next entry, even a backslash line that
                        // shows nothing, so later sentences still get their own audio. A blank
                        // entry, or running out of entries, counts as no audio.
                        if (itemPart.length() > 3) {
                            // "\\" marks a sentence without its own audio
                            if (exampleAudioIdx < exampleAudio.length) {
                                audioFile = exampleAudio[exampleAudioIdx];

                                if (audioFile.trim().length() == 0) {
                                    audioFile = "\\";
                                }

                                ++exampleAudioIdx;
                            } else {
                                audioFile = "\\";
                            }

                            if (!itemPart.trim().equals("\\")) {
                                String etText = "";
                                viewLeft = 0;
                                int cnSplit = itemPart.indexOf("##");

                                if (cnSplit >= 0) {
                                    etText = itemPart.substring(cnSplit + 2);
                                    itemPart = itemPart.substring(0, cnSplit);
                                }

                                // Underlined parts get a font color tag inside the underline, and
                                // the tags are closed in reverse order so the HTML stays properly
                                // nested.
                                itemPart = itemPart.replace("<u>", "<u><font color=\"#F96037\">");
                                itemPart = itemPart.replace("</u>", "</font></u>");

                                if (itemPart.length() > 0) {
                                    tvMean = new TextView(WordMain.this.activity);
                                    // viewLeft starts at the sentence's 8dp margin; the + 0 adds
                                    // nothing.
                                    viewLeft = getResources().getDimensionPixelSize(R.dimen.App_size_dp8) + 0;
                                    lp = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                            , LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                    tvMean.setLayoutParams(lp);

                                    tvMean.setTextSize(Dimension.SP, 14);
                                    tvMean.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    tvMean.setText(Html.fromHtml(itemPart));
                                    tvMean.setTextColor(this.getResources().getColor(R.color.colorLightBlack));

                                    // A backslash entry means no audio. Otherwise the icon and tap
                                    // handler are added only if the file exists and is non-empty,
                                    // and viewLeft grows by the 24dp icon and 2dp padding. The
                                    // translation margin is then 8 + 24 + 2 = 34dp.
                                    if (!audioFile.trim().equals("\\")) {
                                        String value = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + audioFile;
                                        File file = new File(value);

                                        if (file.exists() && file.isFile() && (file.length() > 0)) {
                                            viewLeft += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);

                                            if (drawable != null) {
                                                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
                                                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                            }

                                            tvMean.setCompoundDrawables(drawable, null, null, null);
                                            viewLeft += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                            tvMean.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                            // The tag holds the full path that AudioClickListener
                                            // reads and plays. These are not the header icons, so
                                            // no spelling runs before them.
                                            tvMean.setTag(value);
                                            tvMean.setOnClickListener(clickListener);
                                        }
                                    }

                                    llWordExample.addView(tvMean);
                                }

                                // If the sentence part was empty, viewLeft is still 0 and the
                                // translation starts at the layout's edge.
                                if (etText.length() > 0) {
                                    tvMean = new TextView(WordMain.this.activity);
                                    lp = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                            , LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp.setMarginStart(viewLeft);
                                    tvMean.setLayoutParams(lp);

                                    tvMean.setTextSize(Dimension.SP, 12);
                                    tvMean.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                                    tvMean.setText(Html.fromHtml(etText));
                                    llWordExample.addView(tvMean);
                                }
                            }

                            exists = true;
                        }
                    }
                }

                String enText;

                // Translations are laid out like example sentences: a ## split, underline
                // coloring, and an optional audio icon taken from differAudio through its own
                // counter differAudioIdx.
                if (differ.length() > 0) {
                    String[] differParts = differ.split("\r\n");

                    for (int j = 0; j < differParts.length; ++j) {
                        enText = differParts[j];
                        String audioFile;

                        if (enText.length() > 3) {
                            if (differAudioIdx < differAudio.length) {
                                audioFile = differAudio[differAudioIdx];

                                if (audioFile.trim().length() == 0) {
                                    audioFile = "\\";
                                }

                                ++differAudioIdx;
                            } else {
                                audioFile = "\\";
                            }

                            if (!enText.trim().equals("\\")) {
                                String etText = "";
                                viewLeft = 0;
                                int cnSplit = enText.indexOf("##");

                                if (cnSplit >= 0) {
                                    etText = enText.substring(cnSplit + 2);
                                    enText = enText.substring(0, cnSplit);
                                }

                                enText = enText.replace("<u>", "<u><font color=\"#F96037\">");
                                enText = enText.replace("</u>", "</font></u>");

                                if (enText.length() > 0) {
                                    tvMean = new TextView(WordMain.this.activity);
                                    viewLeft = getResources().getDimensionPixelSize(R.dimen.App_size_dp8) + 0;
                                    lp = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                            , LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                    tvMean.setLayoutParams(lp);

                                    tvMean.setTextSize(Dimension.SP, 14);
                                    tvMean.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    tvMean.setText(Html.fromHtml(enText));
                                    tvMean.setTextColor(this.getResources().getColor(R.color.colorLightBlack));

                                    if (!audioFile.trim().equals("\\")) {
                                        String value = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + audioFile;
                                        File file = new File(value);
                                        if (file.exists() && file.isFile() && (file.length() > 0)) {
                                            viewLeft += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);

                                            if (drawable != null) {
                                                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
                                                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                            }

                                            tvMean.setCompoundDrawables(drawable, null, null, null);
                                            viewLeft += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                            tvMean.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                            tvMean.setTag(value);
                                            tvMean.setOnClickListener(clickListener);
                                        }
                                    }

                                    llWordExample.addView(tvMean);
                                }

                                if (etText.length() > 0) {
                                    tvMean = new TextView(WordMain.this.activity);
                                    lp = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                            , LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp.setMarginStart(viewLeft);
                                    tvMean.setLayoutParams(lp);

                                    tvMean.setTextSize(Dimension.SP, 12);
                                    tvMean.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                                    tvMean.setText(Html.fromHtml(etText));
                                    llWordExample.addView(tvMean);
                                }
                            }

                            exists = true;
                        }
                    }
                }

                // A 1dp divider with 8dp side margins separates senses. None follows the last
                // sense, so the block ends without a trailing line.
                if (index < meanItems.length - 1) {
                    View line = new View(WordMain.this.activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT
                            , getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8)
                            , 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                    line.setLayoutParams(layoutParams);
                    line.setBackgroundColor(this.getResources().getColor(R.color.colorLTGray));
                    llWordExample.addView(line);
                }
            }
        }

        // If no sentence line was found, the whole example block, sense headings included, is
        // hidden.
        if (!exists) {
            llWordExample.setVisibility(View.GONE);
        }

        // The antonym, synonym, collocation, differ and word-group sections appear only when the
        // book's unitTotal is not 1. The spelling, forms, note, derived, function and root
        // sections ignore unitTotal.
        if ((MainApp.currentBook.unitTotal != 1) && (this.word.antonym.length() > 0)) {
            llWordAntonym.setVisibility(View.VISIBLE);

            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(this.word.antonym));
            llWordAntonym.addView(tv);
        } else {
            llWordAntonym.setVisibility(View.GONE);
        }

        // The synonym section also appears, with only the link text, when similarText is empty but
        // similarId is positive. A positive similarId adds a link that sends funcid 73 with that
        // id through WordUploadTask. The 73 branch of onDataReceived reads data items 0 and 1.
        if ((MainApp.currentBook.unitTotal != 1) && ((this.word.similarText.length() > 0) || (this.word.similarId > 0))) {
            llWordSimilar.setVisibility(View.VISIBLE);
            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));

            if (word.similarId > 0) {
                tv.setText(Html.fromHtml(word.similarText + "<u><font color=\"#303F9F\">(查看辨析)</font></u>"));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WordUploadTask wordUploadTask = new WordUploadTask(activity);
                        String funcid = String.valueOf(73);
                        String similarid = String.valueOf(word.similarId);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("funcid", funcid);
                        params.put("similarid", similarid);
                        wordUploadTask.addCommonParams(params);
                        wordUploadTask.requestMode = 1;
                        wordUploadTask.requestUrl = "https://app.example/v3/bookdata/wordsimilar";
                        wordUploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
                    }
                });
            } else {
                tv.setText(Html.fromHtml(this.word.similarText));
            }

            llWordSimilar.addView(tv);
        } else {
            llWordSimilar.setVisibility(View.GONE);
        }

        if ((MainApp.currentBook.unitTotal != 1) && (this.word.collocation.length() > 0)) {
            llWordCollocation.setVisibility(View.VISIBLE);
            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(this.word.collocation));
            llWordCollocation.addView(tv);
        } else {
            llWordCollocation.setVisibility(View.GONE);
        }

        if (this.word.spelling.length() > 0) {
            llWordSpelling.setVisibility(View.VISIBLE);
            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(this.word.spelling));
            llWordSpelling.addView(tv);
        } else {
            llWordSpelling.setVisibility(View.GONE);
        }

        if (this.word.forms.length() > 0) {
            llWordForms.setVisibility(View.VISIBLE);
            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(this.word.forms));
            llWordForms.addView(tv);
        } else {
            llWordForms.setVisibility(View.GONE);
        }

        if (this.word.note.length() > 0) {
            llWordNote.setVisibility(View.VISIBLE);
            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(this.word.note));
            llWordNote.addView(tv);
        } else {
            llWordNote.setVisibility(View.GONE);
        }

        if ((MainApp.currentBook.unitTotal != 1) && (this.word.differ.length() > 0)) {
            llWordDiffer.setVisibility(View.VISIBLE);
            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(this.word.differ));
            llWordDiffer.addView(tv);
        } else {
            llWordDiffer.setVisibility(View.GONE);
        }

        // Word groups need non-empty text and a positive groupId. Each ##-separated entry becomes
        // a link, and tapping one stores its position in groupIndex before sending the 74 request,
        // so the reply can pick out the same entry.
        if ((MainApp.currentBook.unitTotal != 1)
                && (this.word.wordGroups.length() > 0)
                && (this.word.groupId > 0)) {

            llWordGroup.setVisibility(View.VISIBLE);
            String[] wordGroups = this.word.wordGroups.split("##");

            for (int j = 0; j < wordGroups.length; ++j) {
                String line = wordGroups[j] + "<u><font color=\"#303F9F\">(点击查看)</font></u>";
                TextView tv = new TextView(WordMain.this.activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT
                        , LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                tv.setLayoutParams(lp);

                tv.setTextSize(Dimension.SP, 12);
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv.setText(Html.fromHtml(line));

                // A final copy of j is needed inside the listener. It hides the field of the same
                // name, which the listener sets through WordMain.this.
                final int groupIndex = j;

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WordMain.this.groupIndex = groupIndex;
                        WordUploadTask wordUploadTask = new WordUploadTask(activity);
                        String funcid = String.valueOf(74);
                        String groupid = String.valueOf(word.groupId);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("funcid", funcid);
                        params.put("groupid", groupid);
                        wordUploadTask.addCommonParams(params);
                        wordUploadTask.requestMode = 1;
                        wordUploadTask.requestUrl = "https://app.example/v3/bookdata/wordgroup";
                        wordUploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
                    }
                });

                llWordGroup.addView(tv);
            }
        } else {
            llWordGroup.setVisibility(View.GONE);
        }

        if (this.word.derived.length() > 0) {
            llWordDerived.setVisibility(View.VISIBLE);
            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(this.word.derived));
            llWordDerived.addView(tv);
        } else {
            llWordDerived.setVisibility(View.GONE);
        }

        if (this.word.wordFunction.length() > 0) {
            llWordFun.setVisibility(View.VISIBLE);
            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(this.word.wordFunction));
            llWordFun.addView(tv);
        } else {
            llWordFun.setVisibility(View.GONE);
        }

        // The root section is hidden only when root, prefix and suffix are all empty. Each
        // non-empty one adds a labelled line ending in a line break.
        if ((this.word.wordRoot.length() <= 0) && (this.word.prefix.length() <= 0) && (this.word.suffix.length() <= 0)) {
            llWordRoot.setVisibility(View.GONE);
        } else {
            llWordRoot.setVisibility(View.VISIBLE);
            TextView tv = new TextView(WordMain.this.activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(lp);

            tv.setTextSize(Dimension.SP, 12);
            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
            String text = "";

            if (this.word.wordRoot.length() > 0) {
                text = text + "[词根]" + this.word.wordRoot + "<br>";
            }

            if (this.word.prefix.length() > 0) {
                text = text + "[前缀]" + this.word.prefix + "<br>";
            }

            if (this.word.suffix.length() > 0) {
                text = text + "[后缀]" + this.word.suffix + "<br>";
            }

            tv.setText(Html.fromHtml(text));
            llWordRoot.addView(tv);
        }

        // Loaded once per view. A null result here turns spelling off in AudioClickListener.
        letterData = getByteFromLocal(MainApp.filesDir + "/Letter.data");

        // For units with a positive _id, a text naming the word is stored in the YSMJFiles
        // preferences under ItemStudied followed by the activity's drawerLayoutRef. apply writes
        // it without blocking the UI thread.
        if (this.unit._id > 0) {
            SharedPreferences.Editor editor = this.activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
            editor.putString("ItemStudied" + this.activity.drawerLayoutRef
                    , new StringBuilder("您学习了单词 ").append(this.word.word).toString());
            editor.apply();
        }

        // In sessionState 3 the next button reads 结束 on the last word and 下一个 otherwise. With
        // offlineMode, the previous button becomes the pause toggle and PlayViewTask is posted at
        // once with playIdx and pendingPlay set to 0. Without offlineMode, the first usable audio
        // icon is played. In any other state the buttons read 继续 and 上一个, and the same one-time
        // auto-play runs.
        if (MainApp.settings.sessionState == 3) {
            btNxt.setText((this.unit.StudyingIndex == (wordcount - 1)) ? "结束" : "下一个");

            if (MainApp.settings.offlineMode) {
                playIdx = 0;
                pendingPlay = 0;

                btPre.setText("暂停");
                btPre.setVisibility(View.VISIBLE);

                // The handler and task are created only if absent. The handler uses the main
                // looper, so each run can touch views and the player.
                if (this.handler == null)
                    this.handler = new Handler(Looper.getMainLooper());
                if (this.runable == null) {
                    this.runable = new PlayViewTask();
                }

                this.handler.postDelayed(this.runable, 0L);
            } else {
                btPre.setText("上一个");

                // Calling the listener directly passes through the same checks as a real tap, so
                // the word may be spelled out before its audio plays.
                if (ivAudio0.isEnabled()) {
                    clickListener.onClick(ivAudio0);
                } else if (ivAudio1.isEnabled()) {
                    clickListener.onClick(ivAudio1);
                }
            }
        } else {
            btNxt.setText("继续");
            btPre.setText("上一个");

            if (ivAudio0.isEnabled()) {
                clickListener.onClick(ivAudio0);
            } else if (ivAudio1.isEnabled()) {
                clickListener.onClick(ivAudio1);
            }
        }
    }

    /**
     * Handles replies by iParam: 72 for the add or remove word request, 73 for the synonym
     * comparison, and 74 for a word group. Any other value is ignored.
     */
    @Override
    public void onDataReceived(int iParam, String str_p, JSONArray data, String status, byte[] bd) {
        String tips;

        if (iParam == 72) {
            // Replies carrying a different tag are dropped. So is every reply while requestTag is
            // still null, because equals with null is false.
            if (!str_p.equals(this.requestTag))
                return;
            String word_opt = (this.unit._id == -100) ? "移出" : "添加";
            String word_name = this.word.word;
            // Only the status OK counts as success, which also sets the book's showHints flag.
            // Both toasts name the word and use 移出 or 添加 depending on the unit id.
            if (status.equals("OK")) {
                MainApp.currentBook.showHints = true;
                tips = new StringBuilder().append(word_opt).append("单词“").append(word_name)
                        .append("”成功。").toString();
            } else {
                tips = "未能正确" + word_opt + "单词“" + word_name + "，请稍后再试。";
            }

            Toast.makeText(this.activity, tips, Toast.LENGTH_SHORT).show();

        } else if (iParam == 73) {
            // Missing array items become empty strings. Item 0 is joined to a fixed label, and
            // item 1 is passed to InfoDialog as the other text.
            String value = data.optString(0, "");
            tips = data.optString(1, "");

            InfoDialog dialog = new InfoDialog(activity, tips, "近义词辨析:" + value, null, 12, null);
            dialog.show();

        } else if (iParam == 74) {
            // The reply's first item holds every group, separated by ##. The entry at groupIndex
            // is split at its first |; for example a|x##b|y with groupIndex 1 shows b and y. An
            // index past the end, or an entry without |, shows nothing.
            String wordGroup = data.optString(0, "");
            String[] wordGroups = wordGroup.split("##");
            if (groupIndex >= wordGroups.length || !wordGroups[groupIndex].contains("|")) return;
            wordGroup = wordGroups[groupIndex];
            int tag_pos = wordGroup.indexOf("|");
            tips = wordGroup.substring(0, tag_pos);
            String explanation = wordGroup.substring(tag_pos + 1);

            InfoDialog dialog = new InfoDialog(activity, explanation, tips, null, 12, null);
            dialog.show();
        }
    }

    /**
     * Callback run after a clip finishes, used to chain the spelled letters and the real audio.
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Menu button: does nothing when there is no word list; otherwise plays the click sound and
     * opens WordSettingsDialog.
     */
    public class WordMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (WordMain.this.wordlist == null)
                return;

            activity.playClickSound();
            WordSettingsDialog dialog = new WordSettingsDialog(activity);
            dialog.show();
        }
    }

    /**
     * Plays the path stored in the tapped view's tag. A clip that is playing is stopped first and
     * its view's level refreshed, and id then moves to the new view. The two header icons may have
     * the word spelled out first; any other view clears listener, so no earlier hand-off runs
     * after its clip.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mPlayer == null)
                return;

            // Blocks taps while a spelling sequence is running.
            if (!readyToPlay)
                return;

            // Stopping happens before the new tag is checked, so a tap on a view without a valid
            // tag still ends current playback.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
                View audioView = rootView.findViewById(id);

                if (audioView instanceof ImageView) {
                    refreshImageLevel((ImageView) audioView);
                }
            }

            id = v.getId();
            final String tag = (String) v.getTag();

            // Tags shorter than three characters are not treated as paths, and views without a tag
            // end here. Tags are read as String, so only views whose tag is set to a path should
            // use this listener.
            if ((tag == null) || (tag.length() < 3))
                return;

            if ((v.getId() == R.id.ivAudio1) || (v.getId() == R.id.ivAudio0)) {
                // Spelling runs only when notifyEnabled is set, the shown word has at least two
                // characters and Letter.data was read. Otherwise the file plays straight away below.
                if (MainApp.settings.notifyEnabled && (tvWorden.getText().toString().length() > 1) && (letterData != null)) {
                    // The example icon uses letter group 0 and the word icon uses group 1.
                    int voiceGroup = (v.getId() == R.id.ivAudio1) ? 0 : 1;
                    readyToPlay = false;
                    // The hand-off clears listener and sets readyToPlay before loading tag, so the
                    // real clip's completion does not call it again and taps work again. An
                    // IOException ends it without playing anything.
                    listener = new OnFinishedListener() {
                        public void onFinished() {
                            listener = null;
                            readyToPlay = true;

                            if (mPlayer != null) {
                                try {
                                    mPlayer.reset();
                                    mPlayer.setDataSource(tag);
                                    mPlayer.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                mPlayer.start();
                            }
                        }
                    };
                    // Spell the word out by joining the per-letter clips cut from Letter.data
                    String upperWord = tvWorden.getText().toString().replaceAll("[^a-zA-Z]", "").toUpperCase();
                    // Non-letters are removed and the rest is uppercased, so each char is A to Z
                    // and curChar - 65 is 0 to 25. The 320000-byte buffer must hold every joined
                    // clip for the word.
                    final byte[] buffer = new byte[320000];
                    final char[] letters = upperWord.toCharArray();
                    int count = 0;
                    int letterIdx;
                    int posIdx;

                    // sampleOffsets is read as four blocks of 26 entries: block voiceGroup * 2 for
                    // each letter, and block voiceGroup * 2 + 1 for the last letter. Clip k runs
                    // from sampleOffsets[k] up to sampleOffsets[k + 1] in letterData. For example,
                    // Go from the word icon (group 1): G gives 2 * 26 + 6 = 58, and the last
                    // letter O gives 3 * 26 + 14 = 92.
                    for (letterIdx = 0; letterIdx < letters.length; ++letterIdx) {
                        char curChar = letters[letterIdx];
                        posIdx = voiceGroup * 2;
                        posIdx = (letterIdx == (letters.length - 1)) ? posIdx + 1 : posIdx;
                        posIdx = posIdx * 26 + (curChar - 65);
                        int start = ResourceTables.sampleOffsets[posIdx];
                        int end = ResourceTables.sampleOffsets[posIdx + 1];
                        System.arraycopy(letterData, start, buffer, count, end - start);
                        count += end - start;
                    }

                    try {
                        // The joined clips are written to TempLetter in filesDir, overwriting the
                        // previous one, with only count bytes used. An AudioLoader is then posted
                        // with the file and listener.
                        File letterFile = new File(MainApp.filesDir + "/TempLetter");
                        letterFile.deleteOnExit();

                        FileOutputStream outputStream = new FileOutputStream(letterFile);
                        try {
                            outputStream.write(buffer, 0, count);
                        } finally {
                            outputStream.close();
                        }

                        (new Handler()).post(new AudioLoader(WordMain.this, letterFile, listener));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the temp file cannot be written, the hand-off runs at once, so the
                        // real audio still plays without spelling.
                        listener.onFinished();
                    }
                    // Return here: the file plays later through listener, not through the code
                    // below.
                    return;
                }

                // When spelling is not used, any old hand-off is dropped and taps are allowed
                // again before the file plays straight away.
                listener = null;
                readyToPlay = true;
            } else {
                listener = null;
            }

            if (mPlayer == null)
                return;

            // reset, setDataSource, prepare is the order MediaPlayer needs to reuse one instance.
            // prepare is synchronous, so start can follow directly. A failed load leaves the
            // player reset and silent.
            try {
                mPlayer.reset();
                mPlayer.setDataSource(tag);
                mPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            mPlayer.start();
        }
    }

    /**
     * Auto-play loop that runs every 100 ms on handler. When the player goes idle it counts msec,
     * and after retryCount seconds it starts the next clip: word audio on even playIdx and example
     * audio on odd. After pageSize clips and one more pause it moves to the next word. For
     * example, pageSize 3 and retryCount 2 give word, about 2 s, example, 2 s, word, 2 s, then the
     * next word.
     */
    public class PlayViewTask implements Runnable {
        /**
         * True while the player has been seen idle and msec is counting. A run that finds the
         * player playing clears it, so the next idle run starts msec again at 0.
         */
        public boolean isPlaying = false;
        /**
         * Idle time in ms since the last clip ended, counted in 100 ms steps.
         */
        public int msec;
        /**
         * True only for the first run, which starts a clip without waiting.
         */
        public boolean first = true;

        @Override
        public void run() {
            // When the fragment is no longer attached, the loop removes itself and stops.
            if (WordMain.this.getActivity() == null) {
                if ((WordMain.this.handler != null) && (WordMain.this.runable != null)) {
                    WordMain.this.handler.removeCallbacks(WordMain.this.runable);
                    WordMain.this.runable = null;
                }

                return;
            }

            if ((WordMain.this.handler != null) && (WordMain.this.runable != null)) {
                // Paused: check again in 100 ms; msec and playIdx stay unchanged.
                if (WordMain.this.pendingPlay != 0) {
                    WordMain.this.handler.postDelayed(this, 100L);
                    return;
                }

                boolean startNow = first;
                boolean isDone;

                // Without a player the word counts as done and the loop moves on at once.
                if (mPlayer == null) {
                    isDone = true;
                } else if (!mPlayer.isPlaying()) {
                    if (isPlaying)
                        msec += 100;
                    else {
                        isPlaying = true;
                        msec = 0;
                    }

                    // Once playIdx reaches pageSize, no more clips start, and the word ends when
                    // msec reaches retryCount * 1000, for example 2000 ms for retryCount 2.
                    if (!startNow && (playIdx >= MainApp.settings.pageSize)) {
                        // All repetitions played: move on once the pause has elapsed
                        isDone = (msec >= MainApp.settings.retryCount * 1000);
                    } else {
                        if (startNow || (msec >= MainApp.settings.retryCount * 1000)) {
                            // Even playIdx picks wordAudioFile and odd picks audioFile, each using
                            // the other when it is empty. If both are empty nothing plays, but
                            // playIdx still goes up.
                            String value = ((playIdx % 2) == 0) ? (TextUtils.isEmpty(wordAudioFile) ? audioFile : wordAudioFile)
                                    : (TextUtils.isEmpty(audioFile) ? wordAudioFile : audioFile);

                            if (!TextUtils.isEmpty(value)) {
                                try {
                                    mPlayer.reset();
                                    mPlayer.setDataSource(value);
                                    mPlayer.prepare();
                                    mPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Counted even when the load failed, so a missing file cannot hold the
                            // loop in place.
                            ++playIdx;
                        }

                        isDone = false;
                    }
                } else {
                    isPlaying = false;
                    isDone = false;
                }

                // When done, the task is removed and dropped. On the last word the loop just
                // stops; otherwise StudyingIndex moves on and the word screen is opened again,
                // which starts its own loop in offline mode.
                if (isDone) {
                    WordMain.this.handler.removeCallbacks(WordMain.this.runable);
                    WordMain.this.runable = null;

                    if (WordMain.this.unit.StudyingIndex < (WordMain.this.wordlist.size() - 1)) {
                        ++WordMain.this.unit.StudyingIndex;
                        WordMain.this.activity.navController.navigate(
                                R.id.id_wordmain
                                , null, null);
                    }
                } else {
                    first = false;
                    WordMain.this.handler.postDelayed(this, 100L);
                }
            }
        }
    }

    /**
     * Both buttons read their own label to decide what to do, so the labels set in onViewCreated
     * and here act as their state.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == WordMain.this.btPre) {
                // In sessionState 3 the previous button is a pause toggle while it reads 暂停 or 继续.
                // It steps back only when it reads 上一个 and StudyingIndex is above 0; any other
                // label does nothing.
                if (MainApp.settings.sessionState == 3) {
                    Button button = WordMain.this.btPre;

                    if (button.getText().toString().equals("暂停")) {
                        // pendingPlay 1 holds PlayViewTask at its 100 ms check, and 0 lets it
                        // continue from where it stopped.
                        WordMain.this.pendingPlay = 1;
                        WordMain.this.btPre.setText("继续");
                    } else if (WordMain.this.btPre.getText().toString().equals("继续")) {
                        WordMain.this.pendingPlay = 0;
                        WordMain.this.btPre.setText("暂停");
                    } else {
                        if (!WordMain.this.btPre.getText().toString().equals("上一个")) {
                            return;
                        }

                        if (WordMain.this.unit.StudyingIndex > 0) {
                            WordMain.this.activity.playClickSound();
                            BookInfo.UnitInfo currentUnit = WordMain.this.unit;
                            --currentUnit.StudyingIndex;
                            WordMain.this.activity.navController.navigate(R.id.id_wordmain, null, null);
                        }
                    }
                } else {
                    // Outside sessionState 3 the button always steps back, except on the first
                    // word.
                    if (WordMain.this.unit.StudyingIndex <= 0) {
                        return;
                    }

                    WordMain.this.activity.playClickSound();
                    BookInfo.UnitInfo currentUnit = WordMain.this.unit;
                    --currentUnit.StudyingIndex;
                    WordMain.this.activity.navController.navigate(R.id.id_wordmain, null, null);
                }

            } else if (v == WordMain.this.btNxt) {
                // In sessionState 3, 结束 returns to the word book or the word list depending on the
                // unit id, and 下一个 advances unless this is the last word. In every other state the
                // button navigates to id_wordread without changing StudyingIndex.
                if (MainApp.settings.sessionState == 3) {
                    Button button = WordMain.this.btNxt;

                    if (button.getText().toString().equals("结束")) {
                        int unitId = WordMain.this.unit._id;
                        WordMain.this.activity.navController.navigate(unitId == -100 ? R.id.id_wordbook : R.id.id_wordlist, null, null);
                    } else if (WordMain.this.btNxt.getText().toString().equals("下一个")) {
                        if (WordMain.this.unit.StudyingIndex >= (WordMain.this.wordlist.size() - 1)) {
                            return;
                        }

                        WordMain.this.activity.playClickSound();
                        BookInfo.UnitInfo currentUnit = WordMain.this.unit;
                        ++currentUnit.StudyingIndex;
                        WordMain.this.activity.navController.navigate(R.id.id_wordmain, null, null);
                    }
                } else {
                    WordMain.this.activity.playClickSound();
                    WordMain.this.activity.navController.navigate(R.id.id_wordread, null, null);
                }

            }
        }
    }
}
