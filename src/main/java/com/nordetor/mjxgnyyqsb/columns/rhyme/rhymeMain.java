/*
 * Plays one playlist entry as video, or as a picture slideshow, beside a list of time-stamped
 * sentences, and lets the user record, replay and score each sentence. onViewCreated wires the
 * views, reads preferences and the entry at BookGlobals.retries from BookGlobals.history, then
 * starts playVideo; onDataReceived with postId 81 fills the shared sentences list that
 * SentenceAdapter draws. A ProgressUpdater re-posts itself every 27 ms on the main handler, and
 * while playState is 0 it moves the selection or pauses at sentence boundaries through
 * playSentenceAt. playState is shared by every listener: 0 is normal playback, 1 is recording, 3
 * is replaying a recording, and replay also refuses 2. Recording goes RecordListener → permission
 * callback → AudioRecorder with a RecordCountdown, and a score is applied only if its id still
 * matches currentRecordId.
 */
package com.nordetor.mjxgnyyqsb.columns.rhyme;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.AutoSwitchImageView;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;
import com.nordetor.mjxgnyyqsb.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.textbook.ui.video.player.VideoSettingsDialog;
import app.feature.BookSelectDialog;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;
import book.model.BookGlobals;
import rhyme.ui.OpenFilmPlayListener;
import rhyme.ui.PlayTabListener;
import rhyme.ui.RecordSaveTask;
import rhyme.ui.RecordTabListener;

/**
 * Fragment whose fields are shared directly by its inner listeners and by the listener classes it
 * hands itself to, so most state changes here are plain field writes rather than method calls.
 */
public class rhymeMain extends ImagePreviewFragment {
    /**
     * Copied into super.label in onCreateView.
     */
    final static String label = "RhymeMain";

    /**
     * Sends a tapped row index to playSentenceAt, so every guard there applies and taps do nothing
     * while recording, replaying or while the video is still preparing.
     */
    public class SentenceClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playSentenceAt(rhymeMain.this, position);
        }
    }

    /**
     * items is the same ArrayList as the fragment's sentences, so rows added in onDataReceived
     * appear after a notify; selectedPosition is the highlighted row, with -1 meaning none.
     */
    public class SentenceAdapter extends BaseAdapter {

        public int selectedPosition = -1;
        public final ArrayList<Sentence> items;

        public SentenceAdapter(ArrayList<Sentence> listData) {
            items = listData;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Every position yields null here; callers read rows through items or the fragment's
         * sentences list instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the view holder, so every visual property below is set on both
         * branches; a recycled row would otherwise keep the highlight, indicator, visibility or
         * shields of whichever sentence it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SentenceViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video, parent, false);

                holder = new SentenceViewHolder();
                holder.scoreLayout = convertView.findViewById(R.id.llScore);
                holder.ventText = convertView.findViewById(R.id.tven);
                holder.cnText = convertView.findViewById(R.id.tvcn);
                holder.shield1 = convertView.findViewById(R.id.ivShield1);
                holder.shield2 = convertView.findViewById(R.id.ivShield2);
                holder.shield3 = convertView.findViewById(R.id.ivShield3);
                holder.shield4 = convertView.findViewById(R.id.ivShield4);
                holder.shield5 = convertView.findViewById(R.id.ivShield5);
                holder.scoreValueText = convertView.findViewById(R.id.tvScore);
                convertView.setTag(holder);
            } else {
                holder = (SentenceViewHolder) convertView.getTag();
            }
            // Resetting the background to 0 clears a highlight left by a recycled row that was the
            // selected one.
            if (selectedPosition == position) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }
            Sentence sentence = items.get(position);
            holder.ventText.setText(Html.fromHtml(sentence.text));
            Drawable drawable;
            // The indicator variant follows the sentence's selected flag, which playSentenceAt,
            // the seek handlers and video completion set and clear.
            if (sentence.selected) {
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator_d);
            } else {
                drawable = activity.getDrawable(R.drawable.ic_icon_indicator);
            }
            if (drawable != null) {
                // setCompoundDrawables draws with the bounds already on the drawable, so both
                // sides are set to the 24dp dimension first.
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.ventText.setCompoundDrawables(drawable, null, null, null);
                holder.ventText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }

            holder.cnText.setText(Html.fromHtml(sentence.translation));
            // displayType comes from showTextMode: 1 shows only the text, 2 only the translation,
            // and any other value, including the default 0, shows both.
            if (sentence.displayType == 1) {
                holder.ventText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.GONE);
            } else {
                if (sentence.displayType == 2) {
                    holder.ventText.setVisibility(View.GONE);
                } else {
                    holder.ventText.setVisibility(View.VISIBLE);
                }
                holder.cnText.setVisibility(View.VISIBLE);
            }
            // A negative score, the default -1, means not scored yet; the score layout is made
            // INVISIBLE rather than GONE, so scored and unscored rows keep the same height.
            if (sentence.score >= 0) {
                // The five shields fill as a bar: a score of 3 gives the filled drawable to
                // shields 1 to 3 and the empty one to shields 4 and 5.
                if (sentence.score >= 1) {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.score >= 2) {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.score >= 3) {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.score >= 4) {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.score >= 5) {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                // The text shown is scoreLabel, the title string stored by ScoreResultListener,
                // not the numeric score.
                String s = String.format(Locale.CHINESE, "得分：%s", sentence.scoreLabel);
                holder.scoreValueText.setText(s);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Cached child views of one row, stored in the row's tag.
         */
        public class SentenceViewHolder {
            public LinearLayout scoreLayout;
            public TextView ventText, cnText;
            public ImageView shield1, shield2, shield3, shield4, shield5;
            public TextView scoreValueText;
        }
    }

    /*main application***************************************************************************/
    public ArrayList<HashMap<String, Object>> playlist = BookGlobals.history;
    public CustomVideoView videoView;
    public AutoSwitchImageView imageSwitcher;
    public TextView progressText, endTimeText, startTimeText, introText;
    public ImageButton playButton;
    public SeekBar seekBar;
    /**
     * Kept in a field because updateProgressDisplay detaches and reattaches it around every
     * programmatic progress change.
     */
    public SeekListener seekListener;
    public TextView lyricTab, introTab;//LYRIC,INTRODUCE TabBar
    /**
     * Filled only by onDataReceived; sentenceCount mirrors its size and is the bound used by every
     * index check.
     */
    public ArrayList<Sentence> sentences;
    public ListView sentenceList;
    public SentenceAdapter sentenceAdapter;

    /*menu bottom views*************************************************************************/
    public LinearLayout pronunLayout;
    public Button followButton;//Follow(read)
    public TextView pronunText;
    public ImageView recordIcon;
    public TextView recordText;
    public ImageView playRecordIcon;
    public TextView playRecordText;
    public ImageView shieldImage1, shieldImage2, shieldImage3, shieldImage4, shieldImage5;//score
    public TextView scoreText;
    public ProgressBar scoreProgress;
    public LinearLayout shieldLayout;
    public Button addSongButton, fullScreenButton;//add, FullScreen
    /*for video**********************************************************************************/
    public String audioTempDir;
    /**
     * Non-null only while a recording window is running; every stop path cancels it and sets it
     * back to null.
     */
    public RecordCountdown countdown;
    public PlayToggleListener playToggleListener;

    /**
     * currentIndex is the selected sentence or -1; savedPosition is the video position in ms saved
     * on pause or from the result of request 11; sentenceCount is 0 until sentence data arrives.
     */
    public int currentIndex, savedPosition, sentenceCount;
    /**
     * recordDuration is the recording window in ms from showSentenceResult; onCompleteMode 1
     * restarts the video and 2 moves to the next playlist entry; mediaType 1 selects the picture
     * slideshow in playVideo.
     */
    public int recordDuration, playState, showTextMode, onCompleteMode, mediaType;
    /**
     * pendingPlay asks ProgressUpdater to pause once at the next sentence boundary; seekPending
     * holds boundary checks until playback reaches the selected sentence; trackingSeek is true
     * during a drag; pausedFlag freezes polling after an automatic pause; readAlongText means play
     * on through boundaries.
     */
    public boolean readAlongMode, pendingPlay, seekPending, trackingSeek, originalSound, pausedFlag, readAlongText;
    /**
     * One player serves two uses: replaying a recording and playing a recording in place of the
     * muted video sound; it is released in onDestroyView.
     */
    public MediaPlayer audioPlayer;
    public Handler mainHandler;
    public ProgressUpdater progressUpdater;
    public AudioRecorder evaluator;
    public LayoutInflater inflater;

    /**
     * Id of the newest recording; ScoreResultListener ignores any callback carrying another id, so
     * setting this to an empty string drops scores still in flight.
     */
    public String currentRecordId;
    /**
     * Slideshow frames that playVideo shows when mediaType is 1.
     */
    public static final int[] singingPics = {R.drawable.pic_singing_1, R.drawable.pic_singing_2,
            R.drawable.pic_singing_3, R.drawable.pic_singing_4, R.drawable.pic_singing_5,
            R.drawable.pic_singing_6, R.drawable.pic_singing_7, R.drawable.pic_singing_8};
    /**
     * While true, ProgressUpdater skips its work; it is cleared in onActivityResult for request 11
     * and at the end of onViewCreated.
     */
    public boolean recordPending;

    /**
     * Selects a sentence and seeks the video to its start time, which is held in seconds. It
     * returns quietly when there is no media player, when playState is not 0, while preparing,
     * when there are no sentences or when the index is negative. An index past the end only
     * refreshes the list. When read-along mode and originalSound are both off, the user's saved
     * recording for that sentence is played and the video is muted.
     */
    public static void playSentenceAt(rhymeMain self, int index) {
        if (self.videoView.mediaPlayer == null) {
            return;
        }
        if (self.playState != 0) {
            return;
        }
        if (self.videoView.preparing) {
            return;
        }

        if (self.sentenceCount <= 0 || index < 0) {
            return;
        }
        // For example, the next button on the last row passes sentenceCount here, and the list is
        // only redrawn.
        if (index >= self.sentenceCount) {
            self.sentenceAdapter.notifyDataSetInvalidated();
            return;
        }
        Sentence data = self.sentences.get(index);
        if (data == null) {
            return;
        }
        // pendingPlay makes ProgressUpdater pause at the next boundary unless readAlongText is
        // set, so a tapped sentence plays alone by default.
        self.pendingPlay = true;
        self.pausedFlag = false;
        if (self.readAlongMode) {
            // The record id is cleared before stopPlayback so that a score still arriving for the
            // previous sentence's recording is discarded instead of being written to this
            // sentence.
            self.currentRecordId = "";
            self.stopPlayback();
            self.showSentenceResult(data);
        }
        self.playButton.setImageResource(R.drawable.ic_pause);
        self.playButton.setTag(0);
        // Until ProgressUpdater sees the position inside this sentence, it makes no boundary
        // decision; a stale position from before the seek could otherwise jump the selection.
        self.seekPending = true;
        // Seconds to ms, truncated: a startTime of 12.3456 gives 12345.
        int startTime = (int) (data.startTime * 1000.0);
        self.videoView.seekTo(startTime);

        // The old row's selected flag is cleared before the new one is set, so this path leaves
        // only the new row with the selected indicator.
        if (self.currentIndex >= 0 && self.currentIndex < self.sentenceCount) {
            Sentence previous = self.sentences.get(self.currentIndex);
            if (previous != null) {
                if (previous.selected) {
                    previous.selected = false;
                }
            }
        }//previous
        self.currentIndex = index;// 设置选中项
        data.selected = true;
        // Puts the new row at the top of the list, with 0 px offset.
        self.sentenceList.setSelectionFromTop(index, 0);// 选中行显示在列表的顶部

        self.sentenceAdapter.selectedPosition = self.currentIndex;
        self.sentenceAdapter.notifyDataSetInvalidated();
        File audio = null;
        // A recording replaces the video sound only outside read-along mode, with originalSound
        // off, and only when the file at filePath exists and is not empty.
        if (!self.readAlongMode && !self.originalSound) {
            File file = new File(data.filePath);
            if (file.exists() && file.isFile()) {
                if (file.length() > 0) {
                    audio = file;
                }
            }
        }
        MediaPlayer mediaPlayer = self.videoView.mediaPlayer;
        if (audio != null) {
            // Volume 0 mutes the video while the recording plays alongside it; if loading the
            // recording fails, the catch restores full volume so the video is not left silent.
            mediaPlayer.setVolume(0, 0);// 静音处理
            final String path = audio.getAbsolutePath();
            // setDataSource is only valid on a player in the idle state, and audioPlayer may still
            // hold an earlier file, so it is reset first.
            self.audioPlayer.reset();
            try {
                self.audioPlayer.setDataSource(path);
                // prepare() is synchronous, so the file is loaded on the calling UI thread before
                // start().
                self.audioPlayer.prepare();
                self.audioPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.setVolume(1, 1);
            }
        } else {
            mediaPlayer.setVolume(1, 1);
        }
    }

    /**
     * The inflater is stored because SentenceAdapter.getView inflates rows with it later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        super.label = label;
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    /**
     * Taps on the record area. During recording (state 1) a tap ends the window early by
     * cancelling the countdown and stopping the recorder; playState stays 1 here and returns to 0
     * through ScoreResultListener, stopPlayback or the audio player callbacks. From state 0 it
     * asks for the microphone permission; any other state is ignored.
     */
    public class RecordListener implements View.OnClickListener {
        public final rhymeMain owner = rhymeMain.this;

        @Override
        public void onClick(View view) {
            if (rhymeMain.this.playState == 1) { //recoding
                if (rhymeMain.this.countdown != null) {
                    rhymeMain.this.countdown.cancel();
                    rhymeMain.this.countdown = null;
                }
                if (rhymeMain.this.evaluator != null) {
                    try {
                        rhymeMain.this.evaluator.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    rhymeMain.this.evaluator = null;
                }
                return;
            } else if (rhymeMain.this.playState != 0) {
                return;
            }

            // showSentenceResult is the only place that sets recordDuration and never sets it
            // below 1000, so a value under 100 means no sentence has been shown in read-along mode
            // yet.
            if (rhymeMain.this.recordDuration < 100) {
                return; // 录音时长过短
            }
            // Request code 9 is what RecordPermissionCallback checks before acting.
            rhymeMain.this.activity.requestPermissions(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        /**
         * On a grant it starts recording the current sentence; with sentences loaded but none
         * selected it shows a toast; with no sentences, or with a result for another request code,
         * nothing happens.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (rhymeMain.this.sentenceCount > 0) {
                            if (rhymeMain.this.currentIndex >= 0 && rhymeMain.this.currentIndex < rhymeMain.this.sentenceCount) {
                                Sentence sentence = rhymeMain.this.sentences.get(rhymeMain.this.currentIndex);
                                if (sentence != null) {
                                    // Setting state 1 first stops ProgressUpdater from acting, and
                                    // makes the seek bar's touch listener swallow touches, for the
                                    // whole recording.
                                    rhymeMain.this.playState = 1;
                                    rhymeMain.this.videoView.pause();
                                    rhymeMain.this.playButton.setImageResource(R.drawable.ic_bottom_play);
                                    rhymeMain.this.playButton.setTag(1);

                                    // Any replay or substituted recording is stopped, and any
                                    // earlier countdown and recorder are torn down, so only one
                                    // recording session runs at a time.
                                    if (rhymeMain.this.audioPlayer != null && rhymeMain.this.audioPlayer.isPlaying()) {
                                        rhymeMain.this.audioPlayer.stop();
                                    }
                                    if (rhymeMain.this.countdown != null) {
                                        rhymeMain.this.countdown.cancel();
                                        rhymeMain.this.countdown = null;
                                    }
                                    if (rhymeMain.this.evaluator != null) {
                                        try {
                                            rhymeMain.this.evaluator.stop();
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                        rhymeMain.this.evaluator = null;
                                    }
                                    rhymeMain.this.recordText.setText("点击停止");
                                    rhymeMain.this.recordIcon.setImageLevel(0);
                                    rhymeMain.this.playRecordText.setText("正在录音");
                                    rhymeMain.this.playRecordIcon.setImageLevel(0);
                                    rhymeMain.this.resetShieldIcons();
                                    rhymeMain.this.scoreText.setText("");
                                    // The seek bar is rescaled to the recording window, with max
                                    // recordDuration and position 0; RecordCountdown ticks then
                                    // move it.
                                    rhymeMain.this.updateProgressDisplay(rhymeMain.this.recordDuration, 0);

                                    // The base name is userId_sentenceId, the same stem that
                                    // onDataReceived uses for the sentence's filePath.
                                    String fileName = MainApp.settings.userId + "_" + sentence.sentenceId;
                                    String fullPath = rhymeMain.this.audioTempDir + fileName;

                                    rhymeMain.this.evaluator = AudioRecorder.Holder.INSTANCE;
                                    // A new id replaces currentRecordId, so score callbacks from
                                    // older recordings no longer match.
                                    rhymeMain.this.currentRecordId = ApiUtil.generateRecordId(8);

                                    // RecordSaveTask receives this listener, the full path, the
                                    // sentence and the base name when the recorder starts;
                                    // setCallback(null) is called after start.
                                    rhymeMain.this.evaluator.start(fullPath, new RecordSaveTask(RecordListener.this, fullPath, sentence, fileName));
                                    rhymeMain.this.evaluator.setCallback(null);
                                    // The countdown runs for the recording window and ticks every
                                    // 27 ms, the same period that ProgressUpdater uses.
                                    rhymeMain.this.countdown = new RecordCountdown(rhymeMain.this.recordDuration, 27);
                                    rhymeMain.this.countdown.start();
                                    return;
                                }
                            }
                            Toast.makeText(rhymeMain.this.activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(rhymeMain.this.activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Tap on the replay area. States 1 and 2 are ignored, 0 starts playing the current sentence's
     * recording, and 3 stops it.
     */
    public class ReplayRecordListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int state = rhymeMain.this.playState;
            if (state == 1) {
                return;
            }
            if (state == 2) {
                return;
            }
            if (rhymeMain.this.audioPlayer == null) {
                return;
            }
            if (rhymeMain.this.sentenceCount <= 0) {
                return;
            }
            if (state == 0) {
                if (rhymeMain.this.currentIndex < 0 || rhymeMain.this.currentIndex >= rhymeMain.this.sentenceCount) {
                    return;
                }
                Sentence sentence = rhymeMain.this.sentences.get(rhymeMain.this.currentIndex);
                // Only the file's existence is checked here; a missing recording leaves everything
                // unchanged.
                if (!new File(sentence.filePath).exists()) {
                    return;
                }
                rhymeMain.this.playButton.setImageResource(R.drawable.ic_bottom_play);
                rhymeMain.this.playButton.setTag(1);
                rhymeMain.this.videoView.pause();
                // stopPlayback sets playState to 0, so state 3 must be assigned after it and not
                // before.
                rhymeMain.this.stopPlayback();
                rhymeMain.this.playState = 3;// 正在播放录音
                rhymeMain.this.audioPlayer.reset();
                try {
                    rhymeMain.this.audioPlayer.setDataSource(sentence.filePath);
                    rhymeMain.this.audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    rhymeMain.this.playState = 0;
                    return;
                }
                rhymeMain.this.audioPlayer.start();
                rhymeMain.this.playRecordText.setText("点击停止");
                rhymeMain.this.playRecordIcon.setImageLevel(0);
            } else if (state == 3) {
                // stop() does not fire the completion listener, so the replay labels are reset
                // here by hand.
                rhymeMain.this.stopPlayback();
                rhymeMain.this.playRecordText.setText("播放录音");
                rhymeMain.this.playRecordIcon.setImageLevel(1);
            }
        }
    }

    /**
     * Driven by the play button's Integer tag, which every part of the file keeps in step with its
     * icon: -1 means play from the start, 0 means playing (a tap pauses) and 1 means paused (a tap
     * resumes).
     */
    public class PlayToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The unboxing cast needs an Integer tag; onViewCreated sets -1 before this listener
            // is attached.
            int state = (int) view.getTag();
            // Tag -1 is set initially and after video completion; with sentences the restart goes
            // through playSentenceAt(0) and all its guards, and without sentences it is a bare
            // seek to 0.
            if (state == -1) {// 从头播放
                rhymeMain.this.playButton.setImageResource(R.drawable.ic_pause);
                rhymeMain.this.playButton.setTag(0);
                if (rhymeMain.this.sentenceCount <= 0) {
                    rhymeMain.this.videoView.seekTo(0);
                } else {
                    rhymeMain.playSentenceAt(rhymeMain.this, 0);
                }
            } else if (state == 0) {//播放中 play
                rhymeMain.this.playButton.setImageResource(R.drawable.ic_bottom_play);
                rhymeMain.this.playButton.setTag(1);
                rhymeMain.this.videoView.pause();
            } else if (state == 1) {//停止中 pause
                // Clearing pausedFlag lets ProgressUpdater resume boundary checks after an
                // automatic pause at a sentence boundary.
                rhymeMain.this.pausedFlag = false;
                rhymeMain.this.playButton.setImageResource(R.drawable.ic_pause);
                rhymeMain.this.playButton.setTag(0);
                rhymeMain.this.videoView.start();
            }
        }//onClick
    }

    /**
     * Polling loop on the main handler that re-posts itself every 27 ms, including every early
     * return. It works only in playState 0 and skips ticks while paused, seeking, preparing,
     * dragging or waiting on request 11. onDestroyView removes it, and playVideo creates it only
     * when the field is null, so one loop runs per view.
     */
    public class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (rhymeMain.this.playState == 0) {
                if (rhymeMain.this.pausedFlag) {
                    rhymeMain.this.mainHandler.postDelayed(this, 27);
                    return;
                }
                if (rhymeMain.this.videoView.seeking) {
                    rhymeMain.this.mainHandler.postDelayed(this, 27);
                    return;
                }
                if (rhymeMain.this.videoView.seekPending) {
                    rhymeMain.this.mainHandler.postDelayed(this, 27);
                    return;
                }
                if (rhymeMain.this.videoView.preparing) {
                    rhymeMain.this.mainHandler.postDelayed(this, 27);
                    return;
                }
                if (rhymeMain.this.trackingSeek || rhymeMain.this.recordPending) {
                    rhymeMain.this.mainHandler.postDelayed(this, 27);
                    return;
                }
                int position = rhymeMain.this.videoView.getCurrentPosition();

                if (rhymeMain.this.sentenceCount > 0) {
                    Sentence sentence = null;
                    // After a sentence seek, this finds the first sentence whose end lies after
                    // the position, and clears seekPending only once that sentence is the selected
                    // one. With ends of 2.0 s and 4.5 s, position 3000 finds index 1.
                    if (rhymeMain.this.seekPending) {
                        int findIndex = -1;
                        for (int i = 0; i < rhymeMain.this.sentenceCount; i++) {
                            Sentence find = rhymeMain.this.sentences.get(i);
                            // An endTime under 0.001 means the sentence runs to the end of the
                            // video: endTime 4.5 gives 4500, and endTime 0 gives the video
                            // duration.
                            int end = (int) (find.endTime < 0.001 ? rhymeMain.this.videoView.duration : find.endTime * 1000.0);//收集结束点
                            if (position < end) {
                                findIndex = i;
                                break;
                            }
                        }
                        if (rhymeMain.this.currentIndex == findIndex) {
                            rhymeMain.this.seekPending = false;
                            Log.i("Video", "Pos:" + position + "Want:" + rhymeMain.this.currentIndex + "#####NOW:" + findIndex + "#######");
                        }
                    } else {
                        // 查找下一句的位置
                        int nextIndex = -1;
                        // Scans forward from the sentence after the current one, keeping the last
                        // sentence that has already started. With starts of 0, 2.0 and 4.5 s,
                        // currentIndex 0 and position 4600, it picks index 2 and passes over 1;
                        // when currentIndex is -1 the scan starts at 0.
                        for (int i = rhymeMain.this.currentIndex + 1; i < rhymeMain.this.sentenceCount; i++) {

                            Sentence find = rhymeMain.this.sentences.get(i);
                            if (position < find.startTime * 1000.0) {
                                break;
                            }
                            nextIndex = i;
                            sentence = find;
                        }

                        if (sentence != null) {
                            if (nextIndex != rhymeMain.this.currentIndex) {
                                // With pendingPlay set and readAlongText off, playback pauses once
                                // at the boundary and pausedFlag freezes polling until the user
                                // resumes. Otherwise playSentenceAt selects the new sentence and
                                // seeks back to its exact start, which sets pendingPlay again, so
                                // after a resume the next boundary pauses again.
                                if (rhymeMain.this.pendingPlay && !rhymeMain.this.readAlongText) {
                                    rhymeMain.this.pendingPlay = false;
                                    rhymeMain.this.pausedFlag = true;
                                    rhymeMain.this.playButton.setImageResource(R.drawable.ic_bottom_play);
                                    rhymeMain.this.playButton.setTag(1);
                                    rhymeMain.this.videoView.pause();
                                } else {
                                    Log.i("Video", "POS:" + position + "GO:" + nextIndex + "###################");
                                    rhymeMain.playSentenceAt(rhymeMain.this, nextIndex);
                                }
                            }

                        }
                    }
                }
                // The display is refreshed even while seekPending is set, so the time labels keep
                // moving during a seek.
                rhymeMain.this.updateProgressDisplay(rhymeMain.this.videoView.duration, position);
            }
            rhymeMain.this.mainHandler.postDelayed(this, 27);
        }
    }//ProgressUpdater

    /**
     * Handles user drags. Progress values are ms, because updateProgressDisplay sets max to the
     * duration, and programmatic updates never reach this listener because it is detached while
     * they run.
     */
    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (rhymeMain.this.videoView.mediaPlayer == null) {
                return;
            }
            if (rhymeMain.this.playState != 0) {
                return;
            }
            if (rhymeMain.this.videoView.preparing) {
                return;
            }

            // During a drag, only the time labels follow the thumb; the video seeks when the drag
            // ends.
            rhymeMain.this.updateProgressDisplay(rhymeMain.this.videoView.duration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (rhymeMain.this.videoView.mediaPlayer == null) {
                return;
            }
            if (rhymeMain.this.playState != 0) {
                return;
            }
            if (rhymeMain.this.videoView.preparing) {
                return;
            }
            // trackingSeek makes ProgressUpdater skip its ticks, so polling does not pull the
            // thumb back during the drag.
            rhymeMain.this.trackingSeek = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!rhymeMain.this.trackingSeek) {
                return;
            }
            if (rhymeMain.this.videoView.mediaPlayer == null) {
                return;
            }
            if (rhymeMain.this.playState != 0) {
                return;
            }
            if (rhymeMain.this.videoView.preparing) {
                return;
            }
            rhymeMain.this.trackingSeek = false;

            // The dropped thumb position, in ms of video time.
            int position = seekBar.getProgress();

            // Without sentences the drop is a plain seek with the button shown as playing.
            if (rhymeMain.this.sentenceCount <= 0) {
                rhymeMain.this.playButton.setImageResource(R.drawable.ic_pause);
                rhymeMain.this.playButton.setTag(0);
                rhymeMain.this.videoView.seekTo(position);
                return;
            }
            int sindex = -1;
            Sentence sentence = null;
            // Uses the same rule as ProgressUpdater: the first sentence whose end lies after the
            // position, with an end under 0.001 s treated as the video's duration.
            for (int i = 0; i < rhymeMain.this.sentenceCount; i++) {
                Sentence find = rhymeMain.this.sentences.get(i);
                int end = (int) (find.endTime < 0.001 ? rhymeMain.this.videoView.duration : find.endTime * 1000.0);//收集结束点
                if (position < end) {
                    sentence = find;
                    sindex = i;
                    break;
                }
            }

            rhymeMain.this.playButton.setImageResource(R.drawable.ic_pause);
            rhymeMain.this.playButton.setTag(0);
            rhymeMain.this.videoView.seekTo(position);

            // A position past every sentence's end, or inside the already selected sentence, seeks
            // without changing the selection.
            if (sentence == null) {
                return;
            }
            if (sindex == rhymeMain.this.currentIndex) {
                return;
            }

            // Unlike playSentenceAt, this path sets no pendingPlay and plays no substituted
            // recording; it only moves the selection and waits for the seek to land.
            rhymeMain.this.seekPending = true;
            if (rhymeMain.this.currentIndex >= 0 && rhymeMain.this.currentIndex < rhymeMain.this.sentenceCount) {
                Sentence previous = rhymeMain.this.sentences.get(rhymeMain.this.currentIndex);
                if (previous != null) {
                    if (previous.selected) {
                        previous.selected = false;
                    }
                }
            }
            rhymeMain.this.currentIndex = sindex;
            sentence.selected = true;
            rhymeMain.this.sentenceList.setSelectionFromTop(sindex, 0);
            final int setIndex = rhymeMain.this.currentIndex;
            rhymeMain.this.sentenceAdapter.selectedPosition = setIndex;
            rhymeMain.this.sentenceAdapter.notifyDataSetInvalidated();
            if (rhymeMain.this.readAlongMode) {
                rhymeMain.this.showSentenceResult(sentence);
            }
        }
    }

    /**
     * Order matters here: views are found first, then the player height is sized, the temp
     * directory made, state reset, preferences read and listeners attached, and only then is the
     * playlist entry opened and played.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        activity.setTitleText(BookGlobals.message, BookGlobals.currentPath);
        /*menu bottom ui control*************************************************************************/
        sentenceList = rootView.findViewById(R.id.lvTracklist);
        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        followButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = rootView.findViewById(R.id.tvPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        shieldImage1 = rootView.findViewById(R.id.ivShield1);
        shieldImage2 = rootView.findViewById(R.id.ivShield2);
        shieldImage3 = rootView.findViewById(R.id.ivShield3);
        shieldImage4 = rootView.findViewById(R.id.ivShield4);
        shieldImage5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        seekBar = rootView.findViewById(R.id.sbVideo);
        startTimeText = rootView.findViewById(R.id.tvStart);

        ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);

        LinearLayout recordLayout = rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordLayout = rootView.findViewById(R.id.llPlayrecord);
        videoView = rootView.findViewById(R.id.vvVideo);
        imageSwitcher = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab = rootView.findViewById(R.id.tab_tvintro);
        introText = rootView.findViewById(R.id.tv_introduce);
        addSongButton = rootView.findViewById(R.id.btAddsong);
        fullScreenButton = rootView.findViewById(R.id.btFullScreen);

        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) imageSwitcher.getLayoutParams();
        // The player height is 0.45 of MainApp.readCount; a readCount of 2000 gives 900. The same
        // params object is later applied to the video view.
        videoParams.height = (int) (MainApp.readCount * 0.45);
        imageSwitcher.setLayoutParams(videoParams);
        imageSwitcher.setMaxWidth(videoParams.width);
        imageSwitcher.setMaxHeight(videoParams.height);

        // If the recording directory cannot be created, the method returns before any player,
        // listener or playlist entry is set up.
        String dstBaseDir = MainApp.filesDir + "/book137/audiotemp/";
        audioTempDir = dstBaseDir;
        File _dir = new File(dstBaseDir);
        if (!_dir.exists()) {
            if (!_dir.mkdirs()) {
                return;
            }
        }
        // The fragment instance can outlive its view, so playback and selection state is reset
        // each time a view is created.
        currentIndex = -1;
        savedPosition = -1;
        seekPending = false;
        trackingSeek = false;
        pendingPlay = false;
        pausedFlag = false;
        audioPlayer = new MediaPlayer();
        // ReadAlongToggleListener casts this tag to boolean, so it must start as a Boolean.
        followButton.setTag(Boolean.FALSE);
        sentences = new ArrayList<>();
        sentenceCount = 0;
        /* audio player **************************************************************************/
        playButton.setTag(-1);// from scratch
        // 声音播放完毕的回调函数
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Ignored while isPaused is true. Otherwise replay or substituted sound has ended
                // and the buttons return to idle in playState 0.
                if (isPaused) {
                    return;
                }
                playState = 0;
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        });
        // 声音播放错误的回调函数
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playState = 0;
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
                audioPlayer.reset();
                return false;
            }
        });
        // The read-along panel stays hidden until ReadAlongToggleListener turns read-along mode
        // on.
        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);
        Button settingsButton = rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new SettingsClickListener(this, settingsButton));

        // Preferences are read before the listeners below, which use showTextMode, originalSound,
        // readAlongText and onCompleteMode.
        loadPreferences();
        followButton.setOnClickListener(new ReadAlongToggleListener());// follow 클릭이벤트
        recordLayout.setOnClickListener(new RecordListener());// record
        playRecordLayout.setOnClickListener(new ReplayRecordListener());// play record
        sentenceList.setOnItemClickListener(new SentenceClickListener());// 句子列表点击
        playToggleListener = new PlayToggleListener();// play toggle state
        playButton.setOnClickListener(playToggleListener);
        seekListener = new SeekListener();
        seekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true consumes the touch, so the bar cannot be dragged unless playState is 0.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 录音或播放录音时禁用触摸事件
                return rhymeMain.this.playState != 0;
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {//previous button
            @Override
            public void onClick(View view) {
                // Without sentences, previous jumps back by one twentieth of the duration: a
                // 200000 ms video at 50000 seeks to 40000.
                if (sentenceCount <= 0) {
                    int position = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(position - videoView.duration / 20);// 后退总时长的5%
                    return;
                }
                // With sentences, nothing happens on the first sentence or when none is selected.
                if (currentIndex - 1 >= 0) {
                    playSentenceAt(rhymeMain.this, currentIndex - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {//next button
            @Override
            public void onClick(View view) {
                if (sentenceCount <= 0) {
                    int position = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);//play
                    playButton.setTag(0);
                    videoView.seekTo(position + videoView.duration / 20);// 前进总时长的5%
                    return;
                }
                int next = currentIndex + 1;
                // getCount matches sentences.size() through the adapter; when no sentence is
                // selected, next is 0.
                if (next < sentenceList.getCount()) {
                    playSentenceAt(rhymeMain.this, next);
                }
            }
        });
        // seting player view*********************************************************************/
        ProgressBar viewLoading = rootView.findViewById(R.id.pbLoading);
        videoView.setProgressVisibility(viewLoading, 0);//loading
        videoView.setLayoutParams(videoParams);
        videoView.videoWidth = videoParams.width;
        videoView.videoHeight = videoParams.height;

        // On the end of the video, the progress is shown as full, the selection is cleared, the
        // slideshow stops and the tag becomes -1 so a tap restarts. onCompleteMode 1 restarts at
        // once through the play listener, and 2 opens the next playlist entry.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (isPaused) {
                    return;
                }
                // Sets the video view's own seekPending flag, one of the flags that
                // ProgressUpdater waits on.
                videoView.seekPending = true;
                int duration = videoView.duration;
                updateProgressDisplay(duration, duration);
                if (sentenceCount > 0) {
                    if (currentIndex >= 0 && currentIndex < sentenceCount) {
                        Sentence sentence = sentences.get(currentIndex);
                        if (sentence != null) {
                            if (sentence.selected) {
                                sentence.selected = false;
                                sentenceAdapter.notifyDataSetInvalidated();
                            }
                        }
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                if (mediaType == 1) {
                    imageSwitcher.stopAutoSwitch();
                }
                if (onCompleteMode == 1) {
                    playToggleListener.onClick(playButton);
                } else if (onCompleteMode == 2) {
                    int position = 0;
                    // The next entry wraps to 0 at the end: retries 4 with 5 entries gives 0, and
                    // retries 2 gives 3.
                    if (BookGlobals.retries + 1 < playlist.size()) {
                        position = BookGlobals.retries + 1;
                    }
                    HashMap<String, Object> hv = playlist.get(position);
                    if (hv == null) {
                        return;
                    }
                    int uType = ApiUtil.toIntOrDefault(String.valueOf(hv.get("UserType")), 0);
                    // A UserType of 0 or less opens BookSelectDialog and does not navigate.
                    if (uType <= 0) {
                        new BookSelectDialog(activity).show();
                    } else {
                        activity.playClickSound();
                        // retries is updated before navigating, so the new screen's onViewCreated
                        // opens this entry.
                        BookGlobals.retries = position;
                        activity.navController.navigate(R.id.id_rhymemain, null, null);
                    }
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // When videoPath is a local file it is deleted; onViewCreated plays a cached copy
                // only when it exists and is not empty, so the next load takes the FileURL branch.
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                mediaPlayer.reset();// 重置MediaPlayer
                return false;// 返回true表示自己处理了，否则触发OnCompletion事件
            }
        });

        // Bound to the main looper because ProgressUpdater and the countdown work update views.
        mainHandler = new Handler(Looper.getMainLooper());
        sentenceAdapter = new SentenceAdapter(sentences);
        sentenceList.setAdapter(sentenceAdapter);

        // With no playlist the user is sent to the rhyme home screen, and with an out-of-range
        // index to the rhyme list.
        if (playlist == null) {
            activity.navController.navigate(R.id.id_rhymehome, null, null);
        } else {
            if (BookGlobals.retries < 0 || BookGlobals.retries >= playlist.size()) {
                activity.navController.navigate(R.id.id_rhymelist, null, null);
                return;
            }
            HashMap<String, Object> hv = playlist.get(BookGlobals.retries);
            int videoID = ApiUtil.toIntOrDefault(String.valueOf(hv.get("VideoID")), 0);
            mediaType = ApiUtil.toIntOrDefault(String.valueOf(hv.get("MediaType")), 0);
            String videoName = (String) hv.get("VideoName");
            // The same value 81 that onDataReceived checks as postId is passed as the device id
            // here.
            String deviceId = String.valueOf(81);
            WordUploadTask uploadHttpTask = new WordUploadTask(activity);
            uploadHttpTask.trackVideo(deviceId, String.valueOf(videoID));

            SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
            // The key is ItemStudied followed by activity.drawerLayoutRef, and the value names the
            // rhyme; apply() writes it asynchronously.
            String key = ViewUtils.newBuilder("ItemStudied").append(activity.drawerLayoutRef).toString();
            String note = "您学习了童谣 " + videoName;
            editor.putString(key, note);
            editor.apply();


            String filename = (String) hv.get("FileName");
            if (filename != null) {
                // Only names longer than two characters are tried; the cached path is built from
                // cacheDir, curBookIndex, an underscore and the name by ViewUtils.appendIntAndTwo.
                if (filename.length() > 2) {
                    String fullPath = ViewUtils.appendIntAndTwo(new StringBuilder().append(MainApp.cacheDir),
                            MainApp.currentBook.curBookIndex, "_", filename);
                    File videoFile = new File(fullPath);
                    if (videoFile.exists() && videoFile.isFile() && videoFile.length() > 0) {
                        playVideo(fullPath);
                    } else {
                        // With no usable cached file the entry is streamed through the proxy cache
                        // from FileURL plus a filename parameter; when either value is empty
                        // playVideo is never called, so ProgressUpdater never starts.
                        String furl = (String) hv.get("FileURL");
                        String fname = (String) hv.get("FileName");
                        if (!TextUtils.isEmpty(furl) && !TextUtils.isEmpty(fname)) {
                            String sourceUrl = furl + "&filename=" + fname;
                            String proxyUrl = MainApp.getProxyCache().getProxyUrl(sourceUrl);
                            playVideo(proxyUrl);
                        }
                    }


                }
            }


            // The introduction is hidden when ads are disabled and the current book is not loaded;
            // otherwise a non-empty Script is shown as HTML with clickable links and both tabs are
            // wired up.
            if (MainApp.adsDisabled && !MainApp.currentBook.isLoaded) {
                introText.setVisibility(View.GONE);
                introTab.setVisibility(View.GONE);
            } else {
                introText.setMovementMethod(LinkMovementMethod.getInstance());// 让链接可点击
                String script = (String) hv.get("Script");
                if (!TextUtils.isEmpty(script)) {
                    introText.setText(Html.fromHtml(script));
                    introTab.setVisibility(View.VISIBLE);
                    introTab.setOnClickListener(new RecordTabListener(this));
                    lyricTab.setOnClickListener(new PlayTabListener(this));
                } else {
                    introTab.setVisibility(View.GONE);
                }
            }
            addSongButton.setVisibility(View.GONE);
            recordPending = false;
            fullScreenButton.setOnClickListener(new OpenFilmPlayListener(this, videoName));
        }
    }//onViewCreated

    /**
     * Starts playback of a path or URL. mediaType 1 shows the random slideshow over a 1×1 video
     * surface; any other value shows the video. The prepared listener refreshes the labels once
     * the real duration is known, and the first call starts the polling loop.
     */
    public final void playVideo(String videoPath) {

        if (mediaType == 1) {
            imageSwitcher.setVisibility(View.VISIBLE);
            videoView.videoWidth = 1;
            videoView.videoHeight = 1;
            imageSwitcher.setImageResIds(singingPics);
            imageSwitcher.stopWhenDone = true;
            imageSwitcher.randomOrder = true;
            imageSwitcher.startAutoSwitch();
        } else {
            imageSwitcher.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            imageSwitcher.stopAutoSwitch();
        }

        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                updateProgressDisplay(videoView.duration, 0);
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);//play
        playButton.setTag(0);
        // The duration may not be known yet at this point, and onPrepared repeats this call once
        // it is.
        updateProgressDisplay(videoView.duration, 0);
        if (progressUpdater == null) {
            progressUpdater = new ProgressUpdater();
            mainHandler.postDelayed(progressUpdater, 0);
        }

    }

    /**
     * Applies a scoring result to the selected sentence. It is dropped while isPaused is true,
     * when no sentence is selected, or when callbackId is not the current record id, so changing
     * sentences or toggling read-along mode throws away scores still in flight. _FromApi 0 stores
     * and shows the score; any other value hides the shields.
     */
    public class ScoreResultListener implements AudioScoreRequest.ScoreCallback {
        public final String callbackId;

        public ScoreResultListener(String callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onScore(int _FromApi, String scoreTitle, int scoreValue, String scoreComment) {
            if (rhymeMain.this.isPaused) {
                return;
            }
            // 根据index得到 句子数据
            if (rhymeMain.this.currentIndex < 0 || rhymeMain.this.currentIndex >= rhymeMain.this.sentenceCount) {
                return;
            }
            if (!callbackId.equals(rhymeMain.this.currentRecordId)) {
                return;
            }

            Sentence data = rhymeMain.this.sentences.get(rhymeMain.this.currentIndex);
            if (_FromApi == 0) {
                // The result is written to the sentence at currentIndex, with score driving the
                // shield count and scoreLabel and comment the text.
                data.score = scoreValue;
                data.scoreLabel = scoreTitle;
                data.comment = scoreComment;
                String scoreInfo = ViewUtils.concat3(String.format(Locale.CHINESE, "得分：%s", scoreTitle), " ", scoreComment);

                rhymeMain.this.scoreText.setText(scoreInfo);
                rhymeMain.this.scoreProgress.setVisibility(View.INVISIBLE);
                if (scoreValue >= 1) {
                    rhymeMain.this.shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    rhymeMain.this.shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (scoreValue >= 2) {
                    rhymeMain.this.shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    rhymeMain.this.shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (scoreValue >= 3) {
                    rhymeMain.this.shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    rhymeMain.this.shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (scoreValue >= 4) {
                    rhymeMain.this.shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    rhymeMain.this.shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (scoreValue >= 5) {
                    rhymeMain.this.shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    rhymeMain.this.shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                }
                rhymeMain.this.shieldLayout.setVisibility(View.VISIBLE);
            } else {
                rhymeMain.this.shieldLayout.setVisibility(View.INVISIBLE);
            }

            rhymeMain.this.recordText.setText("点击录音");
            rhymeMain.this.recordIcon.setImageLevel(1);
            // The replay label follows whether a non-empty recording file exists for this
            // sentence.
            File file = new File(data.filePath);
            if (file.exists() && file.isFile() && file.length() > 0) {
                rhymeMain.this.playRecordText.setText("播放录音");
                rhymeMain.this.playRecordIcon.setImageLevel(1);
            } else {
                rhymeMain.this.playRecordText.setText("无录音");
                rhymeMain.this.playRecordIcon.setImageLevel(0);
            }
            // Back to state 0 so playback, seek and record controls work again;
            // notifyDataSetChanged redraws the row shields.
            rhymeMain.this.playState = 0;
            rhymeMain.this.sentenceAdapter.notifyDataSetChanged();
        }
    }//class ScoreResultListener

    /**
     * Only postId 81 is handled. Each element is an array of sentence id, start in seconds, end in
     * seconds, text, phonetic, translation and scoring mode; for example [12, 1.5, 3.25, …, 1]
     * gives start 1.5, end 3.25 and scoringMode 1. Rows are appended to sentences.
     */
    @Override
    public void onDataReceived(int postId, String method, JSONArray arrayResult, String message, byte[] byteData) {
        if (postId == 81) {
            if (arrayResult != null) {
                int ac = arrayResult.length();
                for (int i = 0; i < ac; i++) {
                    JSONArray jo = arrayResult.optJSONArray(i);
                    int sentenceId = jo.optInt(0, 0);
                    double startTime = jo.optDouble(1, 0);
                    double stopTime = jo.optDouble(2, 0);
                    String text = jo.optString(3, "");
                    String phonetic = jo.optString(4, "");
                    String translation = jo.optString(5, "");
                    int mode = jo.optInt(6, 0);

                    Sentence line = new Sentence();
                    line.sentenceId = sentenceId;
                    line.text = text;
                    line.phonetic = phonetic;
                    line.translation = translation;
                    line.startTime = startTime;
                    line.endTime = stopTime;
                    line.scoringMode = mode;
                    // New rows take the current showTextMode; a later change in settings rewrites
                    // every row's displayType.
                    line.displayType = showTextMode;
                    // The recording path is the temp directory plus userId_sentenceId.wav;
                    // showSentenceResult and the replay code read it.
                    line.filePath = audioTempDir + MainApp.settings.userId + "_" + line.sentenceId + ".wav";
                    sentences.add(line);
                }
            }
            sentenceCount = sentences.size();
            // With sentences the read-along button is shown; without them the player height grows
            // to 0.67 of MainApp.readCount and the button is hidden.
            if (sentenceCount > 0) {
                sentenceAdapter.notifyDataSetChanged();
                followButton.setVisibility(View.VISIBLE);
            } else {
                FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                videoParams.height = (int) (MainApp.readCount * 0.67);
                videoView.setLayoutParams(videoParams);
                videoView.videoWidth = videoParams.width;
                videoView.videoHeight = videoParams.height;
                followButton.setVisibility(View.GONE);
            }
        }
    }//onDataReceived

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 11 returns a position in ms under the extra named result. It is used only when
        // it lies more than 100 ms inside both ends: with a 60000 ms video, 30000 is used and
        // 59950 is not.
        if (requestCode == 11) {
            recordPending = false;
            int position = 0;
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    position = bundle.getInt("result", 0);
                }
            }
            if (position > 100 && position < videoView.duration - 100) {
                // Stored so that onResume, which runs after this, seeks to the same spot.
                savedPosition = position;
                if (sentenceCount <= 0) {//if no sentence count
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(position);
                    return;
                }
                // Uses the same sentence search and selection steps as
                // SeekListener.onStopTrackingTouch.
                int sindex = -1;
                Sentence sentence = null;
                for (int i = 0; i < sentenceCount; i++) {
                    Sentence find = sentences.get(i);
                    double sentenceEnded = find.endTime;
                    int endTime = 0;
                    if (sentenceEnded < 0.001) {
                        endTime = videoView.duration;
                    } else {
                        endTime = (int) (sentenceEnded * 1000.0);//结束点 to ms
                    }
                    if (position < endTime) {
                        sentence = find;
                        sindex = i;
                        break;
                    }
                }
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(position);
                if (sentence == null) {
                    return;
                }
                if (sindex == currentIndex) {
                    return;
                }
                seekPending = true;
                if (currentIndex >= 0 && currentIndex < sentenceCount) {
                    Sentence previous = sentences.get(currentIndex);
                    if (previous != null) {//previous
                        if (previous.selected) {
                            previous.selected = false;
                        }
                    }
                }
                currentIndex = sindex;
                sentence.selected = true;
                sentenceList.setSelectionFromTop(sindex, 0);
                sentenceAdapter.selectedPosition = currentIndex;
                sentenceAdapter.notifyDataSetInvalidated();
                if (readAlongMode) {
                    showSentenceResult(sentence);
                }
            }
        }
    }//onActivityResult

    @Override
    public void onResume() {
        super.onResume();
        // A position of 0 or less is not restored.
        if (savedPosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(savedPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved before pausing, so onResume can seek back to it.
        savedPosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }

    /**
     * Tears down in order: the polling loop, which is nulled so a new view can start one, then the
     * audio player, the countdown and the recorder; last, the temp directory is cleared, so
     * recordings do not outlast the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mainHandler != null && progressUpdater != null) {
            mainHandler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
        if (evaluator != null) {//recorder
            evaluator.release();
            evaluator = null;
        }

        ApiUtil.clearDirectory(audioTempDir);
    }

    /**
     * Shows all five shields empty and makes their layout visible.
     */
    public final void resetShieldIcons() {
        shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Defaults are text mode 0, no completion action, originalSound off and readAlongText on; this
     * is called again when leaving read-along mode to restore readAlongText.
     */
    public final void loadPreferences() {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        showTextMode = sp.getInt("VideoShowTextMode", 0);
        onCompleteMode = sp.getInt("OnCompleteMode", 0);
        originalSound = sp.getBoolean("VideoOriginalSound", false);
        readAlongText = sp.getBoolean("VideoReadTextContinue", true);
    }//readPreference

    /*updateProgress****************************************************************************/
    public final void updateProgressDisplay(int duration, int position) {//updateProgress
        startTimeText.setText("0:00.000");
        seekBar.setMax(duration);
        int totalSeconds = duration / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        int milliseconds = duration % 1000;
        String durationText = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds, milliseconds);
        endTimeText.setText(durationText);
        // The listener is detached while the progress is set, so this programmatic change never
        // runs SeekListener.
        seekBar.setOnSeekBarChangeListener(null);// 设置当前播放位置
        seekBar.setProgress(position);
        seekBar.setOnSeekBarChangeListener(seekListener);

        totalSeconds = position / 1000;
        minutes = totalSeconds / 60;
        seconds = totalSeconds - minutes * 60;
        milliseconds = position % 1000;
        String positionText = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds, milliseconds);
        progressText.setText(positionText);
    }//update seekbar

    /**
     * Returns to state 0 and stops the countdown, the recorder and any playing audio, and resets
     * only the record label; the video and the replay labels are left alone. Callers clear
     * currentRecordId first when a pending score should be dropped.
     */
    public final void stopPlayback() {
        playState = 0;
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
        if (evaluator != null) {
            try {
                evaluator.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            evaluator = null;
        }

        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
    }//stopPlayback

    /**
     * Timer for one recording window; ticks move the progress bar and the finish stops the
     * recorder.
     */
    public class RecordCountdown extends CountDownTimer {
        public final int timeout;

        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            timeout = (int) millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // If playState left 1 during the window, for example through stopPlayback, the timer
            // cancels itself and releases any recorder still held.
            if (rhymeMain.this.playState != 1) {
                this.cancel();
                rhymeMain.this.countdown = null;
                if (rhymeMain.this.evaluator != null) {
                    rhymeMain.this.evaluator.release();
                    rhymeMain.this.evaluator = null;
                }
                return;
            }
            if (rhymeMain.this.activity.isFinishing()) {
                return;
            }
            if (rhymeMain.this.evaluator == null) {
                this.cancel();
                rhymeMain.this.countdown = null;
                return;
            }
            // Elapsed time is the window minus the time remaining: with a timeout of 3100 and 2000
            // left it shows 1100.
            int duration = (int) (this.timeout - millisUntilFinished);
            if (duration <= 0) {
                return;
            }
            rhymeMain.this.updateProgressDisplay(rhymeMain.this.recordDuration, duration);
        }//countdown on tick

        /**
         * When the window runs out the recorder is stopped. This is skipped when isPaused is true
         * or the activity is finishing.
         */
        @Override
        public void onFinish() {
            if (rhymeMain.this.isPaused) {
                return;
            }
            if (rhymeMain.this.activity.isFinishing()) {
                return;
            }
            // playState is not changed here, so it stays 1 after the recorder stops.
            rhymeMain.this.countdown = null;
            if (rhymeMain.this.evaluator != null) {
                try {
                    rhymeMain.this.evaluator.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                rhymeMain.this.evaluator = null;
            }
        }//on finish
    }////countdown

    /**
     * The follow button's Boolean tag holds the current mode and each tap flips it. Turning the
     * mode on drops pending scores, stops audio, shows the panel, sets readAlongText off so each
     * sentence pauses at its end, and loads the current sentence. Turning it off reloads
     * preferences and hides the panel.
     */
    public class ReadAlongToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (sentenceCount <= 0) {
                return;
            }
            // The tag is read and then negated, so the stored tag is always the mode from before
            // the tap.
            readAlongMode = (boolean) view.getTag();
            readAlongMode = !readAlongMode;
            if (readAlongMode) {
                currentRecordId = "";
                stopPlayback();
                pronunLayout.setVisibility(View.VISIBLE);
                Drawable drawable = getResources().getDrawable(R.drawable.ic_bottom_record_recover);//follow_Cancel
                followButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                followButton.setText("关闭");
                readAlongText = false;
                if (currentIndex >= 0 && currentIndex < sentenceCount) {
                    Sentence sentence = sentences.get(currentIndex);
                    showSentenceResult(sentence);
                }
            } else {
                currentRecordId = "";
                stopPlayback();
                loadPreferences();
                pronunLayout.setVisibility(View.GONE);
                Drawable drawable = getResources().getDrawable(R.drawable.ic_bottom_record);//follow
                followButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                followButton.setText("跟读");
            }
            followButton.setTag(readAlongMode);
        }//onClick
    }//ReadAlongToggleListener

    /**
     * Fills the read-along panel for one sentence and sets recordDuration to the sentence length
     * plus 100 ms, with a floor of 1000. From 2.0 to 4.5 s gives 2600; from 2.0 to 2.5 s gives
     * 600, raised to 1000; an end under 0.001 s counts to the video's end.
     */
    public final void showSentenceResult(Sentence sentence) {
        pronunText.setText(sentence.text);
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
        double rc;
        if (sentence.endTime < 0.001) {
            rc = videoView.duration - sentence.startTime * 1000.0;// 开始点到结尾 ms
        } else {
            rc = (sentence.endTime - sentence.startTime) * 1000.0;// 开始点到结束点 ms
        }
        int duration = (int) (rc + 100.0); // 加宽的时间将允许识别单词
        if (duration < 1000) {
            duration = 1000;
        }
        recordDuration = duration;
        scoreProgress.setVisibility(View.INVISIBLE);

        // scoringMode 0 means no score is given for this sentence: the shields are shown empty
        // with a fixed message.
        if (sentence.scoringMode == 0) {
            resetShieldIcons();
            scoreText.setText("本句不打分。");
        } else {
            if (sentence.score >= 0) {
                String scoreInfo = String.format(Locale.CHINESE, "得分：%s", sentence.scoreLabel);
                scoreInfo = ViewUtils.newBuilderWith(scoreInfo, " ").append(sentence.comment).toString();
                scoreText.setText(scoreInfo);
                shieldLayout.setVisibility(View.VISIBLE);
                if (sentence.score >= 1) {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.score >= 2) {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.score >= 3) {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.score >= 4) {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (sentence.score >= 5) {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                }

            } else {
                resetShieldIcons();
                scoreText.setText("");
            }
        }
        final String fileName = sentence.filePath;
        File file = new File(fileName);
        // The replay label depends on a non-empty recording file at the sentence's filePath.
        if (!file.exists() || !file.isFile() || file.length() == 0) {// No record back
            playRecordText.setText("无录音");
            playRecordIcon.setImageLevel(0);
        } else {
            playRecordText.setText("播放录音");
            playRecordIcon.setImageLevel(1);
        }
    }

    /**
     * One timed sentence. Times are in seconds, and an endTime under 0.001 means it runs to the
     * end of the video; a score of -1 means not scored, and 1 to 5 fill that many shields.
     */
    public static class Sentence {
        public String phonetic = "";
        public String comment = "";
        public int displayType = 0;
        public boolean selected = false;
        public int score = -1;
        public String scoreLabel = "";
        public String filePath = "";
        public int sentenceId = 0;
        public String text = "";
        public String translation = "";
        public double startTime = 0;
        public double endTime = 0;
        public int scoringMode = 0;
    }

    /**
     * Opens VideoSettingsDialog with the host's current settings and shows the disabled settings
     * icon while it is open; the callback restores the icon.
     */
    public static class SettingsClickListener implements View.OnClickListener {
        public final Button button;
        public final rhymeMain host;

        public SettingsClickListener(rhymeMain host, Button button) {
            this.host = host;
            this.button = button;
        }
        @Override
        public void onClick(View v) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, host.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
            new VideoSettingsDialog(
                    host.activity,
                    new SettingsCallback(this),
                    host.showTextMode,
                    host.originalSound,
                    host.readAlongText,
                    host.onCompleteMode
                    ).show();
        }

        /**
         * Writes dialog results back to the host fragment through the click listener.
         */
        public static class SettingsCallback implements VideoSettingsDialog.SettingsCallback {
            public final SettingsClickListener clickListener;

            public SettingsCallback(SettingsClickListener clickListener) {
                this.clickListener=clickListener;
            }

                @Override
                public void onSettingsChanged(int result, int showText, boolean originalSound, boolean readAlongText, int onComplete) {
                    clickListener.button.setCompoundDrawablesWithIntrinsicBounds(null, clickListener.host.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
                    // Result 0 leaves every setting unchanged; only the icon is restored.
                    if (result == 0) return;
                    boolean modifyTextMode = false;
                    clickListener.host.originalSound = originalSound;
                    clickListener.host.onCompleteMode = onComplete;
                    clickListener.host.readAlongText = readAlongText;
                    // A changed text mode is pushed to every loaded sentence's displayType and the
                    // list is redrawn; other settings take effect the next time they are read.
                    if (showText != clickListener.host.showTextMode) {
                        modifyTextMode = true;
                        clickListener.host.showTextMode = showText;
                    }
                    if (modifyTextMode) {
                        for (int i = 0; i < clickListener.host.sentenceCount; i++) {

                            clickListener.host.sentences.get(i).displayType = clickListener.host.showTextMode;
                        }
                        clickListener.host.sentenceAdapter.notifyDataSetChanged();
                    }
                }
        }
    }

}//rhymeMain
