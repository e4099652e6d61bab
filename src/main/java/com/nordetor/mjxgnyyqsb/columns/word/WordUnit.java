/*
 * Shows the current book's word-study units as a grid of cards, each with a cover image, titles, a
 * progress bar and a lock or "free" marker. onViewCreated makes sure a per-book unit folder
 * exists. It then builds the grid from the units already held on MainApp.currentBook, or shows a
 * waiting popup and asks WordUploadTask for them. onDataReceived parses the reply with Gson,
 * stores it on the shared book and calls refreshUnitList, which filters the units and gives them
 * to UnitAdapter. Tapping a card opens BookSelectDialog for a locked unit, or records the
 * selection and navigates to the word list.
 */
package com.nordetor.mjxgnyyqsb.columns.word;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

// 单词学习的单元列表页面
public class WordUnit extends ImagePreviewFragment {

    /**
     * Folder holding cover images; it ends with a slash so unit.photo can be appended directly.
     * getView and isInsideUnitPath read it, so it must be set in onViewCreated before any row is
     * drawn.
     */
    public String unitPath;
    public AutoRowHeightGridView gridView;

    // 构造 UI 视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "WordUnit";
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, "单词学习");

        gridView = rootView.findViewById(R.id.gvUnitlist);
        // Example: filesDir "/data/x/files" and curBookIndex 3 give "/data/x/files/book3/unit/".
        unitPath = MainApp.filesDir+ "/book"+MainApp.currentBook.curBookIndex+ "/unit/";
        File folder = new File(unitPath);
        // If the folder is missing and cannot be created, the method stops here: no request is
        // sent and the grid gets no adapter.
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }

        //列举或获取单元
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            refreshUnitList();
        }else {
            // The waiting popup stays centred over the window until onDataReceived or
            // onDestroyView dismisses it.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View v = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(v);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            WordUploadTask task = new WordUploadTask(activity);
            // onDataReceived acts only on message code 100, the same number given here as a
            // string.
            task.requestAllUnits(String.valueOf(100));
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed here as well, so it does not stay on screen after the view is
        // gone.
        isDestroyed = true;
        // 清理弹窗
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onDataReceived(int messageCode, String jsonStr, JSONArray array, String arrayKey, byte[] rawBytes) {
        if(messageCode == 100){
            // A null array leaves the stored units unchanged and the grid unbuilt, but the popup
            // is still closed below.
            if (array != null) {
                // Gson maps each JSON object to a BookInfo.UnitInfo by field name and replaces the
                // whole list.
                MainApp.currentBook.units = new Gson().fromJson(array.toString(),new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
                refreshUnitList();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void refreshUnitList() {
        // Precondition: units is non-null. Both callers guarantee this, one by checking first and
        // the other by assigning just before.
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> unitsWithLessons = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                // _index keeps the position in the full list, because positions in the grid shift
                // once units are filtered out.
                unit._index = i;
                if(unit.is_word > 0){
                    // Example: unitname "Unit 1" with unittitle "Hello" gives "Unit 1 Hello"; if
                    // the two are equal, just "Unit 1".
                    unit.fullName = unit.unittitle.equals(unit.unitname)?unit.unitname:unit.unitname+" "+unit.unittitle;
                    // Access level: 102 with ads disabled, 101 when the book is loaded, otherwise
                    // 2 - is_word. So is_word 1 gives 1 (free) and is_word 2 gives 0 (locked).
                    // bindUnitView and UnitClickListener treat values of 0 or less as locked and 1
                    // to 99 as free.
                    unit.userType = MainApp.adsDisabled? 102 : (MainApp.currentBook.isLoaded?101:2-unit.is_word);
                    unitsWithLessons.add(unit);
                }
            }
            // unitCache is the same list instance that the adapter shows.
            MainApp.currentBook.unitCache = unitsWithLessons;
            // fill the gridView
            adapter = new UnitAdapter(getContext(), unitsWithLessons);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new UnitClickListener());
        } else {
            // Reached only when the list is empty. If every unit is filtered out, the grid gets an
            // empty adapter and no message appears.
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    // --- Inner classes ---

    public WordUnit.UnitAdapter adapter;

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> unitList) {
            this.units = unitList;
            this.inflater = LayoutInflater.from(context);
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
            // The position doubles as the id, since units carry no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder;
            View rowView = convertView;

            // A new row is inflated only when there is none to recycle, and its views are looked
            // up once and kept in the holder tag.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.item_wordunit, parent, false);
                holder = new UnitViewHolder();
                holder.baseLayout = rowView.findViewById(R.id.flBase);
                holder.faceImage = rowView.findViewById(R.id.ivUnitface);
                holder.lockIcon = rowView.findViewById(R.id.ivLock);
                holder.titleText = rowView.findViewById(R.id.tvTitle);
                holder.subtitleEn = rowView.findViewById(R.id.tven);
                holder.titleCn = rowView.findViewById(R.id.tvcn);
                holder.freeText = rowView.findViewById(R.id.tvFree);
                holder.doneCountText = rowView.findViewById(R.id.tvDonecount);
                holder.progressBar = rowView.findViewById(R.id.pbDonecount);
                holder.typeText = rowView.findViewById(R.id.tvUnittype);
                rowView.setTag(holder);
            } else {
                holder = (UnitViewHolder) rowView.getTag();
            }

            final BookInfo.UnitInfo unit = units.get(position);
            // The tag marks which unit this row now shows, so a late download callback can tell
            // whether the row was recycled.
            holder.faceImage.setTag(unit);

            //------------------------------------------
            String imagePath = unitPath + unit.photo;
            boolean needDownload = true;
            File imgFile = new File(imagePath);
            // A photo value whose canonical path falls outside the unit folder gets no cover and
            // no download.
            boolean inUnitPath = isInsideUnitPath(imgFile);
            if (inUnitPath && imgFile.exists() && imgFile.isFile() && imgFile.length() > 0) {
                needDownload = false; // File exists and has content, no need to download.
            }

            if (!inUnitPath) {
                // A null bitmap clears the cover, but the lock and free markers are still applied.
                bindUnitView(WordUnit.this, holder.baseLayout, null, unit.userType, holder.faceImage, holder.lockIcon, holder.freeText);
            } else if(needDownload){
               // Capture the holder for the listener
                final UnitViewHolder capturedHolder = holder;
                // The row shows an empty cover with its markers while the download runs.
                bindUnitView(WordUnit.this, holder.baseLayout, null, unit.userType, holder.faceImage, holder.lockIcon, holder.freeText);
                BitmapDownloadTask downloadTask = new BitmapDownloadTask(
                        new BitmapDownloadTask.BitmapListener() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                // If the row has been reused for another unit in the meantime, the
                                // finished bitmap is dropped.
                                if (capturedHolder.faceImage.getTag() != unit) return;
                                bindUnitView(WordUnit.this, capturedHolder.baseLayout, bitmap, unit.userType, capturedHolder.faceImage, capturedHolder.lockIcon, capturedHolder.freeText);
                            }
                        }
                        , true);
                // The URL and the local destination path are passed as the task's two arguments.
                downloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL,unit.photourl, imagePath);
            } else {
                // decodeFile returns null for a file it cannot decode, which leaves the cover
                // empty.
                Bitmap cachedBitmap = BitmapFactory.decodeFile(imagePath);
                bindUnitView(WordUnit.this, holder.baseLayout, cachedBitmap, unit.userType, holder.faceImage, holder.lockIcon, holder.freeText);
            }

            //------------------------------------------
            holder.titleText.setText(unit.unitname);
            // Empty titles fall back to unitname, so no label is left blank.
            holder.subtitleEn.setText(unit.unittitle.length() > 0 ? unit.unittitle : unit.unitname);
            holder.titleCn.setText(unit.namecn.length() > 0 ? unit.namecn : unit.unitname);
            if (unit.unittype > 0) {
                holder.typeText.setText("（小学基础词）");
                holder.typeText.setVisibility(View.VISIBLE);
            } else {
                holder.typeText.setText("");
                holder.typeText.setVisibility(View.GONE);
            }

            String progress = String.format(Locale.getDefault(), "%d/%d", unit.donecount, unit.wordcount);
            holder.doneCountText.setText(progress);
            // Example: donecount 12 and wordcount 30 show "12/30" and a bar 40% full.
            holder.progressBar.setMax(unit.wordcount);
            holder.progressBar.setProgress(unit.donecount);

            return rowView;
        }

        public class UnitViewHolder {
            public FrameLayout baseLayout;
            public ImageView faceImage;
            public ImageView lockIcon;
            public TextView titleText;
            public TextView subtitleEn;
            public TextView titleCn;
            public TextView freeText;
            public TextView doneCountText;
            public ProgressBar progressBar;
            public TextView typeText;
        }
    }

    /**
     * The separator is appended so that a sibling folder such as ".../unitX/" cannot match a base
     * of ".../unit/". An IOException counts as outside.
     */
    private boolean isInsideUnitPath(File file) {
        try {
            String base = new File(unitPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // 统一设置单元封面、锁定遮罩和免费标记
    public static void bindUnitView(WordUnit instance, FrameLayout flBase, Bitmap bitmap, int user, ImageView ivCover, ImageView ivLock, TextView tvFree) {
        Drawable lockbg = null;
        // A level of 0 or below shows the lock icon and a grey overlay over the card.
        if (user <= 0) {
            ivLock.setVisibility(View.VISIBLE);
            lockbg = flBase.getResources().getDrawable(R.drawable.shape_transgray);
        } else {
            ivLock.setVisibility(View.GONE);
        }
        // Passing null removes an overlay left over from a recycled row.
        flBase.setForeground(lockbg);
        if(ivCover!=null) ivCover.setImageBitmap(bitmap);
        if(tvFree!=null) {
            // Only free levels (1 to 99) show the marker; INVISIBLE keeps its layout space so
            // cards stay aligned.
            if(user > 0 && user < 100) tvFree.setVisibility(View.VISIBLE);
            else tvFree.setVisibility(View.INVISIBLE);
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition returns the adapter's UnitInfo at this position.
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if(unit == null) return;
            if(unit.userType <=0) {
                //未解锁的单元，弹出对话框。
                new BookSelectDialog(activity).show();
            } else {
                activity.playClickSound();
                MainApp.currentBook.selectedUnit = unit;
                // selectedIndex is the position in the filtered grid, not the unit's _index in the
                // full list.
                MainApp.currentBook.selectedIndex = position;
                activity.navController.navigate(R.id.id_wordlist, null, null);
            }
        }
    }
}
