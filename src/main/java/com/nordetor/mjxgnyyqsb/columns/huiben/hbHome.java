/*
 * Shows the current book's picture-book titles as a grid of covers and opens the chosen one.
 * onViewCreated prepares a per-book cover folder under MainApp.filesDir and starts a background
 * request with funcid 134. onDataReceived turns each returned record into an Item and attaches
 * BookAdapter and BookItemClickListener to the grid. Covers come from that folder, or from a
 * background download when the file is missing or empty. The adapter and the listener apply the
 * same lock rule: tiles after the first are locked unless the book is loaded or ads are disabled,
 * and tapping a locked tile opens BookSelectDialog instead of navigating.
 */
package com.nordetor.mjxgnyyqsb.columns.huiben;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import book.model.BookGlobals;
import book.model.Item;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.util.ViewUtils;

public class hbHome extends ImagePreviewFragment {
    /**
     * Folder path ending in a slash; getView appends each item's itemText to it, so it has to be
     * set before onDataReceived attaches the adapter.
     */
    public String imageDir;
    public AutoRowHeightGridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "HBHome";
        return inflater.inflate(R.layout.fragment_hbhome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText(MainApp.currentBook.selectHint, "绘本故事");

        gridView = rootView.findViewById(R.id.gvHBbook);
        // 制作图片保存目录
        imageDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/img/";
        // With curBookIndex 3 the folder is filesDir + "/book3/img/"; the trailing slash lets
        // cover file names be appended directly.
        File dir = new File(imageDir);
        // 判断保存图片的目录是否存在，如果不存在则创建此目录
        if (!dir.exists()) {
            // If the folder cannot be created, the method returns before the request is sent, so
            // no data arrives and the grid stays empty.
            if (!dir.mkdirs()) return;
        }

        WordUploadTask updTask = new WordUploadTask(activity);
        // funcid 134 is the same number onDataReceived checks as its request code; putIntAndPair
        // then adds entries built from curBookIndex and the group key.
        HashMap<String, String> paramsMap = ViewUtils.mapOfTwoPairs("funcid", String.valueOf(134), "marketid", "C");
        ViewUtils.putIntAndPair(MainApp.currentBook.curBookIndex, paramsMap, "bookid", "groupid", "1");
        updTask.addCommonParams(paramsMap);
        updTask.requestMode = 1;
        updTask.requestUrl = "https://books.example/v3/bookdata/bookinbook";
        // The request runs on the shared thread pool, and its result is handled in onDataReceived
        // under request code 134.
        updTask.executeOnExecutor(WordUploadTask.THREAD_POOL);
    }

    @Override
    public void onDataReceived(int requestCode, String errorMessage, JSONArray jsonArray, String requestURL, byte[] requestParams) {
        // A null array is ignored without any message, so the grid keeps whatever it showed
        // before.
        if (requestCode == 134 && jsonArray != null) {
            ArrayList<Item> temp = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray record = jsonArray.optJSONArray(i);
                // Records are positional arrays: 0 kind, 1 code, 3 cover file name, 4 title; a
                // missing slot falls back to 0 or the empty string.
                int kind = record.optInt(0, 0);
                String code = record.optString(1, "");
                String size = record.optString(2, "");
                String cover = record.optString(3, "");
                String title = record.optString(4, "");
                Item bookBean = new Item();
                bookBean.itemKind = kind;
                bookBean.itemCode = code;
                bookBean.itemText = cover;
                bookBean.itemTitle = title;
                temp.add(bookBean);
            }
            // An empty result attaches no adapter and shows only a long toast.
            if (temp.size() > 0) {
                BookAdapter bkApt = new BookAdapter(getContext(), temp);
                gridView.setAdapter(bkApt);
                gridView.setOnItemClickListener(new BookItemClickListener());
            } else {
                Toast.makeText(getContext(), "内容整理中...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the tapped book's kind and code in BookGlobals. The word-list screen reads searchText
     * for its title and minCount for its word request, then this listener navigates to the book
     * screen.
     */
    public class BookItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Item bookBean = (Item) adapterView.getItemAtPosition(position);
            if (bookBean == null) return;

            // Same test as in BookAdapter.getView: position 0 is always open, and later positions
            // open only when the book is loaded or ads are disabled. Changing one test without the
            // other would show a lock that does not block, or block a tile that shows no lock.
            if (position > 0 && !MainApp.currentBook.isLoaded && !MainApp.adsDisabled) {
                new BookSelectDialog(activity).show();
            } else {

                activity.playClickSound();

                // These globals must be set before navigate, because the screens reached from here
                // read them.
                BookGlobals.minCount = bookBean.itemKind;
                BookGlobals.searchText = bookBean.itemCode;
                //studied item
                SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", 0);
                // The key includes the home tile's index, so each tile keeps its own last-studied entry.
                // apply() saves in the background.
                editor.putString("ItemStudied" + activity.drawerLayoutRef, "您学习了绘本 " + bookBean.itemCode);
                editor.apply();
                //goto: book studying
                activity.navController.navigate(R.id.id_huibenmain, null, null);
            }
        }
    }

    /**
     * Adapter over the parsed Items; getItem returns the Item that the click listener reads back
     * through getItemAtPosition.
     */
    public class BookAdapter extends BaseAdapter {
        public ArrayList<Item> items;
        public LayoutInflater inflater;

        // 构造方法
        public BookAdapter(Context context, ArrayList<Item> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        // 获取item个数
        @Override
        public int getCount() {
            return items.size();
        }

        // 获取item内容
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        // 获取item的id
        @Override
        public long getItemId(int position) {
            return position;
        }

        // 绘制item
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookViewHolder bookViewHolder;
            // A row is inflated only when no recycled view is passed in; the holder kept in the
            // tag avoids repeating findViewById on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hbbook, parent, false);
                bookViewHolder = new BookViewHolder();
                bookViewHolder.lockLayout = convertView.findViewById(R.id.lock_ll);
                bookViewHolder.coverImage = convertView.findViewById(R.id.iv);
                convertView.setTag(bookViewHolder);
            } else {
                bookViewHolder = (BookViewHolder) convertView.getTag();
            }
            final Item bookBean = items.get(position);

            // The cover path is stored as the ImageView's tag so a late download can tell whether
            // this view still shows the same item.
            final String imageFilePath = imageDir + bookBean.itemText;
            bookViewHolder.coverImage.setTag(imageFilePath);
            final Bitmap showBitmap;
            File imageFile = new File(imageFilePath);
            // A file that exists but has length 0 counts as missing and triggers a new download.
            if (imageFile.exists() && imageFile.isFile() && imageFile.length() > 0) {
                showBitmap = BitmapFactory.decodeFile(imageFilePath);
                bookViewHolder.coverImage.setImageBitmap(showBitmap);
            } else {
                final BookViewHolder holder = bookViewHolder;
                // Clears the cover left over from the recycled view's earlier item until the
                // download finishes.
                holder.coverImage.setImageBitmap(null);
                BitmapDownloadTask.BitmapListener callback = new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // Grid views are reused while scrolling. If this view was rebound from
                        // position 0 to position 7 before position 0's bitmap arrived, the tag now
                        // holds position 7's path, so the stale bitmap is dropped.
                        if (imageFilePath.equals(holder.coverImage.getTag())) {
                            holder.coverImage.setImageBitmap(bitmap);
                        }
                    }
                };
                BitmapDownloadTask bmpDownloadTask = new BitmapDownloadTask(callback, true);
                // The task receives the item's title field and the target file path and runs on
                // the same pool as the data request.
                bmpDownloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, bookBean.itemTitle, imageFilePath);
            }

            // GONE is set explicitly because a recycled view may still carry VISIBLE from a locked
            // position.
            if (position > 0 && !MainApp.currentBook.isLoaded && !MainApp.adsDisabled) {
                bookViewHolder.lockLayout.setVisibility(View.VISIBLE);
            } else {
                bookViewHolder.lockLayout.setVisibility(View.GONE);
            }
            return convertView;
        }

        // 内部类，用于保存item中的所有控件
        public class BookViewHolder {
            public LinearLayout lockLayout;
            public ImageView coverImage;
        }
    }
}
