/*
 * Shows a grid of letters from a server response and plays the chosen letter's video in an
 * embedded VideoView. onViewCreated wires the views and listeners and sends the request, and
 * onDataReceived turns the rows into Answer items, binds LetterAdapter and plays the first letter.
 * playItem is the single path for choosing a letter, whether from the first load or a tap: it
 * plays a cached file or a proxy URL and refreshes the highlight that getView draws from
 * currentIndex. The playback position moves through savedPosition, written by onPause or by the
 * fullscreen activity's result and restored in onResume.
 */
package com.nordetor.mjxgnyyqsb.columns.letter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.video.FilmPlayOnActivity;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.feature.BookSelectDialog;
import app.util.ViewUtils;
import book.model.Answer;

public class LetterInduction extends ImagePreviewFragment {
    /**
     * Playback position in milliseconds to restore on the next onResume; zero means nothing to
     * restore.
     */
    public int savedPosition = 0;
    /**
     * Letter rows built by onDataReceived and shared by reference with LetterAdapter; stays null
     * until the first non-null response arrives.
     */
    public ArrayList<Answer> letters;

    public MediaController mediaController;
    public VideoView videoView;
    public ProgressBar pbLoading;
    public TextView tt_tv;
    /**
     * Source and caption of the current letter, set by playItem and handed to the fullscreen
     * activity.
     */
    public String url, title;

    public AutoRowHeightGridView gridView;
    /**
     * Grid position of the letter last chosen in playItem; getView compares it with each Answer's
     * answerIndex to pick the highlight, and -1 highlights nothing.
     */
    public int currentIndex = -1;
    public static final int DEFALTINDEX = 0;

    public LetterAdapter adapter;

    @Override
    public void onPause() {
        super.onPause();
        this.isPaused = true;
        // Read after pausing so onResume can seek back to the same spot, and only if the video was
        // playing, so onResume does not start a video the user had stopped.
        boolean wasPlaying = this.videoView.isPlaying();
        this.videoView.pause();
        savedPosition = wasPlaying ? videoView.getCurrentPosition() : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.label = "LetterInduction";
        return inflater.inflate(R.layout.fragment_letterinduction, container, false);
    }

    @Override
    public void onResume() {
        this.isPaused = true;
        super.onResume();
        // Only a nonzero position seeks and restarts playback; onPause or onActivityResult has
        // written it before any resume.
        if(savedPosition!=0) {
            this.videoView.seekTo(savedPosition);
            this.videoView.start();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText(MainApp.currentBook.selectHint, "字母入门");

        this.tt_tv = rootView.findViewById(R.id.tt_tv);
        this.videoView = (VideoView) rootView.findViewById(R.id.video_view);
        this.gridView = (AutoRowHeightGridView) rootView.findViewById(R.id.gridView);
        this.pbLoading = rootView.findViewById(R.id.pbLoading);
        Button button = rootView.findViewById(R.id.qp_bt);

        // The reply comes back through onDataReceived with type 136, which builds the grid and
        // starts the first letter; until then letters and adapter are null.
        new WordUploadTask(activity).requestSimpleWords(String.valueOf(136), "13577");

        // 视频控制器
        this.mediaController = new MediaController(this.activity);
        mediaController.setAnchorView(videoView);
        this.videoView.setMediaController(mediaController);

        // 视频播放完成
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After a video ends the controller is shown again so the user can replay, unless
                // the fragment is flagged as paused.
                if (isPaused) return;
                mediaController.show();
            }
        });

        // 视频就绪
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the spinner that playItem shows before each setVideoPath, once the new
                // source is ready to play.
                pbLoading.setVisibility(View.GONE);
            }
        });

        // 全屏按钮
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses the inline video and passes its position as the "time" extra so
                // fullscreen can continue from there; request code 11 is what onActivityResult
                // matches.
                videoView.pause();
                Intent intent = new Intent(activity,FilmPlayOnActivity.class);
                intent.putExtra("title", LetterInduction.this.title);
                intent.putExtra("url",LetterInduction.this.url);
                intent.putExtra("time",LetterInduction.this.videoView.getCurrentPosition());
                startActivityForResult(intent,11);
            }
        });
    }

    /**
     * Selects a letter: a locked position opens BookSelectDialog and stops; otherwise it shows the
     * letter, records it as studied, picks a local file or proxy URL, starts playback and redraws
     * the grid.
     */
    public final void playItem(int position) {
        this.currentIndex = position;
        // Same lock rule as the overlay in getView: with neither flag set, positions 0 to 2 play
        // and position 3 onward opens the dialog; currentIndex is already updated at this point.
        if (position >= 3 && !MainApp.currentBook.isLoaded && !MainApp.adsDisabled) {
            new BookSelectDialog(activity).show();
            return;
        }
        Answer answer = this.letters.get(position);
        this.tt_tv.setText(answer.answerCode);

        this.title = answer.answerCode;
        // 学习过的记录下
        SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        // The key is suffixed with activity.drawerLayoutRef, so each value of it keeps its own
        // last-studied message; apply writes in the background.
        editor.putString("ItemStudied" + activity.drawerLayoutRef, "您学习了字母“" + title + "”");
        editor.apply();
        // 停止之前的视频播放
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        // 新视频
        String audiopath = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + answer.answerKey;
        File audiofile = new File(audiopath);
        // Only an existing, non-empty regular file is used; a missing or zero-length file falls
        // back to a proxy URL built from answerText plus "&filename=" and the answerKey.
        if (audiofile.exists() && audiofile.isFile() && audiofile.length() > 0) {
            url = audiopath;
        } else {
            url = MainApp.getProxyCache().getProxyUrl(answer.answerText + "&filename=" + answer.answerKey);
        }
        // 提示用户加载中
        pbLoading.setVisibility(View.VISIBLE);
        // 播放创建的视频路径播放新视频
        videoView.setVideoPath(url);
        videoView.start();
        // 刷新界面
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDataReceived(int type, String msg, JSONArray jsArray, String jsData, byte[] data) {
        if (type == 136) {
            if (jsArray != null) {
                this.letters = new ArrayList<>();

                for (int i = 0; i < jsArray.length(); i++) {
                    Answer item = new Answer();
                    JSONArray itemArray = jsArray.optJSONArray(i);
                    int index = itemArray.optInt(0, 0);
                    String word = itemArray.optString(1, "");
                    String key = itemArray.optString(3, "");
                    String mp4 = itemArray.optString(4, "");
                    String mp5 = itemArray.optString(5, "");
                    String mp6 = itemArray.optString(6, "");
                    String mp7 = itemArray.optString(7, "");
                    String aui = itemArray.optString(8, "");
                    String bui = itemArray.optString(9, "");
                    String ui1 = itemArray.optString(10, "");
                    String ui2 = itemArray.optString(11, "");
                    String ui6 = itemArray.optString(12, "");
                    String ui8 = itemArray.optString(13, "");

                    item.answerCode = word;
                    item.answerKey = aui;
                    item.answerText = bui;
                    // answerIndex equals the grid position, which is what lets getView compare it
                    // with currentIndex.
                    item.answerIndex = this.letters.size();
                    this.letters.add(item);
                }
            }
            // When jsArray is null the list from any earlier response is kept, so the toast
            // appears only when no list exists or the new one is empty.
            if (this.letters != null && this.letters.size() > 0) {
                this.currentIndex = DEFALTINDEX;
                // A new adapter is bound on every response and holds the same list object rather
                // than a copy.
                this.adapter = new LetterAdapter(this.activity, this.letters);
                this.gridView.setAdapter(this.adapter);
                this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        playItem(position);
                    }
                });
                playItem(DEFALTINDEX);
            } else {
                Toast.makeText(this.activity, "数据整理中...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==11) {
            // The fullscreen activity's result code is taken as the position in milliseconds,
            // applied on the next onResume.
            this.savedPosition = resultCode;
        }
    }

    /**
     * Draws one tile per Answer with its code, a lock overlay and a highlight for the current
     * letter, reading currentIndex from the enclosing fragment.
     */
    public class LetterAdapter extends BaseAdapter {
        public final ArrayList<Answer> letters;
        public LayoutInflater inflater;

        public LetterAdapter(Context context, ArrayList<Answer> letters) {
            this.letters = letters;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (this.letters != null) {
                return letters.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return this.letters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class Holder {
            public LinearLayout ll;
            public TextView tv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // The holder stored in the view's tag lets recycled views skip the findViewById
            // lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_letters, parent, false);

                holder = new Holder();
                holder.tv = convertView.findViewById(R.id.tv);
                holder.ll = convertView.findViewById(R.id.ll);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // 数据
            Answer item = this.letters.get(position);

            // This overlay follows the lock test in playItem, so the marked tiles are exactly the
            // ones that open the dialog.
            holder.ll.setVisibility(position >= 3 && !MainApp.currentBook.isLoaded && !MainApp.adsDisabled ? View.VISIBLE : View.GONE);

            holder.tv.setText(item.answerCode);
            if (currentIndex == item.answerIndex) {
                holder.tv.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            } else {
                holder.tv.setBackgroundColor(Color.WHITE);
            }

            return convertView;
        }
    }
}
