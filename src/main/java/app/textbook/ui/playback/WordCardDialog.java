/*
 * Builds a word-detail card from one JSON array record and wires up its media. Fields are read by
 * fixed index, and audio, video and picture files are looked up under the current book's folders
 * in MainApp.filesDir. Missing media is fetched on WordUploadTask.THREAD_POOL, and the download
 * callbacks enable the matching view once the file is on disk. Example sentences and the optional
 * sections are built as TextViews at run time. One MediaPlayer serves every audio control:
 * AudioPlayListener records the clicked view's id in playingViewId, so the player callbacks can
 * flip that icon's level. Dismissing the dialog releases the player, and after that audio clicks
 * do nothing.
 */
package app.textbook.ui.playback;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

import app.util.ViewUtils;
import app.res.styleable.ApiUtil;
import app.consent.BitmapDownloadTask;
import app.consent.FileDownloadTask;
import app.consent.VideoTouchListener;
import app.consent.WordUploadTask;

/**
 * Handles clicks only for the return button; it reports through actionListener and then closes the
 * dialog.
 */
public class WordCardDialog implements View.OnClickListener {
    /**
     * May be null; onClick then skips the callback but still dismisses the dialog.
     */
    public final WordActionListener actionListener;
    /**
     * Created with the DialogTools style; its dismiss hook is the only place the shared
     * MediaPlayer is released.
     */
    public final Dialog dialog;
    /**
     * Passed back unchanged as the second argument of onResult, so the caller can tell which word
     * the card belonged to.
     */
    public final int wordPosition;
    /**
     * Root inflated from dialog_oneword; every findViewById here, including those in the player
     * callbacks, searches this tree.
     */
    public final View contentView;
    /**
     * Shared by the two header buttons and every example row; null after dismissal, which
     * AudioPlayListener treats as a no-op.
     */
    public MediaPlayer mediaPlayer;
    public final Resources resources;
    public final AudioPlayListener audioClickListener;
    /**
     * Id of the view last clicked for audio; the callbacks look it up in contentView and act only
     * if it is an ImageView, so rows built in code never get an icon update.
     */
    public int playingViewId;

    /**
     * Reads the record, resolves media and builds every row here; it relies on MainApp.filesDir
     * and MainApp.currentBook being set before it runs.
     */
    @SuppressLint("InflateParams")
    public WordCardDialog(Context context, JSONArray jsonArray, int position, WordActionListener listener) {
        resources = context.getResources();
        actionListener = listener;
        wordPosition = position;

        dialog = new Dialog(context, R.style.DialogTools);

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_oneword, null);

        Button btReturn = contentView.findViewById(R.id.btReturn);
        btReturn.setOnClickListener(this);

        // Stops playback if it is running, then releases the player and clears the reference; the
        // null check in AudioPlayListener depends on that clearing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });

        // The player must exist before the audio views are wired, because the constructor ends by
        // calling audioClickListener.onClick directly.
        mediaPlayer = new MediaPlayer();
        // Level 0 is the icon state while audio plays; level 1 marks audio that is ready to play.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                View v = contentView.findViewById(playingViewId);
                if (v instanceof ImageView) {
                    ImageView iv = (ImageView) v;
                    iv.setImageLevel(0);
                }
            }
        });
        // Back to level 1 through refreshAudioState, which also checks that the view is enabled
        // and that its file is still non-empty on disk.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != null) {
                    View v = contentView.findViewById(playingViewId);
                    if (v instanceof ImageView) {
                        ImageView iv = (ImageView) v;
                        refreshAudioState(iv);
                    }
                }
            }
        });

        // fileNames is a snapshot of the audio folder's listing; later code adds to it each name
        // whose download it starts, so one name is requested at most once per dialog.
        String audiofolder = ViewUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/audio/");
        ArrayList<String> fileNames = ApiUtil.listFileNames(audiofolder);
        String imagefolder = ViewUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/img/");
        ArrayList<String> imgNames = ApiUtil.listFileNames(imagefolder);

        // Word fields by their position in the record
        String wordEnglish = jsonArray.optString(0, "");
        String wordMeaning = jsonArray.optString(1, "");
        String spell = jsonArray.optString(2, "");
        String propertyAudioName = jsonArray.optString(3, "");
        String propertyAudioUrl = jsonArray.optString(4, "");
        String meaningAudioName = jsonArray.optString(5, "");
        String meaningAudioUrl = jsonArray.optString(6, "");
        String videoName = jsonArray.optString(7, "");
        String videoUrl = jsonArray.optString(8, "");
        String pictureName = jsonArray.optString(9, "");
        String pictureUrl = jsonArray.optString(10, "");
        // Indices 11 and 12 of the record are not read.
        String antonyms = jsonArray.optString(13, "");
        String associations = jsonArray.optString(14, "");
        String derivatives = jsonArray.optString(15, "");
        String collocation = jsonArray.optString(16, "");
        String exampleTranslation = jsonArray.optString(17, "");
        String exampleAudioNames = jsonArray.optString(18, "");
        String exampleAudioUrls = jsonArray.optString(19, "");
        String spelling = jsonArray.optString(20, "");
        String injiaformTranslation = jsonArray.optString(21, "");
        String injiaformAudioNames = jsonArray.optString(22, "");
        String injiaformAudioUrls = jsonArray.optString(23, "");
        String forms = jsonArray.optString(24, "");
        String note = jsonArray.optString(25, "");
        String difference = jsonArray.optString(26, "");

        TextView tvWord = contentView.findViewById(R.id.tvWorden);
        tvWord.setText(wordEnglish);
        TextView tvPhonetic = contentView.findViewById(R.id.tvPhonetic);
        tvPhonetic.setText(spell);

        // Created before any view below gets it as a click listener; both header buttons and the
        // example rows share this one instance.
        audioClickListener = new AudioPlayListener();

        // Header button for the word's own audio. If the name is in the folder listing, the full
        // path goes in the tag and the button becomes playable. Otherwise a download starts, and
        // loadIndicator enables the button when the file arrives.
        ImageView iv = contentView.findViewById(R.id.ivAudio1);
        boolean enabled = false;
        String findName = ViewUtils.concatTwo(audiofolder, propertyAudioName);
        if (fileNames.contains(propertyAudioName)) {
            iv.setTag(findName);
            iv.setImageLevel(1);
            iv.setOnClickListener(audioClickListener);
            enabled = true;
        } else {
            // isInFolder rejects a name that resolves outside the audio folder, and an empty name
            // too, since it resolves to the folder itself; neither one triggers a download.
            if (isInFolder(audiofolder, propertyAudioName)) {
                loadIndicator(propertyAudioUrl, audiofolder + propertyAudioName, iv);
            }
            // The name is recorded even when no download started. A later lookup of the same name
            // is then treated as present or as already requested.
            fileNames.add(propertyAudioName);
            iv.setImageLevel(0);
        }
        iv.setEnabled(enabled);

        // Second header button, for the meaning audio. It also requires the file to really exist
        // as a file, not just to appear in the listing.
        ImageView iv2 = contentView.findViewById(R.id.ivAudio2);
        findName = ViewUtils.concatTwo(audiofolder, meaningAudioName);
        if (fileNames.contains(meaningAudioName) && new File(findName).isFile()) {
            iv2.setTag(findName);
            iv2.setImageLevel(1);
            iv2.setOnClickListener(audioClickListener);
            iv2.setEnabled(true);
        } else {
            // Skips a second request when the name is already listed. For example, if the meaning
            // audio has the same name as the word audio just added above, only one download runs.
            if (!fileNames.contains(meaningAudioName) && isInFolder(audiofolder, meaningAudioName)) {
                loadIndicator(meaningAudioUrl, audiofolder + meaningAudioName, iv2);
            }
            fileNames.add(meaningAudioName);
            iv2.setImageLevel(0);
            iv2.setEnabled(false);
        }

        CustomVideoView videoView = contentView.findViewById(R.id.vvWord);
        VideoTouchListener videoTouchListener = new VideoTouchListener(videoView);
        videoView.setOnTouchListener(videoTouchListener);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // Height is 56% of MainApp.readCount minus 40, truncated. For example, 1080 gives (1080 −
        // 40) × 0.56 = 582.4, so the height is 582.
        int videoHeight = (int) ((MainApp.readCount - 40) * 0.56);
        layoutParams.height = videoHeight;

        // Stores the chosen size on the CustomVideoView itself as well as in its layout params.
        videoView.videoWidth = layoutParams.width;
        videoView.videoHeight = videoHeight;
        videoView.setLayoutParams(layoutParams);

        ImageView ivWord = contentView.findViewById(R.id.ivWord);
        // The picture reuses the same LayoutParams object, so picture and video fill the same box
        // and are swapped only by visibility.
        ivWord.setLayoutParams(layoutParams);

        videoView.setVisibility(View.GONE);
        String videoFolder = ViewUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/video/");
        File videofile = new File(videoFolder);
        // If the video folder cannot be created, the constructor returns here. The picture,
        // examples, sections and the first autoplay are then all skipped.
        if (!videofile.exists()){
            if (!videofile.mkdirs()) {
                return;
            }
        }
        // The play label stays hidden unless a video file already exists or a download of one
        // finishes.
        TextView tvPlaysvideo = contentView.findViewById(R.id.tvPlayvideo);
        tvPlaysvideo.setVisibility(View.GONE);
        // Names of two characters or fewer count as no video; the frame check further down uses
        // the same limit.
        if (videoName != null && videoName.length()>2){
            String find = ViewUtils.concatTwo(videoFolder, videoName);
            File file = new File(find);
            // The video already on disk is wired at once. The label is shown, and the completion
            // and prepare hooks restore the picture and control how the video plays.
            if (file.exists()) {
                tvPlaysvideo.setVisibility(View.VISIBLE);
                videoView.setVideoPath(videoFolder + videoName);
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Resets the label's icon and text to the first label string, so the next
                        // tap on the label, which compares that text, starts the video again.
                        Drawable drawable = resources.getDrawable(R.drawable.ic_play_video);
                        drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20), resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        tvPlaysvideo.setCompoundDrawables(drawable, null, null, null);
                        tvPlaysvideo.setText("播放视频");
                        ivWord.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                    }
                });
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // No looping, so completion fires and puts the picture back. Scale-to-fit
                        // keeps the video inside the box sized above.
                        mp.setLooping(false);
                        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                // The picture is hidden only when the first frame is drawn, so it
                                // stays in view while the video buffers; every other info code
                                // returns false.
                                switch (what){
                                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: // 开始初始化播放视频
                                        ivWord.setVisibility(View.GONE);
                                        return true;
                                }
                                return false;
                            }
                        });
                    }
                });
            } else if (videoUrl != null && videoUrl.length()>2 && isInFolder(videoFolder, videoName)){
                String findvideofile = ViewUtils.concatTwo(videoFolder, videoName);
                FileDownloadTask fileDownloadTask = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
                    @Override
                    public void onProgress(Integer... values) {

                    }

                    @Override
                    public void onResult(String result) {
                        // The label is hidden first, so it stays hidden if the download fails.
                        tvPlaysvideo.setVisibility(View.GONE);
                        // Success is signalled by the task returning exactly the destination path;
                        // any other result string is shown to the user as the error text.
                        if (!result.equals(findvideofile)){
                            Toast.makeText(context, "Download error: "+result, Toast.LENGTH_LONG).show();
                            return;
                        }
                        File downloaded = new File(findvideofile);
                        // Same wiring as the local-file case above, except that completion also
                        // makes the label visible again.
                        if (downloaded.exists()) {
                            videoView.setVideoPath(findvideofile);
                            tvPlaysvideo.setVisibility(View.VISIBLE);
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    Drawable drawable = resources.getDrawable(R.drawable.ic_play_video);
                                    drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20), resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                                    tvPlaysvideo.setCompoundDrawables(drawable, null, null, null);
                                    tvPlaysvideo.setText("播放视频");
                                    ivWord.setVisibility(View.VISIBLE);
                                    videoView.setVisibility(View.GONE);
                                    tvPlaysvideo.setVisibility(View.VISIBLE);
                                }
                            });
                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.setLooping(false);
                                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                        @Override
                                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                            switch (what){
                                                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: // 开始初始化播放视频
                                                    ivWord.setVisibility(View.GONE);
                                                    return true;
                                            }
                                            return false;
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
                // The task gets its arguments as [url, destination path].
                fileDownloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{videoUrl, findvideofile});
            }
            // The label's own text serves as the toggle state. While it shows the first string, a
            // tap swaps to the second, shows the video and starts it. Otherwise the tap pauses and
            // shows the picture, and since pause keeps the position, the next tap resumes.
            tvPlaysvideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tvPlaysvideo.getText().toString().equals("播放视频")) {
                        Drawable drawable = resources.getDrawable(R.drawable.ic_play_picture);
                        drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20), resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        tvPlaysvideo.setCompoundDrawables(drawable, null, null, null);
                        tvPlaysvideo.setText("回到图片");
                        ivWord.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                    } else {
                        Drawable drawable = resources.getDrawable(R.drawable.ic_play_video);
                        drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20), resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        tvPlaysvideo.setCompoundDrawables(drawable, null, null, null);
                        tvPlaysvideo.setText("播放视频");
                        ivWord.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                        videoView.pause();
                    }
                }
            });
        }
        // A picture is shown only when pictureUrl is longer than two characters and the name
        // resolves inside the image folder, even if the file is already on disk.
        if (pictureUrl.length()>2 && isInFolder(imagefolder, pictureName)) {
            String findimgfile = ViewUtils.concatTwo(imagefolder, pictureName);
            // A listed image is decoded on the calling thread. If decoding yields null, or opening
            // the stream throws, the ImageView is cleared and stays empty.
            if (imgNames.contains(pictureName)){
                FileInputStream fileInputStream = null;
                Bitmap bitmap = null;
                try {
                    fileInputStream = new FileInputStream(findimgfile);
                    bitmap = BitmapFactory.decodeStream(fileInputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                ivWord.setImageBitmap(bitmap);
            } else {
                // Otherwise the bitmap is fetched from pictureUrl toward the local path, and the
                // view is set when the task delivers it.
                BitmapDownloadTask imgDownloadTask = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        ivWord.setImageBitmap(bitmap);
                    }
                }, true);
                imgDownloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{pictureUrl, findimgfile});
            }
        }

        // With neither a picture nor a video name of three or more characters, the whole media
        // frame is hidden.
        if ((pictureName == null || pictureName.length() <3) && (videoName == null || videoName.length() <3)){
            FrameLayout flVideo = contentView.findViewById(R.id.flVideo);
            flVideo.setVisibility(View.GONE);
        }

        if (exampleAudioNames == null){
            exampleAudioNames = "";
        }
        if (exampleAudioUrls == null){
            exampleAudioUrls = "";
        }
        if (injiaformAudioNames == null){
            injiaformAudioNames = "";
        }
        if (injiaformAudioUrls == null){
            injiaformAudioUrls = "";
        }

        LinearLayout linearLayout = contentView.findViewById(R.id.llExample);
        String[] exampleTexts = wordMeaning.split("\\|");
        String[] exampleTranslations = exampleTranslation.split("\\|");
        String[] exampleAudioNameArray = exampleAudioNames.split("##");
        String[] exampleAudioUrlArray = exampleAudioUrls.split("##");
        String[] injiaformTranslations = injiaformTranslation.split("\\|");
        String[] injiaformAudioNameArray = injiaformAudioNames.split("##");
        String[] injiaformAudioUrlArray = injiaformAudioUrls.split("##");

        // path and url live outside the loop and always hold the values of the slot consumed by
        // the current line.
        String path = null, url = null;
        // pos1 and pos4 index the audio name/url lists across all meanings
        int pos1 = 0, pos2, pos3, pos4 = 0;
        boolean has_example = false;
        for (int i=0; i<exampleTexts.length; i++){
            // Line breaks are removed from the heading. An empty heading skips its whole meaning,
            // including its translations and its separator.
            String exampleText = exampleTexts[i].replace("\r\n", "");
            if (exampleText.length() > 0) {

                String exampleTranslation1;
                // A meaning with no matching translation segment gets an empty string, so its
                // section adds nothing.
                if (i < exampleTranslations.length) {
                    exampleTranslation1 = exampleTranslations[i];
                } else {
                    exampleTranslation1 = "";
                }
                String injiaformTranslation1;
                if (i < injiaformTranslations.length) {
                    injiaformTranslation1 = injiaformTranslations[i];
                } else {
                    injiaformTranslation1 = "";
                }

                TextView tv = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tv.setText(Html.fromHtml(exampleText));
                tv.setTextColor(resources.getColor(R.color.colorLightBlack));
                linearLayout.addView(tv);

                // Each CRLF-separated line of the translation becomes its own row.
                if (exampleTranslation1.length() > 0) {
                    String[] lines = exampleTranslation1.split("\r\n");
                    for (String line : lines) {
                        // Lines of three characters or fewer are ignored and do not consume an
                        // audio slot.
                        if (line.length() > 3) {
                            if (pos1 < exampleAudioNameArray.length) {
                                path = exampleAudioNameArray[pos1];
                                // A blank name, or one that escapes the audio folder, becomes the
                                // "\\" marker meaning no audio. Its URL slot is still consumed, so
                                // later lines stay aligned.
                                if (path.trim().length() == 0 || !isInFolder(audiofolder, path)) {
                                    path = "\\";
                                }
                                if (pos1 < exampleAudioUrlArray.length) {
                                    url = exampleAudioUrlArray[pos1];
                                } else {
                                    url = "";
                                }
                                pos1++;
                            } else {
                                path = "\\";
                                url = "";
                            }
                            // A line that is just "\\" uses up an audio slot and counts as an
                            // example, but adds no view.
                            if (line.trim().equals("\\")) {
                                has_example = true;
                                continue;
                            }

                            String addon = "";
                            // Text after the first "##" becomes a smaller addon row beneath the
                            // main line.
                            pos2 = line.indexOf("##");
                            if (pos2 >= 0) {
                                addon = line.substring(pos2 + 2);
                                line = line.substring(0, pos2);
                            }

                            // Underlined words also get a colour through the font tag that
                            // Html.fromHtml renders.
                            line = line.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");

                            pos3 = 0;
                            if (line.length() > 0) {
                                tv = new TextView(context);
                                pos3 += resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                                params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                                tv.setLayoutParams(params);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                tv.setText(Html.fromHtml(line));
                                tv.setTextColor(resources.getColor(R.color.colorLightBlack));
                                // With audio already known, the row gets the indicator icon and a
                                // tag holding the full path, and becomes clickable. Otherwise a
                                // download with a usable URL starts, and loadIndicator adds the
                                // icon later. The name is added to fileNames so later rows reuse
                                // it instead of downloading again.
                                if (!path.trim().equals("\\")) {
                                    if (fileNames.contains(path)){
                                        pos3 += resources.getDimensionPixelSize(R.dimen.App_size_dp24);
                                        Drawable drawable = context.getDrawable(R.drawable.ic_icon_indicator);
                                        if (drawable != null) {
                                            drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24), resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                        }
                                        tv.setCompoundDrawables(drawable, null, null, null);
                                        pos3 += resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                        tv.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                        tv.setTag(audiofolder + path);
                                        tv.setOnClickListener(audioClickListener);
                                    } else {
                                        if (url.length() > 2) {
                                            loadIndicator(url, audiofolder + path, tv);
                                            fileNames.add(path);
                                        }
                                    }
                                }
                                linearLayout.addView(tv);
                            }

                            // The addon uses pos3 as its start margin. With density 2 and an icon,
                            // that is 16 + 48 + 4 = 68px, so it starts under the text rather than
                            // under the icon.
                            if (addon.length() > 0){
                                tv = new TextView(context);
                                params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                params.setMarginStart(pos3);
                                tv.setLayoutParams(params);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                                tv.setText(Html.fromHtml(addon));
                                linearLayout.addView(tv);
                            }
                            has_example = true;
                        }
                    }
                }

                // Second block per meaning, handled exactly like the example lines but drawing
                // from its own '##' lists through pos4.
                if (injiaformTranslation1.length() > 0){
                    String[] lines = injiaformTranslation1.split("\r\n");
                    for (String line : lines){
                        if (line.length() > 3) {
                            if (pos4 < injiaformAudioNameArray.length) {
                                path = injiaformAudioNameArray[pos4];
                                if (path.trim().length() == 0 || !isInFolder(audiofolder, path)) {
                                    path = "\\";
                                }
                                if (pos4 < injiaformAudioUrlArray.length) {
                                    url = injiaformAudioUrlArray[pos4];
                                } else {
                                    url = "";
                                }
                                pos4++;
                            } else {
                                path = "\\";
                                url = "";
                            }
                            if (line.trim().equals("\\")) {
                                has_example = true;
                                continue;
                            }

                            String addon = "";
                            pos2 = line.indexOf("##");
                            if (pos2 >= 0) {
                                addon = line.substring(pos2 + 2);
                                line = line.substring(0, pos2);
                            }

                            line = line.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");

                            pos3 = 0;
                            if (line.length() > 0) {
                                tv = new TextView(context);
                                pos3 += resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                                params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                                tv.setLayoutParams(params);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                tv.setText(Html.fromHtml(line));
                                tv.setTextColor(resources.getColor(R.color.colorLightBlack));
                                if (!path.trim().equals("\\")) {
                                    if (fileNames.contains(path)){
                                        pos3 += resources.getDimensionPixelSize(R.dimen.App_size_dp24);
                                        Drawable drawable = context.getDrawable(R.drawable.ic_icon_indicator);
                                        if (drawable != null) {
                                            drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24), resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                        }
                                        tv.setCompoundDrawables(drawable, null, null, null);
                                        pos3 += resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                        tv.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                        tv.setTag(audiofolder + path);
                                        tv.setOnClickListener(audioClickListener);
                                    } else {
                                        if (url.length() > 2) {
                                            loadIndicator(url, audiofolder + path, tv);
                                            fileNames.add(path);
                                        }
                                    }
                                }
                                linearLayout.addView(tv);
                            }

                            if (addon.length() > 0){
                                tv = new TextView(context);
                                params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                params.setMarginStart(pos3);
                                tv.setLayoutParams(params);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                tv.setTextColor(resources.getColor(R.color.colorAndroidText));
                                tv.setText(Html.fromHtml(addon));
                                linearLayout.addView(tv);
                            }
                            has_example = true;
                        }
                    }
                }

                // A 1dp divider follows every meaning except the last index, so an empty last
                // heading still leaves a divider after the meaning before it.
                if (i < exampleTexts.length - 1) {
                    View lineView = new View(context);
                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            resources.getDimensionPixelSize(R.dimen.App_size_dp1)
                    );
                    lineParams.setMargins(
                            resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                            0,
                            resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                            0
                    );
                    lineView.setLayoutParams(lineParams);
                    lineView.setBackgroundColor(resources.getColor(R.color.colorLTGray));
                    linearLayout.addView(lineView);
                }
            }
        }
        // Hidden when no line was rendered or marked; a line of just "\\" still counts.
        if (!has_example){
            linearLayout.setVisibility(View.GONE);
        }

        // Each optional section takes one HTML field, shown as a single 12sp row in its own
        // container and hidden when empty. This one shows record index 13.
        linearLayout = contentView.findViewById(R.id.llAntonym);
        if (antonyms.length() > 0){
            linearLayout.setVisibility(View.VISIBLE);
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(resources.getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(antonyms));
            linearLayout.addView(tv);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // The container here receives record index 14.
        linearLayout = contentView.findViewById(R.id.llSynonym);
        if (associations.length() > 0){
            linearLayout.setVisibility(View.VISIBLE);
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(resources.getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(associations));
            linearLayout.addView(tv);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // The container here receives record index 16.
        linearLayout = contentView.findViewById(R.id.llCollocation);
        if (collocation.length() > 0){
            linearLayout.setVisibility(View.VISIBLE);
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(resources.getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(collocation));
            linearLayout.addView(tv);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // The container here receives record index 20.
        linearLayout = contentView.findViewById(R.id.llSpelling);
        if (spelling.length() > 0){
            linearLayout.setVisibility(View.VISIBLE);
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(resources.getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(spelling));
            linearLayout.addView(tv);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // The container here receives record index 24.
        linearLayout = contentView.findViewById(R.id.llForms);
        if (forms.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(resources.getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(forms));
            linearLayout.addView(tv);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // The container here receives record index 25.
        linearLayout = contentView.findViewById(R.id.llNote);
        if (note.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(resources.getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(note));
            linearLayout.addView(tv);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
        // The container here receives record index 26.
        linearLayout = contentView.findViewById(R.id.llDiffer);
        if (difference.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(resources.getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(difference));
            linearLayout.addView(tv);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
        // The container here receives record index 15.
        linearLayout = contentView.findViewById(R.id.llDerived);
        if (derivatives.length() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(resources.getColor(R.color.colorAndroidText));
            tv.setText(Html.fromHtml(derivatives));
            linearLayout.addView(tv);
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        // Play the first audio that is already available
        if (iv.isEnabled()){
            // The listener is called directly, not through a performed click. Buttons enabled
            // later by a finished download are not auto-played.
            audioClickListener.onClick(iv);
        } else if (iv2.isEnabled()){
            audioClickListener.onClick(iv2);
        }
    }

    /**
     * Sends 1 for the return button and 2 for any other view, always with wordPosition and an
     * empty string.
     */
    @Override
    public void onClick(View view) {
        int key = view.getId() == R.id.btReturn ? 1 : 2;
        if (actionListener != null) {
            actionListener.onResult(key, wordPosition, "");
        }
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Downloads url to the path in find. The result string is ignored; success means a non-empty
     * file exists at that path. A TextView then gets the indicator icon and an ImageView gets
     * level 1; both get the path as a tag and become clickable. A failed download leaves the view
     * as it was.
     */
    public final void loadIndicator(String url, String find, View view) {
        FileDownloadTask fileDownloadTask = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResult(String result) {
                File file = new File(find);
                if (file.exists() && file.isFile() && file.length()>0) {
                    Drawable drawable = resources.getDrawable(R.drawable.ic_icon_indicator);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24), resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    if (view instanceof TextView) {
                        TextView tv = (TextView) view;
                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        tv.setTag(find);
                        tv.setOnClickListener(audioClickListener);
                    } else if (view instanceof ImageView) {
                        ImageView iv = (ImageView) view;
                        iv.setTag(find);
                        iv.setImageLevel(1);
                        iv.setOnClickListener(audioClickListener);
                        iv.setEnabled(true);
                    }
                }
            }
        });
        fileDownloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{url, find});
    }

    /**
     * Compares canonical paths so that "..", and symlinks when the path is resolved, cannot leave
     * the folder. For example, folder "/d/audio/" with "a.mp3" gives "/d/audio/a.mp3", which is
     * inside, but "../img/x" gives "/d/img/x", which is not. An IOException counts as outside.
     */
    private static boolean isInFolder(String folder, String name) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the icon to level 1 only when the view is enabled, its tag is a path of three or
     * more characters, and the file is non-empty; otherwise the icon keeps its level.
     */
    public void refreshAudioState(ImageView imageView) {
        if (imageView == null){
            return;
        }
        if (!imageView.isEnabled()){
            return;
        }
        String audiofile = (String) imageView.getTag();
        if (audiofile == null || audiofile.length() < 3){
            return;
        }
        File file = new File(audiofile);
        if (file.exists() && file.isFile() && file.length()>0) {
            imageView.setImageLevel(1);
        }
    }

    /**
     * code is 1 for the return button and 2 otherwise, code2 is the word's position, and result is
     * always empty from this class.
     */
    public interface WordActionListener {
        void onResult(int code, int code2, String result);
    }

    /**
     * Stops any current playback and refreshes that icon, records the new view, then plays the
     * path in its tag from the start. Clicking the view that is already playing restarts it.
     */
    public class AudioPlayListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The player is null only after the dialog was dismissed.
            if (mediaPlayer == null){
                return;
            }
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                View v = contentView.findViewById(playingViewId);
                if (v instanceof ImageView){
                    ImageView iv = (ImageView) v;
                    refreshAudioState(iv);
                }
            }
            // The id is recorded before the tag check. A click on a view without a path therefore
            // stops playback and still takes over playingViewId.
            playingViewId = view.getId();
            String path = (String) view.getTag();
            if (path == null || path.length()<3){
                return;
            }
            // reset returns the player to the idle state, which setDataSource requires after a
            // stop or completion.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(path);
                // prepare blocks the calling thread until the file is ready. On an IOException the
                // player stays reset and the new view's icon is not changed.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.start();
        }
    }
}
