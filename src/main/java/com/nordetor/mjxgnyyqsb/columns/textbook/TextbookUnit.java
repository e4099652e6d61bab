/*
 * Shows the current book's units that have text content as a grid of covers, and opens the one the
 * user picks. onViewCreated makes sure the unit image folder exists. It then either uses units
 * already held in MainApp.currentBook or shows a waiting popup and requests them; onDataReceived
 * parses the reply with Gson, stores it on currentBook, calls populateUnits and closes the popup.
 * populateUnits filters the units, works out each one's display name and userType, caches the
 * filtered list and binds the adapter. Rows load covers from disk or download them, and
 * applyCoverState marks locked and free units; a click either opens a book selection dialog or
 * stores the selection and navigates.
 */
package com.nordetor.mjxgnyyqsb.columns.textbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.feature.BookSelectDialog;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;

public class TextbookUnit extends ImagePreviewFragment {
    public AutoRowHeightGridView unitGrid;
    /**
     * Folder for the current book's unit cover images, built in onViewCreated; the adapter uses it
     * to find or save each unit's photo file.
     */
    public String unitDir;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mCalled=true;
        // Dismisses the waiting popup if the view is destroyed before the unit reply arrives.
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow=null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentView, Bundle savedInstanceState) {
        label="TextbookUnit";
        return layoutInflater.inflate(R.layout.fragment_wordunit, parentView, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //更新顶栏的书名和标题
        this.activity.setTitleText(MainApp.currentBook.selectHint,"课文详解");

        //取自定义的GridView控件，根据内容动态控制行高
        unitGrid = (AutoRowHeightGridView) rootView.findViewById(R.id.gvUnitlist);

        //计算单元图片目录并尝试创建
        unitDir=MainApp.filesDir+"/book"+MainApp.currentBook.curBookIndex+"/unit/";
        File photoFolder = new File(unitDir);
        if (!photoFolder.exists())
        {
            // If the folder cannot be created, setup stops here: no units are shown and no request
            // is sent.
            if (!photoFolder.mkdirs())
                return;
        }

        // Units are requested only when none are held on currentBook; a null list also leads to
        // the request.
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
            // The id 100 is sent as a string and matched as an int in onDataReceived; the popup
            // stays open until that reply comes.
            wt.requestAllUnits(String.valueOf(100));
        }
    }

    /**
     * Expects currentBook.units to be non-null; an empty list, such as a reply of [], shows the
     * toast instead. Each unit gets _index, its position in the full list, even when it is
     * filtered out, so _index can differ from its grid position.
     */
    public final void populateUnits()
    {
        //筛选有课文的单元并显示
        if(MainApp.currentBook.units.size()>0){
            ArrayList<BookInfo.UnitInfo> customUnits=new ArrayList<BookInfo.UnitInfo>();
            for(int k=0;k<MainApp.currentBook.units.size();k++){
                BookInfo.UnitInfo sweet = MainApp.currentBook.units.get(k);
                sweet._index=k;
                if(sweet.is_text>0){
                    // For example unitname "Unit 1" and unittitle "Hello" give "Unit 1 Hello";
                    // equal strings give just "Unit 1".
                    sweet.fullName=sweet.unittitle.equals(sweet.unitname)?sweet.unitname:sweet.unitname+" "+sweet.unittitle;
                    // userType is 102 when ads are disabled, 101 when the book is loaded, else 2 -
                    // is_text: is_text 1 gives 1 (free label), is_text 2 gives 0 (locked).
                    sweet.userType= MainApp.adsDisabled?102:(MainApp.currentBook.isLoaded? 101:(2-sweet.is_text));
                    customUnits.add(sweet);
                }
            }
            // The filtered list is kept on currentBook as unitCache, in the same order as the
            // grid.
            MainApp.currentBook.unitCache=customUnits;
            UnitAdapter adapter = new UnitAdapter(this.getContext(), customUnits);
            this.unitGrid.setAdapter(adapter);
            this.unitGrid.setOnItemClickListener(new UnitClickListener());
        }else{
            Toast.makeText(this.getContext(),"没有单元信息。",Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onDataReceived(int requestId, String serial, JSONArray jsonArray, String checksum, byte[] imagedata) {
        //处理单元列表请求的响应
        if(requestId==100){
            // A null array leaves the grid without an adapter but still closes the popup.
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


    public class UnitAdapter extends BaseAdapter {
        public class UnitViewHolder{
            public FrameLayout baseLayout;
            public ImageView coverImage;
            public ImageView lockIcon;
            public TextView title;
            public TextView subtitle;
            public TextView cnTitle;
            public TextView freeLabel;
        }
        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> units;
        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> infos){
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
            UnitViewHolder holder = null;
            View cv= convertView;
            if(convertView==null) {
                cv = inflater.inflate(R.layout.item_textbookunit, parent, false);
                holder=new UnitViewHolder();
                holder.baseLayout=cv.findViewById(R.id.flBase);
                holder.coverImage=cv.findViewById(R.id.ivUnitface);
                holder.lockIcon=cv.findViewById(R.id.ivLock);
                holder.title=cv.findViewById(R.id.tvTitle);
                holder.subtitle=cv.findViewById(R.id.tven);
                holder.cnTitle=cv.findViewById(R.id.tvcn);
                holder.freeLabel=cv.findViewById(R.id.tvFree);
                cv.setTag(holder);
            }else{
                holder=(UnitViewHolder)cv.getTag();
            }
            final BookInfo.UnitInfo info = units.get(position);
            // The tag records which unit this row now shows; a recycled row gets a new tag, so a
            // late download for its old unit is dropped in onBitmapLoaded.
            holder.coverImage.setTag(info);

            //本地没有封面图片时先下载，再按用户权限显示锁定状态
            String photopath=unitDir+info.photo;
            File thumb=new File(photopath);
            // A missing path, a non-file or a zero-length file counts as absent, so the cover is
            // downloaded again.
            boolean useImage=(thumb.exists()&&thumb.isFile()&&thumb.length()>0);
            if(!useImage) {
                final UnitViewHolder target = holder;
                BitmapDownloadTask bdt = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bookImage) {
                        // Runs when the download finishes. It updates the holder captured at bind
                        // time, only if that holder still shows this unit.
                        if(target.coverImage.getTag()!=info)
                            return;
                        applyCoverState(TextbookUnit.this,target.baseLayout,bookImage,info.userType,target.coverImage,target.lockIcon,target.freeLabel);
                    }
                },true);

                // Downloads info.photourl to photopath on WordUploadTask.THREAD_POOL; until it
                // finishes, a recycled row keeps its previous image and lock state.
                bdt.executeOnExecutor(WordUploadTask.THREAD_POOL, info.photourl,photopath);
            }else{
                Bitmap bmp = BitmapFactory.decodeFile(photopath);
                applyCoverState(TextbookUnit.this,holder.baseLayout,bmp,info.userType,holder.coverImage,holder.lockIcon,holder.freeLabel);
            }
            holder.title.setText(info.unitname);
            // An empty unittitle or namecn falls back to unitname.
            holder.subtitle.setText(info.unittitle.length()>0?info.unittitle: info.unitname);
            holder.cnTitle.setText(info.namecn.length()>0? info.namecn: info.unitname);
            return cv;
        }

    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition goes through UnitAdapter.getItem, so position indexes the filtered
            // list.
            BookInfo.UnitInfo selUnit= (BookInfo.UnitInfo)parent.getItemAtPosition(position);
            if(selUnit==null)
                return;
            // Locked units (userType 0 or less) open the book selection dialog instead of the
            // unit.
            if(selUnit.userType<=0){
                BookSelectDialog bst=new BookSelectDialog(TextbookUnit.this.activity);
                bst.show();
            }else{

                TextbookUnit.this.activity.playClickSound();

                MainApp.currentBook.selectedUnit = selUnit;
                // selectedIndex is the position in the filtered list, not the unit's _index in the
                // full list.
                MainApp.currentBook.selectedIndex=position;
                TextbookUnit.this.activity.navController.navigate(R.id.id_textbookmain, null, null);
            }
        }
    }
    //按用户权限更新单元封面的锁定和免费标记
    public static void applyCoverState(TextbookUnit page, FrameLayout baseLayout,Bitmap coverBitmap, int userType, ImageView coverImage, ImageView lockIcon,TextView labelFree){
        // userType 0 or less shows the lock icon and a gray overlay; any other value sets a null
        // foreground, so a recycled cell loses an old overlay. For example 1 shows the free label,
        // 0 shows the lock and hides the label, and 101 shows neither.
        Drawable boio=null;
        if(userType<=0){
            lockIcon.setVisibility(View.VISIBLE);
            boio=baseLayout.getResources().getDrawable(R.drawable.shape_transgray);
        }else{
            lockIcon.setVisibility(View.GONE);
        }
        baseLayout.setForeground(boio);
        // Null cover or label views are skipped; lockIcon and baseLayout must be non-null.
        if(coverImage!=null) {
            coverImage.setImageBitmap(coverBitmap);
        }
        if(labelFree!=null){
            if(userType<=0 || userType>=100){
                labelFree.setVisibility(View.INVISIBLE);
            }else{
                labelFree.setVisibility(View.VISIBLE);
            }
        }
    }

}
