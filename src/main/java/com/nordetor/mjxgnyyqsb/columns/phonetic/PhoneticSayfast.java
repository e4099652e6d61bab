/*
 * Lists the first bookmarked lesson's chapters whose order is 3 and plays a chapter's audio when
 * its row is tapped. The audio comes from a non-empty cached file if one exists, or else from a
 * proxy URL built from the chapter's subtitle and summary. One MediaPlayer is shared by all taps:
 * each tap resets it, gives it the new source and attaches prepared, completion and error
 * listeners that receive this fragment and the tapped row's icon. onDestroyView stops and releases
 * that player so the next tap after recreation builds a fresh one.
 */
package com.nordetor.mjxgnyyqsb.columns.phonetic;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.consent.ImagePreviewFragment;
import book.model.BookGlobals;
import book.model.Chapter;
import book.model.Lesson;
import phonetic.playback.SayfastErrorListener;
import phonetic.playback.SayfastCompletionListener;
import phonetic.playback.SayfastPreparedListener;

public class PhoneticSayfast extends ImagePreviewFragment {
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // 释放MediaPlayer
        if (mediaPlayer != null) {
            // stop is called only while playing; release always runs, and nulling the field makes
            // the next item click create a new player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * Shared by every row click; it is null before the first click and after the view is
     * destroyed.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Holds the previously highlighted icon. A click restores its image, choosing the drawable by
     * whether its id is hf_iv, and then clears the field.
     */
    public ImageView currentIcon; // 当前播放图标引用

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "PhoneticSayfast";
        return inflater.inflate(R.layout.fragment_phoneticsayfast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText("国际音标", "看谁说的快");
        Button back_bt=rootView.findViewById(R.id.continue_bt);
        ListView lv=rootView.findViewById(R.id.listview);
        final ArrayList<Lesson> lessons= BookGlobals.bookmarks;
        // A null or empty bookmark list shows an error toast and jumps to the exercise screen, so
        // the list gets no adapter.
        if(lessons!=null&&lessons.size()>0){
            ArrayList<Chapter> cs=new ArrayList<>();
            // Only the first lesson is scanned. A null or empty chapter list leaves cs empty,
            // which gives an empty list rather than a crash.
            if (lessons.get(0).chapterList != null && lessons.get(0).chapterList.size() > 0) {
                for (int i = 0; i < lessons.get(0).chapterList.size(); i++) {
                    if (lessons.get(0).chapterList.get(i).order==3) {
                        cs.add(lessons.get(0).chapterList.get(i));
                    }
                }
            }
            PlaybackAdapter adapter=new PlaybackAdapter(activity,cs);

            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Chapter ch=(Chapter)parent.getItemAtPosition(position);
                    // The cache name joins the book index and the summary, e.g. index 2 and
                    // summary "a.mp3" give cacheDir + "2_a.mp3".
                    String path = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + ch.summary;
                    String url;
                    File file = new File(path);
                    // A missing file or a zero-length file both fall back to the proxy URL, so an
                    // empty cached file is never played.
                    if (file.exists()) {
                        if(file.length()>0)
                            url=path;
                        else
                            url = MainApp.getProxyCache().getProxyUrl(ch.subtitle+"&filename="+ch.summary);
                    } else {
                        url = MainApp.getProxyCache().getProxyUrl(ch.subtitle+"&filename="+ch.summary);
                    }
                    // 控制图标逻辑开始
                    ImageView currentIconView = view.findViewById(R.id.play_iv);

                    // 重置上一个播放图标
                    if (currentIcon != null) {
                        int resetResId = (currentIcon.getId()==R.id.hf_iv) ?
                                R.drawable.ic_playdd :
                                R.drawable.ic_play_accent;
                        currentIcon.setImageResource(resetResId);
                        currentIcon = null;
                    }

                    // 创建或重置MediaPlayer实例
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    } else {
                        mediaPlayer.reset();
                    }

                    // If setDataSource throws IOException, a failure toast is shown and the player
                    // stays reset until the next tap.
                    try {
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.prepareAsync(); // 异步准备

                        // The listeners get the tapped row's icon, so only the row just clicked
                        // reflects the playback state.
                        mediaPlayer.setOnPreparedListener(new SayfastPreparedListener(PhoneticSayfast.this, currentIconView));
                        mediaPlayer.setOnCompletionListener(new SayfastCompletionListener(PhoneticSayfast.this, currentIconView));
                        mediaPlayer.setOnErrorListener(new SayfastErrorListener(PhoneticSayfast.this));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "播放失败", Toast.LENGTH_SHORT).show();
                    }

                }
            });

        } else {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticexercise,null,null);
        }
        // The bottom button is relabelled and sends the user to the phonetic home screen instead
        // of continuing.
        back_bt.setText("回到主页");
        back_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.navController.navigate(R.id.id_phonetichome,null,null);
            }
        });
    }

    /**
     * Shows one row per chapter, with the chapter title as its only bound text. items must be
     * non-null; the fragment always passes a list, even an empty one.
     */
    public static class PlaybackAdapter extends BaseAdapter {
        public ArrayList<Chapter> items; // 音标数据模型
        public LayoutInflater inflater; // 布局加载器
        public PlaybackAdapter(Context context, ArrayList<Chapter> data) {
            this.items = data;
            this.inflater = LayoutInflater.from(context);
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
            // The row position doubles as the id, so ids are stable only while the list is not
            // changed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated and given a holder; recycled rows reuse the holder stored in
            // their tag, which avoids calling findViewById again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_sayfast, parent, false);
                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.tv);
                ImageView playButton = (ImageView)convertView.findViewById(R.id.play_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The title is set on every call because a recycled row still shows the previous
            // chapter's text.
            Chapter item = items.get(position);
            holder.title.setText(item.chapterTitle);
            return convertView;
        }

        public static class ViewHolder {
            public TextView title;
        }

    }
}
