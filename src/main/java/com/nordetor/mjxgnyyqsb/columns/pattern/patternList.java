/*
 * Shows the key sentence patterns of the unit that MainApp.currentBook.selectedUnit held when the
 * fragment was built. If that unit's m_patternlist is null or empty, it shows a waiting popup,
 * resets the list and sends a request carrying funcid 150 and the unit's id. onDataReceived turns
 * each row of the reply into a Note, appends it to the unit's list, and then shows the list or a
 * toast. A list cached on the unit is shown at once without a request. Tapping a row stores its
 * position on the unit and navigates to the pattern screen.
 */
package com.nordetor.mjxgnyyqsb.columns.pattern;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import book.model.Note;
import app.util.ViewUtils;

public class patternList extends ImagePreviewFragment {
    public ListView listView;
    /**
     * The unit is captured once, so a later change to selectedUnit doesn't affect this instance.
     */
    public final BookInfo.UnitInfo unit;

    public patternList() {
        this.unit = MainApp.currentBook.selectedUnit;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "PatternList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With no unit it returns before super.onViewCreated, so listView is never looked up and
        // no request is made.
        if (unit == null) {
            Toast.makeText(requireContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText("重点句型", unit.unitname);
        listView = rootView.findViewById(R.id.lvSectionlist);

        ArrayList<Note> patterns = unit.m_patternlist;
        // The patterns are cached on the unit object, so returning to this screen for the same
        // unit skips the request.
        if (patterns == null || patterns.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            @SuppressLint("InflateParams")
            View view1 = View.inflate(requireContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(view1);                   // 设置PopupWindow的View
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // Any old list is cleared and dropped, and a fresh empty list is put in place so that
            // onDataReceived has something to append to.
            ArrayList<Note> listemp = unit.m_patternlist;
            if (listemp != null) {
                listemp.clear();
                listemp.trimToSize();
                listemp = unit.m_patternlist = null;
            }
            unit.m_patternlist = new ArrayList<>();
            WordUploadTask task = new WordUploadTask(activity);
            // The funcid 150 sent here is the id that onDataReceived matches.
            HashMap<String, String> params = ViewUtils.singletonMap("funcid", String.valueOf(150));
            // unitid comes from this fragment's unit and is sent together with funcid 150.
            ViewUtils.putIntAndNotify(unit._id, params, "unitid", task, params);
            task.requestMode = 1;
            task.requestUrl = "https://app.textbook.example/v3/Lesson/patternlist";
            // No string arguments are passed, because the parameters travel in the map given to
            // the task.
            task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
        } else {
            populateSections();
        }
    }

    public final void populateSections() {
        // The adapter wraps the unit's own list rather than a copy.
        PatternAdapter adapter = new PatternAdapter(activity, unit.m_patternlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new PatternClickListener());
    }

    @Override
    public void onDataReceived(int functionId, String message, JSONArray array, String contentType, byte[] data) {
        if (functionId == 150) {
            // A null array only shows a toast, and the popup is still closed below.
            if (array == null) {
                Toast.makeText(activity, "未获取到句型！", Toast.LENGTH_SHORT).show();
            } else {
                for(int i = 0; i < array.length(); ++i) {
                    Note bInfo = new Note();
                    // Each row is a positional array. Indexes 0 and 7 are read as ints defaulting
                    // to 0, and the others as strings defaulting to empty. A three-element row
                    // therefore fills noteKind, noteKey and noteText and leaves the other ten
                    // fields empty or 0.
                    JSONArray node = array.optJSONArray(i);
                    int noteKind = node.optInt(0, 0);
                    String noteKey = node.optString(1, "");
                    String noteText = node.optString(2, "");
                    String noteTitle = node.optString(3, "");
                    String noteId = node.optString(4, "");
                    String noteDate = node.optString(5, "");
                    String noteRemark = node.optString(6, "");
                    int noteOrder = node.optInt(7, 0);
                    String noteTarget = node.optString(8, "");
                    String noteHint = node.optString(9, "");
                    String noteColor = node.optString(10, "");
                    String noteBody = node.optString(11, "");
                    String noteTag = node.optString(12, "");
                    bInfo.noteKind = noteKind;
                    bInfo.noteKey = noteKey;
                    bInfo.noteText = noteText;
                    bInfo.noteTitle = noteTitle;
                    bInfo.noteId = noteId;
                    bInfo.noteDate = noteDate;
                    bInfo.noteRemark = noteRemark;
                    bInfo.noteOrder = noteOrder;
                    bInfo.noteTarget = noteTarget;
                    bInfo.noteHint = noteHint;
                    bInfo.noteColor = noteColor;
                    bInfo.noteBody = noteBody;
                    bInfo.noteTag = noteTag;
                    // Rows are appended to whatever the list already holds, not swapped in as a
                    // new list.
                    unit.m_patternlist.add(bInfo);
                }
                // An empty array leaves the list empty, so a toast is shown instead of an empty
                // list.
                if (unit.m_patternlist.size() > 0) {
                    populateSections();
                } else {
                    Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
                }
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public static class PatternAdapter extends BaseAdapter {
        public final ArrayList<Note> patterns;
        public LayoutInflater inflater;

        public PatternAdapter(Context context, ArrayList<Note> patterns) {
            this.patterns = patterns;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            if (patterns != null)
                return patterns.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return patterns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused through the holder kept in the view's tag, so findViewById runs
            // only when a row is first inflated.
            PatternAdapter.PatternViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pattern, parent, false);
                holder = new PatternAdapter.PatternViewHolder();
                holder.englishView = convertView.findViewById(R.id.tvShowen);
                holder.chineseView = convertView.findViewById(R.id.tvTxtcn);

                convertView.setTag(holder);
            } else {
                holder = (PatternAdapter.PatternViewHolder) convertView.getTag();
            }
            Note info = patterns.get(position);
            // Each row shows noteKey on the first text view and noteText on the second.
            holder.englishView.setText(info.noteKey);
            holder.chineseView.setText(info.noteText);
            return convertView;
        }

        public static class PatternViewHolder {
            public TextView englishView;
            public TextView chineseView;
        }
    }

    public class PatternClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Note item = (Note) parent.getItemAtPosition(position);
            if (item == null) return;

            activity.playClickSound();
            // StudyingIndex is written to the shared unit object before navigating, and it is the
            // position in this list.
            unit.StudyingIndex = position;
            activity.navController.navigate(R.id.id_patternmain, null, null);
        }
    }
}
