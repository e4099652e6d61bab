/*
 * Runs the phonetic practice step: on view creation it collects the chapters with order 4 from the
 * first bookmarked lesson and shows them one at a time as multiple-choice questions. showItem
 * turns each chapter into a list of Flags, marks the option whose position equals the chapter's
 * number, and hands the list to OptionAdapter. OptionAdapter hides all answer feedback until a tap
 * sets the chapter's finished flag. The continue button moves currentIndex forward, and after the
 * last question it navigates to the fast-reading page or the home page depending on
 * hasSayFastItem, which showItem sets only for the last question. One MediaPlayer is reused for
 * every question's audio and is released in onDestroyView.
 */
package com.nordetor.mjxgnyyqsb.columns.phonetic;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import book.model.Flags;
import book.model.Lesson;
import phonetic.playback.ExerciseCompletionListener;
import phonetic.playback.ExerciseErrorListener;
import phonetic.playback.ExercisePreparedListener;

// 音标专项练习页面
public class PhoneticExercise extends ImagePreviewFragment {
    public Button continueButton;      // 继续按钮
    public ListView optionList;        // 选项列表
    public TextView questionText;      // 题目文本
    public ImageView playIcon;     // 播放

    /**
     * Only meaningful once the last question has been shown, because showItem computes it just for
     * that index.
     */
    public boolean hasSayFastItem;     // 是否有滚动读章节
    /**
     * Created lazily on the first play tap, reset for later clips, and released and nulled in
     * onDestroyView.
     */
    public MediaPlayer mediaPlayer;    // 音频播放器
    public ArrayList<Chapter> items;   // 题目列表
    public int currentIndex = 0;       // 当前题号
    public Chapter currentItem;        // 当前题目
    public ArrayList<Lesson> exerciseGroups;
    public OptionAdapter optionAdapter;// 适配器

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "PhoneticExercise";
        return inflater.inflate(R.layout.fragment_phoneticexercise, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText("国际音标", "练一练");

        continueButton = rootView.findViewById(R.id.continue_bt);
        optionList = rootView.findViewById(R.id.lvSelectItems);
        questionText = rootView.findViewById(R.id.tvQuestion);
        playIcon = rootView.findViewById(R.id.play_iv);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing here keeps one question's audio from playing over the next question, and
                // the icon returns to its play state.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playIcon.setImageResource(R.drawable.ic_play_accent);
                }

                // With three questions, indexes 0 and 1 advance to the next question, while index
                // 2 leaves the page. If the list is empty, neither branch matches and the tap does
                // nothing.
                if (currentIndex < items.size() - 1) {
                    showItem(++currentIndex);

                } else if (currentIndex == items.size() - 1) {
                    activity.navController.navigate(hasSayFastItem ? R.id.id_phoneticsayfast : R.id.id_phonetichome, null, null);
                }
            }
        });

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks for a cached copy named by the current book index and the chapter summary,
                // such as cacheDir + "3_" + summary. A missing or zero-length file falls back to a
                // proxy URL built from subtitle and summary.
                String url = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + currentItem.summary;
                File file = new File(url);
                if (!file.exists() || file.length() <= 0)
                    url = MainApp.getProxyCache().getProxyUrl(currentItem.subtitle + "&filename=" + currentItem.summary);

                ImageView imageView = playIcon;
                // MediaPlayer must be reset before it can take a new data source, so a reused
                // player is reset rather than replaced.
                if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
                else mediaPlayer.reset();

                try {
                    mediaPlayer.setDataSource(url);
                    // Preparation is asynchronous, so playback and icon updates depend on the
                    // listeners set on the following lines, each of which gets this fragment and
                    // the play icon.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new ExercisePreparedListener(PhoneticExercise.this, imageView));
                    mediaPlayer.setOnCompletionListener(new ExerciseCompletionListener(PhoneticExercise.this, imageView));
                    mediaPlayer.setOnErrorListener(new ExerciseErrorListener(PhoneticExercise.this, imageView));

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        exerciseGroups = BookGlobals.bookmarks;
        if (exerciseGroups != null && exerciseGroups.size() > 0) {
            items = new ArrayList<>();
            // Only the first lesson in the bookmarks is read. Its chapters with order 4 are the
            // practice questions, and they keep their list order.
            if (exerciseGroups.get(0).chapterList != null && exerciseGroups.get(0).chapterList.size() > 0) {
                // 获取练一练的所有页面
                for (int i = 0; i < exerciseGroups.get(0).chapterList.size(); i++) {
                    if (exerciseGroups.get(0).chapterList.get(i).order == 4)
                        items.add(exerciseGroups.get(0).chapterList.get(i));
                }
            }

            // If no chapter qualifies, nothing is shown and currentItem stays null.
            if (items.size() > 0)
                showItem(0);

        } else {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticfollow, null, null);
        }
    }

    // 显示当前页面数据
    public void showItem(int index) {
        currentIndex = index;
        currentItem = items.get(index);
        ArrayList<Flags> flags = new ArrayList<Flags>();
        questionText.setText(currentItem.chapterTitle);

        // Options come from the chapter id split on CRLF, one option per line, so the number of
        // options equals the number of lines in id.
        String values[] = currentItem.id.split("\r\n");
        String names[];
        // Names split on CRLF when the alias has any, otherwise on "&nbsp;"; values always split
        // on CRLF, so both lists must line up by position.
        if(currentItem.alias.contains("\r\n")) names = currentItem.alias.split("\r\n");
        else names = currentItem.alias.split("&nbsp;");
        for (int i = 0; i < values.length; i++) {
            Flags flag = new Flags();
            flag.flagValue = values[i];
            // When names has fewer entries than values, the extra options keep an unset flagName,
            // which getView renders as an empty string.
            if (i < names.length) flag.flagName = names[i];
            // number is parsed as the zero-based position of the right option; for example, "1"
            // enables the second value. A non-numeric number throws NumberFormatException.
            if (i == Integer.parseInt(currentItem.number)) flag.isEnabled = true;
            flag.isHidden = false;
            flags.add(flag);
        }

        // The play icon appears only when the chapter names an audio file in summary.
        if (!TextUtils.isEmpty(currentItem.summary)) playIcon.setVisibility(View.VISIBLE);
        else playIcon.setVisibility(View.GONE);

        // 判断是否有滚动读章节
        if (currentIndex == items.size() - 1) {
            hasSayFastItem = false;
            if (exerciseGroups.get(0).chapterList != null && exerciseGroups.get(0).chapterList.size() > 0)
                for (int i = 0; i < exerciseGroups.get(0).chapterList.size(); i++) {
                    if (exerciseGroups.get(0).chapterList.get(i).order == 3) {
                        hasSayFastItem = true;
                        break;
                    }
                }

            if (!hasSayFastItem) continueButton.setText("回到主页");
        }

        optionAdapter = new OptionAdapter(activity, flags);
        optionList.setAdapter(optionAdapter);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isHidden is reused as a "tapped" marker. Several options can be tapped in turn,
                // and each tap plays the right or wrong sound for that option.
                Flags item = (Flags) parent.getItemAtPosition(position);
                item.isHidden = true;
                // Setting finished switches every row into feedback mode on the next refresh, not
                // only the tapped row.
                currentItem.finished = true;
                if (item.isEnabled) activity.playRightSound();
                else activity.playWrongSound();

                optionAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Inner class so that getView can read the fragment's currentItem to decide whether feedback
     * is visible.
     */
    public class OptionAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<Flags> items;
        public OptionAdapter(Context context, ArrayList<Flags> lessonItemArrayList){
            items = lessonItemArrayList;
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
            // Rows are recycled through the tag holder, so every branch below must set the
            // container's visibility explicitly.
            ViewHolder holder = null;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_select_option, parent, false);
                holder = new ViewHolder();

                holder.container = convertView.findViewById(R.id.iv_ll);
                holder.textView = convertView.findViewById(R.id.tvSelect);
                holder.altTextView = convertView.findViewById(R.id.tvSelect2);
                holder.iconView = convertView.findViewById(R.id.ivSelect);

                convertView.setTag(holder);
            }
            else holder = (ViewHolder)convertView.getTag();

            Flags item = items.get(position);
            // The option text and the alias are trimmed and rendered as HTML, and null or empty
            // values become empty strings.
            String value = !TextUtils.isEmpty(item.flagValue) ? item.flagValue.trim() : "";
            String name = !TextUtils.isEmpty(item.flagName) ? item.flagName.trim() : "";
            holder.textView.setText(Html.fromHtml(value));
            holder.altTextView.setText(Html.fromHtml(name));

            // Before any tap, the icon container and the alias are hidden. After a tap, a tapped
            // row shows a right or wrong icon, an untapped right row shows the right icon, and
            // untapped wrong rows keep their space but hide the icon.
            if (currentItem.finished) {
                holder.altTextView.setVisibility(View.VISIBLE);
                if (item.isHidden) {
                    if (item.isEnabled) holder.iconView.setImageResource(R.drawable.word_correct);
                    else holder.iconView.setImageResource(R.drawable.word_error);

                } else {
                    if (item.isEnabled) holder.iconView.setImageResource(R.drawable.word_correct);
                    else {
                        holder.container.setVisibility(View.INVISIBLE);
                        return convertView;
                    }
                }
            } else {
                holder.altTextView.setVisibility(View.GONE);
                holder.container.setVisibility(View.GONE);
                return convertView;
            }

            // Restores visibility for rows that show an icon, because a recycled view may still be
            // INVISIBLE or GONE from earlier use.
            holder.container.setVisibility(View.VISIBLE);
            return convertView;
        }

        public class ViewHolder {
            public LinearLayout container;
            public TextView textView;
            public TextView altTextView;
            public ImageView iconView;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 销毁时结束声音
        if (mediaPlayer != null) {
            // Stops any playing audio before release, and then nulls the player so that a later
            // play tap builds a new one.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
