/*
 * Shows the videos of the currently selected unit as a list, with each row tinted and tagged by an
 * access level. On view creation it binds the unit's cached list if it has entries. Otherwise it
 * shows a waiting popup, resets the cache to an empty list and requests the list with task id 149.
 * onDataReceived turns each returned JSON row into a map, assigns its access level, appends it to
 * the cache, binds the list and closes the popup. Tapping an unlocked row stores its position on
 * the unit and navigates to the player screen, while a locked row opens a book selection dialog.
 */
package com.nordetor.mjxgnyyqsb.columns.song;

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

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.feature.BookSelectDialog;
import app.res.styleable.ApiUtil;

public class songList extends ImagePreviewFragment {

    /**
     * Captured once when the fragment is constructed, so later changes to the book's selectedUnit
     * do not reach this instance.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.selectedUnit;
    public ListView listView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Closing the popup here keeps it from outliving the view when the view is torn down
        // before the reply arrives.
        if (popupWindow!=null){
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        label = "SongList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    public final void bindSongList() {
        // The key and id arrays pair up by index: UserType feeds the row layout, and VideoName and
        // SubName feed the two text views. Every value passes through ItemViewBinder.
        SimpleAdapter sa = new SimpleAdapter(activity, unit.m_songlist, R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName}
        );
// 设置自定义ViewBinder
        sa.setViewBinder(new ItemViewBinder());
        listView.setAdapter(sa);
        listView.setOnItemClickListener(new SongItemClickListener());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // With no selected unit a long toast is shown and the superclass setup, title and list
        // binding are all skipped.
        if (unit == null) {
            Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText("视频学习", unit.unitname);
        listView = rootView.findViewById(R.id.lvSectionlist);
        if (unit.m_songlist != null && unit.m_songlist.size() > 0) {
            bindSongList();
        }
        else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            // 加载弹出框的布局
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            // 设置弹出框的布局
            popupWindow.setContentView(contentView);
            // 显示弹出框
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The old list is cleared and replaced, so the reply always fills a fresh, empty list.
            if (unit.m_songlist != null) {
                unit.m_songlist.clear();
                unit.m_songlist.trimToSize();
                unit.m_songlist = null;
            }
            unit.m_songlist = new ArrayList<>();
            WordUploadTask task = new WordUploadTask(activity);
            // The same id 149 is what onDataReceived matches to recognise this reply.
            task.requestVideoList(String.valueOf(149),
                    String.valueOf(MainApp.currentBook.curBookIndex), String.valueOf(unit._id));
        }
    }

    @Override
    public void onDataReceived(int taskId, String message, JSONArray array, String json, byte[] bytes) {
        switch (taskId) {
            case 149:
                if (array != null) {
                    // Each element is read as a positional array: id, name, file name, URL, media
                    // type, script text, part, sub name, video type. Missing slots fall back to 0
                    // or an empty string.
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray item = array.optJSONArray(i);
                        int videoId = item.optInt(0, 0);
                        String videoName = item.optString(1, "");
                        String newWord = item.optString(2, "");
                        String videoUrl = item.optString(3, "");
                        int mediaId = item.optInt(4, 0);
                        String long_text = item.optString(5, "");
                        int part = item.optInt(6, 0);
                        String subName = item.optString(7, "");
                        int videoType = item.optInt(8, 0);
                        int userType;
                        // Access level is 102 when ads are disabled and 101 when the book is
                        // loaded. Otherwise it is 1 for the first freecount rows and 0 after; e.g.
                        // with freecount 2, rows 0 and 1 get 1 and row 2 gets 0, which the binder
                        // shows as locked.
                        if (MainApp.adsDisabled) {
                            userType = 102;
                        }
                        else {
                            if (MainApp.currentBook.isLoaded) {
                                userType = 101;
                            }
                            else {
                                if (i < unit.freecount) {
                                    userType = 1;
                                }
                                else {
                                    userType = 0;
                                }
                            }
                        }
                        HashMap<String, Object> mp = new HashMap<>();
                        mp.put("VideoID", videoId);
                        mp.put("VideoName", videoName);
                        mp.put("SubName", subName);
                        mp.put("FileName", newWord);
                        mp.put("FileURL", videoUrl);
                        mp.put("MediaType", mediaId);
                        mp.put("VideoType", videoType);
                        mp.put("UserType", userType);
                        mp.put("Script", long_text);
                        mp.put("Part", part);
                        unit.m_songlist.add(mp);
                    }
                    bindSongList();
                }
                // The popup is closed even when array is null, so an empty reply does not leave it
                // on screen.
                if (popupWindow!=null){
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
        }
    }

    // 自定义ViewBinder，处理文字和锁定状态
    public static class ItemViewBinder implements SimpleAdapter.ViewBinder {
        /**
         * Strings go straight into text views, and an Integer reaching a RelativeLayout is the
         * UserType that sets the row's look. Returning false for anything else lets SimpleAdapter
         * fall back to its default binding.
         */
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if ((view instanceof TextView) && (data instanceof String)) {
                TextView textView = (TextView) view;
                textView.setText((String) data);
                return true;
            }
            else if ((view instanceof RelativeLayout) && (data instanceof Integer)) {
                RelativeLayout layout = (RelativeLayout) view;
                int userType = (Integer) data;
                ImageView lockIcon = layout.findViewById(R.id.ivLock);
                TextView freeTag = layout.findViewById(R.id.tvFree);
                // A value of 0 gives a dark background with the lock icon and no free tag. Any
                // other value below 100 gives the normal background with the free tag, and 100 or
                // above gives the normal background with neither.
                if (userType==0) {
                    layout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    lockIcon.setVisibility(View.VISIBLE);
                }
                else {
                    layout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    lockIcon.setVisibility(View.GONE);
                    if (userType<100) {
                        freeTag.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                freeTag.setVisibility(View.GONE);
                return true;
            }
            else {
                return false;
            }
        }
    }

    public class SongItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        // parent => listView， view => 选中的item视图，position => 选中的item位置
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The adapter's items are the HashMaps built in onDataReceived, which is why this cast
            // holds.
            final HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (map != null) {
                String UserType = String.valueOf(map.get("UserType"));
                // UserType is parsed back from text with 0 as the fallback, so a missing or
                // unparsable value counts as locked.
                if (ApiUtil.parseInt(UserType, 0) <= 0) {
                    BookSelectDialog selectDialog = new BookSelectDialog(activity);
                    selectDialog.show();
                }
                else {
                    activity.playClickSound();
                    // The position is stored on the unit object shared with MainApp.currentBook
                    // before navigating.
                    unit.StudyingIndex = position;
                    activity.navController.navigate(R.id.id_songmain, null, null);
                }
            }
        }
    }
}
