/*
 * Plays the phonics videos for the step chosen on the unit list, which arrives through
 * BookGlobals.step and BookGlobals.status. On view creation it requests the items with code 136;
 * onDataReceived builds Answer objects, binds them to a grid and plays the first one. playUnit
 * chooses the video source, records what was studied in SharedPreferences, marks the selected item
 * and starts the VideoView. From the fourth item on, items are locked unless the book is loaded or
 * ads are disabled. The full-screen button hands the playback position to FilmPlayOnActivity, and
 * the position comes back through onActivityResult, onPause and onResume.
 */
package com.nordetor.mjxgnyyqsb.columns.pindu;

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
import android.widget.VideoView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.video.FilmPlayOnActivity;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Answer;
import book.model.BookGlobals;

public class PDMain extends ImagePreviewFragment
{
    public static final int DEFAULT_POSITION = 0;

    public VideoView videoView;
    public MediaController mp;
    public TextView titleView;
    public AutoRowHeightGridView gridView;
    public ArrayList<Answer> items;
    public LetterAdapter letterAdapter;
    /**
     * A value of -1 means playUnit has not been called yet; onResume uses this to avoid restarting
     * a video that was never chosen.
     */
    public int selectedIndex = -1;
    public String currentTitle;
    public String videoUrl;
    public ProgressBar loadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        label = PDMain.class.getSimpleName();
        View view = inflater.inflate(R.layout.fragment_letterinduction, container, false);
        return view;
    }

    /**
     * Playback position in milliseconds. onPause stores it and onActivityResult replaces it;
     * onResume then seeks to it.
     */
    public int savedPosition = 0;

    @Override
    public void onResume()
    {
        super.onResume();
        // The video resumes only once a reply has loaded the items and an item has been selected.
        if (videoView != null && selectedIndex != -1 && items != null)
        {
            videoView.seekTo(savedPosition); // 恢复之前的播放位置
            videoView.start(); // 恢复播放
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        videoView.pause(); // 暂停播放
        savedPosition = videoView.getCurrentPosition(); // 保存当前播放位置
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText("自然拼读", BookGlobals.status);
        titleView = rootView.findViewById(R.id.tt_tv);
        videoView = rootView.findViewById(R.id.video_view);
        Button btn = rootView.findViewById(R.id.qp_bt);
        gridView = rootView.findViewById(R.id.gridView);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        activity.setTitleText(null, BookGlobals.status);
        // Asks for the items of the current step; the reply is handled in the 136 branch of
        // onDataReceived.
        new WordUploadTask(activity).requestSimpleWords(String.valueOf(136), String.valueOf(BookGlobals.step));

        mp = new MediaController(activity);
        mp.setAnchorView(videoView); //设置控制器显示在play上
        videoView.setMediaController(mp); //让videoView与控制器关联起来

        // playUnit shows the loading bar before each setVideoPath, and this listener hides it
        // again once the player is ready.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                loadingBar.setVisibility(View.GONE);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // The control bar appears at the end only while isPaused is false.
                if(!isPaused)
                {
                    mp.show();//显示控制条
                }
            }
        });

        // Opens the current video full screen. The inline video is paused first so the two players
        // do not both play.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                videoView.pause(); // 暂停播放
                Intent intent = new Intent(activity, FilmPlayOnActivity.class);
                intent.putExtra("title", currentTitle);
                intent.putExtra("url", videoUrl);
                // The position from getCurrentPosition is in milliseconds, so the full-screen
                // player can continue from the same point.
                intent.putExtra("time", videoView.getCurrentPosition());
                // Request code 11 must match the check in onActivityResult.
                startActivityForResult(intent, 11);
            }
        });
    }

    @Override
    public void onDataReceived(int REQUEST_CODE, String UploadID, JSONArray jsonArray, String vTitle, byte[] vBuffer)
    {
        if (REQUEST_CODE == 136)
        {
            if(jsonArray != null)
            {
                // Each row is an array. Only column 1 (title code), column 8 (video key) and
                // column 9 (video address) are stored, so the other reads have no effect on the
                // item.
                items = new ArrayList<>();
                for(int i = 0; i < jsonArray.length(); i ++)
                {
                    Answer answer = new Answer();
                    JSONArray array = jsonArray.optJSONArray(i);
                    array.optInt(0, 0);
                    String answerCode = array.optString(1, "");
                    String answerOptions = array.optString(2, "");
                    array.optString(3, "");
                    array.optString(4, "");
                    array.optString(5, "");
                    array.optString(6, "");
                    array.optString(7, "");
                    String answerKey = array.optString(8, "");
                    String answerMemo = array.optString(9, "");
                    array.optString(10, "");
                    array.optString(11, "");
                    array.optString(12, "");
                    array.optString(13, "");

                    answer.answerCode = answerCode;
                    answer.answerKey = answerKey;
                    answer.answerText = answerMemo;
                    answerOptions.replace("|", "\r\n");
                    // answerIndex is the item's position in the list, which is also its grid
                    // position.
                    answer.answerIndex = items.size();

                    items.add(answer);
                }

                if(items.size() > 0)
                {
                    // Marks the first item as highlighted before the adapter draws it; playUnit(0)
                    // below sets the same flag again.
                    items.get(0).correct = true;

                    letterAdapter = new LetterAdapter(activity, items);
                    gridView.setAdapter(letterAdapter);
                    gridView.setOnItemClickListener(new ItemClickListener());
                    playUnit(0);
                }
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
        {
            Answer item = (Answer) adapterView.getItemAtPosition(pos);
            if(item == null)
            {

            }
            else
            {
                playUnit(pos);
            }
        }
    }

    /**
     * Both the grid click listener and the first reply call this method, and both pass a grid
     * position.
     */
    public final void playUnit(int position)
    {
        selectedIndex = position;
        // Positions 0 to 2 always play. For example, position 3 with an unloaded book and ads
        // enabled only opens the dialog, and the current video keeps playing.
        if(position >= 3 && !MainApp.currentBook.isLoaded && !MainApp.adsDisabled)
        {
            BookSelectDialog dlg = new BookSelectDialog(activity);
            dlg.show();
        }
        else
        {
            Answer item = items.get(position);
            titleView.setText(item.answerCode);
            currentTitle = item.answerCode;

            //记录学习内容。
            StringBuilder builder = new StringBuilder();
            // Mode 0 is Context.MODE_PRIVATE. The key is "ItemStudied" followed by the activity's
            // drawerLayoutRef value, and apply() writes the change without blocking.
            SharedPreferences.Editor prefs = activity.getSharedPreferences("YSMJFiles", 0).edit();
            builder.append("您学习了字母组合“");
            builder.append(currentTitle);
            builder.append("”");
            prefs.putString(new StringBuilder("ItemStudied").append(activity.drawerLayoutRef).toString(), builder.toString());
            prefs.apply();

            // A locally cached file is preferred; its path is cacheDir, then the book index, then
            // "_" and the item key, so book 2 with key k1 gives cacheDir + "2_k1".
            videoUrl = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + item.answerKey;
            File cacheFile = new File(videoUrl);
            // If that file is missing or empty, the video address from column 9 is used with a
            // filename parameter added, and the result is passed through the app's proxy cache to
            // get the URL that is played.
            if (!cacheFile.exists() || !(cacheFile.length() > 0))
            {
                videoUrl = item.answerText + "&filename=" + item.answerKey;
                videoUrl = MainApp.getProxyCache().getProxyUrl(videoUrl);
            }

            // Exactly one item, the selected one, ends up with correct set to true;
            // notifyDataSetChanged at the end redraws the highlight.
            for(int i = 0; i < items.size(); i ++)
            {
                items.get(i).correct = (i == selectedIndex);
            }

            if (videoView.isPlaying())
            {
                videoView.pause();
            }
            // The bar stays visible until the OnPreparedListener hides it for this new path.
            loadingBar.setVisibility(View.VISIBLE);
            videoView.setVideoPath(videoUrl);
            videoView.start();
            letterAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The full-screen activity's result code is taken as the playback position in milliseconds.
     * onResume, which runs when this fragment comes back to the foreground, then seeks the inline
     * player to that position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 11)
        {
            savedPosition = resultCode;
        }
    }

    /**
     * This is an inner class because getView uses the fragment's getResources() for the highlight
     * colour.
     */
    public class LetterAdapter extends BaseAdapter
    {
        public ArrayList<Answer> items;
        public LayoutInflater inflater;

        public class LetterViewHolder
        {
            public TextView textView;
            public LinearLayout layout;
        }

        public LetterAdapter(Context context, ArrayList<Answer> list) {
            items = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { return items.size();}

        @Override
        public Object getItem(int position) { return items.get(position);}

        @Override
        public long getItemId(int position) { return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LetterViewHolder holder;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_letters, parent, false);
                holder = new LetterViewHolder();
                holder.textView = convertView.findViewById(R.id.tv);
                holder.layout = convertView.findViewById(R.id.ll);
                convertView.setTag(holder);
            }
            else
                holder = (LetterViewHolder) convertView.getTag();

            Answer item = items.get(position);
            // The lock overlay uses the same rule as playUnit: it is hidden for the first three
            // cells and for every cell once the book is loaded or ads are disabled.
            holder.layout.setVisibility(position < 3 || MainApp.currentBook.isLoaded || MainApp.adsDisabled ? LinearLayout.GONE : LinearLayout.VISIBLE);
            holder.textView.setText(item.answerCode);
            // The selected item, the one whose correct flag is set, is painted in the accent
            // colour; every other cell is painted white so recycled views do not keep an old
            // highlight.
            holder.textView.setBackgroundColor(item.correct ? getResources().getColor(R.color.colorAccent) : Color.WHITE);
            return convertView;
        }
    }
}
