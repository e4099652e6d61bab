/*
 * Shows a practice list of phonetic items, taken from the first bookmarked lesson, where each row
 * can play reference audio, start or stop a recording of the learner, and replay that recording
 * with a star rating. One `MediaPlayer` is shared by every play button and replay row, and the
 * `playingIcon` field tracks which row icon needs resetting when playback moves on. Recording
 * starts only after a microphone permission request: the callback marks the chapter `locked`,
 * refreshes the list, starts a `FollowTimer` sized from the title length and starts the shared
 * recorder. A second tap on the same row, or the timer finishing, stops the recorder.
 * `onDestroyView` releases the player, recorder and timer in turn.
 */
package com.nordetor.mjxgnyyqsb.columns.phonetic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import app.consent.AudioRecorder;
import app.consent.ImagePreviewFragment;
import book.model.BookGlobals;
import book.model.Chapter;
import book.model.Lesson;
import phonetic.playback.AudioConvertTask;
import phonetic.playback.FollowCompletionListener;
import phonetic.playback.FollowErrorListener;
import phonetic.playback.FollowPreparedListener;

public class PhoneticFollow extends ImagePreviewFragment {

    /**
     * Chapters shown in the list, filled in `onViewCreated`; the adapter keeps this same list
     * object, so positions from the permission callback index into it directly.
     */
    public ArrayList<Chapter> items;
    /**
     * -1 after setup; holds the row position whose record button was last granted permission, and
     * is set even when the bounds check that follows returns early.
     */
    public int selectedIndex;
    /**
     * Icon of the row that last played; `playAudio` restores it to its idle image and clears it
     * before starting new audio.
     */
    public ImageView playingIcon;
    /**
     * Always ends with a slash, so a recording's path is just this directory plus a timestamp.
     */
    public String recordDir;
    /**
     * At most one timer runs, because each new recording cancels the previous timer before
     * creating its own.
     */
    public FollowTimer timer;
    /**
     * Created lazily by `playAudio` and reused for every source through `reset`; released and set
     * to null in `onDestroyView`.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Null until a recording starts, then set to the shared `AudioRecorder.Holder.INSTANCE`; set
     * back to null after every stop.
     */
    public AudioRecorder recorder;


    /**
     * Static, so it receives the fragment explicitly. An `IOException` from `setDataSource` is
     * only printed, and nothing plays, but the previous icon has already been reset.
     */
    public static void playAudio(PhoneticFollow phoneticFollow, String filePath, ImageView imageView) {
        // 修改图标状态
        if (phoneticFollow.playingIcon != null) {

            // The replay icon and the play buttons use different idle drawables, so the icon's
            // view id picks which one to restore.
            if (phoneticFollow.playingIcon.getId() == R.id.hf_iv) {
                phoneticFollow.playingIcon.setImageResource(R.drawable.ic_playdd);
            } else {
                phoneticFollow.playingIcon.setImageResource(R.drawable.ic_play_accent);
            }
            phoneticFollow.playingIcon = null;
        }
        // 创建或重置播放器
        if (phoneticFollow.mediaPlayer == null) {
            phoneticFollow.mediaPlayer = new MediaPlayer();
        } else {
            // `reset` returns the player to the idle state, which `setDataSource` requires when
            // the player was used before.
            phoneticFollow.mediaPlayer.reset();
        }
        // 播放音频
        try {
            phoneticFollow.mediaPlayer.setDataSource(filePath);
            // `prepareAsync` returns at once; work after preparation is left to the listeners,
            // which each receive the fragment, and the prepared and completion listeners also
            // receive the icon.
            phoneticFollow.mediaPlayer.prepareAsync();
            phoneticFollow.mediaPlayer.setOnPreparedListener(new FollowPreparedListener(phoneticFollow, imageView));
            phoneticFollow.mediaPlayer.setOnCompletionListener(new FollowCompletionListener(phoneticFollow, imageView));
            phoneticFollow.mediaPlayer.setOnErrorListener(new FollowErrorListener(phoneticFollow));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The inherited `destroyed` flag is set before teardown; each resource is then nulled so
        // later code that checks for null skips it.
        destroyed = true;

        if ( mediaPlayer != null ) {
            // `stop` is called only while playing; `release` then frees the player in whatever
            // state it is in.
            if ( mediaPlayer.isPlaying() )
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if ( recorder != null ) {
            recorder.release();
            recorder = null;
        }

        if ( timer != null ) {
            // Cancelling here keeps `onFinish` from reaching the recorder after the view is gone.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `label` is set before inflating; the layout is not attached to the container here.
        label = "PhoneticFollow";
        return inflater.inflate(R.layout.fragment_phoneticfollow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText("国际音标", "练一练");

        // 创建录音路径
        recordDir = new StringBuilder().append(MainApp.filesDir)
                                                .append("/book").append(MainApp.currentBook.curBookIndex).append("/")
                                            .append(BookGlobals.minCount).append("/ybrecord/").toString();
        File file = new File(recordDir);
        // If the directory cannot be created, the method returns before wiring the button and
        // adapter, so the screen stays inert.
        if ( !file.exists() )
            if (!file.mkdirs())
                return;

        Button button = rootView.findViewById(R.id.continue_bt);
        ListView lv = rootView.findViewById(R.id.lvPhoneticFollow);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_phoneticexercise, null, null);
            }
        });

        // 初始化数据
        ArrayList<Lesson> bookmarks = BookGlobals.bookmarks;
        // Only the first bookmarked lesson is used, keeping its chapters whose `order` is 1. With
        // no bookmarks, `items` stays null and the user is sent back to the reading screen. A
        // lesson with no chapters gives an empty list.
        if ( bookmarks != null && bookmarks.size() > 0 ) {
            items = new ArrayList<>();
            if ( bookmarks.get(0).chapterList != null && bookmarks.get(0).chapterList.size() > 0 ) {
                for (int i = 0; i < bookmarks.get(0).chapterList.size(); i++) {
                    if (bookmarks.get(0).chapterList.get(i).order == 1)
                        items.add(bookmarks.get(0).chapterList.get(i));
                }
            }
            lv.setAdapter(new PhoneticAdapter(activity, items));
            selectedIndex = -1;

        } else {
            Toast.makeText(activity, "数据初始化失败",Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticread, null, null);
        }
    }


    /**
     * Binds each chapter to a row. Clicks on a row can play audio, toggle recording or replay the
     * result, and all of these act on the outer fragment's shared player and recorder.
     */
    public class PhoneticAdapter extends BaseAdapter {

        public ArrayList<Chapter> items;
        public LayoutInflater inflater;
        public PhoneticFollow follow = PhoneticFollow.this;

        public PhoneticAdapter(Context context, ArrayList<Chapter> list) {
            // Stores the caller's list itself, so chapter changes show once `notifyDataSetChanged`
            // runs.
            items = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RecordHolder holder;
            // Rows are inflated only when none can be recycled; the holder caches view lookups in
            // the row's tag.
            if ( convertView == null ) {
                convertView = inflater.inflate(R.layout.item_phonetic_follow, parent, false);
                holder = new RecordHolder();
                holder.titleText = convertView.findViewById(R.id.tv1);
                holder.recordingText = convertView.findViewById(R.id.tvRecording);
                holder.star1 = convertView.findViewById(R.id.iv_s1);
                holder.star2 = convertView.findViewById(R.id.iv_s2);
                holder.star4 = convertView.findViewById(R.id.iv_s4);
                holder.star5 = convertView.findViewById(R.id.iv_s5);
                holder.star6 = convertView.findViewById(R.id.iv_s6);
                holder.hfIcon = convertView.findViewById(R.id.hf_iv);
                holder.resultRow = convertView.findViewById(R.id.ll2);
                holder.scoreLayout = convertView.findViewById(R.id.score_ll);
                holder.playButton = convertView.findViewById(R.id.plays_iv);
                holder.recordButton = convertView.findViewById(R.id.fayin_iv);
                convertView.setTag(holder);
            } else {
                holder = (RecordHolder) convertView.getTag();
            }

            final Chapter chapter = items.get(position);
            // Chapter titles hold HTML markup, so they are rendered through `Html.fromHtml`.
            holder.titleText.setText(Html.fromHtml(chapter.chapterTitle));

            // 录音结果
            if (chapter.state != null && chapter.score >= 0) {
                holder.star1.setVisibility(View.GONE);
                holder.star2.setVisibility(View.GONE);
                holder.star4.setVisibility(View.GONE);
                holder.star5.setVisibility(View.GONE);
                holder.star6.setVisibility(View.GONE);
                if ( chapter.score >= 80 ) {
                    holder.star4.setVisibility(View.VISIBLE);
                    holder.star5.setVisibility(View.VISIBLE);
                    holder.star6.setVisibility(View.VISIBLE);
                }
                else if ( chapter.score >= 60 ) {
                    holder.star4.setVisibility(View.VISIBLE);
                    holder.star5.setVisibility(View.VISIBLE);
                    holder.star1.setVisibility(View.VISIBLE);
                }
                else {
                    holder.star4.setVisibility(View.VISIBLE);
                    holder.star1.setVisibility(View.VISIBLE);
                    holder.star2.setVisibility(View.VISIBLE);
                }

                holder.scoreLayout.setVisibility(View.VISIBLE);
                holder.hfIcon.setVisibility(View.VISIBLE);
                // The listener is replaced on every bind, and cleared in the else branch, because
                // recycled rows would otherwise replay another chapter's recording.
                holder.resultRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio(PhoneticFollow.this, chapter.state, holder.hfIcon);
                    }
                });

            } else {
                // INVISIBLE keeps the star space reserved, while the score layout and replay icon
                // collapse.
                holder.star1.setVisibility(View.INVISIBLE);
                holder.star2.setVisibility(View.INVISIBLE);
                holder.star4.setVisibility(View.INVISIBLE);
                holder.star5.setVisibility(View.INVISIBLE);
                holder.star6.setVisibility(View.INVISIBLE);
                holder.scoreLayout.setVisibility(View.GONE);
                holder.hfIcon.setVisibility(View.GONE);
                holder.resultRow.setOnClickListener(null);
            }

            // 设置状态
            if (chapter.locked) {
                holder.recordButton.setImageResource(R.drawable.ic_pause_accent);
                holder.recordingText.setVisibility(View.VISIBLE);
            } else {
                holder.recordButton.setImageResource(R.drawable.ic_record_accent);
                holder.recordingText.setVisibility(View.GONE);
            }

            // 播放
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prefers a cached file named cacheDir + curBookIndex + "_" + summary, for
                    // example "2_a.mp3" for book 2 and summary "a.mp3". If that file is missing or
                    // empty, it falls back to a proxy URL built from subtitle plus "&filename="
                    // plus summary.
                    String url = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + chapter.summary;
                    File file = new File(url);
                    if ( !file.exists() || file.length() <= 0 )
                        url = MainApp.getProxyCache().getProxyUrl(chapter.subtitle + "&filename=" + chapter.summary);
                    playAudio(PhoneticFollow.this, url, holder.playButton);
                }
            });

            // 录音
            holder.recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 9 must match the check in the callback; the callback captures
                    // the row's position and replay icon at bind time.
                    activity.requestPermissions(9,
                            new RecordPermissionCallback(position, holder.hfIcon),
                            Manifest.permission.RECORD_AUDIO);
                }
            });

            return convertView;
        }

        public class RecordHolder {

            public TextView titleText;
            public TextView recordingText;
            public ImageView star1;
            public ImageView star2;
            public ImageView star4;
            public ImageView star5;
            public ImageView star6;
            public ImageView hfIcon;
            public ImageView playButton;
            public ImageView recordButton;
            public LinearLayout resultRow;
            public LinearLayout scoreLayout;
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {

            public final int position;
            public final ImageView iconView;

            public RecordPermissionCallback(int position, ImageView iconView) {
                this.position = position;
                this.iconView = iconView;
            }

            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if ( requestCode != 9 )
                    return;
                // An empty result array, as when the request is interrupted, counts as a denial.
                if ( grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedIndex = position;
                // Guards against a position from a bind that no longer fits the list.
                if ( position >= PhoneticFollow.this.items.size() )
                    return;
                // 如果在播放音频，那么先暂停音频
                if ( mediaPlayer != null && mediaPlayer.isPlaying() )
                    mediaPlayer.pause();

                final Chapter chapter = PhoneticFollow.this.items.get(selectedIndex);
                // A second tap while `locked` stops the recorder; this branch neither clears
                // `locked` nor refreshes the list itself.
                if (chapter.locked) {
                    // 停止录制
                    if (recorder != null) {
                        try {
                            recorder.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        recorder = null;
                    }

                } else { // 开始录制
                    // The flag is set and the list refreshed first, so the pause icon appears
                    // before recording starts.
                    chapter.locked = true;
                    notifyDataSetChanged();

                    // 录音文件以当前时间命名
                    String tm = String.valueOf((new Date()).getTime());
                    String fileName = recordDir + tm;

                    // 录音时长按文本长度估算（秒）
                    int total = chapter.chapterTitle.length() / 8 + 2;
                    if ( recorder == null )
                        recorder = AudioRecorder.Holder.INSTANCE;
                    // The same task is registered as the recorder's callback and passed to
                    // `start`; it also gets the adapter, the chapter, the timestamp and the replay
                    // icon.
                    AudioConvertTask task = new AudioConvertTask(PhoneticAdapter.this, fileName, chapter, tm, iconView);
                    recorder.setCallback(task);

                    // Cancelling the old timer keeps it from stopping this new recording early.
                    if ( timer != null )
                        timer.cancel();
                    timer = new FollowTimer(total * 1000, 1000);
                    timer.start();

                    // 开始录制
                    recorder.start(fileName, task);
                }
            }

        }


    }


    /**
     * Caps a recording's length. Ticks are ignored, and only the finish, after the estimated
     * duration, acts.
     */
    public class FollowTimer extends CountDownTimer {

        public FollowTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Does nothing if the activity is finishing or the paused flag is set.
            if ( activity.isFinishing() || isPaused )
                return;

            // 如果录音没有停止
            if ( recorder != null ) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }

    }


}
