/*
 * Shows the current book's units as a checkable list and turns the chosen units and word
 * categories into a study selection. When no units are loaded yet, onViewCreated shows a waiting
 * popup and sends a request; onDataReceived stores the parsed units, calls bindUnitList and
 * dismisses the popup. The adapter's UnitInfo objects carry the selection in their ischecked
 * flags, which the all-units box, row clicks and the start button all read or write.
 * countSelectedWords recomputes the total from those flags and the four level boxes and refreshes
 * the summary text. The start button writes the unit and level filters to BookGlobals before
 * navigating.
 */
package com.nordetor.mjxgnyyqsb.columns.abdc;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo.UnitInfo;
import com.nordetor.mjxgnyyqsb.utilitis.ColumnView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.BookGlobals;
import app.res.styleable.ApiUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class AbdcUnit extends ImagePreviewFragment {

    /**
     * Null until bindUnitList runs, so every listener that walks the list checks it first.
     */
    public UnitAdapter adapter;
    public ListView unitList;
    public CheckBox allUnitCheck;
    public TextView selectWordText;
    /**
     * Each box selects one word category; the count for each is derived the same way in
     * countSelectedWords and in the all-units listener.
     */
    public CheckBox level1Check,level2Check,level3Check,level4Check;
    /**
     * Set only while a row click unchecks allUnitCheck, so the all-units listener returns early
     * instead of clearing every row's selection.
     */
    private boolean updatingAllCheck;

    /**
     * Dismisses the waiting popup here as well, so it does not stay on screen if the view goes
     * away before the unit request answers.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDestroyed = true;
        if(popupWindow != null)
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label = "AbdcUnit";
        View query = inflater.inflate(R.layout.fragment_abdcunit, container, false);

        return query;
    }

    /**
     * Only request code 100, the code passed to requestAllUnits in onViewCreated, is handled. A
     * null result_json keeps the existing units but still dismisses the popup.
     */
    @Override
    public void onDataReceived(int result_no, String result_str, JSONArray result_json, String spare, byte[] spare1)
    {
        if(result_no == 100) {
            if(result_json != null) {
                Gson gs = new Gson();
                // Replaces the book's whole unit list with the parsed one; an empty array leads
                // bindUnitList to show its no-units toast.
                MainApp.currentBook.units = gs.fromJson(result_json.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
                bindUnitList();
            }
            if(popupWindow != null){
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Rebuilds the adapter from MainApp.currentBook.units, keeping only units whose is_word is
     * above zero, and clears every selection on each rebind.
     */
    public final void bindUnitList()
    {
        BookInfo.UnitInfo unit;
        if(MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
            for(int i = 0; i < MainApp.currentBook.units.size();i++)
            {
                unit = MainApp.currentBook.units.get(i);
                // _index keeps the unit's position in the full list, because the adapter list
                // skips units whose is_word is zero or below.
                unit._index = i;
                if (unit.is_word > 0) {
                    // Unit title is appended only when it differs from the name, e.g. "Unit 1" and
                    // "Hello" give "Unit 1 Hello", but equal strings give just the name.
                    unit.fullName = (!unit.unittitle.equals(unit.unitname)) ? unit.unitname + " " + unit.unittitle : unit.unitname;
                    // 102 and 101 mark every unit open; otherwise 2 - is_word decides, so is_word
                    // 1 gives 1 (open, shown as free) and is_word 2 gives 0, which the adapter and
                    // click listener treat as locked.
                    unit.userType = MainApp.adsDisabled ? 102 : (MainApp.currentBook.isLoaded ?  101 : (2-unit.is_word));
                    unit.ischecked = false;
                    units.add(unit);
                }
            }
            adapter = new UnitAdapter(getContext(), units);
            unitList.setAdapter(adapter);
            unitList.setOnItemClickListener(new UnitItemClickListener());
        }
        else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Either binds the cached units straight away or waits for onDataReceived; the listeners below
     * are attached in both cases, which is why they tolerate a null adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint,"爱背单词");

        unitList = rootView.findViewById(R.id.lvUnitlist);
        allUnitCheck = rootView.findViewById(R.id.cbAllunit);
        selectWordText = rootView.findViewById(R.id.tvSelectword);

        level1Check = rootView.findViewById(R.id.cbLevel1);
        level2Check = rootView.findViewById(R.id.cbLevel2);
        level3Check = rootView.findViewById(R.id.cbLevel3);
        level4Check = rootView.findViewById(R.id.cbLevel4);
        Button btnStart = rootView.findViewById(R.id.btStart);
        // A null or empty unit list triggers the network path; the popup stays until
        // onDataReceived or onDestroyView dismisses it.
        if(MainApp.currentBook.units == null || MainApp.currentBook.units.size() <= 0 ) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View view1 = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(view1);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            WordUploadTask task = new WordUploadTask(activity);
            task.requestAllUnits(String.valueOf(100));

        }
        else {
            bindUnitList();
        }
        CheckedChangeListener ckListener = new CheckedChangeListener();
        level1Check.setOnCheckedChangeListener(ckListener);
        level2Check.setOnCheckedChangeListener(ckListener);
        level3Check.setOnCheckedChangeListener(ckListener);
        level4Check.setOnCheckedChangeListener(ckListener);

        allUnitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns early while a row click is resetting this box, so that programmatic
                // uncheck does not clear the other rows.
                if(adapter == null || updatingAllCheck) return;
                int wordCount = 0;

                for (int i = 0; i < adapter.getCount();i++)
                {
                    UnitInfo unitInfo = (UnitInfo)adapter.getItem(i);
                    if(unitInfo != null) {
                        // Locked units (userType zero or below) are never selected; unchecking the
                        // box clears every row.
                        unitInfo.ischecked = isChecked && unitInfo.userType > 0;
                        if(unitInfo.ischecked) {
                            if (level1Check.isChecked()) {
                                // Uses the same per-category formula as countSelectedWords; see
                                // the worked example there.
                                wordCount += unitInfo.wordcount - unitInfo.level1word - unitInfo.level2word - unitInfo.level3word;
                            }
                            if (level2Check.isChecked()) {
                                wordCount += unitInfo.level1word;
                            }
                            if (level3Check.isChecked()) {
                                wordCount += unitInfo.level2word;
                            }
                            if (level4Check.isChecked()) {
                                wordCount += unitInfo.level3word;
                            }
                        }
                    }
                }
                // Redraws every row so the check icons match the new flags.
                adapter.notifyDataSetChanged();
                selectWordText.setText(String.format(Locale.getDefault(),"您已经选择了%d个单词。",wordCount));
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int wordCount = 0;

                UnitInfo unitInfo;
                // The cache is rebuilt on every press, so it is left empty when nothing is
                // checked.
                MainApp.currentBook.unitCache = new ArrayList<>();

                StringBuilder selectedUnit = new StringBuilder();
                // Collects the ids of checked units as "7,9," with a trailing comma that is
                // removed once the selection is confirmed.
                for(int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    unitInfo = (UnitInfo) adapter.getItem(i);
                    if (unitInfo.ischecked) {
                        selectedUnit.append(unitInfo._id);
                        selectedUnit.append(",");
                        MainApp.currentBook.unitCache.add(unitInfo);
                    }
                }
                if(!selectedUnit.toString().equals("")) {
                    // Also refreshes the summary text; a count of zero means the chosen categories
                    // have no words in the chosen units.
                    wordCount = countSelectedWords(AbdcUnit.this);
                    if(wordCount > 0) {
                        // level filter built from the checked word categories
                        String tagString = "(";
                        if (level1Check.isChecked()) {
                            tagString = "(0,";
                        }
                        if (level2Check.isChecked()) {
                            tagString = tagString.concat("1,");
                        }
                        if (level3Check.isChecked()) {
                            tagString = tagString.concat("3,");
                        }
                        if (level4Check.isChecked()) {
                            tagString = tagString.concat("5,");
                        }
                        // The trailing comma is cut before closing, e.g. boxes 1 and 3 give
                        // "(0,3," and then "(0,3)". Box 1 is tested first, so replacing "(" with
                        // "(0," loses nothing.
                        BookGlobals.tag = tagString.substring(0, tagString.length() - 1).concat(")");
                        // Turns "7,9," into "(7,9)" for BookGlobals.mode.
                        selectedUnit.deleteCharAt(selectedUnit.length() - 1);
                        BookGlobals.mode = "(".concat(selectedUnit.toString()).concat(")");

                        activity.navController.navigate(R.id.id_abdcmain, null, null);
                    }
                    else {
                        // Picks a message from which level boxes are checked: one for none
                        // checked, one for a specific combination, otherwise a sentence listing
                        // each checked category.
                        String s = "";
                        if (!level1Check.isChecked() && !level2Check.isChecked() && !level3Check.isChecked() && ! level4Check.isChecked()) {
                            s = "您没有勾选要背的单词类别。";
                        } else if (level1Check.isChecked() && level2Check.isChecked() && level3Check.isChecked() && !level4Check.isChecked()) {
                            s = "所有单词您都已经很熟悉，不需要再背了！";
                        }
                        else {
                            if(level1Check.isChecked()) {
                                s = "您所选的单元里已经没有没背过/";
                            }
                            else {
                                s = "您所选的单元里已经没有";
                            }
                            if(level2Check.isChecked()) {
                                s = s.concat("有印象/");
                            }
                            if(level3Check.isChecked()) {
                                s = s.concat("会读写/");
                            }
                            if(level4Check.isChecked()) {
                                s = s.concat("很熟悉/");
                            }

                            // Category names are joined with "/", so the last slash is cut before
                            // the ending is appended.
                            s = s.substring(0, s.length() - 1).concat("的单词了！");
                        }
                        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(activity, "没有选择单元。", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Static helper taking the fragment; besides returning the total, it rewrites selectWordText,
     * so callers get the display updated as a side effect.
     */
    public static int countSelectedWords(AbdcUnit thiz)
    {
        int wordCount = 0;
        for(int i = 0; thiz.adapter != null && i < thiz.adapter.getCount();i++)
        {
            UnitInfo unitInfo = (UnitInfo)thiz.adapter.getItem(i);
            if(unitInfo != null && unitInfo.ischecked) {
                // Box 1 counts words in none of the three level buckets: with wordcount 50 and
                // levels 10, 5, 3 that is 32; adding box 4 counts level3word, giving 35.
                if (thiz.level1Check.isChecked()) {
                    wordCount += unitInfo.wordcount - unitInfo.level1word - unitInfo.level2word - unitInfo.level3word;
                }
                if (thiz.level2Check.isChecked()) {
                    wordCount += unitInfo.level1word;
                }
                if (thiz.level3Check.isChecked()) {
                    wordCount += unitInfo.level2word;
                }
                if (thiz.level4Check.isChecked()) {
                    wordCount += unitInfo.level3word;
                }
            }
        }
        thiz.selectWordText.setText(String.format(Locale.getDefault(),"您已经选择了%d个单词。",wordCount));
        return wordCount;
    }

    /**
     * Holds the filtered unit list; positions match the ListView rows, so getItem returns the
     * UnitInfo whose flags the listeners change.
     */
    public class UnitAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public ArrayList<UnitInfo> units;

        public UnitAdapter(Context context, ArrayList<UnitInfo> data)
        {
            units = data;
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
            // Ids are just positions; nothing here relies on stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches the row's views once; recycled rows reuse the holder stored in
            // the tag.
            if( convertView == null) {
                convertView = inflater.inflate(R.layout.item_abdcunit,parent,false);
                holder = new ViewHolder();
                holder.unitFrame = convertView.findViewById(R.id.flUnit);
                holder.nameText = convertView.findViewById(R.id.tvUnitName);
                holder.indexText = convertView.findViewById(R.id.tvUnitIndex);
                holder.titleText = convertView.findViewById(R.id.tvUnitTitle);
                holder.cnText = convertView.findViewById(R.id.tvUnitCn);
                holder.freeText = convertView.findViewById(R.id.tvFree);
                holder.checkIcon = convertView.findViewById(R.id.ivSelectunit);
                holder.wordColumn = convertView.findViewById(R.id.cvWordinfo);
                holder.wordInfoText = convertView.findViewById(R.id.tvWordinfo);
                holder.typeText = convertView.findViewById(R.id.tvUnittype);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            UnitInfo unit = units.get(position);
            String name = "";
            String index = "";
            String title = "";
            // One part gives the name alone; two or three parts give name and index, with any
            // third part ignored; any other count falls back to the full unitname with no index.
            ArrayList<String> tmp = ApiUtil.splitUnitName(unit.unitname);
            if(tmp.size() == 1)
            {
                name = tmp.get(0);
            }
            else if(tmp.size() == 2 || tmp.size() == 3) {
                name = tmp.get(0);
                index = tmp.get(1);
            }
            else {
                name = unit.unitname;
            }
            // Dashes are stripped, and an index that ends up empty hides its view instead of
            // showing a blank.
            index = index.replace("-","");
            // An empty unittitle falls back to the unit name, so the title line is never blank
            // when a name exists.
            title = TextUtils.isEmpty(unit.unittitle) ? unit.unitname : unit.unittitle;
            if("".equals(index))
            {
                holder.indexText.setVisibility(View.GONE);
            }
            else {
                holder.indexText.setVisibility(View.VISIBLE);
                holder.indexText.setText(index);
            }

            holder.nameText.setText(name);
            holder.titleText.setText(title);
            holder.cnText.setText(unit.namecn);
            if(unit.unittype >0) { //默认只判断是否小学基础词。
                holder.typeText.setText("小学基础词");
                holder.typeText.setVisibility(View.VISIBLE);
            }
            else {
                holder.typeText.setText("");
                holder.typeText.setVisibility(View.GONE);
            }

            // Locked rows get an overlay and an invisible check icon; the overlay is set to null
            // on open rows because views are recycled.
            if(unit.userType <= 0) {
                holder.unitFrame.setForeground(getResources().getDrawable(R.drawable.ic_locked3));
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
            else {
                holder.unitFrame.setForeground(null);
                holder.checkIcon.setImageResource(unit.ischecked?R.drawable.ic_check_box:R.drawable.ic_check_box_u);
                holder.checkIcon.setVisibility(View.VISIBLE);
            }
            // The free label appears only for userType values from the 2 - is_word branch, never
            // for 101 or 102.
            if(unit.userType > 0 && unit.userType <100) {
                holder.freeText.setVisibility(View.VISIBLE);
            }
            else {
                holder.freeText.setVisibility(View.INVISIBLE);
            }
            // Shows level3word over the total word count, e.g. "3/50".
            holder.wordInfoText.setText(String.format(Locale.getDefault(), "%d/%d",unit.level3word,unit.wordcount));
            float rankA = 0, rankB = 0, rankC = 0, rankD;
            // A zero word count leaves the three shares at zero, so rankD becomes 1 and the first
            // column spans the whole width.
            if(unit.wordcount > 0){
                rankC = unit.level3word * 1.0F / unit.wordcount;
                rankB = unit.level2word * 1.0F / unit.wordcount;
                rankA = unit.level1word * 1.0F / unit.wordcount;
            }
            // rankD is the share outside the three levels; with 50 words and levels 10, 5, 3 the
            // shares are 0.2, 0.1 and 0.06, so rankD is 0.64.
            rankD = 1.0F - rankA - rankB - rankC;
            holder.wordColumn.firstRatio = rankA;
            holder.wordColumn.secondRatio = rankB;
            holder.wordColumn.thirdRatio = rankC;
            // The four rectangles sit side by side: 0 to rankD, then the level1 share, then
            // level2, then the rest up to viewWidth, so they tile the full width.
            holder.wordColumn.firstColumn.set(0,0,rankD * holder.wordColumn.viewWidth,holder.wordColumn.viewHeight);
            holder.wordColumn.secondColumn.set(holder.wordColumn.viewWidth * rankD,0,holder.wordColumn.viewWidth * (rankD + holder.wordColumn.firstRatio),holder.wordColumn.viewHeight);
            holder.wordColumn.thirdColumn.set(holder.wordColumn.viewWidth * (rankD + holder.wordColumn.firstRatio),0,holder.wordColumn.viewWidth * (rankD + holder.wordColumn.firstRatio + holder.wordColumn.secondRatio),holder.wordColumn.viewHeight);
            holder.wordColumn.fourthColumn.set(holder.wordColumn.viewWidth * (rankD + holder.wordColumn.firstRatio + holder.wordColumn.secondRatio),0,holder.wordColumn.viewWidth,holder.wordColumn.viewHeight);
            // Requests a redraw because the ratios and rectangles were changed directly on a
            // possibly recycled view.
            holder.wordColumn.invalidate();
            return convertView;
        }

        public class ViewHolder {
            public TextView nameText;
            public TextView indexText;
            public TextView titleText;
            public TextView freeText;
            public TextView typeText;
            public TextView wordInfoText;
            public TextView cnText;
            public ColumnView wordColumn;
            public ImageView checkIcon;
            public FrameLayout unitFrame;
        }
    }

    /**
     * Opens the book selection dialog for locked units; otherwise toggles the unit and recounts.
     */
    public class UnitItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int i, long l) {
            UnitInfo unit = (UnitInfo)arg0.getItemAtPosition(i);
            if(unit == null) return;
            if(unit.userType <= 0) {
                new BookSelectDialog(activity).show();
            }
            else {
                activity.playClickSound();
                ImageView img = view.findViewById(R.id.ivSelectunit);
                // Updates only the clicked row's icon instead of redrawing the whole list.
                unit.ischecked = !unit.ischecked;
                img.setImageResource(unit.ischecked?R.drawable.ic_check_box:R.drawable.ic_check_box_u);
                // A manual toggle means the selection no longer matches "all", so the box is
                // cleared under the guard to keep other rows as they are.
                updatingAllCheck = true;
                allUnitCheck.setChecked(false);
                updatingAllCheck = false;
                countSelectedWords(AbdcUnit.this);
            }
        }
    }

    /**
     * Shared by the four level boxes; any change in categories only needs a recount, as the unit
     * flags stay the same.
     */
    public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            countSelectedWords(AbdcUnit.this);
        }
    }
}
