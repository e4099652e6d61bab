/*
 * Shows the notes of the currently selected unit as a tappable list, and fetches them from the
 * server first when the unit has none. onViewCreated either fills the list at once or shows a
 * waiting popup, puts an empty list on the unit and starts a background request. onDataReceived
 * appends each returned note to that same list as a title/data map, calls populateList and closes
 * the popup. Tapping an item, or the single-note shortcut, stores the chosen position in the
 * unit's StudyingIndex and navigates to the note viewer, which reads that shared unit state.
 */
package com.nordetor.mjxgnyyqsb.columns.notes;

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

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.util.ViewUtils;

public class notesList extends ImagePreviewFragment {

    /**
     * Taken from the app-wide current book when the fragment is constructed, so notes fetched here
     * stay on the unit and are read again by the viewer screen.
     */
    public final BookInfo.UnitInfo
            unitInfo = MainApp.currentBook.selectedUnit;
    public ListView listView;
    /**
     * Set once the single-note shortcut has fired, so a later populateList on this instance builds
     * the list instead of navigating again.
     */
    private boolean singleNoteOpened;

    public final void populateList() {
        // With exactly one note the list is skipped the first time and that note opens directly
        // at index 0.
        if (unitInfo.m_noteslist.size() == 1 && !singleNoteOpened) {
            singleNoteOpened = true;
            unitInfo.StudyingIndex = 0;
            activity.navController.navigate(R.id.id_notesmain, null, null);
        } else {
            // Each row binds the map's "NoteTitle" value into tvSectionName, and row positions
            // match indexes in m_noteslist because the adapter is built directly on it.
            SimpleAdapter adapter = new SimpleAdapter(
                    activity,
                    unitInfo.m_noteslist,
                    R.layout.item_simplesection,
                    new String[]{"NoteTitle"},
                    new int[]{R.id.tvSectionName});
            adapter.setViewBinder(new NoteItemBinder());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new NoteItemClickListener());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any waiting popup so it cannot stay on screen after the view is gone.
        dismissed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label = "NotesList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText("\u5b66\u9738\u7b14\u8bb0", unitInfo.unitname);
        listView = rootView.findViewById(R.id.lvSectionlist);

        // A null or empty list triggers a fetch, while a non-empty cached list is shown without
        // any request.
        if (unitInfo.m_noteslist == null || unitInfo.m_noteslist.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popupView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popupView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The empty list is created before the request starts so onDataReceived has a list to
            // append to.
            unitInfo.m_noteslist = new ArrayList<HashMap<String, Object>>();

            WordUploadTask task = new WordUploadTask(activity);
            // Request parameters carry funcid 145 and the unit's _id as unitid, and the response
            // is matched on that same id.
            HashMap<String, String> postData = ViewUtils.singletonMap("funcid", String.valueOf(145));
            ViewUtils.putIntAndNotify(unitInfo._id, postData, "unitid", task, postData);
            task.requestMode = 1;
            task.requestUrl = "https://api.example/v3/bookdata/XBNotes";
            task.executeOnExecutor(WordUploadTask.THREAD_POOL);
        } else populateList();
    }

    /**
     * Handles two cases: a String for a TextView sets its text, and an Integer for a
     * RelativeLayout hides its lock icon and tvFree label. Any other pair returns false, which
     * leaves binding to the adapter's default.
     */
    public static class NoteItemBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof TextView && data instanceof String) {
                TextView tvTitle = (TextView) view;
                tvTitle.setText((String) data);
                return true;
            } else if (view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout rLayout = (RelativeLayout) view;
                ImageView ivLock = rLayout.findViewById(R.id.ivLock);
                TextView tvFree = rLayout.findViewById(R.id.tvFree);
                ivLock.setVisibility(View.GONE);
                tvFree.setVisibility(View.GONE);
                return true;
            } else return false;
        }
    }

    @Override
    public void onDataReceived(int FuncId, String param, JSONArray noteData, String opData, byte[] dataBytes) {
        // Only responses with id 145 are handled, matching the request sent from onViewCreated.
        if (FuncId == 145) {
            if (noteData != null) {
                for (int i = 0; i < noteData.length(); i++) {
                    // Each element is read as an array of [title, data], and a missing entry
                    // becomes an empty string.
                    JSONArray oneNote = noteData.optJSONArray(i);
                    HashMap<String, Object> newNote = ViewUtils.mapOfTwoPairs("NoteTitle", oneNote.optString(0, ""),
                            "NoteData", oneNote.optString(1, ""));
                    unitInfo.m_noteslist.add(newNote);
                }
                // Runs after every note has been added, so if exactly one note came back the
                // single-note shortcut opens it.
                populateList();
            }
            // The popup is closed even when noteData is null.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public class NoteItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activity.playClickSound();
            // The position is used directly as the note index because the adapter rows mirror
            // m_noteslist.
            unitInfo.StudyingIndex = position;
            activity.navController.navigate(R.id.id_notesmain, null, null);
        }
    }
}
