/*
 * Shows one picture-book word from the shared selected-word list and plays its audio, with an
 * optional letter-by-letter spelling before the whole word. onViewCreated clamps the shared index,
 * binds the word's text, image and audio button, loads the letter sample file, and auto-plays when
 * audio exists. AudioClickListener either plays the word clip at once or joins per-letter slices
 * of the letter data into a temporary file. A CountdownHighlighter marks one character per tick
 * while that file plays, and onPlayFinished then starts the whole-word clip. The fields
 * mediaPlayer, timer, audioReady and onPlayFinished are shared by these steps, and onDestroyView
 * releases the player and cancels the timer.
 */
package com.nordetor.mjxgnyyqsb.columns.huiben;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.consent.ImagePreviewFragment;
import app.consent.BitmapDownloadTask;
import app.consent.ResourceTables;
import app.consent.WordUploadTask;
import app.reader.recording.AudioPlayTask;
import app.reader.recording.SettingsDialog;
import book.model.BookGlobals;
import book.model.Volume;

public class hbWordMain extends ImagePreviewFragment {
    /**
     * Holds the same list object as BookGlobals.selectedWords, and BookGlobals.lastIndex is the
     * position in it; navigation changes that index and re-enters this screen.
     */
    public final ArrayList<Volume> wordList = BookGlobals.selectedWords;
    public Volume currentWord;
    public Button prevButton, nextButton;
    public ImageView audioButton, wordImage;
    public TextView wordText;
    public MediaPlayer mediaPlayer;
    public byte[] letterData;
    /**
     * audioReady is false from the start of a spelling until its callback runs, so taps during
     * that time are ignored.
     */
    public boolean audioReady, letterSoundEnabled, animateEnabled;
    public CountdownHighlighter timer;
    /**
     * Set only while a spelling is in progress; the completion listener calls it to chain into the
     * whole-word clip.
     */
    public OnPlayFinishedListener onPlayFinished;

    /**
     * Spins the image one full turn about the Y axis over 2000 ms, and does nothing when animation
     * is off in settings; the large camera distance keeps the perspective stretch small during the
     * turn.
     */
    public static void rotateWordImage(hbWordMain self) {
        if (self.animateEnabled) {
            self.wordImage.setCameraDistance(60000.0f);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(self.wordImage, "rotationY", 0, 360);
            objectAnimator.setDuration(2000);
            objectAnimator.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is stopped if needed, released and nulled, so the null checks in the click
        // and callback paths stop any later playback.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "HBWordMain";
        return inflater.inflate(R.layout.fragment_hbwordmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(BookGlobals.searchText,"绘本单词");
        String imgDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/img/";
        File file = new File(imgDir);
        if (!file.exists()) {
            // If the image directory cannot be created, the method returns before any view is
            // bound or any listener is set.
            if (!file.mkdirs()) {
                return;
            }
        }

        int wordListSize = wordList.size();

        // An index left out of range by earlier screens resets to the first word, e.g. lastIndex 5
        // with a list of 5 becomes 0.
        if (BookGlobals.lastIndex >= wordListSize) {
            BookGlobals.lastIndex = 0;
        }
        else if (BookGlobals.lastIndex < 0) {
            BookGlobals.lastIndex = 0;
        }

        audioReady = true;
        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("YSMJFiles", 0);
        letterSoundEnabled = settings.getBoolean("HBLetterSound",true);
        animateEnabled = settings.getBoolean("HBWordAnimate",true);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Level 0 of the button's drawable is shown while a clip is prepared and playing,
                // and level 1 when idle.
                audioButton.setImageLevel(0);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion updates the button and chains to the next step only while isPaused is
                // false.
                if (!isPaused) {
                    if (mp != null && rootView != null) {
                        audioButton.setImageLevel(1);
                    }
                    if (onPlayFinished != null) {
                        onPlayFinished.onFinished();
                    }
                }
            }
        });

        TextView tvTitle, tvPhonetic, tvWordCn;
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        wordText = (TextView)rootView.findViewById(R.id.tvWorden);
        tvWordCn = (TextView)rootView.findViewById(R.id.tvWordcn);
        tvPhonetic = (TextView)rootView.findViewById(R.id.tvPhonetic);
        audioButton = (ImageView)rootView.findViewById(R.id.ivAudio0);
        wordImage = (ImageView)rootView.findViewById(R.id.ivWord);
        prevButton = (Button)rootView.findViewById(R.id.btPre);
        nextButton = (Button)rootView.findViewById(R.id.btNxt);
        // Read after the clamp, so a non-empty list always yields a valid word.
        currentWord = wordList.get(BookGlobals.lastIndex);
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new ShowMenuListener());
        AudioClickListener playListener = new AudioClickListener();
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenwordlist,null, null);
            }
        });

        PageNavListener googlyu = new PageNavListener();
        // Position is shown as one-based, e.g. lastIndex 0 of 12 words gives 1/12.
        String title = String.format(Locale.CHINESE, "趣背单词（第%d/%d个）", BookGlobals.lastIndex + 1, wordListSize);
        tvTitle.setText(title);

        // The first word has no previous word, so its back button is hidden.
        if (BookGlobals.lastIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        }
        else {
            prevButton.setVisibility(View.VISIBLE);
        }
        nextButton.setText("继续");
        prevButton.setOnClickListener(googlyu);
        nextButton.setOnClickListener(googlyu);
        wordText.setText(currentWord.volumeCode);
        // A "|" in the meaning text becomes a line break in the rendered HTML.
        tvWordCn.setText(Html.fromHtml(currentWord.volumeOrder.replace("|", "<br>")));
        tvPhonetic.setText(currentWord.volumeTitle);
        // An empty volumeCover means the word has no clip: the button is disabled, and the
        // auto-play check below then skips playback.
        if (TextUtils.isEmpty(currentWord.volumeCover)) {
            audioButton.setImageLevel(0);
            audioButton.setEnabled(false);
        }
        else {
            audioButton.setImageLevel(1);
            audioButton.setOnClickListener(playListener);
            audioButton.setEnabled(true);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)wordImage.getLayoutParams();
        // The image height is 56 percent of readCount minus 40, e.g. 1080 gives (1040 × 0.56) =
        // 582 pixels.
        params.height = (int)((MainApp.readCount - 40) * 0.56);
        wordImage.setLayoutParams(params);

        String path2 = imgDir + currentWord.volumeId;
        File file1 = new File(path2);
        // A cached image file is used only if it is non-empty; otherwise the download task gets
        // volumeNumber and this path, and the listener shows the bitmap it returns.
        if (file1.exists() && file1.length() > 0) {
            wordImage.setImageBitmap(BitmapFactory.decodeFile(path2));
        }
        else {
            new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                @Override
                public void onBitmapLoaded(Bitmap bmp) {
                    wordImage.setImageBitmap(bmp);
                }
            },true).executeOnExecutor(WordUploadTask.THREAD_POOL,currentWord.volumeNumber, path2);
        }

        String path = MainApp.filesDir + "/Letter.data";
        file = new File(path);
        byte[] data = null;
        if (file.exists()) {
            try {
                FileInputStream lis = new FileInputStream(file);
                try {
                    // An empty or unreadable file leaves letterData null, and the word is then not
                    // spelled.
                    if (lis.getChannel().size() != 0) {
                        // The whole file is read in one call into a buffer sized by available().
                        byte[] buffer = new byte[lis.available()];
                        int len = lis.read(buffer);
                        if (len > 0) {
                            data = buffer;
                        }
                    }
                }
                finally {
                    lis.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // letterData is set on every entry to this screen, so a missing file here disables
        // spelling for the word.
        letterData = data;
        nextButton.setText("继续");
        prevButton.setText("上一个");
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateWordImage(hbWordMain.this);
            }
        });

        //自动播放
        if (audioButton.isEnabled()) {
            // Posting defers the first play until onViewCreated has returned and the view is
            // attached.
            audioButton.post(new Runnable() {
                @Override
                public void run() {
                    playListener.onClick(audioButton);
                }
            });
        }
    }

    public interface OnPlayFinishedListener {
        void onFinished();
    }

    public class PageNavListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id;
            if (v == prevButton) {
                // The index is moved back and this same destination is navigated to, which
                // rebuilds the screen for the previous word.
                if (BookGlobals.lastIndex <= 0) return;
                activity.playClickSound();
                BookGlobals.lastIndex--;
                id = R.id.id_huibenwordmain;
            }
            else if (v == nextButton) {
                activity.playClickSound();
                // Continuing opens the reading screen without changing lastIndex.
                id = R.id.id_huibenwordread;
            }
            else {
                return;
            }
            activity.navController.navigate(id,null, null);
        }
    }

    public class ShowMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.playClickSound();
            // The dialog is built with the current letter-sound and animation flags, set to 88
            // percent of readCount wide, and made non-cancelable.
            final SettingsDialog soundSettings = new SettingsDialog(activity, letterSoundEnabled, animateEnabled);
            Dialog dialog = soundSettings.dialog;
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().setContentView(soundSettings.contentView);
                dialog.getWindow().setLayout((int)(MainApp.readCount * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (mediaPlayer == null) return;
            if (!audioReady) return;
            // A clip still playing is stopped, and the idle icon is restored before playback
            // starts again.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                audioButton.setImageLevel(1);
            }
            rotateWordImage(hbWordMain.this);

            // With letter sounds off, a word of one character or less, or no Letter.data, the
            // letters are not spelled and the whole-word audio plays immediately.
            if (!letterSoundEnabled || wordText.getText().toString().length() <= 1 || letterData == null) {
                // Clearing the callback keeps this clip's completion from chaining into another
                // playback.
                onPlayFinished = null;
                audioReady = true;

                if (mediaPlayer == null) {
                    return;
                }

                try {
                    mediaPlayer.reset();
                    // The cached clip is named by book index and volumeCover; if it is missing or
                    // empty, playback streams through the proxy-cache URL built from
                    // volumeSubtitle and the file name.
                    String path = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + currentWord.volumeCover;
                    File file = new File(path);
                    if (!file.exists() || file.length() <= 0) {
                        path = MainApp.getProxyCache().getProxyUrl(currentWord.volumeSubtitle + "&filename=" + currentWord.volumeCover);
                    }
                    mediaPlayer.setDataSource(path);
                    // prepare() is synchronous, so start() below runs only once the source is
                    // ready or the IOException path has returned.
                    mediaPlayer.prepare();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
                return;
            }

            // Picks the spelling speed and sample rows: 0 when the tapped view is ivAudio1 and 1
            // otherwise, including the ivAudio0 button bound in this screen.
            int index = v.getId() == R.id.ivAudio1 ? 0:1;
            audioReady = false;
            final String str = wordText.getText().toString();

            // Runs when the spelled letters finish: it clears itself and re-enables taps before
            // loading the word clip in the same way as the direct path above.
            OnPlayFinishedListener onFinified = new OnPlayFinishedListener() {
                @Override
                public void onFinished() {
                    onPlayFinished = null;
                    audioReady = true;
                    if (mediaPlayer == null) return;
                    try {
                        mediaPlayer.reset();
                        String path = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + currentWord.volumeCover;
                        File file = new File(path);
                        if (!file.exists() || file.length() <= 0) {
                            path = MainApp.getProxyCache().getProxyUrl(currentWord.volumeSubtitle + "&filename=" + currentWord.volumeCover);
                        }
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    mediaPlayer.start();
                }
            };

            int speed = index == 0 ? 1100 : 700;
            // For "cat" with index 1, speed is 700, so the timer runs 3 × 700 + 100 = 2200 ms with
            // a tick every 700 ms. The length counts every displayed character, not only letters.
            timer = new CountdownHighlighter(str.length() * speed + 100,speed);

            onPlayFinished = onFinified;
            // Only ASCII letters are kept, in upper case, so c - 65 falls in 0 to 25 and indexes
            // one column of a 26-wide row.
            String wordx = str.replaceAll("[^a-zA-Z]", "").toUpperCase();
            byte[] bnussdasd = new byte[320000];
            char[] chars = wordx.toCharArray();
            int offset = 0;
            timer.start();

            for (int u = 0; u < chars.length; u++) {
                char c = chars[u];
                // Each letter takes row index × 2, and the last letter takes the following row;
                // with index 1, 'C' in "CAT" uses row 2, so its slice runs from sampleOffsets[54]
                // to sampleOffsets[55].
                int i = index * 2 + (u == chars.length - 1 ? 1:0);
                int start = ResourceTables.sampleOffsets[26 * i + c - 65];
                int end = ResourceTables.sampleOffsets[26 * i + c - 64];
                // The letter slices are appended in order, and offset ends as the total byte count
                // written to the temp file.
                System.arraycopy(letterData, start,bnussdasd,offset,end - start);
                offset += end - start;
            }

            try {
                File file = new File(MainApp.filesDir + "/TempLetter");
                file.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(bnussdasd,0,offset);
                }
                finally {
                    fos.close();
                }
                // The joined file and the same callback go to AudioPlayTask, posted on a Handler
                // for the current thread's looper.
                new Handler().post(new AudioPlayTask(hbWordMain.this, file, onFinified));
            }
            catch (IOException e) {
                e.printStackTrace();
                // If the temp file cannot be written, spelling is skipped and the whole-word clip
                // starts at once.
                onFinified.onFinished();
            }
        }
    }

    public class CountdownHighlighter extends CountDownTimer {
        public int highlightIndex = 0;

        public CountdownHighlighter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick rebuilds the plain text and marks only the character at highlightIndex
            // green and 1.2 times larger. CountDownTimer ticks once at start, so the first
            // character is marked first.
            String txt = wordText.getText().toString();
            SpannableString ss = new SpannableString(txt);
            for (int i=0;i<txt.length(); ++i) {
                if (i == highlightIndex) {
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.GREEN);
                    ss.setSpan(fcs, i, i +1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan rssps = new RelativeSizeSpan(1.2f);
                    ss.setSpan(rssps, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            wordText.setText(ss);
            ++highlightIndex;
        }

        @Override
        public void onFinish() {
            // When not paused, the spans are cleared by setting the text back to its plain string.
            if (!isPaused) {
                String txt = wordText.getText().toString();
                wordText.setText(txt);
            }
        }
    }
}
