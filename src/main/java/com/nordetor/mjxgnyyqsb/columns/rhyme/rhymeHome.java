/*
 * Lists the rhyme units of book 137 and opens the chosen one. When the view is created, the code
 * makes sure a local unit directory exists, then either shows units already held or shows a
 * waiting popup and requests the list. The reply arrives in onDataReceived under state 120. Each
 * reply row becomes a Progress whose endPage marks it open or locked, and UnitAdapter binds the
 * list. Tapping an open unit stores its value and note in BookGlobals and navigates to
 * id_rhymelist, while a locked one opens BookSelectDialog. The popup is shared between these steps
 * and is dismissed when data arrives or the view goes away.
 */
package com.nordetor.mjxgnyyqsb.columns.rhyme;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.BookGlobals;
import book.model.Progress;

public class rhymeHome extends ImagePreviewFragment {
    /**
     * Stays null until the first reply is parsed, and it lives on the fragment, so a recreated
     * view reuses it instead of asking again.
     */
    public ArrayList<Progress> units;
    public ListView unitListView;
    
    public rhymeHome() {
        super();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The waiting popup is dismissed here so it does not outlive the view it was shown over.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        this.label = "RhymeHome";
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_videounit, container, false);
        
        return view;
    }
    
    /**
     * Needs units to be non-null and unitListView to be found first; it is called from
     * onViewCreated with held units and from onDataReceived after parsing.
     */
    public final void showUnits() {
        if (units.size() > 0) {
            UnitAdapter adapter = new UnitAdapter(getContext(), units);
            unitListView.setAdapter(adapter);
        } else {
            Toast.makeText(getContext(),
                    "没有单元信息。",
                    Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(null, "经典童谣");
        //创建本课用到的音频视频文件目录
        File f = new File(MainApp.filesDir + "/book137/unit/");
        if (!f.exists()) {//如果文件不存在
            // If the directory cannot be made, the list view, its click listener and the request
            // are all skipped, so the screen stays empty.
            if (!f.mkdirs()) {//创建目录
                return;
            }
        }
        
        unitListView = (ListView) rootView.findViewById(R.id.lvUnitlist);
        unitListView.setOnItemClickListener(new UnitItemClickListener());
        // Only an empty or missing unit list triggers a network request; otherwise the held units
        // are shown at once.
        if (units == null || units.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popupWindowView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popupWindowView);
            //设置位置
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            //课程列表
            WordUploadTask uploadTask = new WordUploadTask(activity);
            // The 120 passed here is the state that onDataReceived switches on, and "137" matches
            // the book directory above.
            uploadTask.requestSmallUnits(String.valueOf(120), "137");
        } else {
            showUnits();
        }
    }
    
    
    @Override
    public void onDataReceived(int state, String error, JSONArray words, String content, byte[] bytes) {
        // Only state 120 is handled; any other state leaves the popup as it is.
        switch (state) {
            
            case 120:
                if (words != null) {
                    // Starts a fresh list, so a repeated reply replaces earlier units rather than
                    // adding to them.
                    units = new ArrayList<Progress>();
                    Progress unit;
                    for (int i = 0; i < words.length(); i++) {
                        // Each row is an array read by position, with missing numbers defaulting
                        // to 0 and missing text to an empty string.
                        JSONArray word = words.optJSONArray(i);
                        int progressValue = word.optInt(0, 0);
                        String progressNote = word.optString(1, "");
                        String progressText = word.optString(2, "");
                        String progressTitle = word.optString(3, "");
                        int doneCount = word.optInt(4, 0);
                        int startPage = word.optInt(5, 0);
                        // Rows whose startPage is 0 or less are skipped and never become units.
                        if (startPage > 0) {
                            unit = new Progress();
                            unit.progressValue = progressValue;
                            unit.progressNote = progressNote;
                            unit.progressText = progressText;
                            unit.progressTitle = progressTitle;
                            unit.doneCount = doneCount;
                            unit.startPage = startPage;
                            // endPage decides the lock state used by the adapter and the click
                            // listener. With neither flag set, startPage 1 gives 2 - 1 = 1 (open),
                            // and startPage 2 gives 0 (locked).
                            if (MainApp.adsDisabled) {
                                unit.endPage = 102;
                            } else if (MainApp.currentBook.isLoaded) {
                                unit.endPage = 101;
                            } else {
                                unit.endPage = 2 - unit.startPage;
                            }
                            if (units.size() >= 0) {
                                units.add(unit);
                            } else {
                                units.add(unit);
                            }
                        }
                    }
                    // With two or more units, the last parsed unit is dropped before showing; with
                    // one or none, only the toast appears.
                    if (units.size() > 1) {
                        units.remove(units.size() - 1);
                        showUnits();
                    } else {
                        Toast.makeText(getContext(),
                                "没有单元信息。",
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Runs whether or not rows arrived, so the waiting popup closes even on an empty
                // reply.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
        }
    }
    
    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Progress o = (Progress) adapterView.getItemAtPosition(i);
            
            //判断是否为空
            if (o == null) return;
            // An endPage of 0 or less is the same locked state that the adapter shows with llLock.
            if (o.endPage <= 0) {
                new BookSelectDialog(activity).show();
            } else {
                activity.playClickSound();
                // rhymeList reads maxCount for its request and message for its title, so both must
                // be set before navigating.
                BookGlobals.maxCount = o.progressValue;//索引值
                BookGlobals.message = o.progressNote;
                activity.navController.navigate(R.id.id_rhymelist, null, null);
            }
        }
    }
    
    
    /**
     * Holds the same list reference it was given, so the item positions match what the click
     * listener casts back to Progress.
     */
    public static class UnitAdapter extends BaseAdapter {
        
        public LayoutInflater inflater;
        public ArrayList<Progress> units;
        
        public static class ViewHolder {
            public TextView nameText;
            public LinearLayout lockLayout;
        }
        
        public UnitAdapter(Context context, ArrayList<Progress> units) {
            this.units = units;
            inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
            return units.size();
        }
        
        @Override
        public Object getItem(int position) {
            return units.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when none is recycled, and its child views are
            // cached in a ViewHolder held as the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.item_simpleunit, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.tvUnitName);
                holder.lockLayout = (LinearLayout) view.findViewById(R.id.llLock);
                view.setTag(holder);
            } else holder = (ViewHolder) view.getTag();
            
            Progress unit = units.get(position);
            holder.nameText.setText(unit.progressNote);
            // Visibility is set in both branches because a recycled row may still show the lock
            // from an earlier unit.
            if (unit.endPage <= 0) holder.lockLayout.setVisibility(View.VISIBLE);
            else holder.lockLayout.setVisibility(View.GONE);
            
            return view;
        }
    }
}
