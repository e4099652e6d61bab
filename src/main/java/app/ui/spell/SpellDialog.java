/*
 * Runs a spelling exercise for one Reader item in a dialog. The word is shown as blanks, each tap
 * on a shuffled letter tile fills the first blank, and action buttons delete, clear or check the
 * entry. wordView's text is the shared answer buffer, two characters per letter, which the letter,
 * action and check handlers all read and rewrite. A single MediaPlayer plays one of two per-word
 * audio files, and listenId tells its callbacks which icon to update. A peek label reveals the
 * word for three seconds through HintTimer, and dismissing the dialog releases the player and
 * cancels the timer.
 */
package app.ui.spell;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import book.model.Reader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SpellDialog implements View.OnClickListener {

    public final Dialog dialog;                                                            // 弹框
    public final View dialogView;                                                          // 弹框中的视图
    public final Reader wordItem;                                                       // 当前词汇对象
    public final TextView wordView, spyView;                                               //当前单词显示给， 偷窗按钮
    public final HintTimer hintTimer;                                                      // 计时器
    /**
     * Holds one "_ " per letter of readerMode; Clear restores wordView to it.
     */
    public String blankWord;                                                               // 空格词
    public MainActivity mainActivity;           // 主界面
    public MediaPlayer mediaPlayer;                    // 音频播放器
    public int listenId;                            // 当前播放按钮ID



    @SuppressLint("ClickableViewAccessibility")
    public SpellDialog(Context context,  Reader item) {
        // The context must be a MainActivity, or the cast fails; its click and wrong sounds are
        // played on taps.
        mainActivity = (MainActivity) context;
        wordItem = item;
        dialogView = View.inflate(context, R.layout.dialog_abdcspell, null);
        dialog = new Dialog(context, R.style.DialogTools);

        // Releases the player and nulls it, so AudioClickListener's null check ignores any click
        // that arrives after dismissal; it also stops a pending peek reset.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (hintTimer != null)
                    hintTimer.cancel();
            }
        });

        Button btBack = dialogView.findViewById(R.id.btBack);
        final ScrollView dialogContent = dialogView.findViewById(R.id.svContent);
        btBack.setOnClickListener(this);

        // Removes itself first so it runs once after the first layout, then caps the scroll area
        // at 60% of MainApp.screenHeight; with a screen height of 2000, content 1500 pixels tall
        // is cut to 1200 and scrolls.
        dialogContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = dialogContent.getMeasuredHeight();
                int maxHeight = (int) (MainApp.screenHeight * 0.6);
                if (height > maxHeight){
                    height = maxHeight;
                    ViewGroup.LayoutParams layoutParams = dialogContent.getLayoutParams();
                    layoutParams.height = height;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    dialogContent.setLayoutParams(layoutParams);
                }
            }
        });


        mediaPlayer = new MediaPlayer();
        // listenId names the audio icon that was last started; once the source is prepared, that
        // icon is set to image level 0.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ImageView ivLoading = dialogView.findViewById(listenId);
                ivLoading.setImageLevel(0);
            }
        });
        // Restores level 1 only if the icon is still enabled and its tagged file still exists and
        // is non-empty.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ImageView ivLoading = dialogView.findViewById(listenId);
                if (ivLoading != null && ivLoading.isEnabled()) {
                    String audioPath = (String) ivLoading.getTag();
                    if (audioPath != null && audioPath.length() >= 3) {
                        File audioFile = new File(audioPath);
                        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0)
                            ivLoading.setImageLevel(1);
                    }
                }
            }
        });


        wordView = dialogView.findViewById(R.id.tvWorden);
        TextView wordCn = dialogView.findViewById(R.id.tvWordcn);
        TextView wordPhonetic = dialogView.findViewById(R.id.tvPhonetic);
        final ImageView ivAudioUS = dialogView.findViewById(R.id.ivAudio0);
        final ImageView ivAudioUK = dialogView.findViewById(R.id.ivAudio1);
        final LinearLayout llLetters = dialogView.findViewById(R.id.llLetters);

        AudioClickListener audioListener = new AudioClickListener();
        // Stays empty when readerMode is empty, leaving neither blanks nor letter tiles.
        blankWord = "";
        int wordLength = item.readerMode.length();
        if (wordLength > 0) {
            StringBuilder builder = new StringBuilder();
            ArrayList<String> wordLetters = new ArrayList<>();
            // 设空格词、选字母、打乱
            for (int i = 0; i < wordLength; i++) {
                // Each character of readerMode becomes "_ ", so letter i sits at index 2i; "cat"
                // gives "_ _ _ ". Each distinct character is collected once, case-sensitively.
                builder.append("_ ");
                String word = wordItem.readerMode.substring(i, i + 1);
                if (!wordLetters.contains(word))
                    wordLetters.add(word);
            }
            blankWord = builder.toString();
            // dailyGoal sets how many distractor letters join the word's distinct ones. For
            // "apple" (a, p, l, e) and a goal of 5, the target is 9, and since 9 < 21 five random
            // unused letters from a–z are added. With a goal of 12, the target of 16 is not below
            // 14, so every missing letter a–z is appended instead.
            int extraSize = MainApp.currentBook.dailyGoal;
            int letterCount = 26;
            int targetSize = wordLetters.size() + extraSize;
            if (targetSize < letterCount - extraSize) {
                while (wordLetters.size() < targetSize) {
                    String letter = String.valueOf((char) (97 + Math.random() * letterCount));
                    if (!wordLetters.contains(letter))
                        wordLetters.add(letter);
                }
            } else {
                for (int j = 0; j < letterCount; j++) {
                    String letter = String.valueOf((char) (97 + j));
                    if (!wordLetters.contains(letter))
                        wordLetters.add(letter);
                }
            }
            Collections.shuffle(wordLetters);

            int letterSize = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int letterMargin = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int letterDimen = letterSize + letterMargin * 2;
            int marginLRDimen = 2 * context.getResources().getDimensionPixelSize(R.dimen.App_size_dp12);
            // cellCount is how many tiles of letterDimen fit in MainApp.readCount minus both side
            // margins. rowSize then spreads the tiles evenly, so 9 tiles with a cellCount of 7
            // give 2 rows of 5 and 4 rather than 7 and 2.
            int cellCount = (MainApp.readCount - marginLRDimen) / letterDimen;
            int rowCount = (int) Math.ceil(1.0 * wordLetters.size() / cellCount);
            int rowSize = (int) Math.ceil(1.0 * wordLetters.size() / rowCount);
            LetterTouchListener letterTouchListener = new LetterTouchListener();

            int lineCount = 0;
            LinearLayout llLine = null;
            for (int k = 0; k < wordLetters.size(); k++) {
                // A new row starts at k = 0 and after every rowSize tiles, so llLine is always set
                // before the first addView.
                if (lineCount++ % rowSize == 0) {
                    llLine = new LinearLayout(context);
                    llLine.setOrientation(LinearLayout.HORIZONTAL);
                    llLine.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams llps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llps.gravity = Gravity.CENTER;
                    llLine.setLayoutParams(llps);
                    llLetters.addView(llLine);
                }

                TextView tvLetter = new TextView(context);
                tvLetter.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                lps.gravity = Gravity.CENTER;
                lps.setMargins(
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        context.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                tvLetter.setLayoutParams(lps);
                tvLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvLetter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                tvLetter.setText(wordLetters.get(k));
                tvLetter.setTextColor(context.getResources().getColor(R.color.colorLightBlack));
                tvLetter.setBackgroundResource(R.drawable.gradual_blue);
                tvLetter.setOnTouchListener(letterTouchListener);
                llLine.addView(tvLetter);
            }
        }
        wordView.setText(blankWord);
        // Each "|" in readerKey becomes an HTML line break, putting each segment on its own line.
        wordCn.setText(Html.fromHtml(wordItem.readerKey.replace("|", "<br>")));
        wordPhonetic.setText(wordItem.readerToken);

        boolean haveUSAudio = false;
        // Audio files are looked up under the current book's audio folder, using readerName for
        // the first icon and readerDate for the second. Only an existing non-empty file gets a
        // tag, a click listener and the enabled state.
        String audioUSPath = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + wordItem.readerName;
        File audioUSFile = new File(audioUSPath);
        if (audioUSFile.exists() && audioUSFile.isFile() && audioUSFile.length() > 0) {
            ivAudioUS.setTag(audioUSPath);
            haveUSAudio = true;
            ivAudioUS.setImageLevel(1);
            ivAudioUS.setOnClickListener(audioListener);
        } else {
            ivAudioUS.setImageLevel(0);
        }
        ivAudioUS.setEnabled(haveUSAudio);

        boolean haveUKAudio = false;
        String audioUKPath = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/audio/" + wordItem.readerDate;
        File audioUKFile = new File(audioUKPath);
        if (audioUKFile.exists() && audioUKFile.isFile() && audioUKFile.length() > 0) {
            ivAudioUK.setTag(audioUKPath);
            haveUKAudio = true;
            ivAudioUK.setImageLevel(1);
            ivAudioUK.setOnClickListener(audioListener);
        } else {
            ivAudioUK.setImageLevel(0);
        }
        ivAudioUK.setEnabled(haveUKAudio);

        ActionTouchListener actionTouchListener = new ActionTouchListener();
        final Button btClear = dialogView.findViewById(R.id.btClear);
        final Button btDel = dialogView.findViewById(R.id.btDel);
        final Button btOK = dialogView.findViewById(R.id.btOK);
        // ActionTouchListener switches on these labels, so changing a label here without changing
        // its case there leaves the button doing nothing.
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        btClear.setOnTouchListener(actionTouchListener);
        btDel.setOnTouchListener(actionTouchListener);
        btOK.setOnTouchListener(actionTouchListener);

        spyView = dialogView.findViewById(R.id.tvSpy);
        spyView.setOnClickListener(new RevealClickListener());

        // An interval equal to the duration means a single finish after three seconds; onTick does
        // nothing.
        hintTimer = new HintTimer(3000, 3000);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btBack)
            dialog.dismiss();
    }

    /*--- 按钮按下效果监听器 ---*/
    public class ActionTouchListener implements View.OnTouchListener {
        /**
         * Returns true so the view receives the whole gesture. Both UP and CANCEL restore the
         * background, and only UP runs the action.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;

                // Only a completed UP reaches this point, and the action is chosen by the button's
                // text.
                String strTitle = ((Button) v).getText().toString();
                switch (strTitle) {
                    case "清空":
                        mainActivity.playClickSound();
                        wordView.setText(blankWord);
                        break;
                    case "删除":
                        mainActivity.playClickSound();
                        String word = wordView.getText().toString();
                        // Delete blanks the last filled letter by replacing the pair before the
                        // first "_ ". For "a b _ _ ", pos is 4, giving "a _ _ _ ". With no blank
                        // left, "a b c d " becomes "a b c _ ". When every letter is blank, the
                        // last pair is already "_ ", so nothing changes.
                        int pos = word.indexOf("_ ");
                        if (pos >= 2)
                            word = word.substring(0, pos - 2) + "_ " + word.substring(pos);
                        else if (word.length() >= 2)
                            word = word.substring(0, word.length() - 2) + "_ ";
                        wordView.setText(word);
                        break;
                    case "确定": {
                        mainActivity.playClickSound();
                        String modeWord = wordItem.readerMode;
                        StringBuilder builder = new StringBuilder();
                        String strWord = wordView.getText().toString();
                        SpannableString showWord = new SpannableString(strWord);
                        // Compares letter i of readerMode with character 2i of the entry, ignoring
                        // case, and colours the two-character pair green or red. "cat" checked
                        // against "c a r " marks c and a green and r red, and any unfilled "_"
                        // pair counts as wrong.
                        for (int i = 0, len = modeWord.length(); i < len; i++) {
                            String modeLetter = modeWord.substring(i, i + 1);
                            String strLetter = strWord.substring(i * 2, 2 * i + 1);
                            builder.append(strLetter);
                            // 标记对错
                            if (modeLetter.toLowerCase().equals(strLetter.toLowerCase()))
                                showWord.setSpan(new ForegroundColorSpan(Color.GREEN), i * 2, 2 * i + 2, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                            else
                                showWord.setSpan(new ForegroundColorSpan(Color.RED), i * 2, 2 * i + 2, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        wordView.setText(showWord);
                        break;
                    }
                }
            }
            return true;
        }
    }

    /*--- 计时器 ---*/
    public class HintTimer extends CountDownTimer {
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            // Restores the peek prompt, which is the only text RevealClickListener reacts to.
            if (spyView == null)
                return;
            spyView.setText("点此偷看");
        }
    }

    /*--- 查看提示 ---*/
    public class RevealClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Acts only while the prompt is showing, so taps while the word is revealed are
            // ignored; cancelling and then starting restarts the full three seconds.
            if (spyView.getText().equals("点此偷看")) {
                spyView.setText(wordItem.readerMode);
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    /*--- 字母按下效果监听器 ---*/
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;

                String word = wordView.getText().toString();
                // Fills the first blank by replacing its "_" and keeping the following space, so
                // tapping a on "c _ _ " gives "c a _ ". With no blank left, the wrong sound plays
                // and the text stays unchanged.
                int pos = word.indexOf("_ ");
                if (pos > -1) {
                    mainActivity.playClickSound();
                    TextView lt = (TextView) v;
                    String letter = lt.getText().toString();
                    word = word.substring(0, pos) + letter + word.substring(pos + 1);
                    wordView.setText(word);
                }else{
                    mainActivity.playWrongSound();
                }
            }

            return true;
        }
    }


    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while audio is playing or after dismissal has released the
            // player.
            if (mediaPlayer == null || mediaPlayer.isPlaying())
                return;

            String audioPath = (String) v.getTag();
            if (audioPath == null)
                return;

            // reset returns the player to idle so a new source can be set after earlier playback.
            // prepare is synchronous, and on an IOException the stack trace is printed and nothing
            // plays.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return;
            }
            mediaPlayer.start();
            // Records this icon's id for the prepared and completion callbacks to find.
            listenId = v.getId();
        }
    }
}
