/*
 * Runs a word-memorizing screen. Once the view is built it requests a word list for the chosen
 * units and levels, and showWord displays each returned word with its meanings, phonetics, an
 * image and up to two audio clips, downloading any file not yet stored under the book's audio or
 * image folder. Tapping an audio icon either plays the clip at once or, when letter sounds are on,
 * first joins per-letter samples into a temp file and plays that while LetterTimer highlights each
 * letter, then plays the word clip through playbackCallback. The level buttons move the word
 * between per-unit counters, post the new level and advance to another word. The single
 * MediaPlayer, playingViewId and audioReady are shared by all listeners and are released in
 * onDestroyView.
 */
package com.nordetor.mjxgnyyqsb.columns.abdc;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.GifView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.consent.BitmapDownloadTask;
import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.ResourceTables;
import app.consent.WordUploadTask;
import app.ui.spell.AudioPlayTask;
import app.ui.spell.SettingsDialog;
import app.ui.spell.SpellDialog;
import app.ui.spell.WordReviewDialog;
import app.util.ViewUtils;
import book.model.BookGlobals;
import book.model.Reader;

public class AbdcMain extends ImagePreviewFragment {
    /**
     * Filled only by onDataReceived for opcode 115; showWord indexes into it, so it must hold at
     * least one word before any word is shown.
     */
    public ArrayList<Reader> wordList;
    public Reader currentWord;
    /**
     * playingViewId is the id of the audio icon tapped last; the prepared and completion listeners
     * look that view up to switch its image level.
     */
    public int wordIndex, playingViewId;
    /**
     * audioReady is false while a letter-by-letter spelling runs, so further audio taps are
     * ignored until the word clip starts; the other two flags are reread from preferences in
     * showWord.
     */
    public boolean audioReady, wordAnimate, letterSoundEnabled;
    /**
     * Raw bytes of Letter.data, or null when the file is missing, empty or unreadable; while null,
     * taps always play the word clip directly.
     */
    public byte[] letterData;
    public TextView titleText, englishText, chineseText, phoneticText;
    public ImageView audio0Icon, audio1Icon, wordImage;
    public Button readButton, spellButton;
    public ImageView level1Icon, level2Icon, level3Icon;
    public Button level1Button, level2Button, level3Button;
    public MediaPlayer player = null;
    public String audioDir, imageDir, audio0Path, audio1Path;

    public LetterTimer letterTimer;

    /**
     * Set only for a spelling; the player's completion listener calls it if set, and it clears
     * itself before playing the word so that clip's own completion does not start it again.
     */
    public PlaybackCallback playbackCallback;
    public interface PlaybackCallback {
        void onPlaybackComplete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "AbdcMain";
        return inflater.inflate(R.layout.fragment_abdcmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText(MainApp.currentBook.selectHint, "爱背单词");

        // Each book's files live under filesDir/book<curBookIndex>; if a folder cannot be created,
        // setup stops here and leaves the player, views and listeners unset.
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/";
        File file = new File(audioDir);
        if(!file.exists() && !file.mkdirs())
            return;

        imageDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/img/";
        file = new File(imageDir);
        if(!file.exists() && !file.mkdirs())
            return;

        // One player serves both clips and the word audio after spelling; a new source always goes
        // through reset, setDataSource and prepare first.
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                // Level 0 marks the tapped icon as playing once its source is prepared.
                View playingView = rootView.findViewById(playingViewId);
                if(playingView instanceof ImageView)
                    ((ImageView)playingView).setImageLevel(0);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                // While paused, the icon is left unchanged and no pending word clip is started.
                if(isPaused)
                    return;

                if(mediaPlayer != null && rootView != null) {
                    View playingView = rootView.findViewById(playingViewId);
                    if(playingView instanceof ImageView)
                        ((ImageView)playingView).setImageLevel(1);
                }

                // After a letter clip this starts the word clip; after plain playback the callback
                // is already null and nothing follows.
                if(playbackCallback != null)
                    playbackCallback.onPlaybackComplete();
            }
        });

        titleText = rootView.findViewById(R.id.tvTitle);
        englishText = rootView.findViewById(R.id.tvWorden);
        chineseText = rootView.findViewById(R.id.tvWordcn);
        phoneticText = rootView.findViewById(R.id.tvPhonetic);
        audio0Icon = rootView.findViewById(R.id.ivAudio0);
        audio1Icon = rootView.findViewById(R.id.ivAudio1);
        wordImage = rootView.findViewById(R.id.ivWord);
        readButton = rootView.findViewById(R.id.btRead);
        spellButton = rootView.findViewById(R.id.btSpell);
        level1Button = rootView.findViewById(R.id.btLevel1);
        level2Button = rootView.findViewById(R.id.btLevel2);
        level3Button = rootView.findViewById(R.id.btLevel3);
        level1Icon = rootView.findViewById(R.id.ivLevel1);
        level2Icon = rootView.findViewById(R.id.ivLevel2);
        level3Icon = rootView.findViewById(R.id.ivLevel3);

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)wordImage.getLayoutParams();
        // Image height follows readCount; for example, readCount 1080 gives 0.56 * 1040 = 582
        // pixels.
        linearParams.height = (int)(0.56 * (MainApp.readCount - 40));
        wordImage.setLayoutParams(linearParams);

        byte[] decrypted = null;
        // Letter.data is read whole into memory; an empty file is skipped, so letterData stays
        // null.
        file = new File(MainApp.filesDir + "/Letter.data");
        if(file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                try {
                    if(fis.getChannel().size() != 0) {
                        decrypted = new byte[fis.available()];
                        if(fis.read(decrypted) <= 0)
                            decrypted = null;
                    }
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                decrypted = null;
            }
        }
        letterData = decrypted;

        WordUploadTask uploadTask = new WordUploadTask(activity);
        // Request 115 carries the unit and level selections from BookGlobals; its reply comes back
        // through onDataReceived with the same opcode.
        HashMap params = ViewUtils.mapOfTwoPairs("funcid", String.valueOf(115),
                "units", BookGlobals.mode);
        params.put("levels", BookGlobals.tag);
        uploadTask.addCommonParams(params);
        uploadTask.requestMode = 1;
        uploadTask.requestUrl = "https://api.example/v3/abdc/abdcwords";
        uploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);

        ActionClickListener clickListener = new ActionClickListener();
        readButton.setOnClickListener(clickListener);
        spellButton.setOnClickListener(clickListener);
        // Tags 1, 3 and 5 are the level codes stored in readerPage and sent with request 116;
        // ActionClickListener reads them back from the tag.
        level1Button.setTag(1);
        level1Button.setOnClickListener(clickListener);
        level2Button.setTag(3);
        level2Button.setOnClickListener(clickListener);
        level3Button.setTag(5);
        level3Button.setOnClickListener(clickListener);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_abdcunit, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the picture only spins it, and only when word animation is enabled.
                rotateWordImage(AbdcMain.this);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        released = true;
        // The player is stopped and nulled so AudioClickListener returns early if tapped after
        // teardown; the timer is cancelled so it stops writing into the text view.
        if(player != null) {
            if(player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
        if(letterTimer != null)
            letterTimer.cancel();
    }

    @Override
    public void onDataReceived(int opcode, String errmsg, JSONArray result, String files, byte[] datas) {
        // Only the word-list reply is handled; a null result leaves any earlier list and screen in
        // place.
        if(opcode == 115) {
            if(result != null) {
                wordList = new ArrayList<>();

                for(int i = 0; i < result.length(); i++) {
                    // Each row is positional: 0 word id, 1 unit id, 2 English text, 3 meanings
                    // joined by "|", 4 phonetic, 5 and 6 first clip's file name and source, 7 and
                    // 8 second clip's, 9 and 10 image file name and source, 11 current level code.
                    JSONArray internal = result.optJSONArray(i);
                    int wordLayout = internal.optInt(0, 0);
                    int wordRank = internal.optInt(1, 0);

                    Reader reader = new Reader();
                    reader.readerLayout = wordLayout;
                    reader.readerRank = wordRank;
                    reader.readerMode = internal.optString(2, "");
                    reader.readerKey = internal.optString(3, "");
                    reader.readerToken = internal.optString(4, "");
                    reader.readerName = internal.optString(5, "");
                    reader.readerId = internal.optString(6, "");
                    reader.readerDate = internal.optString(7, "");
                    reader.readerUrl = internal.optString(8, "");
                    reader.readerNote = internal.optString(9, "");
                    reader.readerPath = internal.optString(10, "");
                    reader.readerPage = internal.optInt(11, 0);
                    wordList.add(reader);
                }

                // An empty list shows nothing and leaves the previous screen as it was.
                if(wordList.size() > 0)
                    showWord(0);
            }
        }
    }

    public final void showWord(int index) {
        // Stops the previous word's highlighting so its remaining ticks do not paint this word.
        if(letterTimer != null)
            letterTimer.cancel();

        wordIndex = index;
        currentWord = wordList.get(index);
        // Each new word starts with taps allowed, even if the old word's spelling had left
        // audioReady false.
        audioReady = true;
        Context appContext = activity.getApplicationContext();

        SharedPreferences prefs = appContext.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // Settings are reread here, so changes made in the settings dialog apply from the next
        // word on.
        letterSoundEnabled = prefs.getBoolean("AbdcLetterSound", true);
        wordAnimate = prefs.getBoolean("AbdcWordAnimate", true);

        int totalWords = wordList.size();
        // index is zero-based, so the first of 20 words shows as 1/20.
        String title = String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, totalWords);
        titleText.setText(title);
        englishText.setText(currentWord.readerMode);
        // Meanings separated by "|" become line breaks; for example, "a|b" renders on two lines.
        String chineseHtml = currentWord.readerKey.replace("|", "<br>");
        chineseText.setText(Html.fromHtml(chineseHtml));
        phoneticText.setText(currentWord.readerToken);

        AudioClickListener audioListener = new AudioClickListener();
        // A clip is offered only when its file name is given and resolves inside the audio folder.
        if(!TextUtils.isEmpty(currentWord.readerName)
                && isInsideDir(audioDir, audioDir + currentWord.readerName)) {
            audio0Icon.setImageLevel(1);
            audio0Icon.setOnClickListener(audioListener);
            audio0Icon.setEnabled(true);
            audio0Path = audioDir + currentWord.readerName;
            File audioFile = new File(audio0Path);
            // The tag is what playback reads: the local path when a non-empty file exists,
            // otherwise the source string until the download reports the expected path.
            if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0)
                audio0Icon.setTag(audio0Path);
            else {
                audio0Icon.setTag(currentWord.readerId);
                FileDownloadTask downloadTask = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
                    @Override
                    public void onResult(String path) {
                        // The path is compared with audio0Path at callback time, so a download
                        // that finishes after another word is shown does not retag the icon.
                        if(path.equals(audio0Path))
                            audio0Icon.setTag(audio0Path);
                    }

                    @Override
                    public void onProgress(Integer... values) {
                    }
                });
                downloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, currentWord.readerId, audio0Path);
            }
        } else {
            // With no clip the icon shows level 0 and ignores taps, and showWord's autoplay skips
            // it.
            audio0Icon.setImageLevel(0);
            audio0Icon.setEnabled(false);
        }

        // Same handling as the first clip, using fields 7 and 8 and the audio1Path field.
        if(!TextUtils.isEmpty(currentWord.readerDate)
                && isInsideDir(audioDir, audioDir + currentWord.readerDate)) {
            audio1Icon.setImageLevel(1);
            audio1Icon.setOnClickListener(audioListener);
            audio1Icon.setEnabled(true);
            audio1Path = audioDir + currentWord.readerDate;
            File audioFile = new File(audio1Path);
            if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0)
                audio1Icon.setTag(audio1Path);
            else {
                audio1Icon.setTag(currentWord.readerUrl);
                FileDownloadTask downloadTask = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
                    @Override
                    public void onResult(String path) {
                        if(path.equals(audio1Path))
                            audio1Icon.setTag(audio1Path);
                    }

                    @Override
                    public void onProgress(Integer... values) {
                    }
                });
                downloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, currentWord.readerUrl, audio1Path);
            }
        } else {
            audio1Icon.setImageLevel(0);
            audio1Icon.setEnabled(false);
        }

        // The image is cleared when its name resolves outside the image folder (an empty name
        // included), loaded from disk when stored, and otherwise downloaded to imgPath and shown
        // once loaded.
        String imgPath = imageDir + currentWord.readerNote;
        File imgFile = new File(imgPath);
        if(!isInsideDir(imageDir, imgPath)) {
            wordImage.setImageBitmap(null);
        } else if(imgFile.exists() && imgFile.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            wordImage.setImageBitmap(bitmap);
        } else {
            BitmapDownloadTask downloadTask = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    wordImage.setImageBitmap(bitmap);
                }
            }, true);
            downloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, currentWord.readerPath, imgPath);
        }

        // One mark shows for code 1, 3 or 5; any other code hides all three.
        if(currentWord.readerPage == 1)
            level1Icon.setVisibility(View.VISIBLE);
        else
            level1Icon.setVisibility(View.INVISIBLE);
        if(currentWord.readerPage == 3)
            level2Icon.setVisibility(View.VISIBLE);
        else
            level2Icon.setVisibility(View.INVISIBLE);
        if(currentWord.readerPage == 5)
            level3Icon.setVisibility(View.VISIBLE);
        else
            level3Icon.setVisibility(View.INVISIBLE);

        // Stores a line about the last word studied under a key built from "ItemStudied" and
        // drawerLayoutRef.
        SharedPreferences.Editor prefsEdit = ViewUtils.getPrefsEditor(activity, "YSMJFiles", 0);
        prefsEdit.putString(ViewUtils.newBuilder("ItemStudied").
                append(activity.drawerLayoutRef).toString(), "您背诵了单词 " + currentWord.readerMode);
        prefsEdit.apply();

        // Showing a word plays its first available clip at once, which also spins the image and
        // may spell the letters.
        if(audio0Icon.isEnabled())
            audioListener.onClick(audio0Icon);
        else if(audio1Icon.isEnabled())
            audioListener.onClick(audio1Icon);
    }

    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(player == null)
                return;

            // Taps are ignored while a spelling is under way.
            if(!audioReady)
                return;

            // A clip already playing is stopped and its icon set back to level 1 before the new
            // one begins.
            if(player.isPlaying()) {
                player.stop();

                View viewPlaying = rootView.findViewById(playingViewId);
                if(viewPlaying instanceof ImageView)
                    ((ImageView)viewPlaying).setImageLevel(1);
            }

            // This is recorded before the checks below, so even a rejected tap points later icon
            // updates at this view.
            playingViewId = v.getId();

            final String tag = (String)v.getTag();
            // Tags shorter than three characters are not played.
            if(tag == null || tag.length() < 3)
                return;

            if(v.getId() != R.id.ivAudio1 && v.getId() != R.id.ivAudio0)
                return;

            rotateWordImage(AbdcMain.this);

            // Plays plainly when letter sounds are off, Letter.data was not loaded, or the word
            // has one character or fewer.
            if(!letterSoundEnabled || letterData == null || englishText.getText().toString().length() <= 1) {
                playbackCallback = null;
                audioReady = true;
                if(player != null) {
                    try {
                        player.reset();
                        player.setDataSource(tag);
                        player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    player.start();
                }
                return;
            }

            // ivAudio1 spells with type 0 samples at 1100 ms per letter; ivAudio0 uses type 1
            // samples at 700 ms.
            int type = (v.getId() == R.id.ivAudio1)? 0 : 1;
            audioReady = false;

            String currentText = englishText.getText().toString();
            PlaybackCallback callback = new PlaybackCallback() {
                @Override
                public void onPlaybackComplete() {
                    playbackCallback = null;
                    audioReady = true;
                    if(player != null) {
                        try {
                            player.reset();
                            player.setDataSource(tag);
                            player.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        player.start();
                    }
                }
            };

            int interval = (type == 0)? 1100 : 700;
            // Gives one tick per character of the shown text plus 100 ms; for example, "cat" on
            // ivAudio0 runs 3 * 700 + 100 = 2200 ms.
            letterTimer = new LetterTimer(currentText.length() * interval + 100, interval);

            playbackCallback = callback;
            // Only letters are spelled, uppercased to index the sample table; for example,
            // "ice-cream" becomes ICECREAM.
            currentText = currentText.replaceAll("[^a-zA-Z]", "");
            currentText = currentText.toUpperCase();
            int bufLength = 0;
            // Samples are appended in word order into this buffer, and bufLength ends as the total
            // number of bytes copied.
            byte[] buffer = new byte[320000];

            char[] letters = currentText.toCharArray();
            letterTimer.start();

            // Letter sounds are cut from Letter.data in groups of 26; each type has two groups,
            // the second one being used for the last letter of the word
            for(int i = 0; i < letters.length; i++) {
                char ch = letters[i];
                int idx = (i == letters.length - 1)? 1 : 0;

                // For "CAT" with type 1, C gives 2*26+2 = 54 and A gives 52, while the final T
                // uses the second group: 3*26+19 = 97. Each sample spans sampleOffsets[offset] up
                // to sampleOffsets[offset+1].
                int offset = (type * 2 + idx) * 26 + ch - 'A';
                int dataLen = ResourceTables.sampleOffsets[offset + 1] - ResourceTables.sampleOffsets[offset];
                System.arraycopy(letterData, ResourceTables.sampleOffsets[offset],
                        buffer, bufLength, dataLen);
                bufLength += dataLen;
            }

            try {
                File tmpFile = new File(MainApp.filesDir + "/TempLetter");
                // The joined clip overwrites one fixed file on each tap and is marked for deletion
                // when the VM exits.
                tmpFile.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(tmpFile);
                try {
                    fos.write(buffer, 0, bufLength);
                } finally {
                    fos.close();
                }
                // Playback is posted to the current thread's looper, together with the callback
                // that plays the word afterwards.
                AudioPlayTask playTask = new AudioPlayTask(AbdcMain.this, tmpFile, playbackCallback);
                Handler handler = new Handler();
                handler.post(playTask);
            } catch (IOException e) {
                e.printStackTrace();
                // If the letter clip cannot be written, the word clip plays straight away so
                // audioReady does not stay false.
                callback.onPlaybackComplete();
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first: "audio/../x.mp3"
     * fails, and the folder itself fails because it lacks the trailing separator. An IO error
     * counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void rotateWordImage(AbdcMain fragment) {
        boolean wordAnimate = fragment.wordAnimate;
        if(wordAnimate) {
            // A large camera distance keeps the Y-axis flip from looking distorted; the full turn
            // takes two seconds.
            fragment.wordImage.setCameraDistance(60000);
            ObjectAnimator animator = ObjectAnimator.ofFloat(fragment.wordImage, "rotationY", 0f, 360f);
            animator.setDuration(2000);
            animator.start();
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            activity.playClickSound();
            // The dialog receives the current flags, and showWord rereads them from preferences
            // for the next word.
            SettingsDialog settingsDialog = new SettingsDialog(AbdcMain.this.activity,
                    AbdcMain.this.letterSoundEnabled, AbdcMain.this.wordAnimate);

            if(settingsDialog.dialog != null && settingsDialog.dialog.getWindow() != null) {
                settingsDialog.dialog.getWindow().setContentView(settingsDialog.dialogView);
                // The dialog is 0.88 of readCount wide, for example 950 pixels for 1080.
                settingsDialog.dialog.getWindow().setLayout((int)(0.88 * MainApp.readCount),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                settingsDialog.dialog.setCancelable(false);
                settingsDialog.dialog.show();
            }
        }
    }

    public class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Read and spell open dialogs for the current word, each as wide as readCount; only
            // the level buttons change the list.
            if(v == readButton) {
                WordReviewDialog reviewDialog = new WordReviewDialog(activity, currentWord);
                if(reviewDialog.dialog != null && reviewDialog.dialog.getWindow() != null) {
                    reviewDialog.dialog.getWindow().setContentView(reviewDialog.contentView);
                    reviewDialog.dialog.getWindow().setLayout(MainApp.readCount,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    reviewDialog.dialog.setCancelable(false);
                    reviewDialog.dialog.show();
                }
            } else if(v == spellButton) {
                SpellDialog spellDialog = new SpellDialog(activity, currentWord);
                if(spellDialog.dialog != null && spellDialog.dialog.getWindow() != null) {
                    spellDialog.dialog.getWindow().setContentView(spellDialog.dialogView);
                    spellDialog.dialog.getWindow().setLayout(MainApp.readCount,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    spellDialog.dialog.setCancelable(false);
                    spellDialog.dialog.show();
                }
            } else if(v == level1Button || v == level2Button || v == level3Button) {
                activity.playClickSound();
                // The tag set in onViewCreated gives the new level code: 1, 3 or 5.
                int knowledgeLevel = (int)v.getTag();

                for(int i = 0; i < MainApp.currentBook.unitCache.size(); i++) {
                    BookInfo.UnitInfo unit = MainApp.currentBook.unitCache.get(i);
                    // The unit matching the word's unit id loses one at the old level and gains
                    // one at the new level; for example, moving from 1 to 5 lowers level1word and
                    // raises level3word. Only the first match is changed.
                    if(currentWord.readerRank == unit._id) {
                        if(currentWord.readerPage == 1)
                            unit.level1word--;
                        else if(currentWord.readerPage == 3)
                            unit.level2word--;
                        else if(currentWord.readerPage == 5)
                            unit.level3word--;

                        if(knowledgeLevel == 1)
                            unit.level1word++;
                        else if(knowledgeLevel == 3)
                            unit.level2word++;
                        else if(knowledgeLevel == 5)
                            unit.level3word++;
                        break;
                    }
                }

                // The new level is stored on the word before being sent with request 116.
                currentWord.readerPage = knowledgeLevel;
                WordUploadTask uploadTask = new WordUploadTask(activity);
                HashMap params = ViewUtils.mapOfTwoPairs("funcid", String.valueOf(116),
                        "unitid", String.valueOf(currentWord.readerRank));
                params.put("wordid", String.valueOf(currentWord.readerLayout));
                params.put("wordlevel", String.valueOf(currentWord.readerPage));
                uploadTask.addCommonParams(params);
                uploadTask.requestMode = 1;
                uploadTask.requestUrl = "https://api.example/v3/abdc/setwordlevel";
                uploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);

                // A word at level 5 leaves the list, and wordIndex steps back so the advance below
                // lands on the word that moved into its place; if it was last, the advance wraps
                // to 0.
                if(knowledgeLevel == 5) {
                    wordList.remove(wordIndex);
                    wordIndex--;
                }

                // With no words left, the screen returns to the units and shows a square popup
                // sized at 0.7 of the smaller of readCount and screenHeight; for example, 1080 and
                // 1920 give 756.
                if(wordList.size() == 0) {
                    activity.navController.navigate(R.id.id_abdcunit, null, null);

                    PopupWindow popupWindow = new PopupWindow();
                    int popMax = Math.min(MainApp.readCount, MainApp.screenHeight);
                    int popWidth = (int)(0.7 * popMax);
                    popupWindow.setHeight(popWidth);
                    popupWindow.setWidth(popWidth);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
                    popupWindow.setFocusable(true);

                    View popupContentView = View.inflate(activity, R.layout.popwindow_gifimg, null);
                    GifView gifView = popupContentView.findViewById(R.id.ivGifimg);
                    gifView.setMovieResource(R.drawable.animate_pass);
                    TextView textView = popupContentView.findViewById(R.id.tvText);
                    textView.setText("恭喜背完所有单词！");
                    popupWindow.setContentView(popupContentView);
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(),Gravity.CENTER, 0, 0);
                } else {
                    // Otherwise the next word is shown, wrapping to the first after the last.
                    if(wordIndex < wordList.size() - 1)
                        showWord(wordIndex + 1);
                    else
                        showWord(0);
                }
            }
        }
    }

    // Highlights the letters of the word one after another while they are spelled out
    public class LetterTimer extends CountDownTimer {
        /**
         * Index of the character to highlight; each spelling creates a new timer, so it starts at
         * 0 every time.
         */
        public int tickIndex = 0;

        public LetterTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Skipped while paused, leaving the last highlight in place.
            if(isPaused)
                return;

            // Setting the plain string drops the spans, so the word returns to its normal look.
            String originalText = englishText.getText().toString();
            englishText.setText(originalText);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick rebuilds the text and highlights only position tickIndex, in green at 1.2
            // times size; earlier highlights vanish because toString discards the old spans, and
            // once tickIndex passes the end nothing is highlighted.
            String originalText = englishText.getText().toString();
            SpannableString spannableString = new SpannableString(originalText);
            for(int i = 0; i < originalText.length(); i++) {
                if(i == tickIndex) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GREEN);
                    spannableString.setSpan(colorSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
                    spannableString.setSpan(sizeSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            englishText.setText(spannableString);
            tickIndex++;
        }
    }
}
