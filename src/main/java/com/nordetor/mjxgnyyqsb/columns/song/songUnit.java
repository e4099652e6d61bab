/*
 * Lists the units of the current book that have songs or videos, each with a cover image and an
 * access level. On view creation it makes sure the book's unit folder exists. It then either lists
 * the cached units or shows a waiting popup and requests all units with task id 100, whose reply
 * Gson parses into MainApp.currentBook.units before listing. loadUnitList filters and annotates
 * the units, and UnitAdapter draws each row from a cover file in the unit folder, downloading it
 * first when it is absent. Tapping an unlocked unit records it as the book's selected unit and
 * navigates to the video list, while a locked one opens a book selection dialog.
 */
package com.nordetor.mjxgnyyqsb.columns.song;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.feature.BookSelectDialog;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class songUnit extends ImagePreviewFragment {
    public ListView listView;
    public String unitDir;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the waiting popup if the view goes away while the unit request is still pending.
        destroyed = true;
        if (popupWindow!=null){
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        label = "SongUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onDataReceived(int taskId, String message, JSONArray array, String jsonStr, byte[] baData) {
        switch (taskId) {
            case 100:
                // A null array leaves units unchanged and skips listing, but the popup is still
                // closed below.
                if (array!=null) {
                    // The reply replaces the current book's entire unit list.
                    MainApp.currentBook.units = new Gson().fromJson(array.toString(),
                            new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
                    loadUnitList();
                }
                if (popupWindow!=null){
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
        }
    }

    public final void loadUnitList() {
        // onViewCreated checks units for null before calling this, and the reply path assigns
        // units just before it.
        if (MainApp.currentBook.units.size()>0){
            ArrayList<BookInfo.UnitInfo> validUnits = new ArrayList<>();
            for (int i=0;i<MainApp.currentBook.units.size();i++){
                BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                // _index keeps the unit's position in the full list, because the filtered list
                // numbers its rows afresh.
                unit._index = i;
                if (unit.is_song>0 || unit.is_video>0){
                    // Name and title are joined with a space unless they are equal; e.g. name
                    // "Unit 1" and title "Colours" give "Unit 1 Colours".
                    unit.fullName = unit.unittitle.equals(unit.unitname)? unit.unitname : unit.unitname + " " + unit.unittitle;
                    // Access level is 102 with ads disabled and 101 for a loaded book, else 2
                    // minus is_song. For example, is_song 1 gives 1 and is_song 0 gives 2; only
                    // is_song of 2 or more yields 0 or less, which the list treats as locked.
                    unit.userType = MainApp.adsDisabled? 102:
                            MainApp.currentBook.isLoaded? 101 : 2-unit.is_song;
                    validUnits.add(unit);
                }
            }
            // unitCache holds the filtered list, whose row positions differ from the indexes in
            // units.
            MainApp.currentBook.unitCache = validUnits;
            UnitAdapter adapter = new UnitAdapter(getContext(), validUnits);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new UnitItemClickListener());
        }
        else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, "视频学习");
        listView = rootView.findViewById(R.id.lvUnitlist);
        // unitDir is the folder that covers are read from and downloaded into, built from filesDir
        // and the current book index. A unit's photo name is appended to it for each cover.
        unitDir = ViewUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.curBookIndex, "/unit/");
        File file = new File(unitDir);
        if (!file.exists()) {
            boolean directoriesCreated = file.mkdirs();
            // If the folder cannot be created the list stays empty and no request is sent.
            if (!directoriesCreated) {
                // 目录创建失败
                return;
            }
        }
        if (MainApp.currentBook.units!=null && MainApp.currentBook.units.size() > 0){
            loadUnitList();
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

            WordUploadTask task = new WordUploadTask(activity);
            // The id 100 comes back as taskId in onDataReceived.
            task.requestAllUnits(String.valueOf(100));
        }
    }

    /**
     * Shows a unit cover. For access levels of 0 or below it first overlays the lock drawable,
     * decoded at the 60dp dimension, onto the bitmap. In every case the row's free tag, when
     * present, is made invisible.
     */
    public static void showUnitCover(songUnit unit, Bitmap bitmap, int userType,
                                     ImageView coverView, LinearLayout base_layout) {
        int mDimen = coverView.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if (userType<=0){
            Bitmap lockedPic = ApiUtil.decodeScaledBitmap(unit.activity, R.drawable.ic_locked,
                    mDimen, mDimen, false);
            Bitmap emptyBg = ApiUtil.decodeScaledBitmap(unit.activity, R.drawable.ic_square, mDimen, mDimen, false);
            bitmap = ApiUtil.overlayBitmap(bitmap, lockedPic, 90, 0.5f);
        }
        coverView.setImageBitmap(bitmap);
        TextView freeTag = base_layout.findViewById(R.id.tvFree);
        if (freeTag!=null) {
            freeTag.setVisibility(View.INVISIBLE);
        }
    }

    /* UnitAdapter继承BaseAdapter重写四个方法
     * 里面getView()方法负责获得每个item的view
     * 此方法要考虑存在问题：加入holder来提高效率，否则每次都要findview，损耗大，故加内部类来储存
     * */
    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(final Context context, final ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            this.inflater = LayoutInflater.from(context);
        }

        //业务逻辑，决定到底要显示多少条数据
        @Override
        public int getCount() {
            return units.size();
        }

        //返回每一项的条目数据（从集合中获取）
        @Override
        public Object getItem(final int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        //要显示的条目长什么样子，即返回条目布局
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Rows are recycled: a row is inflated and its views cached in a UnitViewHolder only
            // when convertView is null.
            View view = convertView;
            UnitViewHolder holder;
            if (view == null) {
                //填充条目布局
                view = inflater.inflate(R.layout.item_smallpicture_unit, parent, false);
                holder = new UnitViewHolder();

                holder.baseLayout = view.findViewById(R.id.llBase);
                holder.coverView = view.findViewById(R.id.ivUnitface);
                holder.fullNameView = view.findViewById(R.id.tven);
                holder.nameView = view.findViewById(R.id.tvcn);

                TextView freeTag = view.findViewById(R.id.tvFree);

                view.setTag(holder);
            }
            else {
                holder = (UnitViewHolder) view.getTag();
            }
            final BookInfo.UnitInfo unitInfo = units.get(position);
            // Tagging the cover view with its unit lets the download callback check that the row
            // still shows that unit.
            holder.coverView.setTag(unitInfo);
            String destination = unitDir + unitInfo.photo;
            File fileName = new File(destination);
            // A cover that is missing, not a regular file or empty is handed to BitmapDownloadTask
            // with photourl and destination on the shared thread pool. Otherwise it is decoded
            // straight from disk.
            if (!fileName.exists() || !fileName.isFile() || fileName.length()<=0){
                UnitViewHolder finalHolder = holder;
                BitmapDownloadTask task = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap) {
                        // The row may have been reused for another unit meanwhile.
                        if (finalHolder.coverView.getTag() != unitInfo) return;
                        showUnitCover(songUnit.this, bitmap, unitInfo.userType,
                                finalHolder.coverView, finalHolder.baseLayout);
                    }
                }, true);
                task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{unitInfo.photourl, destination});
            }
            else {
                Bitmap bitmap = BitmapFactory.decodeFile(destination);
                showUnitCover(songUnit.this, bitmap, unitInfo.userType, holder.coverView, holder.baseLayout);
            }
            holder.fullNameView.setText(unitInfo.fullName);
            holder.nameView.setText(unitInfo.namecn);
            return view;
        }

        /**
         * view缓存器
         */
        public class UnitViewHolder {
            public LinearLayout baseLayout;
            public ImageView coverView;
            public TextView fullNameView;
            public TextView nameView;
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The item is the UnitInfo from the filtered list, matching what the adapter's getItem
            // returns.
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo != null) {
                if (unitInfo.userType<=0) {
                    BookSelectDialog selectDialog = new BookSelectDialog(activity);
                    selectDialog.show();
                }
                else {
                    activity.playClickSound();
                    // songList reads selectedUnit when it is constructed, so it must be set before
                    // navigating.
                    MainApp.currentBook.selectedUnit = unitInfo;
                    // selectedIndex is the row position in the filtered list, not the unit's
                    // _index in units.
                    MainApp.currentBook.selectedIndex = position;
                    activity.navController.navigate(R.id.id_songlist, null, null);
                }
            }
        }
    }
}
