/*
 * Plays one video or audio item of the selected unit, lists its timed sentences, and lets the user
 * record and score their own reading of each sentence. onViewCreated wires views and listeners,
 * then either requests the unit's video list (action 80) or calls loadCurrentVideo, which starts
 * playback and requests the sentence list handled as action 81 in onDataReceived. A
 * ProgressUpdater posted every 27 ms follows the playback position, moves the highlighted sentence
 * and pauses or jumps at sentence boundaries. Shared flags such as recordState, seekJumped,
 * userSeeking, pausedBySentence and fullScreenPending tell the updater when to skip a tick, and
 * the listeners set and clear them.
 */
package com.nordetor.mjxgnyyqsb.columns.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.AutoSwitchImageView;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;
import com.nordetor.mjxgnyyqsb.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.AudioRecorder;
import app.consent.AudioScoreRequest;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.textbook.ui.video.player.RecordingTask;
import app.textbook.ui.video.player.VideoSettingsDialog;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

/**
 * Fragment whose whole screen state lives in public fields; the inner listener classes read and
 * write these fields directly rather than through accessors.
 */
public class videoMain  extends ImagePreviewFragment
{
    /**
     * Its duration, preparing, seeking, seekPending, mediaPlayer and videoPath fields are read
     * directly throughout this class.
     */
    public CustomVideoView videoView;
    public AutoSwitchImageView pictureView;
    /**
     * Set from the item's MediaType in loadCurrentVideo; 1 makes playVideo run the picture
     * slideshow instead of showing the video.
     */
    public int mediaType;
    public TextView introText;
    public TextView introTab;
    public TextView lyricTab;
    public Button addSongButton;
    public Button fullScreenButton;
    /**
     * True from launching the full-screen activity until onActivityResult; it blocks a second
     * launch and makes ProgressUpdater skip its ticks meanwhile.
     */
    public boolean fullScreenPending;

    /**
     * Eight pictures cycled in random order while an audio-only item (mediaType 1) plays.
     */
    public static final int[] singingPictures =new int[]{
            R.drawable.pic_singing_1,R.drawable.pic_singing_2,
            R.drawable.pic_singing_3, R.drawable.pic_singing_4,
            R.drawable.pic_singing_5, R.drawable.pic_singing_6,
            R.drawable.pic_singing_7, R.drawable.pic_singing_8,
    };

    /**
     * Captured once from MainApp.currentBook.selectedUnit at construction, so this instance keeps
     * that unit; its StudyingIndex and m_videolist pick the item to play.
     */
    public final BookInfo.UnitInfo unitInfo;

    public videoMain(){
        unitInfo= MainApp.currentBook.selectedUnit ;
    }

    /**
     * Backs trackList and holds the same list object as sentences, so adding to sentences and
     * notifying is enough to refresh it.
     */
    public SentenceAdapter sentenceAdapter;

    /**
     * Filled from the action 81 response in response order; sentence times are seconds while the
     * player works in milliseconds, hence the multiply by 1000 at every comparison.
     */
    public ArrayList<SentenceItem> sentences ;
    /**
     * Cached size of sentences, set only in onDataReceived; zero makes previous, next, seek and
     * play work on raw time instead of sentences.
     */
    public int sentenceCount;
    /**
     * 0 shows text and translation, 1 text only, 2 translation only, as applied in
     * SentenceAdapter.getView through each item's displayMode.
     */
    public int textMode;
    /**
     * On video completion, 1 restarts playback, 2 advances to the next item of the unit, any other
     * value just stops.
     */
    public int onCompleteMode;
    /**
     * When false and not in follow-read mode, playSentence mutes the video and plays the user's
     * own recording of the sentence if one exists.
     */
    public boolean originalSound;
    /**
     * Toggled by pronunButton; shows the record panel and makes playSentence refresh it for each
     * sentence it jumps to.
     */
    public boolean followReadMode;
    /**
     * When true playback runs on across sentence boundaries; when false the first boundary after a
     * playSentence jump pauses the video.
     */
    public boolean readTextContinue;
    /**
     * Set when ProgressUpdater paused at a boundary; the updater stays idle until the play button
     * clears it.
     */
    public boolean pausedBySentence;
    /**
     * Armed by playSentence and consumed by the next sentence boundary ProgressUpdater detects.
     */
    public boolean pauseAtSentenceEnd;
    /**
     * Index of the highlighted sentence, -1 for none; every reader checks it against sentenceCount
     * before use.
     */
    public int currentIndex;
    /**
     * Recording length in ms for the shown sentence, computed in showSentence with a 1000 ms
     * floor; it stays 0 until a sentence is shown, and RecordClickListener refuses to record below
     * 100.
     */
    public int duration;

    /**
     * Position saved in onPause or taken from full screen and restored in onResume when above 0;
     * -1 means none.
     */
    public int resumePosition;
    /**
     * True while the seek bar is being dragged, which idles ProgressUpdater.
     */
    public boolean userSeeking;
    /**
     * True after a programmatic seek until ProgressUpdater sees the position inside the target
     * sentence; until then the forward boundary scan is skipped.
     */
    public boolean seekJumped;

    public LinearLayout pronunLayout;
    public Button pronunButton;
    public TextView pronunText;

    public ImageView recordIcon;
    public TextView recordText;
    public ImageView playRecordIcon;
    public TextView playRecordText ;
    public TextView scoreText;

    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;
    public ProgressBar scoreProgress;
    public TextView progressText;
    public TextView endTimeText;
    public TextView startTimeText;
    public SeekBar seekBar;
    public ListView trackList;
    public ImageButton playButton;
    public LayoutInflater inflater;
    public LinearLayout shieldLayout;


    /**
     * Limits a recording to duration and drives the progress bar while recording; null when no
     * recording is timed.
     */
    public SentenceTimer sentenceTimer;

    /**
     * Created once in playVideo and removed from the handler in onDestroyView.
     */
    public ProgressUpdater progressRunnable;
    public PlayPauseClickListener playPauseListener;
    public ProgressSeekListener seekListener;

    public int recordState;//0: idle, 1: recording, 3: playing the recording
    /**
     * Separate player for the user's recordings, not for the video; its listeners reset the record
     * panel when playback ends or fails.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Non-null only while a recording is in progress; every stop path sets it back to null.
     */
    public AudioRecorder audioRecorder;
    /**
     * Per-book folder for recordings; onDestroyView deletes it with its contents, so recordings do
     * not outlive the view.
     */
    public String audioDir;
    public Handler handler;//主线程Handler
    //key of the current recording; score results for other keys are ignored
    public String recordKey;

    /**
     * Saves the position for onResume and pauses the video, leaving the play button in its paused
     * state (tag 1).
     */
    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;

        resumePosition =videoView.getCurrentPosition();

        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);

        videoView.pause();
    }

    /**
     * Tears down what onViewCreated and playback started: the updater loop, the recording player,
     * the timer and the recorder, then deletes the recordings folder. The null checks let it run
     * even when onViewCreated returned early.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        paused = true;
        // Removing the callback ends the self-reposting ProgressUpdater loop; without it the loop
        // would keep running after the view is gone.
        if (handler!=null && progressRunnable!=null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable =null;
        }

        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer =null;
        }
        if(sentenceTimer !=null) {
            sentenceTimer.cancel();
            sentenceTimer = null;
        }
        if(audioRecorder!=null){
            audioRecorder.release();
            audioRecorder =null;
        }
        ApiUtil.deleteRecursively(audioDir);
    }

    /**
     * Keeps the inflater for SentenceAdapter rows and sets the inherited label.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        this.inflater = inflater;
        label="VideoMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    /**
     * Looks up every view, sizes the media area, prepares the recordings folder and the recording
     * player, installs all listeners, then loads the current item or requests the unit's list
     * first.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        trackList = rootView.findViewById(R.id.lvTracklist);
        shieldLayout= rootView.findViewById(R.id.llShield);
        pronunLayout= rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText=
                rootView.findViewById(R.id.tvPronunText);
        recordIcon= rootView.findViewById(R.id.ivRecord);
        recordText= rootView.findViewById(R.id.tvRecord);
        playRecordIcon= rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = rootView.findViewById(R.id.tvPlayrecord);
        scoreText= rootView.findViewById(R.id.tvScore);
        shield1= rootView.findViewById(R.id.ivShield1);
        shield2= rootView.findViewById(R.id.ivShield2);
        shield3= rootView.findViewById(R.id.ivShield3);
        shield4= rootView.findViewById(R.id.ivShield4);
        shield5= rootView.findViewById(R.id.ivShield5);
        scoreProgress= rootView.findViewById(R.id.pbGetscore);
        playButton= rootView.findViewById(R.id.ibtPalyAudio);
        progressText= rootView.findViewById(R.id.tvProgress);
        endTimeText= rootView.findViewById(R.id.tvEnd);
        seekBar = rootView.findViewById(R.id.sbVideo);
        startTimeText= rootView.findViewById(R.id.tvStart);
        ImageButton previousButton= rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton= rootView.findViewById(R.id.ibtNext);
        LinearLayout llRecord= rootView.findViewById(R.id.llRecord);
        LinearLayout llPlayrecord= rootView.findViewById(R.id.llPlayrecord);
        videoView = rootView.findViewById(R.id.vvVideo);
        pictureView = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab= rootView.findViewById(R.id.tab_tvintro);
        introText= rootView.findViewById(R.id.tv_introduce);
        addSongButton = rootView.findViewById(R.id.btAddsong) ;
        fullScreenButton=rootView.findViewById(R.id.btFullScreen);

        // The picture area gets 45% of MainApp.readCount as height; the same params object is
        // later applied to videoView, so both share this size unless action 81 returns no
        // sentences.
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)pictureView.getLayoutParams();
        params.height=(int)(MainApp.readCount *0.45);
        pictureView.setLayoutParams(params);
        pictureView.setMaxWidth(params.width);
        pictureView.setMaxHeight(params.height);

        audioDir= MainApp.filesDir+"/book"+ MainApp.currentBook.curBookIndex+"/audiotemp/";

        File file=new File(audioDir);
        // If the recordings folder cannot be created the method returns here, before any player,
        // listener or handler is set up.
        if(!file.exists()){
            if(!file.mkdirs()) return;
        }

        currentIndex = -1;
        resumePosition =-1;
        seekJumped=false;
        userSeeking=false;
        pauseAtSentenceEnd=false;
        pausedBySentence=false;
        mediaPlayer = new MediaPlayer();

        // pronunButton's tag holds the follow-read state that ReadAlongClickListener reads back
        // and flips.
        pronunButton.setTag(Boolean.FALSE);
        sentences = new ArrayList<>();
        sentenceCount=0;

        // Play button tag protocol: -1 stopped at start or end, 0 playing, 1 paused;
        // PlayPauseClickListener branches on it, so every icon change here is paired with a tag
        // change.
        playButton.setTag(-1);
        // Playback of a recording ended: the record panel goes back to idle with a recording
        // available.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer player) {
                recordState = 0;
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        });

        // On a recording playback error the panel shows no recording and the player is reset so
        // the next setDataSource starts from idle; returning false lets MediaPlayer go on to call
        // the completion listener as well.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer player, int i, int i1) {
                recordState = 0;
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
                videoMain.this.mediaPlayer.reset();
                return false;
            }
        });

        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);

        Button btSettings = rootView.findViewById(R.id.btSettings);

        btSettings.setOnClickListener(new SettingsClickListener(btSettings));

        loadPreferences();

        pronunButton.setOnClickListener(new ReadAlongClickListener());

        llRecord.setOnClickListener(new RecordClickListener());
        llPlayrecord.setOnClickListener(new PlayRecordClickListener());

        trackList.setOnItemClickListener(new ListItemClickListener());

        playPauseListener= new PlayPauseClickListener();
        playButton.setOnClickListener(playPauseListener);
        seekListener= new ProgressSeekListener();
        seekBar.setOnSeekBarChangeListener(seekListener);

        // Returning true consumes every touch while recording or playing a recording, so the bar
        // cannot be dragged then; in state 0 it returns false and the bar handles the touch.
        seekBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return recordState !=0;
            }
        });
        // Without sentences this steps back one twentieth of the duration, e.g. 3000 ms for a
        // 60000 ms video; with sentences it replays the previous one and does nothing at the
        // first.
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if(sentenceCount<=0){
                    int curPosition= videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(curPosition- videoView.duration/20);
                    return;
                }

                int sentenceIndex = currentIndex;
                if(sentenceIndex-1>=0) {
                    sentenceIndex--;
                    playSentence(videoMain.this, sentenceIndex);
                }
            }
        });

        // Without sentences this steps forward one twentieth of the duration; with sentences it
        // plays the next one and does nothing past the last row of trackList.
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if(sentenceCount<=0){
                    int curPosition= videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(curPosition+ videoView.duration/20);
                    return;
                }

                int sentenceInd = currentIndex;
                if(sentenceInd+1<trackList.getCount()) {
                    sentenceInd++;
                    playSentence(videoMain.this, sentenceInd);
                }
            }
        });

        ProgressBar pbLoading = rootView.findViewById(R.id.pbLoading);
        videoView.setProgressVisibility(pbLoading,View.VISIBLE);

        videoView.setLayoutParams(params);
        videoView.videoWidth =params.width;
        videoView.videoHeight =params.height;


        // Marks seekPending so ProgressUpdater idles, pins progress at the end, clears the row
        // highlight and sets tag -1 so the next play tap restarts from 0 or the first sentence.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.seekPending =true;
                updateProgress(videoView.duration,videoView.duration);

                if(sentenceCount >0 && currentIndex >=0 && currentIndex<sentenceCount){
                    SentenceItem sentence=sentences.get(currentIndex);
                    if(sentence!=null && sentence.selected){
                        sentence.selected =false;
                        sentenceAdapter.notifyDataSetInvalidated();
                    }
                }

                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);

                if(mediaType ==1) pictureView.stopAutoSwitch();

                // Mode 1 replays by invoking the play listener with tag -1. Mode 2 takes the next
                // index and wraps to 0 after the last: with 3 items and StudyingIndex 2, 2+1<3
                // fails so index 0 is chosen.
                if (onCompleteMode ==1) {
                    playPauseListener.onClick(playButton);
                }
                else if(onCompleteMode ==2){
                    int index=0;
                    if(unitInfo.StudyingIndex+1< unitInfo.m_videolist.size()){
                        index= unitInfo.StudyingIndex +1;
                    }

                    HashMap<String,Object> item=unitInfo.m_videolist.get(index);
                    if(item==null) return;

                    // A UserType of 0 or less, or one that does not parse, opens BookSelectDialog
                    // instead of playing the item.
                    int userType=ApiUtil.parseIntOrDefault(String.valueOf(item.get("UserType")),0);
                    if(userType<=0){
                        new BookSelectDialog(activity).show();
                        return;
                    }
                    activity.playClickSound();

                    unitInfo.StudyingIndex =index;
                    // Navigating to this same destination brings up a fresh screen, which reads
                    // the updated StudyingIndex through loadCurrentVideo.
                    activity.navController.navigate(R.id.id_videomain,null,null);
                }
            }
        });

        // Deletes the file at videoPath when it is a local file, so a cached copy that failed to
        // play is not picked up again by loadCurrentVideo; for a URL isFile is false and nothing
        // is deleted.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                File videoFile =new File(videoView.videoPath);
                if(videoFile.isFile()&& videoFile.exists()){
                    videoFile.delete();
                }
                mediaPlayer.reset();
                return false;
            }
        });

        // Timer, updater and UI work all run through this main-looper handler.
        handler = new Handler(Looper.getMainLooper());

        sentenceAdapter = new SentenceAdapter(sentences);
        trackList.setAdapter(sentenceAdapter);

        // A negative StudyingIndex, or no list (a unit with a single video), means the unit's video
        // list is not loaded yet. It is requested as action 80, and onDataReceived then loads the
        // first video.
        if (unitInfo.StudyingIndex<0 || unitInfo.m_videolist==null) {
            new WordUploadTask(activity).requestVideoList(String.valueOf(80),
                    String.valueOf(MainApp.currentBook.curBookIndex),
                    String.valueOf(unitInfo._id));
        }else{
            loadCurrentVideo();
        }
    }

    /**
     * Handles three response actions: 80 for the unit's video list, 81 for the sentences of the
     * current item and 106 for the favourite add or remove result; other actions are ignored.
     */
    @Override
    public void onDataReceived(int action, String str, JSONArray data, String status, byte[] responseData) {
        if (action==80) {
            if(data==null) return;

            // Only the first row is used, and it becomes the entry at index 0; an empty response
            // returns to the unit screen, and a null one does nothing.
            if(data.length()>0) {
                JSONArray row = data.optJSONArray(0);

                int id =row.optInt(0,0);
                String name=row.optString(1,"");
                String fileName=row.optString(2,"");
                String fileUrl=row.optString(3,"");
                int mediaType=row.optInt(4,0);
                String script=row.optString(5,"");
                int part=row.optInt(6,0);
                String subName=row.optString(7,"");
                row.optInt(8,0);
                // UserType is 102 when ads are disabled, else 101 when the book is loaded, else 1
                // while the unit has free items, else 0; the completion handler refuses items with
                // 0 or less.
                int userType=0;
                if(MainApp.adsDisabled){
                    userType=102;
                }
                else if(MainApp.currentBook.isLoaded){
                    userType=101;
                }
                else{
                    if(unitInfo.freecount>0){
                        userType=1;
                    }
                }
                HashMap<String, Object> video =new HashMap<>();
                video.put("VideoID",id);
                video.put("VideoName",name);
                video.put("SubName",subName);
                video.put("FileName",fileName);
                video.put("FileURL",fileUrl);
                video.put("MediaType",mediaType);
                video.put("UserType",userType);
                video.put("Script",script);
                video.put("Part",part);

                // An existing list is appended to rather than replaced.
                if(unitInfo.m_videolist==null) unitInfo.m_videolist=new ArrayList<>();
                unitInfo.m_videolist.add(video);
                unitInfo.StudyingIndex =0;

                loadCurrentVideo();
            }
            else{
                activity.navController.navigate(R.id.id_videounit,null,null);
            }
        }else if(action==81){
            if(data!=null) {
                // Each row holds id, start and end in seconds, text, phonetic, translation and
                // score type, with missing cells defaulting to 0 or an empty string; audioPath is
                // where this user's recording of the sentence is expected.
                for(int i = 0; i< data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);
                    int id =row.optInt(0,0);
                    double start= row.optDouble(1,0);
                    double end= row.optDouble(2,0);
                    String text=row.optString(3,"");
                    String phonetic=row.optString(4,"");
                    String translation=row.optString(5,"");
                    int type= row.optInt(6,0);

                    SentenceItem sentence = new SentenceItem();
                    sentence.sentenceId = id;
                    sentence.text = text;
                    sentence.phonetic=phonetic;
                    sentence.translation = translation;
                    sentence.startTime = start;
                    sentence.endTime = end;
                    sentence.scoreType =type;
                    sentence.displayMode=textMode;
                    sentence.audioPath=audioDir+MainApp.settings.userId+"_"+ sentence.sentenceId +".wav";

                    sentences.add(sentence);
                }
            }

            // With no sentences the follow-read button is hidden and the video grows to 67% of
            // MainApp.readCount in height, up from the 45% set in onViewCreated.
            sentenceCount=sentences.size();
            if(sentenceCount>0) {
                sentenceAdapter.notifyDataSetChanged();
                pronunButton.setVisibility(View.VISIBLE);
            }
            else {
                pronunButton.setVisibility(View.GONE);

                FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) videoView.getLayoutParams();
                params.height= (int) (MainApp.readCount *0.67);
                videoView.setLayoutParams(params);
                videoView.videoWidth =params.width;
                videoView.videoHeight =params.height;
            }
        }else if(action==106){
            String unitName;
            // _id -200 marks the favourites unit, where the button removes rather than adds; a
            // status of OK also sets MainApp.currentBook.autoPlay.
            if(unitInfo._id ==-200) unitName="取消收藏";
            else unitName="收藏";

            String info;
            if(status.equals("OK")){
                info=unitName+"成功。";
                MainApp.currentBook.autoPlay =true;
            }
            else{
                info="未能正确"+unitName+"，请稍后再试。";
            }
            Toast.makeText(activity,info,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the item at unitInfo.StudyingIndex and sets up its title, intro tab, favourite and
     * full-screen buttons. A missing list or out-of-range index returns to the unit screen
     * instead. The request sent with action 81 fills the sentence list later, through
     * onDataReceived.
     */
    public final void loadCurrentVideo(){
        if(unitInfo.m_videolist==null){
            activity.navController.navigate(R.id.id_videounit,null,null);
            return;
        }

        int index= unitInfo.StudyingIndex;
        if(index<0 || index>= unitInfo.m_videolist.size()){
            activity.navController.navigate(R.id.id_videounit,null,null);
            return;
        }
        String str;
        HashMap<String, Object> item = unitInfo.m_videolist.get(unitInfo.StudyingIndex);

        int id =ApiUtil.parseIntOrDefault(String.valueOf(item.get("VideoID")),0);
        mediaType=ApiUtil.parseIntOrDefault(String.valueOf(item.get("MediaType")),0);
        String name=(String)item.get("VideoName");
        activity.setTitleText(this.unitInfo.unitname,name);
        new WordUploadTask(activity).trackVideo(String.valueOf(81),String.valueOf(id));

        // Stores an ItemStudied entry, keyed with activity.drawerLayoutRef, naming this item in
        // the YSMJFiles preferences.
        SharedPreferences.Editor settingsEditor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        settingsEditor.putString(ViewUtils.newBuilder("ItemStudied").append(activity.drawerLayoutRef).toString(), "您学习了歌曲 "+name);
        settingsEditor.apply();

        // A FileName of 2 characters or fewer plays nothing. A non-empty cached copy built from
        // the cache directory, book index and file name is played directly; otherwise FileURL with
        // the file name added as a query parameter is played through MainApp.getProxyCache().
        str=(String)item.get("FileName");
        if(str!=null && str.length()>2){
            String fileName= ViewUtils.appendIntAndTwo(new StringBuilder().append(MainApp.cacheDir),
                    MainApp.currentBook.curBookIndex,"_",str);
            File file =new File(fileName);
            if(file.exists()&&file.isFile()&&file.length()>0){
                playVideo(fileName);
            }
            else{
                String fileUrl=(String)item.get("FileURL");
                String videoFileName =(String)item.get("FileName");
                if(!TextUtils.isEmpty(fileUrl)&&!TextUtils.isEmpty(videoFileName)) {
                    fileUrl= MainApp.getProxyCache().getProxyUrl(fileUrl+"&filename="+videoFileName);
                    playVideo(fileUrl);
                }
            }
        }

        // The intro is hidden when ads are disabled but the book is not loaded; otherwise its tab
        // appears only for a non-empty Script, which is rendered as HTML with clickable links.
        if(MainApp.adsDisabled&& MainApp.currentBook.isLoaded==false){
            introText.setVisibility(View.GONE);
            introTab.setVisibility(View.GONE);
        }
        else{
            introText.setMovementMethod(LinkMovementMethod.getInstance());
            String script = (String)item.get("Script");
            if(TextUtils.isEmpty(script)){
                introTab.setVisibility(View.GONE);
            }
            else{
                introText.setText(Html.fromHtml(script));
                introTab.setVisibility(View.VISIBLE);
                // The two tabs switch between the intro text and the sentence list and swap their
                // highlight colours.
                introTab.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        introTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        introText.setVisibility(View.VISIBLE);
                        lyricTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        trackList.setVisibility(View.GONE);
                    }
                });

                lyricTab.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        lyricTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        trackList.setVisibility(View.VISIBLE);
                        introTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        introText.setVisibility(View.GONE);
                    }
                });
            }
        }

        // In the favourites unit (_id -200) the button removes the item; elsewhere it adds it.
        boolean isFavorites=false;
        if(unitInfo._id==-200) isFavorites =true;

        Drawable drawable;
        if(isFavorites){
            addSongButton.setText("取消");
            drawable= getResources().getDrawable(R.drawable.ic_remove_word);
        }
        else{
            addSongButton.setText("收藏");
            drawable= getResources().getDrawable(R.drawable.ic_add_word);
        }
        drawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addSongButton.setCompoundDrawables(null,drawable,null,null);

        addSongButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // id is captured from this item and non-positive ids send no request; funcid 106
                // matches the action that onDataReceived reports back to the user.
                if (id <= 0) return;

                WordUploadTask task = new WordUploadTask(activity);
                HashMap requestParams = ViewUtils.mapOfTwoPairs
                        ("funcid", String.valueOf(106),
                        "videoid", String.valueOf(id));
                requestParams.put("unitid", String.valueOf(unitInfo._id));
                task.addCommonParams(requestParams);
                task.requestMode = 1;
                task.requestUrl = "https://api.example/v3/userdata/addvideo";
                task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
            }
        });

        // Reset on each load so a new item can open full screen.
        fullScreenPending =false;
        fullScreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if(fullScreenPending){
                    return;
                }
                if(TextUtils.isEmpty(videoView.videoPath)) return;

                fullScreenPending =true;
                Intent intent=new Intent(activity,FilmPlayOnActivity.class);
                intent.putExtra("title",name);
                intent.putExtra("url", videoView.videoPath);
                // The position is passed only when playback has moved past 0; the activity hands
                // its own position back as the result extra read in onActivityResult.
                if(videoView.getCurrentPosition()>0){
                    intent.putExtra("time", videoView.getCurrentPosition());
                }
                startActivityForResult(intent,11);
            }
        });
    }

    /**
     * Back from full screen: clears fullScreenPending and, for a returned position more than 100
     * ms from either end, seeks there and highlights the sentence containing it. With a 60000 ms
     * duration, 101 to 59899 is accepted; anything else leaves playback alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        fullScreenPending =false;

        int time=0;
        if(data!=null){
            Bundle bundle =data.getExtras();
            if(bundle!=null) time=bundle.getInt("result",0);
        }
        if(time>100&&time<videoView.duration -100){
            resumePosition=time;

            if(sentenceCount<=0){
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(time);
                return;
            }
            // Picks the first sentence ending after time, where an endTime below 0.001 counts as
            // running to the end of the video. With ends at 2.5 s and 5.0 s, time 3000 selects
            // index 1; past all ends none is selected and only the seek happens.
            int sel=-1;
            SentenceItem sentence,selected= null;
            for(int i = 0; i< sentenceCount; i++) {
                sentence = sentences.get(i);
                int end=sentence.endTime<0.001? videoView.duration:(int)(sentence.endTime *1000);
                if (time< end) {
                    sel=i;
                    selected= sentence;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(time);

            if(selected!=null && sel!=currentIndex){
                // Set so ProgressUpdater waits for the seek to land before scanning for
                // boundaries.
                seekJumped =true;

                if(currentIndex >=0 && currentIndex< sentenceCount){
                    SentenceItem sentence1=sentences.get(currentIndex);
                    if(sentence1!=null && sentence1.selected){
                        sentence1.selected =false;
                    }
                }

                currentIndex =sel;
                selected.selected =true;
                trackList.setSelectionFromTop(sel,0);
                sentenceAdapter.selectedIndex = currentIndex;
                sentenceAdapter.notifyDataSetInvalidated();

                if (followReadMode) {
                    showSentence(selected);
                }
            }

        }
    }

    /**
     * Seeks back to the position onPause saved and sets the button to its playing state (tag 0).
     */
    @Override
    public void onResume()
    {
        super.onResume();
        paused = true;

        if(resumePosition >0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(resumePosition);
        }
    }

    /**
     * Jumps to sentence pos from the list, the buttons and ProgressUpdater. It does nothing
     * without a video player, while recording or playing a recording, or while the video prepares.
     * It arms pauseAtSentenceEnd, seeks to the start, moves the highlight and picks whether the
     * user's recording replaces the video's sound.
     */
    public static void playSentence(videoMain main, int pos){
        if(main.videoView.mediaPlayer ==null||main.recordState !=0||main.videoView.preparing) return;

        if(main.sentenceCount<=0||pos<0) return;

        // An index past the end only redraws the list.
        if(pos>= main.sentenceCount){
            main.sentenceAdapter.notifyDataSetInvalidated();
            return;
        }

        final SentenceItem sentence= main.sentences.get(pos);
        if(sentence==null) return;

        main.pauseAtSentenceEnd =true;
        main.pausedBySentence=false;

        // In follow-read mode a running recording is dropped first; blanking recordKey makes any
        // score still pending for it be ignored.
        if(main.followReadMode){
            main.recordKey="";
            main.stopRecording();
            main.showSentence(sentence);
        }

        main.playButton.setImageResource(R.drawable.ic_pause);
        main.playButton.setTag(0);

        // seekJumped is set before the seek so the updater does not read the old position as a
        // boundary.
        main.seekJumped =true;
        main.videoView.seekTo((int)(sentence.startTime *1000));
        if(main.currentIndex >=0 && main.currentIndex< main.sentenceCount){
            SentenceItem sentence1=main.sentences.get(main.currentIndex);
            if(sentence1!=null && sentence1.selected){
                sentence1.selected =false;
            }
        }
        main.currentIndex =pos;
        sentence.selected =true;
        main.trackList.setSelectionFromTop(pos,0);
        main.sentenceAdapter.selectedIndex = main.currentIndex;
        main.sentenceAdapter.notifyDataSetInvalidated();

        File audioFile = null;
        // The user's recording replaces the soundtrack only outside follow-read mode, with
        // originalSound off and a non-empty file; the video is muted and the recording plays from
        // its start. On a load failure, or with no recording, video volume goes back to full.
        if(!main.followReadMode&&!main.originalSound) {
            File candidate = new File(sentence.audioPath);
            if (candidate.exists() && candidate.isFile()&&candidate.length()>0) {
                audioFile = candidate;
            }
        }


        MediaPlayer videoPlayer= main.videoView.mediaPlayer;

        if(audioFile!=null) {
            videoPlayer.setVolume(0.0F, 0.0F);

            String audioPath=audioFile.getAbsolutePath();
            main.mediaPlayer.reset();
            try {
                main.mediaPlayer.setDataSource(audioPath);
                main.mediaPlayer.prepare();
                main.mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                videoPlayer.setVolume(1.0F,1.0F);
            }
        }
        else{
            videoPlayer.setVolume(1.0F,1.0F);
        }
    }

    /**
     * Starts playback of a local path or URL; for mediaType 1 the video area shrinks to 1x1 and
     * the picture slideshow runs instead. The ProgressUpdater loop starts on the first call only,
     * and later calls reuse it.
     */
    public final void playVideo(String videoPath){
        if(mediaType ==1){
            pictureView.setVisibility(View.VISIBLE);
            videoView.videoWidth =1;
            videoView.videoHeight =1;
            pictureView.setImageResIds(singingPictures);
            pictureView.stopWhenDone=true;
            pictureView.randomOrder=true;
            pictureView.startAutoSwitch();
        }
        else{
            pictureView.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            pictureView.stopAutoSwitch();
        }

        // Once prepared, the progress bar is refreshed with the real duration.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                updateProgress(videoView.duration,0);
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();

        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        // This first update uses whatever duration videoView holds before preparing completes.
        updateProgress(videoView.duration,0);

        if(progressRunnable ==null){
            progressRunnable =new ProgressUpdater();
            handler.postDelayed(progressRunnable,0);
        }
    }

    /**
     * Runs every 27 ms for the lifetime of the view. It keeps rescheduling itself but does no work
     * while recording, paused at a sentence, seeking, preparing, dragging or in full screen, since
     * the position is not settled then.
     */
    public class ProgressUpdater implements Runnable
    {
        @Override
        public void run()
        {
            if (recordState !=0||pausedBySentence||videoView.seeking||videoView.seekPending||
                    videoView.preparing||userSeeking||fullScreenPending) {
                handler.postDelayed(this, 27);
                return;
            }

            int position= videoView.getCurrentPosition();

            if(sentenceCount>0)
            {
                int newIndex;
                // After a jump it only waits: it finds the sentence holding the position and
                // clears seekJumped once that matches currentIndex, so the forward scan never acts
                // on a stale pre-seek position.
                if(seekJumped){
                    newIndex=-1;
                    for(int i=0;i< sentenceCount;i++)
                    {
                        SentenceItem sentence= sentences.get(i);
                        int end=sentence.endTime<0.001? videoView.duration:(int)(sentence.endTime *1000);
                        if(position<end){
                            newIndex=i;
                            break;
                        }
                    }

                    if(currentIndex ==newIndex){
                        seekJumped =false;
                        Log.i("Video","Pos:"+position+"Want:"+currentIndex+"#####NOW:"+newIndex+"#######");
                    }
                }
                else {
                    // Finds the last sentence after currentIndex whose start has been passed. With
                    // currentIndex 1, starts at 0, 2, 4 and 6 s and position 4500, index 2
                    // qualifies and index 3 stops the scan. If pauseAtSentenceEnd is armed and
                    // readTextContinue is off the video pauses there; otherwise playSentence moves
                    // on to it.
                    SentenceItem sentence =null;
                    newIndex =-1;
                    for(int i = currentIndex +1; i< sentenceCount; i++){
                        SentenceItem item= sentences.get(i);
                        if(position< item.startTime*1000){
                            break;
                        }
                        sentence=item;
                        newIndex=i;
                    }
                    if(sentence!=null && newIndex!= currentIndex){
                        if(pauseAtSentenceEnd && !readTextContinue){
                            pauseAtSentenceEnd =false;
                            pausedBySentence=true;

                            playButton.setImageResource(R.drawable.ic_bottom_play);
                            playButton.setTag(1);
                            videoView.pause();
                        }
                        else {
                            Log.i("Video","POS:"+position+"GO:"+newIndex+"###################");
                            playSentence(videoMain.this, newIndex);
                        }
                    }
                }
            }

            updateProgress(videoView.duration,position);

            handler.postDelayed(this, 27);
        }
    }


    /**
     * Reads four playback settings from the YSMJFiles preferences; defaults are text mode 0, no
     * completion action, original sound off and continuous reading on. Follow-read mode calls it
     * again on exit to restore readTextContinue.
     */
    public final void loadPreferences(){
        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);

        textMode =settings.getInt("VideoShowTextMode", 0);

        onCompleteMode=settings.getInt("OnCompleteMode", 0);

        originalSound =settings.getBoolean("VideoOriginalSound",false);

        readTextContinue =settings.getBoolean("VideoReadTextContinue",true);
    }

    /**
     * A tapped row plays that sentence through playSentence.
     */
    public class ListItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
        {
            playSentence(videoMain.this, position);
        }
    }

    /**
     * Toggles follow-read mode, keeping the state in pronunButton's tag, and does nothing without
     * sentences. Turning it on drops any recording, shows the record panel, forces
     * readTextContinue off so playback stops after each sentence, and shows the current sentence.
     * Turning it off drops any recording and reloads preferences.
     */
    public class ReadAlongClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            if(sentenceCount<=0) return;

            followReadMode=(Boolean)view.getTag();
            followReadMode=!followReadMode;

            if(followReadMode){

                recordKey="";
                stopRecording();

                pronunLayout.setVisibility(View.VISIBLE);

                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.ic_bottom_record_recover),null, null);
                pronunButton.setText("关闭");
                readTextContinue =false;

                if(currentIndex >=0 && currentIndex< sentenceCount){
                    SentenceItem sentence = sentences.get(currentIndex);
                    showSentence(sentence);
                }
            }
            else{
                recordKey="";
                stopRecording();
                loadPreferences();

                pronunLayout.setVisibility(View.GONE);

                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.ic_bottom_record),null, null);
                pronunButton.setText("跟读");
            }
            pronunButton.setTag(followReadMode);
        }
    }

    /**
     * Fills the record panel for a sentence: text, recording length, stored score and whether a
     * recording exists. Length is end minus start plus 100 ms, or video duration minus start plus
     * 100 ms when endTime is below 0.001, at least 1000 ms; 1.0 s to 3.5 s gives 2600 ms.
     */
    public final void showSentence(final SentenceItem sentence){
        pronunText.setText(sentence.text);
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);

        int last=(int)((sentence.endTime<0.001? videoView.duration -sentence.startTime *1000:(sentence.endTime - sentence.startTime)*1000)+100.0);
        if(last<1000) last=1000;
        duration = last;

        scoreProgress.setVisibility(View.INVISIBLE);
        // scoreType 0 means the sentence is never scored; a score of 0 or more fills that many
        // shields up to 5; -1 means not yet scored and clears the label.
        if(sentence.scoreType ==0){
            resetShields();
            scoreText.setText("本句不打分。");
        }
        else if(sentence.score >=0){
            String str=ViewUtils.newBuilderWith(String.format(Locale.CHINESE,"得分：%s",sentence.scoreDisplay),
                    " ").append(sentence.scoreRemark).toString();
            scoreText.setText(str);
            shieldLayout.setVisibility(View.VISIBLE);

            if(sentence.score >=1)
                shield1.setImageResource(R.drawable.ic_shield_full_d);
            else
                shield1.setImageResource(R.drawable.ic_shield_full_u);

            if(sentence.score >=2)
                shield2.setImageResource(R.drawable.ic_shield_full_d);
            else
                shield2.setImageResource(R.drawable.ic_shield_full_u);

            if(sentence.score >=3)
                shield3.setImageResource(R.drawable.ic_shield_full_d);
            else
                shield3.setImageResource(R.drawable.ic_shield_full_u);

            if(sentence.score >=4)
                shield4.setImageResource(R.drawable.ic_shield_full_d);
            else
                shield4.setImageResource(R.drawable.ic_shield_full_u);

            if(sentence.score >=5)
                shield5.setImageResource(R.drawable.ic_shield_full_d);
            else
                shield5.setImageResource(R.drawable.ic_shield_full_u);
        }
        else{
            resetShields();
            scoreText.setText("");
        }

        File audioFile=new File(sentence.audioPath);
        if(audioFile.exists()&&audioFile.isFile()&&audioFile.length()>0){
            playRecordText.setText("播放录音");
            playRecordIcon.setImageLevel(1);
        }
        else{
            playRecordText.setText("无录音");
            playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * Returns to idle from recording or from playing a recording: state 0, timer cancelled,
     * recorder stopped, recording player stopped and the record button reset. An
     * IllegalStateException from stop is logged and ignored. Callers that want a pending score
     * dropped blank recordKey first.
     */
    public final void stopRecording(){
        recordState =0;
        if(sentenceTimer !=null){
            sentenceTimer.cancel();
            sentenceTimer = null;
        }
        if(audioRecorder!=null){
            try
            {
                audioRecorder.stop();
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
            }
            audioRecorder =null;
        }

        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }

        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
    }

    /**
     * A tap while recording stops the timer and recorder, and recordState stays 1 until
     * ScoreCallback or stopRecording resets it. From idle it asks for microphone permission with
     * request code 9, and the callback starts the recording. Taps while a recording plays (state
     * 3) do nothing.
     */
    public class RecordClickListener implements View.OnClickListener
    {
        public final videoMain host = videoMain.this;

        @Override
        public void onClick(View view) {
            if(recordState ==1){
                if(sentenceTimer !=null){
                    sentenceTimer.cancel();
                    sentenceTimer = null;
                }
                if(audioRecorder!=null){
                    try
                    {
                        audioRecorder.stop();
                    }
                    catch(IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                    audioRecorder =null;
                }
            }
            else if(recordState ==0) {

                // duration below 100 means no sentence has been shown in the panel yet.
                if(duration<100) return;
                activity.requestPermissions(9,new RecordPermissionCallback(),
                        "android.permission.RECORD_AUDIO");
            }
        }

        /**
         * Once permission is granted, records the current sentence: pauses the video and any
         * recording playback, discards an older timer or recorder, resets the panel and progress
         * bar to the sentence length, then starts the shared AudioRecorder with a RecordingTask
         * and a SentenceTimer that ends it after duration.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback
        {
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(sentenceCount<=0) return;

                    SentenceItem sentence = null;
                    if(currentIndex >=0 && currentIndex < sentenceCount){
                        sentence = sentences.get(currentIndex);
                    }
                    if(sentence==null){
                        Toast.makeText(activity,"请点击选择跟读的句子。",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    recordState =1;

                    videoView.pause();

                    playButton.setImageResource(R.drawable.ic_bottom_play);
                    playButton.setTag(1);

                    if(mediaPlayer!=null&&mediaPlayer.isPlaying())
                        mediaPlayer.stop();

                    if(sentenceTimer !=null){
                        sentenceTimer.cancel();
                        sentenceTimer = null;
                    }
                    if(audioRecorder!=null){
                        try
                        {
                            audioRecorder.stop();
                        }
                        catch(IllegalStateException e)
                        {
                            e.printStackTrace();
                        }
                        audioRecorder =null;
                    }

                    recordText.setText("点击停止");
                    recordIcon.setImageLevel(0);
                    playRecordText.setText("正在录音");
                    playRecordIcon.setImageLevel(0);
                    resetShields();
                    scoreText.setText("");
                    updateProgress(duration,0);

                    // Same userId_sentenceId stem that sentence.audioPath uses with a .wav suffix.
                    String voiceName = MainApp.settings.userId+"_"+ sentence.sentenceId;
                    String voicePath = audioDir+voiceName;

                    audioRecorder = AudioRecorder.Holder.INSTANCE;
                    // A new 8-character key per take, so a score still pending for an earlier take
                    // no longer matches.
                    recordKey= ApiUtil.randomKey(8);
                    audioRecorder.start(voicePath,
                            new RecordingTask(RecordClickListener.this,voicePath,sentence,
                                    voiceName));
                    audioRecorder.setCallback(null);

                    sentenceTimer =new SentenceTimer(duration,27);
                    sentenceTimer.start();
                }
            }
        }
    }

    /**
     * Applies a score to the current sentence. Result 0 stores starCount, display text and remark
     * and fills that many shields up to 5; other results hide the shields. The panel then returns
     * to idle, recordState becomes 0 and the row redraws its score. Results arriving with
     * currentIndex out of range leave recordState unchanged.
     */
    public class ScoreCallback implements AudioScoreRequest.ScoreCallback
    {
        public final String expectedKey;

        public ScoreCallback(String expectedKey) {
            this.expectedKey = expectedKey;
        }

        @Override
        public void onScore(int result, String displayScore, int starCount, String message) {
            if(currentIndex <0 ||currentIndex >= sentenceCount) return;

            if(!expectedKey.equals(recordKey)) return;
            SentenceItem sentence = sentences.get(currentIndex);

            if(result==0){
                sentence.score = starCount;
                sentence.scoreDisplay = displayScore;
                sentence.scoreRemark = message;

                String str= ViewUtils.concat3(String.format(Locale.CHINESE,
                        "得分：%s",displayScore), " ", message);
                scoreText.setText(str);
                scoreProgress.setVisibility(View.INVISIBLE);

                if(starCount >=1)
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shield1.setImageResource(R.drawable.ic_shield_full_u);

                if(starCount >=2)
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shield2.setImageResource(R.drawable.ic_shield_full_u);

                if(starCount >=3)
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shield3.setImageResource(R.drawable.ic_shield_full_u);

                if(starCount >=4)
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shield4.setImageResource(R.drawable.ic_shield_full_u);

                if(starCount >=5)
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                else
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
            }
            else{
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            recordText.setText("点击录音");
            recordIcon.setImageLevel(1);

            File audioFile=new File(sentence.audioPath);
            if(audioFile.exists()&&audioFile.isFile()&&audioFile.length()>0){
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            }
            else{
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
            }
            recordState =0;

            sentenceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts down one recording's length in 27 ms ticks; totalMs keeps the start value so each
     * tick can compute elapsed time.
     */
    public class SentenceTimer extends CountDownTimer
    {
        public final int totalMs;

        public SentenceTimer(long millisInFuture,long countDownInterval){
            super(millisInFuture, countDownInterval);
            totalMs = (int)millisInFuture;
        }

        /**
         * When the length runs out the recorder is stopped, which ends the recording without a
         * tap.
         */
        @Override
        public void onFinish() {
            if(activity.isFinishing()) return;

            sentenceTimer =null;
            if(audioRecorder!=null){
                try
                {
                    audioRecorder.stop();
                }
                catch(IllegalStateException e)
                {
                    e.printStackTrace();
                }
                audioRecorder =null;
            }
        }

        /**
         * While recording, each tick shows elapsed time: totalMs 2600 with 1600 remaining shows
         * 1000. A null recorder means the user stopped, so the timer cancels. Once recordState
         * leaves 1 the timer cancels and releases the recorder.
         */
        @Override
        public void onTick(long dis) {
            if(recordState ==1) {
                if(activity.isFinishing()) return;

                if(audioRecorder==null) {
                    cancel();
                    sentenceTimer =null;
                    return;
                }

                int position = (int) (totalMs - dis);

                if(position>0)
                    updateProgress(duration, position);

            }
            else {
                cancel();
                sentenceTimer =null;
                if(audioRecorder!=null){
                    audioRecorder.release();
                    audioRecorder =null;
                }
            }
        }
    }

    /**
     * Empties all five shields and leaves their layout visible.
     */
    public final void resetShields(){
        shield1.setImageResource(R.drawable.ic_shield_full_u);
        shield2.setImageResource(R.drawable.ic_shield_full_u);
        shield3.setImageResource(R.drawable.ic_shield_full_u);
        shield4.setImageResource(R.drawable.ic_shield_full_u);
        shield5.setImageResource(R.drawable.ic_shield_full_u);

        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Plays or stops the user's recording of the current sentence. From idle it needs an existing
     * file, pauses the video, calls stopRecording (which sets state 0) and then sets state 3
     * before starting; if preparing fails the state goes back to 0. In state 3 a tap stops
     * playback, and taps while recording are ignored.
     */
    public class PlayRecordClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            if(recordState ==1) return;

            if(recordState ==2) return;

            if(mediaPlayer==null) return;

            if(sentenceCount<=0) return;

            if(recordState ==0){
                if(currentIndex <0||currentIndex >=sentenceCount)
                    return;
                final SentenceItem sentence = sentences.get(currentIndex);
                File audioFile = new File(sentence.audioPath);
                if(!audioFile.exists()) return;

                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();

                stopRecording();

                recordState =3;
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(sentence.audioPath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    recordState = 0;
                    return;
                }
                mediaPlayer.start();

                playRecordText.setText("点击停止");
                playRecordIcon.setImageLevel(0);
            }
            else if(recordState ==3){
                stopRecording();

                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    /**
     * Seek-bar handling, ignored without a video player, while recording or playing a recording,
     * or while the video prepares.
     */
    public class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener
    {

        /**
         * Updates the time labels while dragging; updateProgress detaches this listener around its
         * own setProgress, so programmatic moves do not come back here.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if(videoView.mediaPlayer ==null) return;

            if (recordState !=0) return;

            if(videoView.preparing) return;

            updateProgress(videoView.duration,progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(videoView.mediaPlayer ==null) return;

            if (recordState !=0) return;

            if(videoView.preparing) return;

            // Idles ProgressUpdater until the drag ends.
            userSeeking =true;
        }

        /**
         * Only finishes a drag that onStartTrackingTouch accepted. With sentences it seeks and
         * highlights the sentence containing the new position, using the same first-ending-after
         * rule as onActivityResult.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(!userSeeking) return;

            if(videoView.mediaPlayer ==null) return;

            if (recordState !=0) return;

            if(videoView.preparing) return;

            userSeeking =false;
            int position=seekBar.getProgress();

            if(sentenceCount<=0){
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(position);
                return;
            }

            int sel=-1;
            SentenceItem sentence,selected= null;
            for(int i = 0; i< sentenceCount; i++) {
                sentence = sentences.get(i);
                int end=sentence.endTime<0.001? videoView.duration:(int)(sentence.endTime *1000);
                if (position< end) {
                    sel=i;
                    selected= sentence;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(position);

            if(selected!=null && sel!=currentIndex){
                seekJumped =true;

                if(currentIndex >=0 && currentIndex< sentenceCount){
                    SentenceItem sentence1=sentences.get(currentIndex);
                    if(sentence1!=null && sentence1.selected){
                        sentence1.selected =false;
                    }
                }

                currentIndex =sel;
                selected.selected =true;
                trackList.setSelectionFromTop(sel,0);
                sentenceAdapter.selectedIndex = currentIndex;
                sentenceAdapter.notifyDataSetInvalidated();

                if (followReadMode) {
                    showSentence(selected);
                }
            }
        }
    }

    /**
     * Acts on the play button's tag: -1 restarts from 0 or from sentence 0, 0 pauses, and 1
     * resumes and clears pausedBySentence so ProgressUpdater works again.
     */
    public class PlayPauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            int tag=(Integer)view.getTag();
            if(tag==-1){
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if(sentenceCount<=0){
                    videoView.seekTo(0);
                }
                else {
                    playSentence(videoMain.this, 0);
                }
            }
            else if(tag==0){
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            }
            else if(tag==1){
                pausedBySentence=false;

                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }


    /**
     * Sets the seek bar range and position and both time labels as m:ss.mmm; 83456 ms gives
     * 1:23.456. The start label is always 0:00.000.
     */
    public final void updateProgress(int duration, int position){
        startTimeText.setText("0:00.000");

        seekBar.setMax(duration);

        int millisec = duration % 1000;
        int sec=duration/1000;
        int min=sec/60;
        String str=String.format(Locale.CHINESE,"%d:%02d.%03d",min,sec-min*60,millisec);

        endTimeText.setText(str);

        // Detaching the listener keeps this programmatic setProgress from reaching
        // onProgressChanged.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(position);

        seekBar.setOnSeekBarChangeListener(seekListener);

        millisec = position % 1000;
        sec=position/1000;
        min=sec/60;
        str=String.format(Locale.CHINESE,"%d:%02d.%03d",min,sec-min*60,millisec);
        progressText.setText(str);
    }

    /**
     * One timed sentence: startTime and endTime in seconds, an endTime below 0.001 meaning until
     * the end of the video. score -1 means not yet scored, scoreType 0 means never scored, and
     * displayMode follows textMode.
     */
    public static class SentenceItem
    {
        public boolean selected;
        public String text;
        public String phonetic;
        public String translation;

        public double startTime;
        public double endTime;
        public int score;
        public String scoreDisplay;
        public String scoreRemark;
        public String audioPath;
        public int scoreType;
        public int displayMode;
        public int sentenceId;

        public SentenceItem(){
            displayMode=0;
            selected=false;
            score=-1;
            scoreDisplay="";
            scoreRemark ="";
            audioPath="";
            sentenceId=0;
            text="";
            translation ="";
            phonetic = "";
            startTime =0;
            endTime =0;
            scoreType=0;
        }
    }

    /**
     * Renders sentences for trackList, recycling rows through ViewHolder. selectedIndex chooses
     * the highlighted background and each item's selected flag its indicator icon; callers change
     * both together when the current sentence moves.
     */
    public class SentenceAdapter extends BaseAdapter
    {
        public final ArrayList<SentenceItem> items;
        public int selectedIndex;

        public SentenceAdapter(ArrayList<SentenceItem> items){
            super();
            selectedIndex =-1;
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Builds a row's holder on first use and reuses it from the view tag afterwards; text and
         * translation are rendered as HTML.
         */
        @Override
        public View getView(int i, View v, ViewGroup vg)
        {
            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.item_video, vg, false);
                holder=new ViewHolder();
                holder.scoreLayout=v.findViewById(R.id.llScore);
                holder.cn=v.findViewById(R.id.tven);
                holder.en=v.findViewById(R.id.tvcn);
                holder.lv1=v.findViewById(R.id.ivShield1);
                holder.lv2=v.findViewById(R.id.ivShield2);
                holder.lv3=v.findViewById(R.id.ivShield3);
                holder.lv4=v.findViewById(R.id.ivShield4);
                holder.lv5=v.findViewById(R.id.ivShield5);
                holder.scoreLabel=v.findViewById(R.id.tvScore);
                v.setTag(holder);
            } else {
                holder=(ViewHolder)v.getTag();
            }

            if(selectedIndex==i){
                v.setBackgroundResource(R.drawable.shape_wordquestion);
            }
            else{
                v.setBackgroundResource(0);
            }

            SentenceItem sentence = items.get(i);

            holder.cn.setText(Html.fromHtml(sentence.text));
            Drawable active;
            if(sentence.selected) {
                active = activity.getDrawable(R.drawable.ic_icon_indicator_d);
            }
            else{
                active = activity.getDrawable(R.drawable.ic_icon_indicator);
            }
            if(active!=null){
                active.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.cn.setCompoundDrawables(active,null,null,null);
                holder.cn.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.en.setText(Html.fromHtml(sentence.translation));

            // displayMode 1 shows only the text, 2 only the translation, any other value both.
            if(sentence.displayMode==1){
                holder.cn.setVisibility(View.VISIBLE);
                holder.en.setVisibility(View.GONE);
            }
            else if(sentence.displayMode==2){
                holder.cn.setVisibility(View.GONE);
                holder.en.setVisibility(View.VISIBLE);
            }
            else{
                holder.cn.setVisibility(View.VISIBLE);
                holder.en.setVisibility(View.VISIBLE);
            }
            // Scored items fill as many shields as their score, up to 5; unscored ones (-1) hide
            // the score area but keep its space.
            if(sentence.score>=0){
                if(sentence.score >=1)
                    holder.lv1.setImageResource(R.drawable.ic_shield_full_d);
                else
                    holder.lv1.setImageResource(R.drawable.ic_shield_full_u);

                if(sentence.score >=2)
                    holder.lv2.setImageResource(R.drawable.ic_shield_full_d);
                else
                    holder.lv2.setImageResource(R.drawable.ic_shield_full_u);

                if(sentence.score >=3)
                    holder.lv3.setImageResource(R.drawable.ic_shield_full_d);
                else
                    holder.lv3.setImageResource(R.drawable.ic_shield_full_u);

                if(sentence.score >=4)
                    holder.lv4.setImageResource(R.drawable.ic_shield_full_d);
                else
                    holder.lv4.setImageResource(R.drawable.ic_shield_full_u);

                if(sentence.score >=5)
                    holder.lv5.setImageResource(R.drawable.ic_shield_full_d);
                else
                    holder.lv5.setImageResource(R.drawable.ic_shield_full_u);

                holder.scoreLabel.setText(String.format(Locale.CHINESE,"得分：%s",sentence.scoreDisplay));
                holder.scoreLayout.setVisibility(View.VISIBLE);
            }
            else{
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }

            return v;
        }

        /**
         * Caches one row's views, stored as that row's tag.
         */
        public class ViewHolder{
            public LinearLayout scoreLayout;
            public TextView cn;
            public TextView en;
            public ImageView lv1;
            public ImageView lv2;
            public ImageView lv3;
            public ImageView lv4;
            public ImageView lv5;
            public TextView scoreLabel;
        }
    }

    /**
     * Opens VideoSettingsDialog prefilled with the current settings. A result of 0 keeps
     * everything; otherwise the chosen values replace the fields, and a changed text mode is
     * copied to every sentence before the list is redrawn.
     */
    class SettingsClickListener implements View.OnClickListener
    {
        final Button settingsButton;

        SettingsClickListener(Button settingsButton){
            this.settingsButton =settingsButton;
        }
        @Override
        public void onClick(View v) {
            // Shows the disabled icon while the dialog is open; the callback switches it back.
            settingsButton.setCompoundDrawablesWithIntrinsicBounds(null, videoMain.this.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
            new VideoSettingsDialog(videoMain.this.activity, new VideoSettingsDialog.SettingsCallback() {
                /**
                 * Receives the result of the settings dialog and copies the chosen values back into
                 * videoMain.
                 */
                @Override
                public void onSettingsChanged(int result, int textMode, boolean hasOriginVoice,
                                              boolean isTextContinue, int onCompleteMode) {
                    settingsButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            videoMain.this.getResources().getDrawable(R.drawable.ic_settings_gray), null,
                            null);
                    if (result == 0) {
                        return;
                    }
                    videoMain.this.originalSound = hasOriginVoice;
                    videoMain.this.onCompleteMode = onCompleteMode;
                    videoMain.this.readTextContinue = isTextContinue;
                    if (textMode != videoMain.this.textMode) {
                        videoMain.this.textMode = textMode;
                        for (int i = 0; i < videoMain.this.sentenceCount; i++) {
                            videoMain.this.sentences.get(i).displayMode = videoMain.this.textMode;
                        }
                        videoMain.this.sentenceAdapter.notifyDataSetChanged();
                    }
                }
            },
                    videoMain.this.textMode, videoMain.this.originalSound, videoMain.this.readTextContinue,
                    videoMain.this.onCompleteMode).show();
        }
    }
}
