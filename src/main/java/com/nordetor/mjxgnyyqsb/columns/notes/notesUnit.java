/*
 * Lists the note units of the book held in MainApp.currentBook and opens the one the user taps.
 * When the view is created it makes sure the book's unit folder exists, then either shows the
 * units already cached on currentBook or shows a waiting popup and requests them under function id
 * 100. onDataReceived turns the reply into currentBook.units with Gson and calls populateUnits.
 * populateUnits keeps only units with is_notes above zero, works out each one's display name and
 * userType, and binds them to the list. The adapter takes each cover from a local file or
 * downloads it, and the click listener uses userType to choose between a dialog and navigation.
 */
package com.nordetor.mjxgnyyqsb.columns.notes;

import android.annotation.SuppressLint;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo.UnitInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;

public class notesUnit extends ImagePreviewFragment {
    public ListView listView;
    public String unitDir;

    /**
     * userType picks the cover style: at or below zero the lock badge is drawn on, from 1 to 99
     * the free label is shown, and at 100 or above it is hidden. For example, userType 1 shows the
     * label and 101 hides it, and neither gets the badge.
     */
    public static void setCoverBitmap(notesUnit unit, Bitmap bitmap, int userType, ImageView coverView, TextView freeView) {
        // The dp60 dimension is the pixel size used for both decoded drawables.
        int size = coverView.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if (userType <= 0) {
            // locked units get a lock badge drawn over the cover
            Bitmap lockBitmap = ApiUtil.decodeResource(unit.activity, R.drawable.ic_locked, size, size, false);
            ApiUtil.decodeResource(unit.activity, R.drawable.ic_square, size, size, false);
            // The badged copy replaces the bitmap, so it is what the view displays.
            bitmap = ApiUtil.overlayBitmap(bitmap, lockBitmap, 90, 0.5F);
        }
        coverView.setImageBitmap(bitmap);
        // freeView may be null, and then only the cover is set.
        if (freeView != null) {
            if (userType > 0 && userType < 100) {
                freeView.setVisibility(View.VISIBLE);
            } else {
                freeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The waiting popup is attached to the activity's decor view, so it is dismissed here to
        // keep it from outliving this view.
        dismissed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "NotesUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onDataReceived(int functionId, String message, JSONArray array, String contentType, byte[] data) {
        // 100 is the id passed to requestAllUnits in onViewCreated, and replies under any other id
        // are ignored.
        if (functionId == 100) {
            if (array != null) {
                // Gson replaces the whole unit list. A null array leaves the old list as it is.
                MainApp.currentBook.units = (new Gson()).fromJson(array.toString(), new TypeToken<ArrayList<UnitInfo>>(){}.getType());
                populateUnits();
            }
            // The popup is closed whether or not data arrived.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }

    }

    public final void populateUnits() {
        if (MainApp.currentBook.units.size() <= 0) {
            Toast.makeText(this.requireContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        } else {
            ArrayList<UnitInfo> units = new ArrayList<>();
            for(int i = 0; i < MainApp.currentBook.units.size(); ++i) {
                UnitInfo uInfo = MainApp.currentBook.units.get(i);
                // _index is the position in the full list, before filtering, so it can differ from
                // the row position.
                uInfo._index = i;
                if (uInfo.is_notes > 0) {
                    // When title and name are equal, only the name is shown. Otherwise it is the
                    // name and the title joined by a space.
                    uInfo.fullName = uInfo.unittitle.equals(uInfo.unitname) ? uInfo.unitname : uInfo.unitname + " " + uInfo.unittitle;
                    // With ads disabled this gives 102, and with the book loaded 101. Otherwise it
                    // is 2 - is_notes, so is_notes 1 gives 1 (free), and 2 gives 0, which is
                    // locked.
                    uInfo.userType = (MainApp.adsDisabled ? 102 : (MainApp.currentBook.isLoaded ? 101 : 2 - uInfo.is_notes));
                    units.add(uInfo);
                }
            }
            // unitCache holds the same filtered list that the adapter displays.
            MainApp.currentBook.unitCache = units;
            UnitAdapter adapter = new UnitAdapter(requireContext(), units);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new UnitClickListener());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(null, "学霸笔记");
        listView = rootView.findViewById(R.id.lvUnitlist);
        // The trailing slash lets a unit's photo file name be appended directly in getView.
        unitDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/unit/";
        File folder = new File(unitDir);
        // If the folder can't be created, the method returns before any adapter is set or any
        // request is sent.
        if (!folder.exists() && !folder.mkdirs()) return;

        ArrayList<UnitInfo> units = MainApp.currentBook.units;
        // Units already on currentBook are reused without a request.
        if (units == null || units.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            @SuppressLint("InflateParams")
            View view1 = View.inflate(requireContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(view1);     // 设置PopupWindow的View
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            WordUploadTask task = new WordUploadTask(activity);
            // The id sent here is the one onDataReceived checks for.
            task.requestAllUnits(String.valueOf(100));
        } else {
            populateUnits();
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<UnitInfo> units) {
            this.units = units;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder = new UnitViewHolder();
                holder.coverView = convertView.findViewById(R.id.ivUnitface);
                holder.nameView = convertView.findViewById(R.id.tven);
                holder.cnView = convertView.findViewById(R.id.tvcn);
                holder.freeView = convertView.findViewById(R.id.tvFree);

                convertView.setTag(holder);
            } else {
                holder = (UnitViewHolder) convertView.getTag();
            }
            UnitInfo info = units.get(position);
            // The cover view is tagged with the unit it currently shows, so the download callback
            // can detect a recycled row.
            holder.coverView.setTag(info);
            String photo = unitDir + info.photo;
            File localFile = new File(photo);
            // A missing file, a non-file or a zero-length file all trigger a download.
            boolean hasError = !localFile.exists() || !localFile.isFile() || localFile.length() <= 0;
            if (!hasError) {
                // A local cover is decoded on the calling thread.
                final Bitmap bitmap = BitmapFactory.decodeFile(photo);
                setCoverBitmap(notesUnit.this, bitmap, info.userType, holder.coverView, holder.freeView);
            } else {
                final UnitViewHolder capturedHolder = holder;
                BitmapDownloadTask task = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // If the row was reused for another unit before the download finished, the
                        // tag no longer matches and the bitmap is dropped, so it doesn't land on
                        // the wrong row.
                        if (capturedHolder.coverView.getTag() != info) return;
                        setCoverBitmap(notesUnit.this, bitmap, info.userType, capturedHolder.coverView, capturedHolder.freeView);
                    }
                }, true);
                // It receives the remote URL and the local path, in that order.
                task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[]{info.photourl, photo});
            }
            holder.nameView.setText(info.fullName);
            holder.cnView.setText(info.namecn);
            return convertView;
        }

        public class UnitViewHolder {
            public ImageView coverView;
            public TextView nameView;
            public TextView cnView;
            public TextView freeView;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitInfo item = (UnitInfo) parent.getItemAtPosition(position);
            if (item == null) return;
            // Locked units open the book selection dialog and never navigate.
            if (item.userType <= 0) {
                (new BookSelectDialog(activity)).show();
            } else {
                activity.playClickSound();
                // The selection is stored on the shared currentBook before navigating.
                // patternList's constructor, for example, reads selectedUnit.
                MainApp.currentBook.selectedUnit = item;
                // This is the row position in the filtered list, not _index.
                MainApp.currentBook.selectedIndex = position;
                activity.navController.navigate(R.id.id_noteslist, null, null);
            }
        }
    }
}
