/*
 * Shows the current book's units as a practice list with each unit's last score, lock state and
 * free badge, and opens the practice start screen for a chosen unlocked unit. When the view is
 * created, a waiting popup appears and either the unit list or, if MainApp.currentBook already
 * holds units, the unit scores are requested. onDataReceived handles the replies by type and
 * chains a score request once the unit list arrives. The score reply merges scores into the shared
 * units, keeps only practice units, assigns access levels, binds them through UnitAdapter and then
 * closes the popup. UnitClickListener reads the same userType values either to prompt for a book
 * or to store the selection in MainApp.currentBook and navigate.
 */
package com.nordetor.mjxgnyyqsb.columns.exercise;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.util.ArrayList;

import org.json.JSONArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.res.styleable.ApiUtil;
import app.feature.BookSelectDialog;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import recording.playback.DismissPopupTask;

public class exerUnit extends ImagePreviewFragment {
    public ListView unitList;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissed = true;
        // Closes the waiting popup if it is still open when the view is destroyed, and nulls the
        // reference so it is not dismissed twice.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Binds a fixed list of units to rows; positions are indexes into that list, so getItem and
     * getItemId match the position the click listener receives.
     */
    public class UnitAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> units;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflates a row and looks up its views only when nothing is recycled; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_exerunit, parent, false);
                holder = new ViewHolder();

                holder.unitFrame = (FrameLayout) convertView.findViewById(R.id.flUnit);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvUnitName);
                holder.indexView = (TextView) convertView.findViewById(R.id.tvUnitIndex);
                holder.titleView = (TextView) convertView.findViewById(R.id.tvUnitTitle);
                holder.cnView = (TextView) convertView.findViewById(R.id.tvUnitCn);
                holder.freeView = (TextView) convertView.findViewById(R.id.tvFree);
                LinearLayout llDone = (LinearLayout) convertView.findViewById(R.id.llDone);
                holder.doneIcon = (ImageView) convertView.findViewById(R.id.ivDone);
                holder.doneText = (TextView) convertView.findViewById(R.id.tvDone);
                holder.typeView = (TextView) convertView.findViewById(R.id.tvUnittype);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BookInfo.UnitInfo unit = units.get(position);
            // For this book the displayed name is empty; the shared UnitInfo keeps its name.
            String displayName = unit.unitname;
            if (MainApp.currentBook.curBookIndex == 125) {
                displayName = ""; // 不显示单元名称
            }
            ArrayList<String> parsedUnitName = ApiUtil.splitUnitName(displayName);
            String unitName;
            String splitName;
            // The number of parts from splitUnitName picks the name and index: one part gives a
            // name with no index, two or three use the first as the name and the second as the
            // index, and any other count, including none, shows the whole display name with no
            // index.
            if (parsedUnitName.size() == 1) {
                unitName = parsedUnitName.get(0);
                splitName = "";
            } else if (parsedUnitName.size() == 2 || parsedUnitName.size() == 3) {
                unitName = parsedUnitName.get(0);
                splitName = parsedUnitName.get(1);
            } else {
                unitName = displayName;
                splitName = "";
            }
            // Dashes are stripped from the index, so an index made only of dashes ends up empty
            // and hides the index view.
            splitName = splitName.replace("-", "");
            // Falls back to the unit name when the title is empty, so a unit without a title still
            // shows its name in the title view.
            String unittitle = TextUtils.isEmpty(unit.unittitle) ? unit.unitname : unit.unittitle;
            if ("".equals(splitName)) {
                holder.indexView.setVisibility(View.GONE);
            } else {
                holder.indexView.setVisibility(View.VISIBLE);
                holder.indexView.setText(splitName);
            }
            holder.nameView.setText(unitName);
            holder.titleView.setText(unittitle);
            holder.cnView.setText(unit.namecn);
            if (unit.unittype > 0) {
                holder.typeView.setText("小学基础词");
                holder.typeView.setVisibility(View.VISIBLE);
            } else {
                holder.typeView.setText("");
                holder.typeView.setVisibility(View.GONE);
            }

            // userType is set in onDataReceived; zero or below puts the lock overlay on the row,
            // and any positive value removes it so a recycled row does not keep the lock.
            if (unit.userType <= 0) {
                holder.unitFrame.setForeground(getResources().getDrawable(R.drawable.ic_locked3));
            } else {
                holder.unitFrame.setForeground(null);
            }

            // Only 1 to 99 shows the free badge; 101 and 102 from onDataReceived hide it, and
            // INVISIBLE keeps its space in the layout.
            if (unit.userType > 0 && unit.userType < 100) {
                holder.freeView.setVisibility(View.VISIBLE);
            } else {
                holder.freeView.setVisibility(View.INVISIBLE);
            }
            // A negative score, including the -1 default used when the score reply omits it, means
            // the unit has not been tested.
            if (unit.exerlastscore < 0) {
                holder.doneText.setText("未测");
            } else {
                String doneText;
                // Scores 0 to 9 have fewer than two digits and would print with an empty integer
                // part, so 0 shows as 0 and 1 to 9 show as 0.1 to 0.9. Larger values get a point
                // before the last digit, e.g. 875 becomes "得分：87.5".
                if (unit.exerlastscore <= 9) {
                    doneText = unit.exerlastscore == 0 ? "得分：0" : "得分：0." + unit.exerlastscore;
                } else {
                    // 分数以十分之一为单位存储，最后一位为小数
                    String value = String.valueOf(unit.exerlastscore);
                    doneText = app.util.ViewUtils.newBuilder("得分：")
                            .append(value.substring(0, value.length() - 1))
                            .append(".")
                            .append(value.substring(value.length() - 1))
                            .toString();
                }
                holder.doneText.setText(doneText);
            }
            // Icon level 1 marks any scored unit and 0 an untested one, matching the text branch
            // above.
            holder.doneIcon.setImageLevel(unit.exerlastscore >= 0 ? 1 : 0);

            return convertView;
        }

        public class ViewHolder {
            public FrameLayout unitFrame;
            public TextView nameView;
            public TextView indexView;
            public TextView titleView;
            public TextView cnView;
            public TextView freeView;
            public ImageView doneIcon;
            public TextView doneText;
            public TextView typeView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited label and inflates the layout; the list inside it is looked up in
        // onViewCreated.
        label = "ExerUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, "同步练习");
        // unitList must be assigned before any reply arrives, because every reply branch posts the
        // popup dismissal on it.
        unitList = (ListView) rootView.findViewById(R.id.lvUnitlist);

        // The waiting popup stays centered over the whole window until a DismissPopupTask, posted
        // from onDataReceived, runs 100 ms after a reply is handled.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View view2 = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(view2);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // 已有单元数据时直接获取成绩，否则先获取单元列表
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            // onDataReceived treats 126 as the score reply and 100 as the unit list reply; when
            // units are already held, the list request is skipped.
            new WordUploadTask(this.activity).requestUnitScore(String.valueOf(126));
        } else {
            new WordUploadTask(this.activity).requestAllUnits(
                    String.valueOf(100));
        }
    }

    @Override
    public void onDataReceived(int type, String code, JSONArray jsonArray, String message, byte[] buffer) {
        if (type == 100) {
            if (jsonArray != null) {
                Gson mapper = new Gson();
                // Gson replaces the shared unit list with the parsed units, dropping any scores or
                // flags set earlier, and the score request that follows fills them in again.
                MainApp.currentBook.units = mapper.fromJson(jsonArray.toString(),
                        new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                        }.getType());

                new WordUploadTask(this.activity).requestUnitScore(
                        String.valueOf(126));
            } else {
                // Without a unit list only the popup is closed; no score request is sent and the
                // list gets no adapter.
                unitList.postDelayed(new DismissPopupTask(this), 100L);
            }
        } else if (type == 126) {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry is an array of unit id, last score and right rate; missing fields
                    // default to 0, -1 and "0.0%".
                    JSONArray item = jsonArray.optJSONArray(i);
                    int unitId = item.optInt(0, 0);
                    int lastScore = item.optInt(1, -1);
                    String rightRate = item.optString(2, "0.0%");

                    BookInfo.UnitInfo thisUnit = null;
                    if (MainApp.currentBook.units != null) {
                        // Linear search for the matching unit; an id not found in the shared list
                        // is ignored, and if an id repeats, the later entry's values win.
                        for (BookInfo.UnitInfo unitInfo : MainApp.currentBook.units) {
                            if (unitInfo._id == unitId) {
                                thisUnit = unitInfo;
                                break;
                            }
                        }
                    }
                    if (thisUnit != null) {
                        thisUnit.exerlastscore = lastScore;
                        thisUnit.exerrightrate = rightRate;
                    }
                }
            }
            if (MainApp.currentBook.units.size() > 0) {
                ArrayList<BookInfo.UnitInfo> localUnits = new ArrayList<>();
                for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                    BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                    // _index keeps the unit's position in the full list, while adapter positions
                    // count only the kept practice units, so the two differ once a unit is
                    // skipped.
                    unit._index = i;
                    // Units with is_exercise zero or below are left out of the practice list.
                    if (unit.is_exercise <= 0) {
                        continue;
                    }
                    // Joins name and title when they differ, e.g. "Unit 1" and "Hello" give "Unit
                    // 1 Hello"; equal values give just the name.
                    unit.fullName = !unit.unittitle.equals(unit.unitname) ? unit.unitname + " " + unit.unittitle : unit.unitname;
                    // Ads disabled gives 102 and a loaded book gives 101, both unlocked without
                    // the free badge; otherwise 2 - is_exercise gives 1 (free) for is_exercise 1,
                    // and 0 or less (locked) for 2 and above.
                    unit.userType = MainApp.adsDisabled ? 102 : (MainApp.currentBook.isLoaded ? 101 : (2 - unit.is_exercise));
                    localUnits.add(unit);
                }
                // The filtered list is stored in unitCache and is the same list instance the
                // adapter shows.
                MainApp.currentBook.unitCache = localUnits;

                UnitAdapter adapter = new UnitAdapter(getContext(), localUnits);
                unitList.setAdapter(adapter);
                unitList.setOnItemClickListener(new UnitClickListener());

                unitList.postDelayed(new DismissPopupTask(this), 100L);
            } else {
                // With no units a toast is shown, and the popup is still closed.
                Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                unitList.postDelayed(new DismissPopupTask(this), 100L);
            }
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // getItemAtPosition returns the adapter's UnitInfo, so position indexes the filtered
            // list, not _index.
            BookInfo.UnitInfo selectedUnit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);

            if (selectedUnit == null) {
                return;
            }
            // Locked units open the book selection dialog instead of starting practice.
            if (selectedUnit.userType <= 0) {
                new BookSelectDialog(activity).show();
            } else {
                activity.playClickSound();
                // Navigation passes no arguments, so the chosen unit and its filtered position are
                // stored in the shared book first.
                MainApp.currentBook.selectedUnit = selectedUnit;
                MainApp.currentBook.selectedIndex = position;
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
        }
    }
}
