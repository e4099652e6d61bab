/*
 * Lists the sections of the unit chosen in rhymeHome, taking the unit's index from
 * BookGlobals.maxCount and its name from BookGlobals.message. On the first view it shows a waiting
 * popup and requests the sections under state 80. onDataReceived turns each reply row into a
 * HashMap, and SimpleAdapter displays these through SectionViewBinder. The UserType value in each
 * map drives both the lock or free display and the tap result. A locked tap opens
 * BookSelectDialog, while an open one stores the position, name and whole list in BookGlobals and
 * navigates to id_rhymemain.
 */
package com.nordetor.mjxgnyyqsb.columns.rhyme;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.BookGlobals;
import app.res.styleable.ApiUtil;

public class rhymeList extends ImagePreviewFragment {
    
    /**
     * Each map holds one section's fields by key; the list lives on the fragment, so a recreated
     * view reuses it without a new request.
     */
    public ArrayList<HashMap<String, Object>> sections;
    public ListView sectionListView;
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
        this.label = "RhymeList";
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_videolist, container, false);
        
        return view;
    }
    
    public final void showSections() {
        // The "UserType" key maps to the row layout rlSection and holds an Integer, so
        // SectionViewBinder handles it; the two names are Strings bound as plain text.
        SimpleAdapter adapter = new SimpleAdapter(activity,
                sections,
                R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new SectionViewBinder());
        sectionListView.setAdapter(adapter);
        sectionListView.setOnItemClickListener(new SectionItemClickListener());
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The subtitle is the unit note that rhymeHome stored before navigating here.
        activity.setTitleText("经典童谣",
                BookGlobals.message);
        sectionListView = (ListView) rootView.findViewById(R.id.lvSectionlist);
        
        if (sections != null && sections.size() > 0) {
            showSections();
        } else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popupWindowView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popupWindowView);
            //设置位置
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Created before the request so onDataReceived can append to it.
            sections = new ArrayList<HashMap<String, Object>>();
            //课程列表
            WordUploadTask uploadTask = new WordUploadTask(activity);
            // The 80 is the state handled in onDataReceived, and maxCount selects the unit tapped
            // in rhymeHome.
            uploadTask.requestVideoList(String.valueOf(80), "137", String.valueOf(BookGlobals.maxCount));
        }
    }
    
    
    @Override
    public void onDataReceived(int state, String error, JSONArray words, String content, byte[] bytes) {
        switch (state) {
            
            case 80:
                if (words != null) {
                    // Rows are appended to sections, so whatever the list already holds is kept in
                    // front of them.
                    for (int i = 0; i < words.length(); i++) {
                        JSONArray word = words.optJSONArray(i);
                        int videoId = word.optInt(0, 0);
                        String videoName = word.optString(1, "");
                        String fileName = word.optString(2, "");
                        String fileUrl = word.optString(3, "");
                        int mediaType = word.optInt(4, 0);
                        String script = word.optString(5, "");
                        int part = word.optInt(6, 0);
                        String subName = word.optString(7, "");
                        word.optInt(8, 0);
                        // UserType is 102 when ads are disabled and 101 when the current book is
                        // loaded. Otherwise only row 0 gets 1 (free) and every later row gets 0
                        // (locked).
                        int userType = 0;
                        if (MainApp.adsDisabled) {
                            userType = 102;
                        } else {
                            if (MainApp.currentBook.isLoaded) {
                                userType = 101;
                            } else {
                                if (i < 1) {
                                    userType = 1;
                                } else {
                                    userType = 0;
                                }
                            }
                        }
                        // Only UserType, VideoName and SubName are shown; the other keys ride
                        // along in BookGlobals.history for the next screen.
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("VideoID", videoId);
                        map.put("VideoName", videoName);
                        map.put("SubName", subName);
                        map.put("FileName", fileName);
                        map.put("FileURL", fileUrl);
                        map.put("MediaType", mediaType);
                        map.put("UserType", userType);
                        map.put("Script", script);
                        map.put("Part", part);
                        //添加到列表
                        sections.add(map);
                    }
                    // Called even for an empty reply, which leaves an empty list.
                    showSections();
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
        }
    }
    
    
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {
        
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // String values go straight into their TextView, and returning true stops
            // SimpleAdapter's own binding.
            if (view instanceof TextView && data instanceof String) {
                TextView textView = (TextView) view;
                String text = (String) data;
                textView.setText(text);
                return true;
            } else if (view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout itemLayout = (RelativeLayout) view;
                int userType = (int) data;
                ImageView lockImage = (ImageView) itemLayout.findViewById(R.id.ivLock);
                TextView freeText = (TextView) itemLayout.findViewById(R.id.tvFree);
                // 0 is drawn as locked on the dark color. Any other value uses the primary color,
                // with "free" shown below 100 and hidden for 101 and 102.
                if (userType == 0) {
                    itemLayout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    lockImage.setVisibility(View.VISIBLE);
                    freeText.setVisibility(View.GONE);
                } else {
                    itemLayout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    lockImage.setVisibility(View.GONE);
                    if (userType < 100) {
                        freeText.setVisibility(View.VISIBLE);
                    } else {
                        freeText.setVisibility(View.GONE);
                    }
                }
                return true;
            }
            // Returning false lets SimpleAdapter bind any other view and data pair itself.
            return false;
        }
    }//SectionViewBinder
    
    public class SectionItemClickListener implements AdapterView.OnItemClickListener {
        
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            HashMap<String, Object> o = (HashMap<String, Object>) adapterView.getItemAtPosition(i);
            
            //判断是否为空
            if (o == null) return;
            // UserType is read back through its string form; 0 or an unparsable value counts as
            // locked and opens the dialog.
            if (ApiUtil.parseIntOrDefault(String.valueOf(o.get("UserType")), 0) <= 0) {
                new BookSelectDialog(activity).show();
            } else {
                activity.playClickSound();
                // The next screen gets the tapped position plus the same sections list, so the
                // position indexes straight into history.
                BookGlobals.retries = i;//索引值
                BookGlobals.currentPath = (String) o.get("VideoName");
                BookGlobals.history = sections;
                activity.navController.navigate(R.id.id_rhymemain, null, null);
            }
        }
    }//SectionItemClickListener
}
