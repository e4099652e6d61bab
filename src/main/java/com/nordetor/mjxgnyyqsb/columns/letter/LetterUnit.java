/*
 * Lists the letter units from a server response as tiles with a cover image and a lock state, and
 * opens the letter words screen for an unlocked unit. onViewCreated makes sure the book's unit
 * image directory exists before sending the request, and onDataReceived turns rows with a positive
 * doneCount into Progress items whose endPage decides locking. UnitAdapter loads each cover from
 * that directory or downloads it in the background. UnitClickListener reads the same endPage, and
 * for an open unit it passes the selection through BookGlobals before navigating.
 */
package com.nordetor.mjxgnyyqsb.columns.letter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.feature.BookSelectDialog;
import book.model.BookGlobals;
import book.model.Progress;

public class LetterUnit extends ImagePreviewFragment {

    public AutoRowHeightGridView gridView;
    /**
     * Directory for unit cover images of the current book; it ends in a slash so an image file
     * name can be appended directly.
     */
    public String filePath;


    @Override
    public void onStop() {
        super.onStop();
        this.isPaused = true;
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        this.label = "LetterUnit";
        return paramLayoutInflater.inflate(R.layout.fragment_letterunit, paramViewGroup, false);
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);

        activity.setTitleText(MainApp.currentBook.selectHint, "趣学字母");

        this.gridView = rootView.findViewById(R.id.gvUnitlist);

        this.filePath = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/unit/";
        File file = new File(this.filePath);
        // If the directory is missing and cannot be created the request is not sent, so the grid
        // stays empty.
        if (!file.exists() && !file.mkdirs()) {
            return;
        }

        WordUploadTask task = new WordUploadTask(this.activity);
        task.requestSmallUnits(String.valueOf(120), "509");
    }

    @Override
    public void onDataReceived(int type, String msg, JSONArray jsArray, String jsData, byte[] data) {
        if (type == 120) {
            if (jsArray != null) {
                ArrayList<Progress> progressList = new ArrayList<>();

                for (int i = 0; i < jsArray.length(); i++) {
                    // 整理数据
                    JSONArray itemArray = jsArray.optJSONArray(i);
                    int progressValue = itemArray.optInt(0, 0);
                    String progressNote = itemArray.optString(1, "");
                    String progressText = itemArray.optString(2, "");
                    String progressTitle = itemArray.optString(3, "");
                    int doneCount = itemArray.optInt(4, 0);
                    // 整理完成
                    if (doneCount > 0) {
                        // 新建进度项
                        Progress item = new Progress();
                        item.progressValue = progressValue;
                        item.progressNote = progressNote;
                        item.progressText = progressText;
                        item.progressTitle = progressTitle;
                        item.doneCount = doneCount;
                        // Lock value read by getView and the click listener, locked when zero or
                        // less: 102 with ads disabled, 101 with the book loaded, otherwise 2 -
                        // doneCount, so doneCount 1 gives 1 (open) and 2 gives 0 (locked).
                        item.endPage = MainApp.adsDisabled ? 102 : MainApp.currentBook.isLoaded ? 101 : (2 - doneCount);

                        int index = progressList.size();
                        // Inserting at the current size appends, so the response order is kept.
                        progressList.add(index, item);
                    }
                }
                if (progressList.size() > 0) {
                    // 通过适配器绑定到GridView
                    UnitAdapter unitAdapter = new UnitAdapter(getActivity(), progressList);
                    this.gridView.setAdapter(unitAdapter);
                    // 选择一个单元
                    this.gridView.setOnItemClickListener(new UnitClickListener());
                } else {
                    // Shown when the response had no row with a positive doneCount.
                    Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class UnitAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public ArrayList<Progress> unitList;

        public UnitAdapter(Context context, ArrayList<Progress> unitList) {
            this.unitList = unitList;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.unitList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.unitList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class UnitViewHolder {
            public LinearLayout lockLayout;
            public ImageView imageView;
            public TextView nameView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_smallunit, parent, false);
                holder = new UnitViewHolder();
                holder.lockLayout = convertView.findViewById(R.id.llLock);
                holder.imageView = convertView.findViewById(R.id.ivUnitface);
                holder.nameView = convertView.findViewById(R.id.tvUnitname);

                convertView.setTag(holder);
            } else {
                holder = (UnitViewHolder) convertView.getTag();
            }
            // 数据
            Progress item = this.unitList.get(position);
            // 填充数据
            String filePath = LetterUnit.this.filePath + item.progressText;
            File file = new File(filePath);
            // Tagging the view with its path lets the download callback check that the view still
            // belongs to this unit after recycling.
            holder.imageView.setTag(filePath);
            // A non-empty file on disk is decoded directly; otherwise the image is cleared so a
            // recycled view does not show another unit's cover, and a download is started with the
            // title and target path.
            if (file.exists() && file.isFile() && file.length() > 0) {
                holder.imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
            } else {
                final UnitViewHolder imageHolder = holder;
                final String imageKey = filePath;
                holder.imageView.setImageBitmap(null);
                BitmapDownloadTask task = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (imageKey.equals(imageHolder.imageView.getTag())) {
                            imageHolder.imageView.setImageBitmap(bitmap);
                        }
                    }
                }, true);
                // Runs on the shared WordUploadTask.THREAD_POOL executor.
                task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{item.progressTitle, filePath});
            }
            // 上锁状态
            if (item.endPage <= 0) {
                holder.lockLayout.setVisibility(View.VISIBLE);
            } else {
                holder.lockLayout.setVisibility(View.GONE);
            }
            // 获取单元名称
            holder.nameView.setText(item.progressNote);
            return convertView;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition goes through UnitAdapter.getItem, returning the Progress for the
            // tapped tile.
            Progress progress = (Progress) parent.getItemAtPosition(position);
            if (progress == null) {
                return;
            }
            // 单元未解锁
            if (progress.endPage <= 0) {
                new BookSelectDialog(LetterUnit.this.activity).show();
                return;
            }
            LetterUnit.this.activity.playClickSound();
            // The destination gets no arguments, so BookGlobals must be set before navigate is
            // called.
            BookGlobals.title = progress.progressNote;
            BookGlobals.selectedId = String.valueOf(progress.progressValue);
            LetterUnit.this.activity.navController.navigate(R.id.id_letterwords, null, null);
        }
    }
}
