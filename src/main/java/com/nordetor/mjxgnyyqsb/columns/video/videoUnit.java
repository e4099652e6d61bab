/*
 * Shows the units of MainApp.currentBook that carry video and sends a tapped unit either to the
 * video list or straight to the player. onViewCreated prepares a per-book image directory. It then
 * calls loadUnits on cached units, or shows a waiting popup and requests type 100 data.
 * onDataReceived parses that reply with Gson into currentBook.units before calling loadUnits.
 * loadUnits filters and annotates the units, stores them in unitCache and feeds UnitAdapter, whose
 * rows take each unit image from disk or from BitmapDownloadTask and pass it to bindUnitImage. A
 * click sets currentBook.selectedUnit, which the video list reads when it is constructed.
 */
package com.nordetor.mjxgnyyqsb.columns.video;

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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class videoUnit extends ImagePreviewFragment {

    /**
     * Assigned in onViewCreated after the directory check; loadUnits uses it.
     */
    public ListView listView;

    /**
     * Each unit's photo name is appended directly to this path in getView.
     */
    public String unitDir;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // The waiting popup closes with the view rather than staying over the activity.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public videoUnit() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label = "VideoUnit";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    /**
     * Requires currentBook.units to be non-null; an empty list only shows a toast and leaves the
     * list unbound.
     */
    public final void loadUnits() {
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo item = MainApp.currentBook.units.get(i);
                // _index keeps the position in the full unit list, before filtering, so it can
                // differ from the adapter row position.
                item._index = i;
                if (item.is_video > 0) {
                    // Example: unitname "Unit 1" with unittitle "Hello" gives "Unit 1 Hello";
                    // equal strings are not repeated.
                    if (!item.unittitle.equals(item.unitname)) {
                        item.fullName = item.unitname + " " + item.unittitle;
                    } else {
                        item.fullName = item.unitname;
                    }
                    // Same precedence as the video rows, else 2 - is_video. Since only is_video
                    // above 0 reaches here, 1 gives 1 (open), 2 gives 0 (locked), and larger
                    // values go negative, which the click and image code also treat as locked.
                    item.userType = MainApp.adsDisabled ? 102 :
                            (MainApp.currentBook.isLoaded ? 101 :
                                    2 - item.is_video);
                    units.add(item);
                }
            }
            // The filtered list is kept on currentBook as well as handed to the adapter.
            MainApp.currentBook.unitCache = units;

            UnitAdapter ua = new UnitAdapter(getContext(), units);
            listView.setAdapter(ua);
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row positions index the filtered list, so getItem returns the annotated UnitInfo that
     * UnitItemClickListener casts back.
     */
    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public class ViewHolder {
            public ImageView faceImage;
            public TextView enText;
            public TextView cnText;
            public ImageView doneIcon;
            public TextView doneText;
            public TextView freeText;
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

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> list) {
            this.units = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Child views are looked up once per inflated row and kept in a ViewHolder tag;
            // recycled rows reuse it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_unit, viewGroup, false);
                holder = new ViewHolder();
                holder.faceImage = (ImageView) convertView.findViewById(R.id.imgUnitface);
                holder.enText = (TextView) convertView.findViewById(R.id.tven);
                holder.cnText = (TextView) convertView.findViewById(R.id.tvcn);
                holder.doneIcon = (ImageView) convertView.findViewById(R.id.imgdone);
                holder.doneText = (TextView) convertView.findViewById(R.id.tvdone);
                holder.freeText = (TextView) convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ViewHolder capturedHolder = holder;
            BookInfo.UnitInfo unitInfo = units.get(i);
            String fileName = unitDir + unitInfo.photo;
            File file = new File(fileName);
            // A missing, non-regular or zero-length file counts as absent and is fetched from
            // photourl into that same path.
            boolean needDownload = !(file.exists() && file.isFile() && file.length() > 0);
            // Tagging the image with its expected file lets the async callback spot a row that has
            // since been recycled for another unit.
            capturedHolder.faceImage.setTag(fileName);
            if (needDownload) {
                BitmapDownloadTask loadImage = new BitmapDownloadTask(
                        new BitmapDownloadTask.BitmapListener() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                // A stale bitmap is dropped so it cannot overwrite the image of
                                // the unit now shown in this row.
                                if (!fileName.equals(capturedHolder.faceImage.getTag())) {
                                    return;
                                }
                                bindUnitImage(videoUnit.this, bitmap, unitInfo.userType,
                                        capturedHolder.faceImage, capturedHolder.freeText);
                            }
                        }, true);
                loadImage.executeOnExecutor(WordUploadTask.THREAD_POOL, unitInfo.photourl, fileName);
            } else {
                // A file already on disk is decoded and bound synchronously, with no task started.
                Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                bindUnitImage(videoUnit.this, bitmap, unitInfo.userType,
                        capturedHolder.faceImage, capturedHolder.freeText);
            }

            holder.enText.setText(unitInfo.fullName);
            holder.cnText.setText(unitInfo.namecn);

            // Completion markers are hidden on every row of this list.
            holder.doneIcon.setVisibility(View.GONE);
            holder.doneText.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Does nothing once the fragment is detached, since its resources and activity are needed. For
     * userType 0 or below, a lock icon sized to the App_size_dp60 dimension is laid over the
     * thumbnail. The free label passed in is made invisible whenever the fragment is attached.
     */
    public static void bindUnitImage(videoUnit that, Bitmap thumbnail, int userType, ImageView target, TextView free) {
        if (!that.isAdded()) {
            return;
        }
        Bitmap bm = thumbnail;
        int side = that.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if (userType <= 0) {
            Bitmap locked = ApiUtil.loadBitmap(that.activity, R.drawable.ic_locked, side, side, false);
            Bitmap delta = ApiUtil.loadBitmap(that.activity, R.drawable.ic_square, side, side, false);
            bm = ApiUtil.overlayBitmap(bm, locked, 90, 0.5f);
        }
        target.setImageBitmap(bm);
        if (free != null)    // 不显示免费标志
            free.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDataReceived(int type, String reason, JSONArray jsonRes,
                               String path, byte[] data) {
        // Only type 100 replies are handled. A non-null array replaces currentBook.units wholesale
        // before loadUnits rebuilds the list. The popup closes even when the array is null.
        if (type == 100) {
            if (jsonRes != null) {
                Gson gson = new Gson();
                MainApp.currentBook.units = gson.fromJson(jsonRes.toString(),
                        new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                        }.getType());
                loadUnits();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are the filtered, annotated UnitInfo objects from UnitAdapter.
            BookInfo.UnitInfo item = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            if (item.userType <= 0) {
                new BookSelectDialog(activity).show();
            } else {
                activity.playClickSound();
                // This must be set before navigating, because the video list reads selectedUnit in
                // its constructor.
                MainApp.currentBook.selectedUnit = item;
                // More than one video opens the list. Exactly one sets StudyingIndex to 0 and
                // opens the player directly. A count of 0 or less does nothing after the click
                // sound.
                if (item.videocount > 1) {
                    activity.navController.navigate(R.id.id_videolist, null, null);
                } else if (item.videocount == 1) {
                    item.StudyingIndex = 0;
                    activity.navController.navigate(R.id.id_videomain, null, null);
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, "视频学习");

        // The directory is built from filesDir, "/book", the current book index and "/unit/". If
        // it is missing and cannot be created, setup stops before listView is bound, so no units
        // are shown or requested.
        unitDir = ViewUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.curBookIndex, "/unit/");
        File dirFile = new File(unitDir);
        if (!dirFile.exists()) {
            if (!dirFile.mkdirs()) {
                return;
            }
        }

        listView = (ListView) rootView.findViewById(R.id.lvUnitlist);
        listView.setOnItemClickListener(new UnitItemClickListener());
        ArrayList<BookInfo.UnitInfo> units = MainApp.currentBook.units;
        // Cached units are shown at once; otherwise a waiting popup covers the screen until
        // onDataReceived answers the type 100 request.
        if (units != null && units.size() > 0) {
            loadUnits();
        } else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View view2 = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(view2);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,
                    0, 0);

            new WordUploadTask(activity).requestAllUnits(
                    String.valueOf(100));
        }
    }
}
