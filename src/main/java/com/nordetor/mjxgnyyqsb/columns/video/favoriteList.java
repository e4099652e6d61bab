/*
 * Shows the video sections of the currently selected unit as a list, with each row marked locked,
 * free or unlocked. If the unit already holds a non-empty video list and autoplay is off, that
 * list is bound straight away. Otherwise a waiting popup is shown, the list is reset and a request
 * is sent through WordUploadTask; its reply arrives in onDataReceived, which turns each row into a
 * map, appends it to the unit's list, clears autoplay and binds the list. Tapping a row either
 * opens a BookSelectDialog for locked rows or records the row index and navigates to the
 * id_videomain destination.
 */
package com.nordetor.mjxgnyyqsb.columns.video;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Relies on activity, rootView, popupWindow, label and waitingDismissed inherited from the base
 * fragment, which every callback below uses.
 */
public class favoriteList extends ImagePreviewFragment {
    public TextView tipsView;
    public ListView sectionList;
    /**
     * Captured once at construction from MainApp.currentBook.selectedUnit, so a later change of
     * selected unit does not reach this fragment; every list read and write below goes through
     * this object.
     */
    public final BookInfo.UnitInfo unitInfo;

    public favoriteList() {
        unitInfo = MainApp.currentBook.selectedUnit;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        waitingDismissed = true;
        // Closing and dropping the popup here keeps the waiting window from staying on screen
        // after the view is gone; onDataReceived checks for null before dismissing, so a reply
        // arriving later leaves the popup alone.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        label = "FavoriteList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a unit there is nothing to request or show, so the view stays empty after the
        // toast and sectionList and tipsView are left unset.
        if (unitInfo == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        activity.setTitleText(null, unitInfo.unitname);
        sectionList = rootView.findViewById(R.id.lvSectionlist);
        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setVisibility(View.GONE);

        // The cached list is reused only when it has rows and autoplay is off; a null list, an
        // empty list or autoplay set all force a fresh request.
        if (unitInfo.m_videolist != null && unitInfo.m_videolist.size() > 0 && !MainApp.currentBook.autoPlay) {
            setupSectionList();
        } else {
            this.popupWindow = new PopupWindow();
            this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);

            this.popupWindow.setContentView(contentView);
            // Centred over the activity's decor view so the waiting layout sits in the middle of
            // the screen until the reply arrives or the view is destroyed.
            this.popupWindow.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The old list is emptied before being replaced, so an adapter still holding it shows
            // no stale rows; the new empty list is the one onDataReceived appends to.
            if (unitInfo.m_videolist != null) {
                unitInfo.m_videolist.clear();
                unitInfo.m_videolist.trimToSize();
                unitInfo.m_videolist = null;
            }
            unitInfo.m_videolist = new ArrayList<>();

            MainApp.currentBook.selectedUnit.StudyingPage = 1;

            WordUploadTask task = new WordUploadTask(activity);
            // The request carries funcid 105, bookid from curBookIndex, pageindex 0 and pagesize
            // 0, plus whatever addCommonParams adds; onDataReceived recognises the reply by the
            // same number 105.
            HashMap jsonMap = ViewUtils.singletonMap("funcid", String.valueOf(105));
            ViewUtils.putIntAndPair(MainApp.currentBook.curBookIndex, jsonMap, "bookid", "pageindex", "0");
            jsonMap.put("pagesize", "0");
            task.addCommonParams(jsonMap);

            task.requestMode = 1;
            task.requestUrl = "https://api.videoapp.example/v3/userdata/videobook";
            task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[] {});
        }
    }

    /**
     * Maps each row's UserType to the row layout rlSection and VideoName and SubName to the two
     * text views. A new adapter is built on each call, so calling it again after m_videolist is
     * replaced points the list view at the new list.
     */
    public final void setupSectionList() {
        SimpleAdapter adapterD = new SimpleAdapter(activity,
                unitInfo.m_videolist,
                R.layout.item_videosection,
                new String[] {"UserType", "VideoName", "SubName"},
                new int[] {R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapterD.setViewBinder(new SectionViewBinder());
        sectionList.setAdapter(adapterD);
        sectionList.setOnItemClickListener(new SectionItemClickListener());
    }

    /**
     * The reply is read as [pageIndex, pageSize, pageCount, dataCount, rows], each row being an
     * array of id, name, file name, URL, media type, script, part, sub name and add time. Rows are
     * added only when dataCount and pageCount are both positive and the row array exists; for
     * example [0, 20, 1, 3, [r0, r1, r2]] appends three maps.
     */
    @Override
    public void onDataReceived(int staus, String msgType, JSONArray replyList, String msgInfo, byte[] extra) {

        if (staus == 105) {
            // The tips text stays visible unless at least one row ends up in the list, so a null
            // or empty reply leaves it shown.
            tipsView.setVisibility(View.VISIBLE);
            if (replyList != null) {
                int pageIndex = replyList.optInt(0, 0);
                int pageSize = replyList.optInt(1, 20);
                int pageCount = replyList.optInt(2, 0);
                int dataCount = replyList.optInt(3, 0);

                JSONArray js = replyList.optJSONArray(4);
                if (dataCount > 0 && js != null && pageCount > 0) {
                    for (int i = 0; i < js.length(); i++) {
                        JSONArray item = js.optJSONArray(i);
                        int videoID = item.optInt(0, 0);
                        String videoName = item.optString(1, "");
                        String fileName = item.optString(2, "");
                        String fileURL = item.optString(3, "");
                        int mediaType = item.optInt(4, 0);
                        String Script = item.optString(5, "");
                        int Part = item.optInt(6, 0);
                        String subVideoName = item.optString(7, "");
                        String addTime = item.optString(8, "");

                        // 0 marks a locked item; values of 100 and above hide the free tag
                        int userType = 0;
                        // Ads disabled takes precedence over a loaded book, which takes precedence
                        // over the free count. With freecount 2 and neither flag set, rows 0 and 1
                        // get 1 (free tag) and row 2 gets 0 (locked); the index counts within this
                        // reply only.
                        if (MainApp.adsDisabled) {
                            userType = 102;
                        } else if (MainApp.currentBook.isLoaded) {
                            userType = 101;
                        } else if (i < unitInfo.freecount) {
                            userType = 1;
                        }

                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("VideoID", videoID);
                        hashMap.put("VideoName", videoName);
                        hashMap.put("SubName", subVideoName);
                        hashMap.put("FileName", fileName);
                        hashMap.put("FileURL", fileURL);
                        hashMap.put("MediaType", mediaType);
                        hashMap.put("UserType", userType);
                        hashMap.put("Script", Script);
                        hashMap.put("Part", Part);
                        hashMap.put("AddTime", addTime);
                        unitInfo.m_videolist.add(hashMap);
                    }
                    // Clearing autoplay lets a later return to this fragment reuse the cached list
                    // instead of requesting again, as long as it is non-empty.
                    MainApp.currentBook.autoPlay = false;
                    if (unitInfo.m_videolist.size() > 0) {
                        tipsView.setVisibility(View.GONE);
                        setupSectionList();
                    }
                }
            }
            // Runs whether or not rows arrived, so the waiting popup closes on every 105 reply,
            // including a null one.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * The position is also the index into unitInfo.m_videolist, because the adapter is backed by
     * that list, so StudyingIndex tells the next screen which row was chosen.
     */
    public class SectionItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            // String.valueOf turns the Integer stored by onDataReceived into text, which is parsed
            // with 0 as the fallback; 0 or below opens the BookSelectDialog instead of navigating.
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
     * Returning false leaves binding to SimpleAdapter's default. SimpleAdapter has no default
     * binding for a RelativeLayout, so the UserType Integer must be handled here.
     */
    public static class SectionViewBinder implements android.widget.SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof TextView && data instanceof String) {
                TextView textView = (TextView) view;
                textView.setText((String) data);
                return true;
            } else if (view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout relativeLayout = (RelativeLayout) view;
                int i2 = (int) data;
                ImageView imageView = relativeLayout.findViewById(R.id.ivLock);
                TextView textView = relativeLayout.findViewById(R.id.tvFree);
                // UserType 0 gives a dark background with the lock shown and, by falling through
                // below, the free tag hidden. Values 1 to 99 give a light background with the free
                // tag shown. Values of 100 and above, such as 101 or 102, show neither lock nor
                // tag.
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
