package com.nordetor.mjxgnyyqsb.columns.phonetic;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import book.model.Lesson;
import phonetic.playback.MainCompletionListener;
import phonetic.playback.MainErrorListener;
import phonetic.playback.MainPreparedListener;

/**
 * The symbol's lesson page: the symbol and its three sounds (the accent icons), then its example
 * words with their sounds; 跟我读 leads on to PhoneticRead. The lessons are BookGlobals.bookmarks,
 * filled by PhoneticHome (item 0 is the symbol).
 */
public class PhoneticMain extends ImagePreviewFragment {
    public ImageView firstAccentIcon;
    public ImageView secondAccentIcon;
    public ImageView thirdAccentIcon;
    public MediaPlayer mediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "PhoneticMain";
        return inflater.inflate(R.layout.fragment_phoneticmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ArrayList<Lesson> lessons = BookGlobals.bookmarks;
        if (lessons == null || lessons.size() < 1) {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phonetichome, null, null);
            return;
        }
        final Lesson symbol = lessons.get(0);
        activity.setTitleText("国际音标", symbol.lessonTitle);
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(symbol.lessonTitle);
        ((TextView) rootView.findViewById(R.id.tvSubtitle)).setText(symbol.lessonSubtitle);
        ((TextView) rootView.findViewById(R.id.tvExample)).setText(symbol.lessonExample);
        firstAccentIcon = rootView.findViewById(R.id.ivAccent1);
        secondAccentIcon = rootView.findViewById(R.id.ivAccent2);
        thirdAccentIcon = rootView.findViewById(R.id.ivAccent3);
        firstAccentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(symbol.lessonSound, symbol.lessonColor, firstAccentIcon);
            }
        });
        secondAccentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(symbol.lessonUrl, symbol.lessonName, secondAccentIcon);
            }
        });
        thirdAccentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(symbol.lessonBadge, symbol.lessonNote, thirdAccentIcon);
            }
        });

        ListView lv = rootView.findViewById(R.id.lvExamples);
        lv.setAdapter(new ExampleAdapter(activity, new ArrayList<>(lessons.subList(1, lessons.size()))));
        Button continueBt = rootView.findViewById(R.id.continue_bt);
        continueBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_phoneticread, null, null);
            }
        });
    }

    /**
     * Plays the cached copy (cacheDir + book index + "_" + name) when it is there, else the URL
     * through the proxy cache, as the other phonetic screens do.
     */
    public void play(String name, String url, ImageView icon) {
        if (name == null || name.length() == 0) {
            return;
        }
        String path = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + name;
        File file = new File(path);
        if (!file.exists() || file.length() <= 0) {
            path = MainApp.getProxyCache().getProxyUrl(url + "&filename=" + name);
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MainPreparedListener(this, icon));
            mediaPlayer.setOnCompletionListener(new MainCompletionListener(this, icon));
            mediaPlayer.setOnErrorListener(new MainErrorListener(this));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public class ExampleAdapter extends BaseAdapter {
        public ArrayList<Lesson> items;
        public LayoutInflater inflater;

        public ExampleAdapter(Context context, ArrayList<Lesson> list) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_phonetic_main, parent, false);
            }
            final Lesson item = items.get(position);
            ((TextView) convertView.findViewById(R.id.tvWord)).setText(item.lessonTitle);
            ((TextView) convertView.findViewById(R.id.tvExample)).setText(item.lessonExample);
            final ImageView wordIcon = convertView.findViewById(R.id.ivWord);
            final ImageView exampleIcon = convertView.findViewById(R.id.ivExample);
            wordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item.lessonSound, item.lessonColor, wordIcon);
                }
            });
            exampleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item.lessonUrl, item.lessonName, exampleIcon);
                }
            });
            return convertView;
        }
    }
}
