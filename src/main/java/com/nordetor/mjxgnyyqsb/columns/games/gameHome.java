/*
 * Shows the word-game home screen with two entry tiles, and attaches their click listeners only
 * once game parameters are held in the shared MainApp.currentBook state. On the first visit,
 * onViewCreated sends request 121 on the task thread pool. onDataReceived then copies six integers
 * from the reply into currentBook, sets gameLoaded and wires the tiles. Later visits find
 * gameLoaded already set, so they wire the tiles at once and send no request.
 */
package com.nordetor.mjxgnyyqsb.columns.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import game.dialog.HomeContinueClickListener;
import game.dialog.HomeRestartClickListener;

import java.util.HashMap;

import org.json.JSONArray;

public class gameHome extends ImagePreviewFragment {
    // 游戏主页面
    public LinearLayout linkLayout;
    public LinearLayout crossLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label = "GameHome";
        View view = inflater.inflate(R.layout.fragment_gamehome, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same title text is used by the level list screen in this package.
        activity.setTitleText(MainApp.currentBook.selectHint, "单词游戏");
        linkLayout = rootView.findViewById(R.id.llLinkLink);
        crossLayout = rootView.findViewById(R.id.llCrossWord);
        ImageView ivLinkLink = rootView.findViewById(R.id.ivLinkLink);
        ImageView ivCrossword = rootView.findViewById(R.id.ivCrossword);
        // This branch attaches no click listener, so the tiles stay without one until
        // onDataReceived handles a non-empty reply to request 121.
        if (!MainApp.currentBook.gameLoaded){
            WordUploadTask task = new WordUploadTask(activity);
            String funcid = String.valueOf(121);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", funcid);
            task.addCommonParams(params);
            task.requestMode = 1;
            task.requestUrl = "https://app.nordetor.cn/v3/game/gamepara";
            task.executeOnExecutor(WordUploadTask.THREAD_POOL);
        }else {
            // The link tile gets the continue listener and the crossword tile gets the restart
            // listener; onDataReceived pairs them the same way.
            linkLayout.setOnClickListener(new HomeContinueClickListener(this));
            crossLayout.setOnClickListener(new HomeRestartClickListener(this));
        }
        ivLinkLink.setImageResource(R.drawable.pic_link);
        ivCrossword.setImageResource(R.drawable.pic_cross);
    }

    @Override
    public void onDataReceived(int funcid, String errcode, JSONArray array, String prompt, byte[] body) {
        // Only a non-empty reply to request 121 is used, and only its first row is read. Each
        // optInt falls back to its own literal when that position is missing or is not a number.
        if (funcid == 121 && array != null && array.length() > 0) {
            JSONArray dataArray = array.optJSONArray(0);
            MainApp.currentBook.selectedUnitId = dataArray.optInt(0, 60);
            MainApp.currentBook.pageIndex = dataArray.optInt(1, 95);
            MainApp.currentBook.recordCount = dataArray.optInt(2, 120);
            MainApp.currentBook.lessonCount = dataArray.optInt(3, 95);
            MainApp.currentBook.exerciseCount = dataArray.optInt(4, 70);
            MainApp.currentBook.pageSize = dataArray.optInt(5, 98);
            // Setting this flag makes every later onViewCreated skip the request and attach the
            // listeners itself.
            MainApp.currentBook.gameLoaded = true;
            linkLayout.setOnClickListener(new HomeContinueClickListener(this));
            crossLayout.setOnClickListener(new HomeRestartClickListener(this));
        }
    }

}
