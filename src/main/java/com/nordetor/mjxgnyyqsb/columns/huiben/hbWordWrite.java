/*
 * Runs one spelling exercise for the word at BookGlobals.lastIndex. onViewCreated builds a
 * shuffled keyboard holding the word's letters plus extra letters and shows one blank slot per
 * letter. Letter keys fill the first blank, the action buttons clear, delete or submit, and every
 * key press or peek adds to hintCount, which scoreAnswer uses to cut down the letter-match ratio.
 * The inputActive flag lets scoring run once per edit, and the prev/next buttons move
 * BookGlobals.lastIndex and navigate again to reload the screen. A MediaPlayer plays the word's
 * audio, and a countdown hides a peeked word again.
 */
package com.nordetor.mjxgnyyqsb.columns.huiben;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import book.model.BookGlobals;
import book.model.Volume;
import app.consent.ImagePreviewFragment;
import app.util.ViewUtils;
import app.res.styleable.ApiUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Spelling screen for one word from BookGlobals.selectedWords, chosen by BookGlobals.lastIndex. The answer
 * is typed with on-screen letter keys and scored by letter, with a penalty for extra key presses.
 */
public class hbWordWrite extends ImagePreviewFragment {
    /**
     * Holds the same list object as BookGlobals.selectedWords, taken when the fragment is
     * constructed, so lastIndex indexes straight into it.
     */
    public final ArrayList<Volume> wordList = BookGlobals.selectedWords;
    public Volume currentVolume;
    public MediaPlayer mediaPlayer;
    public TextView answerView;
    public TextView commentView;
    public TextView scoreView;
    public PeekCountdown peekTimer;
    public LinearLayout shieldLayout;
    public ImageView shieldImage1, shieldImage2, shieldImage3, shieldImage4, shieldImage5;
    public TextView peekView;
    /**
     * Counts every accepted letter key, delete press and peek; clear resets it to zero.
     * scoreAnswer compares it with the word length to apply the penalty.
     */
    public int hintCount;
    /**
     * True means the current answer has already been scored, or nothing has been typed yet.
     * Letter, delete and clear set it false so that the next submit or navigation scores again.
     */
    public boolean inputActive;
    public Button prevButton;
    public Button nextButton;
    public ImageView audioButton;
    /**
     * One "_ " pair per letter of the word. Every slot in the answer text is two characters (a
     * letter or "_" followed by a space), and scoreAnswer and the delete logic rely on that
     * layout.
     */
    public String blankTemplate;
    public LinearLayout scoreLayout;

    /**
     * Plays the current word's audio, but only if the player is not already playing, so repeated
     * taps do not restart it.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()){
                    return;
                }
                // reset() clears the previous data source; setDataSource would fail on a player
                // that still holds one.
                mediaPlayer.reset();
                try {
                    // The cached copy is looked up as cacheDir + curBookIndex + "_" + volumeCover.
                    // An empty or missing file falls back to streaming through the proxy cache.
                    String ss=MainApp.currentBook.curBookIndex +"_"+ currentVolume.volumeCover;
                    String s=MainApp.cacheDir+ss;
                    File f=new File(s);
                    if (f.exists() && f.length() > 0) {
                        mediaPlayer.setDataSource(s);
                    } else {
                        String mediaUrl = MainApp.getProxyCache().getProxyUrl(currentVolume.volumeSubtitle + "&filename=" + currentVolume.volumeCover);
                        mediaPlayer.setDataSource(mediaUrl);
                    }
                    mediaPlayer.prepare();//准备
                } catch (IOException e) {
                    e.printStackTrace();
                    // If preparing fails, the method returns before start(), so a failed source
                    // leaves the player idle until the next tap resets it.
                    return;
                }
                mediaPlayer.start();//播放
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by identity. Each branch navigates
     * to a destination and lets that screen rebuild from the updated BookGlobals.lastIndex.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                activity.playClickSound();
                // Index 0 stays at 0, although the prev button is hidden on the first word anyway.
                if (BookGlobals.lastIndex > 0) --BookGlobals.lastIndex;
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            } else if (v == nextButton) {
                activity.playClickSound();
                // The action depends on the label set in onViewCreated: "结束" on the last word,
                // "下一个" on every other word.
                String s = nextButton.getText().toString();
                switch (s) {
                    case "结束":
                        // Scores before leaving. If the answer was already scored, inputActive is
                        // true and nothing changes.
                        scoreAnswer(hbWordWrite.this);
                        activity.navController.navigate(R.id.id_huibenwordlist, null, null);
                        break;
                    case "下一个":
                        scoreAnswer(hbWordWrite.this);
                        ++BookGlobals.lastIndex;
                        activity.navController.navigate(R.id.id_huibenwordmain, null, null);
                        break;
                }
            }
        }
    }

    /**
     * Compares the answer slots with volumeCode letter by letter, ignoring case. It colours each
     * slot green or red, turns the match ratio into a score, a comment and a number of filled
     * shields, and reveals the score and shield rows. It is skipped when inputActive is already
     * true, and setting the flag first makes it run once per edit.
     */
    public static void scoreAnswer(hbWordWrite form) {
        if (!form.inputActive) {
            form.inputActive = true;
            int rightLetterCount = 0;
            int wordLength = 0;
            String ss = form.currentVolume.volumeCode;
            String sa = form.answerView.getText().toString();
            StringBuilder sb = new StringBuilder(); //latest input word;
            SpannableString spannable = new SpannableString(sa);
            int si2;
            ForegroundColorSpan span;
            for (int i = 0; i < ss.length(); ++i) {
                ++wordLength;
                // Slot i starts at character i*2 because each slot is a letter plus a space. The
                // span covers both characters.
                si2 = i * 2;
                String si = ss.substring(i, i + 1);
                String sj = sa.substring(si2, si2 + 1);
                sb.append(sj);
                if (si.toLowerCase().equals(sj.toLowerCase())) {
                    ++rightLetterCount;
                    span = new ForegroundColorSpan(Color.GREEN);
                } else {
                    span = new ForegroundColorSpan(Color.RED);
                }
                spannable.setSpan(span, si2, si2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            form.answerView.setText(spannable);
            double r = 0;
            // r is the fraction of matching letters. For "cat" answered "c a r ", r is 2/3.
            if (wordLength > 0) r = (double) rightLetterCount / wordLength;
            double score = 0;
            // more key presses than letters in the word lower the score
            if (form.hintCount > 0) {
                // With hintCount 0 the score stays 0. Fewer presses than letters keeps r*100.
                // Otherwise the score is scaled by length/presses: "cat" fully right after 6
                // presses gives 100*3/6 = 50.0.
                if (form.hintCount < form.currentVolume.volumeCode.length()) {
                    score = (double) (r * 100);
                } else {
                    score = (double) (r * 100 * form.currentVolume.volumeCode.length()) / form.hintCount;
                }
            }
            // Shield i is shown with the _d drawable when the count from ApiUtil is at least i,
            // and with the _u drawable otherwise, across all five shields.
            int n = ApiUtil.getShieldCount(score);
            String msg = ApiUtil.getComment(score);
            String sduble = new DecimalFormat("0.0").format(score);
            String sn = String.format(Locale.CHINESE, "得分：%s", sduble);
            form.scoreView.setText(sn);
            form.commentView.setText(msg);
            if(n>=1){
                form.shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
            }else{
                form.shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if(n>=2){
                form.shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
            }else{
                form.shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if(n>=3){
                form.shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
            }else{
                form.shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if(n>=4){
                form.shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
            }else{
                form.shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if(n>=5){
                form.shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
            }else{
                form.shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
            }
            form.scoreLayout.setVisibility(View.VISIBLE);
            form.shieldLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the player and drops the reference so that the listeners, which test for null,
        // do nothing after the view is gone.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (peekTimer != null) {
            // Cancelling stops onFinish from running after the view is destroyed.
            peekTimer.cancel();;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        label = "HBWordWrite";
        return inflater.inflate(R.layout.fragment_hbwordwrite, container, false);
    }

    /**
     * A letter key shows the pressed background on down. On up it writes its text into the first
     * "_ " slot, or plays the wrong sound when every slot is filled. Cancel only restores the
     * background.
     */
    public class LetterTouchListener implements  View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.gradual_blue);
                    return true;
                }
                // Any key release marks the answer as edited, even when there is no blank slot
                // left to fill.
                inputActive = false;
                v.setBackgroundResource(R.drawable.gradual_blue);
                String ss = answerView.getText().toString();
                int si = ss.indexOf("_ ");
                if(si>-1) {
                    activity.playClickSound();
                    TextView view = (TextView) v;
                    String sc = view.getText().toString();
                    hintCount++;
                    // Only the "_" is replaced and the trailing space is kept. In "c _ _ "
                    // pressing "a" gives "c a _ ".
                    String sn = ss.substring(0, si) + sc + ss.substring(si + 1);
                    answerView.setText(sn);
                }else{
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }

    /**
     * Handles the clear, delete and submit buttons by their labels, which onViewCreated sets, so
     * those strings must stay in step.
     */
    public class ActionTouchListener implements  View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    return true;
                Button button = (Button) v;
                String s = button.getText().toString();
                switch (s) {
                    case "清空":
                        activity.playClickSound();
                        inputActive = false;
                        hintCount = 0;
                        answerView.setText(blankTemplate);
                        break;
                    case "删除":
                        activity.playClickSound();
                        inputActive = false;
                        // Deleting counts as a key press, so correcting a wrong letter still
                        // lowers the score.
                        hintCount++;
                        String ss = answerView.getText().toString();
                        int si = ss.indexOf("_ ");
                        // Blanks the filled slot just before the first blank: "c a _ " becomes "c
                        // _ _ ". With no blank left (si is -1), the last slot is blanked instead.
                        // When si is 0 every slot is already blank, and the text stays the same.
                        if (si >= 2) {
                            ss = ss.substring(0, si - 2) + "_ " + ss.substring(si);
                        } else {
                            ss = ss.substring(0, ss.length() - 2) + "_ ";
                        }
                        answerView.setText(ss);
                        break;
                    case "确定":
                        activity.playClickSound();
                        // Submitting does not advance; the score rows appear and the user moves on
                        // with prev/next.
                        scoreAnswer(hbWordWrite.this);
                        break;
                }
            }
            return true;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(BookGlobals.searchText, "绘本单词");
        // An index left over from another list size is reset to the first word before it is used
        // with get().
        if (BookGlobals.lastIndex >= wordList.size() || BookGlobals.lastIndex < 0) {
            BookGlobals.lastIndex = 0;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Image levels switch the audio icon: 0 once the source is prepared, back to 1
                // when playback completes.
                audioButton.setImageLevel(0);
            }
        });
        //when audio is ended
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // While the fragment is paused, completion leaves the icon alone.
                if(isPaused) return;
                audioButton.setImageLevel(1);
            }
        });
        ImageView imageView = rootView.findViewById(R.id.ivBack);
        imageView.setOnClickListener(new View.OnClickListener() {//返回
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenwordread, null, null);
            }
        });
        TextView textView = rootView.findViewById(R.id.tvTitle);
        answerView = rootView.findViewById(R.id.tvWorden);
        TextView wordcn = rootView.findViewById(R.id.tvWordcn);
        TextView sound = rootView.findViewById(R.id.tvPhonetic);
        audioButton = rootView.findViewById(R.id.ivAudio0);

        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        shieldLayout=rootView.findViewById(R.id.llShield);
        scoreLayout=rootView.findViewById(R.id.llScore);
        scoreView =rootView.findViewById(R.id.tvScore);
        commentView=rootView.findViewById(R.id.tvComment);
        shieldImage1=rootView.findViewById(R.id.ivShield1);
        shieldImage2=rootView.findViewById(R.id.ivShield2);
        shieldImage3=rootView.findViewById(R.id.ivShield3);
        shieldImage4=rootView.findViewById(R.id.ivShield4);
        shieldImage5=rootView.findViewById(R.id.ivShield5);


        LinearLayout llLetters = rootView.findViewById(R.id.llLetters);
        hintCount = 0;
        // Starting as true keeps navigation from scoring a word that was never typed.
        inputActive = true;
        currentVolume = wordList.get(BookGlobals.lastIndex);
        NavClickListener navClickListener = new NavClickListener();
        int wl = wordList.size();
        textView.setText(String.format(Locale.CHINESE, "单词拼写（第%d/%d个）", BookGlobals.lastIndex + 1, wl));
        if (BookGlobals.lastIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The last word turns "next" into "结束", which NavClickListener uses to return to the word
        // list.
        if (BookGlobals.lastIndex == wl - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("下一个");
        }
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        blankTemplate = "";
        int wordLen = currentVolume.volumeCode.length();
        if (wordLen > 0) {
            StringBuilder sb = new StringBuilder();
            ArrayList<String> letterList = new ArrayList<>();
            for (int i = 0; i < wordLen; ++i) {
                sb.append("_ ");
                String s = currentVolume.volumeCode.substring(i, i + 1);
                // The word's distinct letters come first, kept in their original case. The extra
                // letters are always lowercase a-z.
                if(!letterList.contains(s))letterList.add(s);
            }
            blankTemplate = sb.toString();
            // pad the word's letters with random extra letters, or use the whole alphabet
            int vc = letterList.size() + MainApp.currentBook.dailyGoal;
            // Example: "apple" has 4 distinct letters. With dailyGoal 5, vc is 9, which is below
            // 21, so 5 random distinct letters are added. Otherwise every missing letter of the
            // alphabet is added.
            if(vc<26-MainApp.currentBook.dailyGoal){
                while(letterList.size()<vc){
                    String s = String.valueOf((char) (Math.random() * 26 + 97));
                    if(!letterList.contains(s))letterList.add(s);
                }
            }else{
                for (int i=0;i<26;++i){
                    String s = String.valueOf((char) (i+ 97));
                    if(!letterList.contains(s))letterList.add(s);
                }
            }
            Collections.shuffle(letterList);
            int ib = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int wb = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int wi = getResources().getDimensionPixelSize(R.dimen.App_size_dp12);
            // wl1 is the width of one key including its two 1dp margins. wl2 is MainApp.readCount
            // minus twice the 12dp size. n is first the number of keys that fit in a row.
            int wl1 = ib + wb * 2;
            int wl2 = MainApp.readCount - wi * 2;
            int n = wl2 / wl1;
            // n becomes the number of rows, and gs spreads the keys evenly across them. With 16
            // keys and 7 per row this gives 3 rows of 6, 6 and 4 rather than 7, 7 and 2.
            n = (int) Math.ceil((double) letterList.size() / n);
            int gs = (int) Math.ceil((double) letterList.size() / n);
            LetterTouchListener touchListener = new LetterTouchListener();
            LinearLayout llGroup = null;
            for (int i = 0; i < letterList.size(); ++i) {
                // A new horizontal row starts every gs keys. Index 0 always starts one, so llGroup
                // is never null when a key is added.
                if(i%gs==0){
                    llGroup=new LinearLayout(activity);
                    LinearLayout.LayoutParams params4=  ViewUtils.configureLinearLayout(llGroup, 0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params4.gravity= Gravity.CENTER;
                    llGroup.setLayoutParams(params4);
                    llLetters.addView(llGroup);
                }
                TextView tv = new TextView(activity);
                tv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44), getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                params.gravity = Gravity.CENTER;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                tv.setText(letterList.get(i));
                tv.setTextColor(getResources().getColor(R.color.colorLightBlack));
                tv.setBackgroundResource(R.drawable.gradual_blue);
                tv.setOnTouchListener(touchListener);
                llGroup.addView(tv);
            }
        }
        answerView.setText(blankTemplate);
        // Lines in volumeOrder separated by "|" are shown as line breaks through HTML.
        wordcn.setText(Html.fromHtml(currentVolume.volumeOrder.replace("|","<br>")));
        sound.setText(currentVolume.volumeTitle);
        boolean en = false;
        // The audio button works only when the word has an audio file name. Otherwise it is
        // disabled at level 0.
        if (!TextUtils.isEmpty(currentVolume.volumeCover)) {
            audioButton.setImageLevel(1);
            en = true;
            AudioClickListener audioClickListener = new AudioClickListener();
            audioButton.setOnClickListener(audioClickListener);
        } else {
            audioButton.setImageLevel(0);
        }
        audioButton.setEnabled(en);
        // INVISIBLE rather than GONE keeps the layout steady when scoreAnswer later shows these
        // rows.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
        //bottom button
        ActionTouchListener actionTouchListener=new ActionTouchListener();
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel =rootView.findViewById(R.id.btDel);
        Button btOK=rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        btClear.setOnTouchListener(actionTouchListener);
        btDel.setOnTouchListener(actionTouchListener);
        btOK.setOnTouchListener(actionTouchListener);
        peekView=rootView.findViewById(R.id.tvSpy);
        peekView.setOnClickListener(new PeekClickListener());
        // A single 3-second period; only onFinish matters, to restore the peek prompt.
        peekTimer=new PeekCountdown(3000,3000);
    }

    public class PeekCountdown extends CountDownTimer
    {
        public PeekCountdown( long startTime, long interval )
        {
            super( startTime, interval );
        }
        @Override
        public void onFinish()
        {
            // Skipped while paused, and also when the view or the peek text view is gone.
            if(isPaused) return;
            if(getView()!=null && peekView !=null) {
                peekView.setText( "点此偷看" );
            }
        }
        @Override
        public void onTick( long millisUntilFinished )
        {
        }

    }
    public class PeekClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Peeking works only while the prompt is shown. It counts as a key press, shows the
            // answer, and restarts the 3-second timer that puts the prompt back.
            if(peekView.getText().equals("点此偷看")){
                hintCount++;
                peekView.setText(currentVolume.volumeCode);
                peekTimer.cancel();
                peekTimer.start();
            }
        }
    }
}
