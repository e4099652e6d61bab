/*
 * Shows the current book's word-video units as a list and opens the chosen unit's video list. On
 * view creation it makes the book's unit folder, then either lists units already held in
 * MainApp.currentBook or shows a waiting popup and requests them with code 100; onDataReceived
 * parses that reply into currentBook.units and calls showUnits. showUnits keeps only units with
 * is_word2 above zero, gives each a userType and hands them to UnitAdapter. The adapter loads each
 * cover from disk or downloads it, and applyLockState overlays a lock when userType is zero or
 * less. UnitClickListener reads the same userType to pick between the book dialog and navigation.
 */
package com.nordetor.mjxgnyyqsb.columns.wordvideo;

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
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

import app.util.ViewUtils;
import app.res.styleable.ApiUtil;
import app.feature.BookSelectDialog;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Fragment that lists units; popupWindow, activity, rootView, label and destroyed come from
 * ImagePreviewFragment.
 */
public class WordvideoUnit extends ImagePreviewFragment {
    public ListView unitList;
    /**
     * Folder for cover images, ending in "/unit/" so a photo name can be appended directly; set in
     * onViewCreated before any adapter is built.
     */
    public String unitDir;
    /**
     * Adapter over the filtered unit list built by showUnits; positions here count only kept
     * units, not the book's full unit list.
     */
    public class UnitAdapter
            extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return units.size();
        }

        public Object getItem(int position) {
            return units.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through ViewHolder, and tags faceImage with the bound unit so a late
         * download can tell whether the row still shows that unit.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder = new ViewHolder();
                holder.baseLayout = (LinearLayout) convertView.findViewById(R.id.llBase);
                holder.faceImage = (ImageView) convertView.findViewById(R.id.ivUnitface);
                holder.enText = (TextView) convertView.findViewById(R.id.tven);
                holder.cnText = (TextView) convertView.findViewById(R.id.tvcn);
                TextView freeText = (TextView) convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final BookInfo.UnitInfo unitInfo = units.get(position);
            holder.faceImage.setTag(unitInfo);
            // Cover path is unitDir plus the server-given photo name, checked by canonical path
            // before any read or write.
            final String fileName = unitDir + unitInfo.photo;
            File file = new File(fileName);
            boolean inUnitDir = isInsideDir(new File(unitDir), file);
            // A cached cover is used only if it is a non-empty regular file; a zero-length file
            // from an earlier failed download falls through to a fresh download.
            if (inUnitDir && file.exists() && file.isFile() && file.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                applyLockState(WordvideoUnit.this, bitmap, unitInfo.userType, holder.faceImage, holder.baseLayout);
            } else if (inUnitDir) {
                final ViewHolder holderRef = holder;
                BitmapDownloadTask downloadTask = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The row may have been reused for another unit meanwhile.
                        if (holderRef.faceImage.getTag() != unitInfo) return;
                        applyLockState(WordvideoUnit.this, bitmap, unitInfo.userType, holderRef.faceImage, holderRef.baseLayout);
                    }
                }, true);
                // A path that escapes unitDir gets neither a read nor a download.
                downloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, unitInfo.photourl, fileName);
            }

            holder.enText.setText(unitInfo.fullName);
            holder.cnText.setText(unitInfo.namecn);
            return convertView;
        }

        public class ViewHolder {
            public LinearLayout baseLayout;
            public ImageView faceImage;
            public TextView enText;
            public TextView cnText;
        }
    }

    /**
     * Canonical-path containment test: a trailing separator is added to the base so "/x/unit" does
     * not count "/x/unitOther/a.png" as inside, and ".." segments are resolved before the compare;
     * any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the cover and the free label from userType: zero or less blends a lock icon over the
     * cover and hides the label, 1 to 99 shows it, 100 and above hides it.
     */
    public static void applyLockState(WordvideoUnit unit, Bitmap bitmap, int userType, ImageView faceImage, LinearLayout layout) {
        // Overlays are rebuilt at the 60dp pixel size so they match the cover frame.
        int size = faceImage.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if (userType <= 0) {
            Bitmap overlay0 = ApiUtil.loadBitmap(unit.activity, R.drawable.ic_locked, size, size, false);  //按指定大小重建
            ApiUtil.loadBitmap(unit.activity, R.drawable.ic_square, size, size, false);  //按指定大小重建
            // Blend arguments are passed straight to ApiUtil.blendBitmap with 90 and 0.5f.
            bitmap = ApiUtil.blendBitmap(bitmap, overlay0, 90, 0.5f);
        }
        faceImage.setImageBitmap(bitmap);
        TextView freeText = (TextView) layout.findViewById(R.id.tvFree);
        if (freeText != null) {
            if (userType <= 0 || userType >= 100)
                freeText.setVisibility(View.INVISIBLE);
            else
                freeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the visible list and stores it in currentBook.unitCache, so the cache holds only
     * units with is_word2 above zero.
     */
    public final void showUnits(){
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> tmpList = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo unitInfo = MainApp.currentBook.units.get(i);
                // _index keeps the unit's place in the full book list, which differs from the
                // adapter position once any unit is skipped.
                unitInfo._index = i;
                if (unitInfo.is_word2 > 0) {
                    // When title and name differ both are shown, e.g. name "Unit 1" and title
                    // "Hello" give "Unit 1 Hello"; equal values show the name once.
                    unitInfo.fullName = !unitInfo.unittitle.equals(unitInfo.unitname)                    ?
                            unitInfo.unitname + " " + unitInfo.unittitle
                            : unitInfo.unitname;
                    // userType order: ads disabled gives 102, a loaded book gives 101, otherwise 2
                    // - is_word2, so is_word2 1 gives 1 (unlocked, free label), 2 gives 0 and 3
                    // gives -1 (both locked).
                    if (MainApp.adsDisabled)
                        unitInfo.userType = 102;
                    else if (MainApp.currentBook.isLoaded)
                        unitInfo.userType = 101;
                    else
                        unitInfo.userType = 2 - unitInfo.is_word2;
                    tmpList.add(unitInfo);
                }
            }
            MainApp.currentBook.unitCache = tmpList;
            UnitAdapter unitAdapter = new UnitAdapter(getContext(), tmpList);
            unitList.setAdapter(unitAdapter);
            unitList.setOnItemClickListener(new UnitClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The popup is dismissed here so a pending unit request cannot leave it on screen after
        // the fragment is gone.
        destroyed = true;
        if (popupWindow!=null)
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "WordvideoUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, "单词精讲");
        unitList = rootView.findViewById(R.id.lvUnitlist);
        // Per-book folder under filesDir keyed by curBookIndex; if it neither exists nor can be
        // made, the fragment stays empty and sends no request.
        unitDir = ViewUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/unit/");
        File file = new File(unitDir);
        boolean dirReady = false;
        if (file.exists())
            dirReady = true;
        else if (file.mkdirs())
            dirReady = true;

        if (!dirReady) return;

        // Units already loaded are listed at once; otherwise a centered waiting popup covers the
        // request until onDataReceived closes it.
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) //不是刚刚进入当前页面
            showUnits();
        else {
            //弹出提示
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popupContentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popupContentView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            new WordUploadTask(activity).requestAllUnits(String.valueOf(100));
        }
    }

    @Override
    public void onDataReceived(int requestCode, String desc, JSONArray data, String path, byte[] dataStream) {
        // Reply to the unit request sent from onViewCreated; the popup is closed even when data is
        // null, in which case no list is shown.
        if (requestCode == 100) { //获取用户单元列表
            if (data != null) {
                // Parsed into an ArrayList so showUnits can change the units in place.
                MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType()); //需要的是可变列表
                showUnits();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public class UnitClickListener
            implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo == null)
                return;
            // Locked units (userType zero or less) open the book selection dialog instead of the
            // video list.
            if (unitInfo.userType <= 0) {
                BookSelectDialog dialog = new BookSelectDialog(activity);
                dialog.show();
            } else {
                activity.playClickSound();
                // Selected unit and adapter position are stored on currentBook for the wordvideo
                // list destination to read.
                MainApp.currentBook.selectedUnit = unitInfo;
                MainApp.currentBook.selectedIndex = position; //这是真正的索引号，如果有跳过的单元，这个数就不是单元id
                activity.navController.navigate(R.id.id_wordvideolist, null, null);
            }
        }

    }
}
