/*
 * Shows the current book's units that have words as a list, and opens a level dialog for the one
 * the user picks. Loading follows the same path as the textbook page. Units already held on
 * MainApp.currentBook are shown at once; otherwise a waiting popup covers a unit request, and the
 * reply is parsed by Gson, stored and passed to populateUnits. populateUnits filters on is_word,
 * sets each unit's display name, index and userType, caches the list and binds ExerciseAdapter.
 * Rows split the unit name into a name and an index and mark locked or free units; a click on an
 * unlocked unit builds a LevelDialog with a DictationUnitListener for that unit and position.
 */
package com.nordetor.mjxgnyyqsb.columns.tingxie;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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
import app.ui.dictation.LevelDialog;

public class DictationUnit extends ImagePreviewFragment {
    public ListView unitList;
    @Override
    public void onDestroyView() {
        this.mCalled=true;
        super.onDestroyView();
        // Dismisses the waiting popup if the view is destroyed before the unit reply arrives.
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow=null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentView, Bundle savedInstanceState) {
        label="DictationUnit";


        return layoutInflater.inflate(R.layout.fragment_dictationunit, parentView, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //更新顶栏的书名和标题
        this.activity.setTitleText(MainApp.currentBook.selectHint,"听写助手");

        unitList= (ListView) rootView.findViewById(R.id.lvUnitlist);

        //已有单元数据时直接显示单元列表
        if(MainApp.currentBook.units!=null&&MainApp.currentBook.units.size()>0){
            populateUnits();
        }else{
            //显示等待窗口并请求当前册的单元
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);


            View popView = View.inflate(this.getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER,0, 0);
            WordUploadTask wt = new WordUploadTask(activity);
            // Request id 100 is sent as a string; onDataReceived handles only replies with
            // requestId 100.
            wt.requestAllUnits(String.valueOf(100));
        }
    }
    @Override
    public void onDataReceived(int requestId, String serial, JSONArray jsonArray, String checksum, byte[] imagedata) {
        //处理单元列表请求的响应
        if(requestId==100){
            // A null array leaves the list without an adapter but still closes the popup.
            if(jsonArray!=null){
                ArrayList<BookInfo.UnitInfo> units = (ArrayList<BookInfo.UnitInfo>) (new Gson())
                        .fromJson(jsonArray.toString(),
                               new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
                MainApp.currentBook.units=units;
                populateUnits();
            }
            if(popupWindow!=null)
            {
                popupWindow.dismiss();
                popupWindow=null;
            }
        }
    }
    /**
     * Expects currentBook.units to be non-null; an empty list shows a toast. _index keeps each
     * unit's place in the full list even when the unit is filtered out.
     */
    public final void populateUnits()
    {
        //筛选有单词的单元并显示
        if(MainApp.currentBook.units.size()>0){
            ArrayList<BookInfo.UnitInfo> customUnits=new ArrayList<BookInfo.UnitInfo>();
            for(int k=0;k<MainApp.currentBook.units.size();k++) {
                BookInfo.UnitInfo sweet = MainApp.currentBook.units.get(k);
                sweet._index=k;
                if ((sweet.is_word > 0)) {
                    sweet.fullName = sweet.unittitle.equals(sweet.unitname) ? sweet.unitname : (sweet.unitname + " " + sweet.unittitle);
                    // Same rule as the textbook page, but based on is_word: is_word 1 gives 1
                    // (free label) and is_word 2 gives 0 (locked); disabled ads or a loaded book
                    // give 102 or 101.
                    sweet.userType= MainApp.adsDisabled?102:(MainApp.currentBook.isLoaded? 101:(2-sweet.is_word));
                    customUnits.add(sweet);
                }
            }

            // Both unit pages assign unitCache, so it holds whichever page's filtered list was
            // built last.
            MainApp.currentBook.unitCache=customUnits;

            ExerciseAdapter adapter = new ExerciseAdapter(this.getContext(), customUnits);
            this.unitList.setAdapter(adapter);
            this.unitList.setOnItemClickListener(new ExerciseClickListener());

        }else{
            Toast.makeText(this.getContext(),"没有单元信息。",Toast.LENGTH_LONG).show();
        }
    }
    public class   ExerciseAdapter extends BaseAdapter{
        public class ExerciseViewHolder{
            public TextView nameLabel;
            public TextView indexLabel;
            public TextView title;
            public TextView cnTitle;
            public FrameLayout unitLayout;
            public TextView freeLabel;
            public LinearLayout doneLayout;
            public TextView typeLabel;
        }
        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> units;
        public ExerciseAdapter(Context context, ArrayList<BookInfo.UnitInfo> infos){
            units=infos;
            inflater=LayoutInflater.from(context);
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
            View cv;
            ExerciseViewHolder holder=null;
            if (convertView==null){
                cv=inflater.inflate(R.layout.item_exerunit,parent,false);
                holder=new ExerciseViewHolder();
                holder.unitLayout=cv.findViewById(R.id.flUnit);
                holder.nameLabel = cv.findViewById(R.id.tvUnitName);
                holder.indexLabel = cv.findViewById(R.id.tvUnitIndex);
                holder.title=cv.findViewById(R.id.tvUnitTitle);
                holder.cnTitle=cv.findViewById(R.id.tvUnitCn);
                holder.freeLabel=cv.findViewById(R.id.tvFree);
                holder.doneLayout=cv.findViewById(R.id.llDone);
                holder.typeLabel=cv.findViewById(R.id.tvUnittype);
                cv.setTag(holder);
            }else {
                cv=convertView;
                holder=(ExerciseViewHolder)cv.getTag();
            }

            // The done row is hidden on every bind, including recycled rows.
            holder.doneLayout.setVisibility(View.GONE);

            BookInfo.UnitInfo info = units.get(position);

            //把单元名拆成名称和序号两部分
            String unitName="",unitIndex="";
            // One part gives a name only; two or three parts give a name and an index, and a third
            // part is ignored; any other count shows the whole unitname with no index.
            ArrayList<String> nlist = ApiUtil.splitUnitName(info.unitname);
            if(nlist.size()==1){
                unitName=nlist.get(0);
            }else if(nlist.size()==2){
                unitName=nlist.get(0);unitIndex=nlist.get(1);
            }else if(nlist.size()==3){
                unitName=nlist.get(0);unitIndex=nlist.get(1);
            }else{
                unitName=info.unitname;
            }
            // Every '-' is removed, so an index of "-2" shows as "2"; an empty result hides the
            // index label.
            unitIndex=unitIndex.replace("-","");
            // TextUtils.isEmpty treats null and "" alike, so both fall back to unitname.
            String unitTitle=  TextUtils.isEmpty(info.unittitle)? info.unitname : info.unittitle;

            if("".equals(unitIndex)){
                holder.indexLabel.setVisibility(View.GONE);
            }else{
                holder.indexLabel.setVisibility(View.VISIBLE);
                holder.indexLabel.setText(unitIndex);
            }
            // A unittype above 0 shows a fixed type caption; otherwise the caption is cleared and
            // hidden, so recycled rows do not keep it.
            if(info.unittype>0){
                holder.typeLabel.setText("小学基础词");
                holder.typeLabel.setVisibility(View.VISIBLE);
            }else{
                holder.typeLabel.setText("");
                holder.typeLabel.setVisibility(View.GONE);
            }
            holder.nameLabel.setText(unitName);
            holder.title.setText(unitTitle);
            holder.cnTitle.setText(info.namecn);
            Drawable boio=null;
            if(info.userType<=0){
                boio=DictationUnit.this.getResources().getDrawable(R.drawable.ic_locked3);
            }
            // A null foreground clears a lock overlay left by a recycled row.
            holder.unitLayout.setForeground(boio);

            // The free label shows only for userType 1 to 99, for example 1; locked units and 101
            // or 102 hide it.
            if(info.userType<=0|| info.userType>=100){
                holder.freeLabel.setVisibility(View.INVISIBLE);
            }else{
                holder.freeLabel.setVisibility(View.VISIBLE);
            }

            return cv;

        }
    }

    public class ExerciseClickListener implements AdapterView.OnItemClickListener {
        public final DictationUnit dictationUnit = DictationUnit.this;
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition goes through ExerciseAdapter.getItem, so position indexes the
            // filtered list.
            BookInfo.UnitInfo selUnit = (BookInfo.UnitInfo)parent.getItemAtPosition(position);
            if(selUnit==null)
                return;

            // Locked units open the book selection dialog; unlocked ones play the click sound and
            // open the level dialog.
            if(selUnit.userType<=0){
                BookSelectDialog bst=new BookSelectDialog(DictationUnit.this.activity);
                bst.show();
            }else{
                DictationUnit.this.activity.playClickSound();

                LevelDialog ld = new LevelDialog(DictationUnit.this.activity, new DictationUnitListener(this, selUnit, position));
                // The dialog is shown only when both it and its window exist; otherwise nothing
                // more happens after the sound.
                if(ld.dialog!=null&&ld.dialog.getWindow()!=null){
                    ld.dialog.getWindow().setContentView(ld.dialogView);
                    // Width is 0.88 of MainApp.readCount, cast down to int (a value of 1000 gives
                    // 880); height wraps the content.
                    ld.dialog.getWindow().setLayout((int)(MainApp.readCount *0.88),  ViewGroup.LayoutParams.WRAP_CONTENT);
                    ld.dialog.show();
                }
            }
        }
    }

}
