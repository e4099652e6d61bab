/*
 * Shows a follow-me-reading screen for the first lesson in the shared bookmark list: an optional
 * lesson video on top and a list of steps whose audio clips play when tapped. Media for both comes
 * from a per-book cache file when it exists and is non-empty, otherwise from the app's proxy cache
 * URL. A continue button sends request 139 on a background task, and onDataReceived turns the
 * reply rows into chapters, starts downloads of their files into the cache, stores the chapters on
 * the lesson and navigates on. The tap handler, the playback listeners and the adapter share the
 * step items' done flags and the playingItem field.
 */
package com.nordetor.mjxgnyyqsb.columns.phonetic;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.util.ViewUtils;
import book.model.BookGlobals;
import book.model.Chapter;
import book.model.ChapterItem;
import book.model.Lesson;
import phonetic.playback.ReadCallbackStub;
import phonetic.playback.ReadCompletionListener;
import phonetic.playback.ReadErrorListener;
import phonetic.playback.ReadPreparedListener;

/**
 * Uses the inherited members activity, rootView, label, popupWindow, isPaused and mCalled, which
 * this class reads and writes but does not declare.
 */
public class PhoneticRead extends ImagePreviewFragment {
    // 定义控件
    public VideoView videoView;
    public MediaController mediaController;
    public ProgressBar loadingBar;
    /**
     * Created by the first playable tap and reused with reset for later taps, so only one step
     * clip plays at a time; onDestroy releases it and clears the field.
     */
    public MediaPlayer mediaPlayer;
    public ReadItemAdapter adapter;
    /**
     * Taken from BookGlobals.bookmarks in onViewCreated; only element 0 is used, for its video,
     * its steps and as the holder of the fetched chapter list.
     */
    public List<Lesson> wordList;
    /**
     * The one step whose done flag is true, so the adapter shows the pause icon on that row only;
     * null before any tap or after a failed start.
     */
    public ChapterItem playingItem; //正在播放的音频段落

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCalled = true;
        // Stops a playing clip before releasing, and nulls the field so a later tap builds a new
        // player instead of touching a released one.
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
        label = "PhoneticRead";
        return inflater.inflate(R.layout.fragment_phoneticread, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        activity.setTitleText("国际音标", "跟我读");
        videoView = rootView.findViewById(R.id.video_view);
        Button continueBt = rootView.findViewById(R.id.continue_bt);
        ListView lv = rootView.findViewById(R.id.lvPhonetic);
        FrameLayout flVideo = rootView.findViewById(R.id.flVideo);

        // waiting...
        loadingBar = rootView.findViewById(R.id.pbLoading);
        // The handler reads wordList when clicked, so it relies on the assignment below having
        // succeeded; the focusable waiting popup it shows stays until onDataReceived dismisses it.
        continueBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                View inflate = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                popupWindow.setContentView(inflate);
                popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                WordUploadTask task = new WordUploadTask(activity);
                // Asks for exercises of the first lesson's lessonTag with funcid 139, the same
                // code onDataReceived checks to recognise the reply.
                HashMap<String, String> params = ViewUtils.mapOfTwoPairs("funcid", String.valueOf(139), "wordid", String.valueOf(wordList.get(0).lessonTag));
                params.put("type","(4,8,17)");
                params.put("count","0");
                params.put("random","0");
                task.addCommonParams(params);
                task.requestMode = 1;
                task.requestUrl = "https://api.learning.example/v3/exerdata/wordexercises";
                task.executeOnExecutor(WordUploadTask.THREAD_POOL);
            }
        });

        wordList = BookGlobals.bookmarks;
        // A null or empty list shows a toast and returns to the phonetic main screen; the early
        // return leaves the video and list unset.
        if(wordList == null || (wordList.size() < 1)){
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticmain, null, null);
            return;
        }

        // With no video file name the whole video frame is hidden and no MediaController is made,
        // so mediaController stays null on this path.
        if(TextUtils.isEmpty(wordList.get(0).videoFile)){
            flVideo.setVisibility(View.GONE);
        }else{
            mediaController = new MediaController(activity);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            loadingBar.setVisibility(View.VISIBLE);
            // 优先使用本地缓存文件，否则通过代理地址播放
            String cachedFile = MainApp.cacheDir+ MainApp.currentBook.curBookIndex+"_"+wordList.get(0).videoFile;
            // The cache path is cacheDir + book index + "_" + file name, e.g. "/c/", 2 and "v.mp4"
            // give "/c/2_v.mp4"; a missing or zero-length file falls back to the proxy URL built
            // from lessonSource and the file name.
            File f = new File(cachedFile);
            if(!f.exists() || (f.length() <= 0)){
                cachedFile = MainApp.getProxyCache().getProxyUrl(wordList.get(0).lessonSource + "&filename=" + wordList.get(0).videoFile);
            }
            videoView.setVideoPath(cachedFile);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // 准备完成后隐藏ProgressBar
                    loadingBar.setVisibility(View.GONE);
                    // Starting and then pausing at once leaves the video paused with the
                    // controller shown, rather than playing on its own.
                    videoView.start();
                    videoView.requestFocus();
                    videoView.pause();
                    mediaController.show();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // When isPaused is set, the controller is not shown again at the end of the
                    // video.
                    if(isPaused){
                        return;
                    }
                    mediaController.show();
                }
            });
        }
        // Each row of the list is one ChapterItem from the first lesson's steps.
        ArrayList<ChapterItem> list = wordList.get(0).steps;
        adapter = new ReadItemAdapter(getContext(), list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChapterItem md = (ChapterItem) parent.getItemAtPosition(position);
                if(md == null) {
                    return;
                }
                // 防止无效项目干扰
                if(md.body.length() <= 3 || md.title.length() <= 3){
                    return;
                }
                ImageView play_iv = view.findViewById(R.id.play_iv);
                // Clears the previous item's flag before marking this one, so at most one row
                // shows the pause icon once notifyDataSetChanged redraws.
                if(playingItem != null) {
                    playingItem.done = false;
                }
                md.done = true;
                playingItem = md;
                adapter.notifyDataSetChanged();
                // Same cache-or-proxy rule as the video, with body as the file name and title as
                // the source given to the proxy.
                String cachedFile = MainApp.cacheDir+ MainApp.currentBook.curBookIndex+"_"+md.body;
                File f = new File(cachedFile);
                if(!f.exists() || (f.length() <= 0)){
                    cachedFile = MainApp.getProxyCache().getProxyUrl(md.title + "&filename=" + md.body);
                }
                // reset returns a reused player to its idle state so setDataSource can be called
                // on it again.
                if(mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else{
                    mediaPlayer.reset();
                }
                try {
                    mediaPlayer.setDataSource(cachedFile);
                    mediaPlayer.prepareAsync();
                    // The listeners get this fragment plus the tapped row's icon or item, so they
                    // can update them when the clip is prepared, ends or fails.
                    mediaPlayer.setOnPreparedListener(new ReadPreparedListener(PhoneticRead.this, play_iv));
                    mediaPlayer.setOnCompletionListener(new ReadCompletionListener(PhoneticRead.this, play_iv, md));
                    mediaPlayer.setOnErrorListener(new ReadErrorListener(PhoneticRead.this, md));
                } catch (IOException e) {
                    e.printStackTrace();
                    md.done = false;
                    playingItem = null;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(activity, "音频无法播放", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onDataReceived(int what, String content, JSONArray extdata, String tempvalue, byte[] bytes) {
        // Only replies to request 139 that carry an array payload are handled; any other call does
        // nothing.
        if(what == 139 && extdata != null){
            ArrayList<Chapter> chapterList = new ArrayList<>();
            // 将数据整理入列表
            for (int i = 0; i < extdata.length(); i++) {
                Chapter cp = new Chapter();
                JSONArray arr = extdata.optJSONArray(i);
                // Each element is an array read by index; indices 2 and 5 are not read, and
                // missing values default to 0 or an empty string.
                int start = arr.optInt(0, 0);
                int order = arr.optInt(1, 0);
                String level = arr.optString(3, "");
                String lessonid = arr.optString(4, "");
                String number = arr.optString(6, "");
                String body = arr.optString(7, "");
                String submit = arr.optString(8, "");
                String pageid = arr.optString(9, "");
                // Type codes 8 and 17 from the requested set become orders 1 and 3; other codes,
                // such as 4, are kept unchanged.
                if(order == 8){
                    order = 1;
                } else if(order == 17){
                    order = 3;
                }
                cp.pageStart = start;
                cp.order = order;
                cp.chapterTitle = level;
                cp.id = lessonid;
                cp.number = number;
                cp.summary = body;
                cp.subtitle = submit;
                cp.alias = pageid;
                // Each row's body file is fetched from the submit address into the same cache path
                // the player looks up, e.g. body "a.mp3" under book 2 gives cacheDir + "2_a.mp3".
                String prefix = MainApp.cacheDir + MainApp.currentBook.curBookIndex+"_";
                String fileName = prefix+body;
                // The download starts only when the built path stays inside the cache folder; a
                // body leading elsewhere is skipped, yet its chapter is still listed.
                if (isInsideFolderOf(prefix, fileName)) {
                    FileDownloadTask task = new FileDownloadTask(new ReadCallbackStub(this));
                    task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{submit, fileName});
                }
                // 加入章节显示列表
                chapterList.add(cp);
            }
            // Downloads run on the thread pool, so they may still be in progress when navigation
            // below happens.
            wordList.get(0).chapterList = chapterList;
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            // An empty result shows a toast and returns to the main phonetic screen instead of
            // opening the follow screen.
            if(chapterList.size() > 0){
                activity.navController.navigate(R.id.id_phoneticfollow, null, null);
            } else{
                Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
                activity.navController.navigate(R.id.id_phoneticmain, null, null);
            }
        }
    }

    /**
     * Appending "x" turns prefix into a full file name, so the canonical parent of it is the
     * directory part of prefix, e.g. "/c/2_" gives "/c". The loop walks up from fileName's
     * canonical parent and returns true at the first ancestor equal to base: "/c/2_a.mp3" matches
     * at once, while "/c/2_../../d/f" canonicalises to "/d/f", whose ancestors "/d" and "/" never
     * match, so it returns false. An IOException during canonicalisation also gives false.
     */
    private static boolean isInsideFolderOf(String prefix, String fileName) {
        try {
            File base = new File(prefix + "x").getCanonicalFile().getParentFile();
            File parent = new File(fileName).getCanonicalFile().getParentFile();
            while (base != null && parent != null) {
                if (parent.equals(base)) {
                    return true;
                }
                parent = parent.getParentFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Binds the step items to rows; items is the same list as the lesson's steps, so flag changes
     * made by the tap handler appear after notifyDataSetChanged.
     */
    public class ReadItemAdapter extends BaseAdapter {
        public ArrayList<ChapterItem> items;
        public LayoutInflater inflater;

        public ReadItemAdapter(Context ctx, ArrayList<ChapterItem> list) {
            this.items = list;
            this.inflater = LayoutInflater.from(ctx);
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
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // New rows inflate the layout and store their three child views in a holder on the
            // tag; recycled rows reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_phonetic_read, parent, false);
                vh = new ViewHolder();
                vh.titleView = convertView.findViewById(R.id.tv1);
                vh.subtitleView = convertView.findViewById(R.id.tv2);
                vh.playIcon = convertView.findViewById(R.id.play_iv);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            ChapterItem obj = items.get(position);
            // Rows with a code get a white background and both texts parsed as HTML; rows without
            // one use the primary background colour, show kind as plain text and hide the subtitle
            // with INVISIBLE, which keeps its space.
            if(!TextUtils.isEmpty(obj.code)) {
                convertView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                vh.subtitleView.setVisibility(View.VISIBLE);
                vh.titleView.setText(Html.fromHtml(obj.kind));
                vh.titleView.setTextColor(Color.RED);
                vh.subtitleView.setText(Html.fromHtml(obj.code));
            } else{
                convertView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBKLT));
                vh.titleView.setText(obj.kind);
                vh.titleView.setTextColor(Color.RED);
                vh.subtitleView.setVisibility(View.INVISIBLE);
            }
            // 防止空项目
            if(obj.body.length() > 3 && obj.title.length() > 3){
                vh.playIcon.setVisibility(View.VISIBLE);
            } else{
                vh.playIcon.setVisibility(View.GONE);
            }
            // done marks the playing row set by the tap handler, which gets the pause icon; every
            // other row gets the play icon.
            if(obj.done){
                vh.playIcon.setImageResource(R.drawable.ic_pausedd);
            } else{
                vh.playIcon.setImageResource(R.drawable.ic_playdd);
            }
            return convertView;
        }

        /**
         * Holds a row's views, found once at inflation so rebinding a recycled row skips the
         * lookups.
         */
        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public ImageView playIcon;
        }
    }
}
