/*
 * Searches videos by a typed query and lists the results with the same locked, free or unlocked
 * marking. On creation it restores the last query and result list saved in SharedPreferences and
 * binds them if both exist. Pressing the query button resets the unit's list and sends a search
 * request. onDataReceived turns the reply rows into maps, binds them and saves the query and the
 * list back to preferences. Results live in the selected unit's m_videolist, and tapping a row
 * sets StudyingIndex before navigating to the id_videomain destination.
 */
package com.nordetor.mjxgnyyqsb.columns.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;

public class findVideo extends ImagePreviewFragment {
    public TextView tipsView;
    public Button clearButton;
    public View splitView;
    public EditText inputEdit;
    /**
     * Taken from selectedUnit at construction; search results replace this unit's m_videolist,
     * overwriting whatever list the unit held.
     */
    public final BookInfo.UnitInfo unitInfo;
    public ListView sectionList;
    /**
     * Holds the last submitted, trimmed query. onDataReceived saves it together with the results,
     * so it has to be set before the reply arrives, which the query button handler does.
     */
    public String queryString;

    public findVideo() {
        unitInfo = MainApp.currentBook.selectedUnit;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same teardown as the unit list: any waiting popup is closed so it does not outlive the
        // view.
        waitingDismissed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        label = "FindVideo";
        return inflater.inflate(R.layout.fragment_findvideo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText(null, "查找视频");
        sectionList = rootView.findViewById(R.id.lvSectionlist);
        tipsView = rootView.findViewById(R.id.tvTips);
        clearButton = rootView.findViewById(R.id.btClear);
        splitView = rootView.findViewById(R.id.vvSplit);
        inputEdit = rootView.findViewById(R.id.edInput);
        Button queryButton = rootView.findViewById(R.id.btQuery);
        tipsView.setVisibility(View.GONE);

        // Gson rebuilds the saved list as HashMaps in which Strings stay Strings and any JSON
        // number comes back as a Double, not an Integer. An empty saved list leaves m_videolist as
        // it was.
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        queryString = sp.getString("FindSongString", "");
        String list = sp.getString("FindSongList", "");
        if (!TextUtils.isEmpty(list)) {
            Gson jc = new Gson();
            unitInfo.m_videolist = (ArrayList) jc.fromJson(list, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
        }

        // A saved query with no saved rows shows the tips text. With no saved query, the input
        // starts empty, the clear controls are hidden and no list is bound.
        if (!TextUtils.isEmpty(queryString)) {
            inputEdit.setText(queryString);
            clearButton.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);
            if (unitInfo.m_videolist != null && unitInfo.m_videolist.size() > 0) {
                tipsView.setVisibility(View.GONE);
                setupSectionList();
            } else {
                tipsView.setVisibility(View.VISIBLE);
            }
        } else {
            inputEdit.setText("");
            clearButton.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        }

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed first, so a query of only spaces sends nothing and leaves
                // the current list untouched.
                queryString = inputEdit.getText().toString();
                queryString = queryString.trim();
                if (queryString.length() > 0) {
                    // clearData runs before the new empty list is installed, and the reply appends
                    // to that new list; an adapter built earlier still holds the old list object
                    // until setupSectionList runs again.
                    unitInfo.clearData();
                    unitInfo.m_videolist = new ArrayList<>();

                    WordUploadTask task = new WordUploadTask(activity);
                    // The request carries funcid 107, the query, bookid, videoonly 0 and mediatype
                    // -1, plus the common params; onDataReceived recognises the reply by the same
                    // number 107.
                    HashMap jsonMap = ViewUtils.mapOfTwoPairs("funcid", String.valueOf(107), "querystring", queryString);
                    ViewUtils.putIntAndPair(MainApp.currentBook.curBookIndex, jsonMap, "bookid", "videoonly", "0");
                    jsonMap.put("mediatype", "-1");
                    task.addCommonParams(jsonMap);

                    task.requestMode = 1;
                    task.requestUrl = "https://api.videoapp.example/v3/Lesson/findsong";
                    task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[] {});

                    // The keyboard is hidden only on API 23 and above, and only when some view has
                    // focus, because the window token comes from the focused view.
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        InputMethodManager imManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imManager != null && activity.getCurrentFocus() != null) {
                            imManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                    // The clear controls appear as soon as a query is sent, before any reply.
                    clearButton.setVisibility(View.VISIBLE);
                    splitView.setVisibility(View.VISIBLE);
                    MainApp.instance.maybeShowAd(findVideo.this.activity, 3);
                }
            }
        });
        // Clearing empties only the input box; the listed results and the query and list saved in
        // preferences stay as they are.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.setText("");
                clearButton.setVisibility(View.GONE);
                splitView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same column mapping as the unit list, but with SearchResultViewBinder, since UserType here
     * is stored as a String and may be restored from preferences.
     */
    public final void setupSectionList() {
        SimpleAdapter adapterD = new SimpleAdapter(activity,
                unitInfo.m_videolist,
                R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapterD.setViewBinder(new SearchResultViewBinder());
        sectionList.setAdapter(adapterD);
        sectionList.setOnItemClickListener(new SearchItemClickListener());
    }

    /**
     * Here replyList is the row array itself, with no paging header; each row holds id, name, file
     * name, URL, media type, script, part and sub name. Numbers other than VideoID are stored as
     * Strings, so the JSON saved below and the maps Gson restores keep them as Strings.
     */
    @Override
    public void onDataReceived(int staus, String msgType, JSONArray replyList, String msgInfo, byte[] extra) {

        if (staus == 107) {
            if (replyList != null) {
                for (int i = 0; i < replyList.length(); i++) {
                    JSONArray item = replyList.optJSONArray(i);
                    int videoID = item.optInt(0, 0);
                    String videoName = item.optString(1, "");
                    String fileName = item.optString(2, "");
                    String fileURL = item.optString(3, "");
                    int mediaType = item.optInt(4, 0);
                    String Script = item.optString(5, "");
                    int Part = item.optInt(6, 0);
                    String subVideoName = item.optString(7, "");

                    // 0 marks a locked item; values of 100 and above hide the free tag
                    int userType = 0;
                    // With freecount 3 and neither flag set, a five-row reply gives rows 0 to 2
                    // UserType "1" and rows 3 and 4 "0"; the index counts within this reply only.
                    if (MainApp.adsDisabled) {
                        userType = 102;
                    } else if (MainApp.currentBook.isLoaded) {
                        userType = 101;
                    } else if (i < unitInfo.freecount) {
                        userType = 1;
                    }

                    HashMap<String, Object> hashMap = new HashMap<>();
                    ViewUtils.putIntAndPair(videoID, hashMap, "VideoID", "VideoName", videoName);
                    hashMap.put("SubName", subVideoName);
                    hashMap.put("FileName", fileName);
                    hashMap.put("FileURL", fileURL);
                    hashMap.put("MediaType", String.valueOf(mediaType));
                    hashMap.put("UserType", String.valueOf(userType));
                    hashMap.put("Script", Script);
                    hashMap.put("Part", String.valueOf(Part));
                    unitInfo.m_videolist.add(hashMap);
                }
                // setupSectionList runs in both branches so the list view moves to the new,
                // possibly empty, list; otherwise an empty search would keep showing the previous
                // results.
                if (unitInfo.m_videolist.size() > 0) {
                    tipsView.setVisibility(View.GONE);
                    setupSectionList();
                } else {
                    tipsView.setVisibility(View.VISIBLE);
                    setupSectionList();
                }
                // The query and the full result list are written together with apply, which saves
                // asynchronously, under the keys onViewCreated reads back. A null reply skips
                // this, so the previously saved search remains.
                SharedPreferences.Editor sp = ViewUtils.getPrefsEditor(activity,"YSMJFiles", Context.MODE_PRIVATE);
                sp.putString("FindSongString", queryString);
                Gson jc = new Gson();
                sp.putString("FindSongList", jc.toJson(unitInfo.m_videolist));
                sp.apply();
            }
            // Closes any popup still shown on every 107 reply, even a null one.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public class SearchItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The position indexes unitInfo.m_videolist because the adapter is backed by it, so
            // StudyingIndex points at the tapped result.
            HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
            if(item == null)
                return;

            // UserType is stored as a String, so String.valueOf leaves it unchanged before it is
            // parsed with 0 as the fallback; 0 or below opens the BookSelectDialog.
            int userType = ApiUtil.parseIntOrDefault(String.valueOf(item.get("UserType")), 0);
            if (userType <= 0) {
                new BookSelectDialog(activity).show();
            } else {
                activity.playClickSound();
                unitInfo.StudyingIndex = position;
                activity.navController.navigate(R.id.id_videomain, null, null);
            }
        }
    }

    /**
     * Only the RelativeLayout is handled here; returning false for the text views lets
     * SimpleAdapter set their text from the value's string form. SimpleAdapter has no default
     * binding for a RelativeLayout, so every form UserType can take must become an int here.
     */
    public static class SearchResultViewBinder implements android.widget.SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof RelativeLayout) {
                RelativeLayout relativeLayout = (RelativeLayout) view;
                // Any other data type, including null, stays 0 and so shows the row as locked.
                int i2 = 0;
                if (data instanceof Integer) {
                    i2 = (int) data;
                } else if (data instanceof String) {
                    i2 = ApiUtil.parseIntOrDefault((String) data, 0);
                } else if (data instanceof Double) {
                    Double d = (Double) data;
                    // A Double such as 101.0 is truncated to 101.
                    i2 = d.intValue();
                }
                ImageView imageView = relativeLayout.findViewById(R.id.ivLock);
                TextView textView = relativeLayout.findViewById(R.id.tvFree);
                // 0 shows the lock on a dark background; 1 to 99 hide the lock and show the free
                // tag; 100 and above, such as 101 or 102, hide both.
                if (i2 == 0) {
                    relativeLayout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    relativeLayout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    imageView.setVisibility(View.GONE);
                    if (i2 < 100) {
                        textView.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                textView.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }
}
