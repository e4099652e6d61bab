/*
 * Lists the words of the picture book chosen on the grid screen and hands them to the study and
 * game screens. onViewCreated wires the back, study and play buttons. It then binds the words
 * already held in the words field, or, if there are none, requests them with code 135 and
 * BookGlobals.minCount. onDataReceived parses the response into Volume entries and calls
 * bindWordList. Every forward route stores the list in BookGlobals.selectedWords before
 * navigating; the study routes also set BookGlobals.lastIndex, to 0 from the button or to the
 * tapped row from the list.
 */
package com.nordetor.mjxgnyyqsb.columns.huiben;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;

import java.util.ArrayList;

import org.json.JSONArray;

import book.model.BookGlobals;
import book.model.Volume;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;

public class hbWordList extends ImagePreviewFragment {
    /**
     * As a field, it outlives a new view on the same fragment instance, so showing the screen
     * again rebinds without a new request; null or empty means nothing has loaded yet.
     */
    public ArrayList<Volume> words;
    public ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "HBWordlist";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hbword_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is the book code that the grid screen's click stored in searchText.
        activity.setTitleText(BookGlobals.searchText, "绘本单词");

        listView = rootView.findViewById(R.id.lvWordlist);
        TextView wordlistTitle = rootView.findViewById(R.id.tvTitle);
        Button btPlay = rootView.findViewById(R.id.btPlay);
        Button btStudy = rootView.findViewById(R.id.btStudy);

        wordlistTitle.setText("单词趣背");
        View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Back returns to the book screen, the same destination the grid screen's click
                // opens.
                activity.navController.navigate(R.id.id_huibenmain, null, null);
            }
        };
        rootView.findViewById(R.id.ivBack).setOnClickListener(backClickListener);
        btStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // The study button always starts from the first word, whatever row was tapped
                // before.
                BookGlobals.lastIndex = 0;
                BookGlobals.selectedWords = words;
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            }
        });
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // The game route passes only the list and leaves lastIndex unchanged.
                BookGlobals.selectedWords = words;
                activity.navController.navigate(R.id.id_huibengamelink, null, null);
            }
        });
        // show word list
        if (words == null || words.size() == 0) {
            // word list from web service
            WordUploadTask updTask = new WordUploadTask(activity);
            // Request code 135 is what onDataReceived checks; minCount carries the kind value the
            // grid screen's click stored.
            updTask.requestHbWords(String.valueOf(135), String.valueOf(BookGlobals.minCount), "wd");
        } else {
            // Words already loaded are shown without a new request.
            bindWordList();
        }
    }

    /**
     * Builds a fresh adapter over the current list on each call, so calling it after words is
     * replaced shows the new list.
     */
    public final void bindWordList() {
        WordAdapter bdaWordAdapter = new WordAdapter(activity, words);
        listView.setAdapter(bdaWordAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                activity.playClickSound();
                // The tapped row's position becomes the starting word on the study screen.
                BookGlobals.lastIndex = position;
                BookGlobals.selectedWords = words;
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            }
        });
    }

    @Override
    public void onDataReceived(int requestCode, String errorMessage, JSONArray jsonArray, String requestURL, byte[] requestParams) {
        // Other request codes are ignored. A null array shows one toast, and an array that parses
        // to no entries shows the other.
        if (requestCode == 135) {
            if (jsonArray != null) {
                // The list is replaced rather than appended to, so a repeated response does not
                // duplicate entries.
                words = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray record = jsonArray.optJSONArray(i);
                    // Fields are read by position: 2 type, 4 word, 5 description source, 6 title,
                    // 7 text, 8 image, 11 video, 12 number; absent slots become 0 or the empty
                    // string.
                    int order_no = record.optInt(0, 0);
                    int level = record.optInt(1, 0);
                    int type = record.optInt(2, 0);
                    String word = record.optString(4, "");
                    String bookName = record.optString(5, "");
                    String title = record.optString(6, "");
                    String text = record.optString(7, "");
                    String image = record.optString(8, "");
                    String video = record.optString(11, "");
                    String number = record.optString(12, "");
                    // Strips markup for one-line display: "big#<br><i>cat</i>" becomes "big  cat",
                    // since "#" and the italic tags are removed and "<br>" turns into two spaces.
                    String desc = bookName.replace("#", "").replace("<br>", "  ").replace("<i>", "").replace("</i>","");

                    // The row shows volumeCode, volumeTitle and volumeOrder, so the word, title
                    // and cleaned description go there; the other fields reach later screens
                    // through selectedWords.
                    Volume wordEntry = new Volume();
                    wordEntry.volumeLevel = type;
                    wordEntry.volumeCode = word;
                    wordEntry.volumeOrder = desc;
                    wordEntry.volumeTitle = title;
                    wordEntry.volumeId = image;
                    wordEntry.volumeNumber = number;
                    wordEntry.volumeCover = text;
                    wordEntry.volumeNumber = number;
                    wordEntry.volumeNumber = number;
                    wordEntry.volumeSubtitle = video;
                    words.add(wordEntry);
                }
                if (words.size() > 0) {
                    bindWordList();
                } else {
                    Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "未获取到单词！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ======================================================
    // 单词列表
    // ======================================================
    public static class WordAdapter extends BaseAdapter {
        /**
         * Refers to the same list object the fragment passed in, not a copy.
         */
        public final ArrayList<Volume> words;
        public LayoutInflater inflater;

        // 构造方法
        public WordAdapter(Context context, ArrayList<Volume> words) {
            this.words = words;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty rather than failing.
            return (words != null) ? words.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return words.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            WordViewHolder wordViewHolder;
            // A row is inflated only when no recycled view is passed in; the holder in the tag
            // keeps the three text views for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wordlist_simple, parent, false);
                wordViewHolder = new WordViewHolder();
                wordViewHolder.primaryText = convertView.findViewById(R.id.tv);
                wordViewHolder.secondaryText = convertView.findViewById(R.id.tv2);
                wordViewHolder.tertiaryText = convertView.findViewById(R.id.tv3);
                convertView.setTag(wordViewHolder);
            } else {
                wordViewHolder = (WordViewHolder) convertView.getTag();
            }
            final Volume wordEntry = words.get(i);
            wordViewHolder.primaryText.setText(wordEntry.volumeCode);
            wordViewHolder.secondaryText.setText(wordEntry.volumeTitle);
            wordViewHolder.tertiaryText.setText(wordEntry.volumeOrder);
            return convertView;
        }

        /**
         * Static, so holders keep no reference to an adapter instance.
         */
        public static class WordViewHolder {
            public TextView primaryText;
            public TextView secondaryText;
            public TextView tertiaryText;
        }
    }
}
