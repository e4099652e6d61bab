/*
 * Lists the videos of the unit held in MainApp.currentBook.selectedUnit, which is read once when
 * the fragment is built. When the view is created, a cached unitInfo.m_videolist is bound at once.
 * With no cached list, a waiting popup is shown, the list is reset and WordUploadTask asks for
 * type 80 data. onDataReceived then fills the list from that reply, binds the adapter and closes
 * the popup. Each row is a map whose UserType value sets how VideoRowBinder draws the row and
 * whether VideoItemClickListener opens the player or a BookSelectDialog.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.feature.BookSelectDialog;
import app.res.styleable.ApiUtil;

/**
 * A simple {@link Fragment} subclass.
 */
public class videoList extends ImagePreviewFragment {

    /**
     * Assigned in onViewCreated; setupAdapter must not run before that.
     */
    public ListView listView;

    /**
     * Fixed at construction, so a later change to selectedUnit never reaches an existing instance;
     * it may be null, which onViewCreated checks.
     */
    public final BookInfo.UnitInfo unitInfo;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Dismissing here keeps a waiting popup from staying over the activity once the view is
        // gone, in case the reply never arrives.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public videoList() {
        unitInfo = MainApp.currentBook.selectedUnit;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label = "VideoList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    /**
     * Maps the UserType integer to the row layout rlSection and the two names to their TextViews,
     * all drawn through VideoRowBinder. Needs listView set and m_videolist non-null.
     */
    public final void setupAdapter() {
        SimpleAdapter sa = new SimpleAdapter(activity, unitInfo.m_videolist,
                R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        sa.setViewBinder(new VideoRowBinder());
        listView.setAdapter(sa);
        listView.setOnItemClickListener(new VideoItemClickListener());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Returning before the super call skips all other setup, so only the long toast appears.
        if (unitInfo == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText("视频学习", unitInfo.unitname);
        listView = (ListView) rootView.findViewById(R.id.lvSectionlist);

        ArrayList<HashMap<String, Object>> dataList = unitInfo.m_videolist;
        // A null or empty list means nothing is cached for this unit, so it is fetched; a
        // non-empty list is reused with no request.
        if (dataList == null || dataList.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View view2 = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(view2);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,
                    0, 0);

            // The old list is emptied and replaced so onDataReceived appends into a fresh list.
            // The request type 80 is the value onDataReceived filters on; the other two arguments
            // give the book index and the unit id.
            if (unitInfo.m_videolist != null) {
                unitInfo.m_videolist.clear();
                unitInfo.m_videolist.trimToSize();
                unitInfo.m_videolist = null;
            }
            unitInfo.m_videolist = new ArrayList<>();
            new WordUploadTask(activity).requestVideoList(
                    String.valueOf(80),
                    String.valueOf(MainApp.currentBook.curBookIndex),
                    String.valueOf(unitInfo._id));
        } else {
            setupAdapter();
        }
    }

    @Override
    public void onDataReceived(int type, String reason, JSONArray jsonRes,
                               String path, byte[] data) {
        // Replies of any other type are ignored and leave the popup in place.
        if (type == 80) {
            if (jsonRes != null) {
                // Each entry is an inner array read by position: id, name, file name, URL, media
                // type, script, part and sub name. Missing slots fall back to 0 or an empty
                // string.
                for (int i = 0; i < jsonRes.length(); i++) {
                    JSONArray json = jsonRes.optJSONArray(i);
                    int id = json.optInt(0, 0);
                    String name = json.optString(1, "");
                    String fname = json.optString(2, "");
                    String furl = json.optString(3, "");
                    int stype = json.optInt(4, 0);
                    String script = json.optString(5, "");
                    int part = json.optInt(6, 0);
                    String subname = json.optString(7, "");
                    int free = json.optInt(8, 0);
                    // Precedence is 102 when ads are disabled, else 101 when the book is loaded,
                    // else 1 for the first unitInfo.freecount rows and 0 after. Example: freecount
                    // 2, four rows, neither flag set gives 1, 1, 0, 0.
                    int userType = MainApp.adsDisabled ? 102 :
                            (MainApp.currentBook.isLoaded ? 101 :
                                    (i < unitInfo.freecount ? 1 : 0));

                    HashMap<String, Object> items = new HashMap<>();
                    items.put("VideoID", id);
                    items.put("VideoName", name);
                    items.put("SubName", subname);
                    items.put("FileName", fname);
                    items.put("FileURL", furl);
                    items.put("MediaType", stype);
                    items.put("UserType", userType);
                    items.put("Script", script);
                    items.put("Part", part);
                    unitInfo.m_videolist.add(items);
                }

                // The adapter is rebuilt once after all rows are added. A null jsonRes skips
                // binding, but the popup is still closed below.
                setupAdapter();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Binds only string-to-TextView and integer-to-RelativeLayout pairs and returns false
     * otherwise, so SimpleAdapter falls back to its own binding for anything else.
     */
    public static class VideoRowBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String valueText) {
            if ((view instanceof TextView) && (data instanceof String)) {
                TextView tv = (TextView) view;
                tv.setText((String) data);
                return true;
            } else if ((view instanceof RelativeLayout) && (data instanceof Integer)) {
                RelativeLayout rl = (RelativeLayout) view;
                int userType = (int) data;
                ImageView lock = (ImageView) rl.findViewById(R.id.ivLock);
                TextView free = (TextView) rl.findViewById(R.id.tvFree);

                // 0 marks a locked row with a dark background and lock icon. Any other value
                // unlocks the row, and the free label shows only below 100. So 1 shows it, while
                // 101 and 102 do not.
                if (userType == 0) {
                    rl.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    lock.setVisibility(View.VISIBLE);
                    free.setVisibility(View.GONE);
                } else {
                    rl.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    lock.setVisibility(View.GONE);
                    if (userType < 100) // 显示免费，大于100都表示系统免费
                        free.setVisibility(View.VISIBLE);
                    else  // 大于100的系统免费，不显示免费
                        free.setVisibility(View.GONE);
                }
                return true;
            }
            return false;
        }
    }

    public class VideoItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            // UserType is read back through its string form and parsed with default 0. Values of 0
            // or below open BookSelectDialog. Positive values store the tapped position in
            // unitInfo.StudyingIndex before navigating to id_videomain.
            String userType = String.valueOf(item.get("UserType"));
            if (ApiUtil.parseIntOrDefault(userType, 0) <= 0) {
                new BookSelectDialog(activity).show();
            } else {
                activity.playClickSound();
                unitInfo.StudyingIndex = position;
                activity.navController.navigate(R.id.id_videomain, null, null);
            }
        }
    }
}
