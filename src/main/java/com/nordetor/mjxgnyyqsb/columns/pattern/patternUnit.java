/*
 * Lists the current book's sentence-pattern units with cover images and opens the chosen unit's
 * pattern list. On view creation it makes the book's unit directory. It then builds the list from
 * MainApp.currentBook.units if they are already loaded; otherwise it shows a waiting popup and
 * requests the units, and onDataReceived parses the reply and builds the list. loadUnitList
 * filters and labels the units, UnitAdapter draws rows from cached or downloaded cover files, and
 * ItemClickListener either opens a book-select dialog for locked units or records the selection in
 * MainApp.currentBook and navigates on.
 */
package com.nordetor.mjxgnyyqsb.columns.pattern;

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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.feature.BookSelectDialog;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;

public class patternUnit extends ImagePreviewFragment {

    /**
     * Assigned in onViewCreated; loadUnitList sets its adapter, so it must run only after
     * onViewCreated.
     */
    public ListView unitList;
    /**
     * Directory for this book's cached cover images, ending in "/unit/" so a photo file name can
     * be appended directly.
     */
    public String unitDir;

    /**
     * Scales the lock icon to the App_size_dp60 dimension and overlays it on the cover when
     * userType is 0 or less. The tvFree label is visible only for userType 1 to 99, so the 101 and
     * 102 values from loadUnitList hide it.
     */
    public static void applyCover(patternUnit fragment, Bitmap bitmap, int userType, ImageView ivFace, LinearLayout baseLayout) {
        int cover = ivFace.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // Locked units get a lock icon drawn over their cover
        if (userType <= 0) {
            Bitmap bmpLock = ApiUtil.decodeResource(fragment.activity, R.drawable.ic_locked, cover, cover, false);
            Bitmap bmpBack = ApiUtil.decodeResource(fragment.activity, R.drawable.ic_square, cover, cover, false);
            bitmap = ApiUtil.overlayBitmap(bitmap, bmpLock, 90, 0.5f);
        }
        ivFace.setImageBitmap(bitmap);
        TextView tvFree = baseLayout.findViewById(R.id.tvFree);
        if (tvFree != null) {
            tvFree.setVisibility((userType > 0 && userType < 100) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so a photo name such as
     * "../x.png" that leaves unitDir returns false. The appended separator stops a sibling such as
     * ".../unit2/a.png" from matching a ".../unit" prefix. If either path cannot be resolved, the
     * file is treated as outside.
     */
    private boolean isInUnitDir(File file) {
        try {
            String base = new File(unitDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Setting dismissed and closing the waiting popup here means a late reply or download does not
     * act on a popup whose view is already gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "PatternUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    /**
     * Code 100 is the same value onViewCreated passes to requestAllUnits. The waiting popup is
     * dismissed even when the array is null, but then the list stays empty.
     */
    @Override
    public void onDataReceived(int what, String tag, JSONArray array, String object, byte[] data) {
        if (what == 100) {
            if (array != null) {
                MainApp.currentBook.units = (ArrayList<BookInfo.UnitInfo>) new Gson().fromJson(array.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
                loadUnitList();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Rebuilds the list from the shared currentBook.units and keeps only entries whose is_pattern
     * is above zero. _index records each unit's position in the full list. List positions, and so
     * selectedIndex in the click listener, count only the kept units. If no units exist at all, a
     * long toast is shown instead of a list.
     */
    public final void loadUnitList() {
        if (MainApp.currentBook.units.size() > 0) {
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                unit._index = i;
                if (unit.is_pattern > 0) {
                    // The title is appended only when it differs from unitname, e.g. name "Unit 1"
                    // with title "Hello" gives "Unit 1 Hello".
                    String str = !unit.unittitle.equals(unit.unitname) ? unit.unitname + " " + unit.unittitle : unit.unitname;
                    unit.fullName = str;
                    // A userType of 0 or less marks the unit as locked
                    unit.userType = MainApp.adsDisabled ? 102 : (MainApp.currentBook.isLoaded ? 101 : 2 - unit.is_pattern);
                    units.add(unit);
                }
            }
            // The filtered list is stored on currentBook.unitCache.
            MainApp.currentBook.unitCache = units;
            UnitAdapter adapter = new UnitAdapter(getContext(), units);
            unitList.setAdapter(adapter);
            unitList.setOnItemClickListener(new ItemClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText(MainApp.currentBook.selectHint, "重点句型");

        unitList = rootView.findViewById(R.id.lvUnitlist);

        // Built from filesDir, "/book", the current book index and "/unit/". If the directory
        // neither exists nor can be created, no list or request is started.
        unitDir = ViewUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/unit/");
        File dir = new File(unitDir);
        if (dir.exists() || dir.mkdirs()) {
            if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
                loadUnitList();
            } else {
                // The popup stays up until onDataReceived or onDestroyView dismisses it.
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);

                View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                popupWindow.setContentView(popView);
                popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                new WordUploadTask(activity).requestAllUnits(String.valueOf(100));
            }
        }
    }

    public class UnitAdapter extends BaseAdapter {

        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context ctx, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return units.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View contentView, ViewGroup root) {
            final ViewHolder holder;
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.item_smallpicture_unit, root, false);
                holder = new ViewHolder();
                holder.baseLayout = contentView.findViewById(R.id.llBase);
                holder.ivFace = contentView.findViewById(R.id.ivUnitface);
                holder.tven = contentView.findViewById(R.id.tven);
                holder.tvcn = contentView.findViewById(R.id.tvcn);
                TextView tvFree = contentView.findViewById(R.id.tvFree);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            final BookInfo.UnitInfo info = units.get(i);
            // Tagging the image with its unit lets the download callback detect that this recycled
            // row now shows another unit.
            holder.ivFace.setTag(info);
            String filePath = unitDir + info.photo;
            File file = new File(filePath);
            // A photo path that resolves outside unitDir clears the image rather than reading or
            // writing that file.
            if (!isInUnitDir(file)) {
                holder.ivFace.setImageBitmap(null);
            } else if (file.exists() && file.isFile() && file.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                applyCover(patternUnit.this, bitmap, info.userType, holder.ivFace, holder.baseLayout);
            } else {
                // Cover not cached yet: download it to filePath, then show it
                BitmapDownloadTask task = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The row may have been reused for another unit meanwhile.
                        if (holder.ivFace.getTag() != info) return;
                        applyCover(patternUnit.this, bitmap, info.userType, holder.ivFace, holder.baseLayout);
                    }
                }, true);
                // The download runs on the shared WordUploadTask pool with the source URL and the
                // destination path, so later getView calls find the cached file.
                task.executeOnExecutor(WordUploadTask.THREAD_POOL, info.photourl, filePath);
            }
            holder.tven.setText(info.fullName);
            holder.tvcn.setText(info.namecn);
            return contentView;
        }

        public class ViewHolder {
            public LinearLayout baseLayout;
            public ImageView ivFace;
            public TextView tven;
            public TextView tvcn;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item comes from the adapter's filtered list, so position i matches the rows
            // shown.
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) adapterView.getItemAtPosition(i);
            if (unitInfo == null) return;
            // Locked units (userType 0 or less) show the book-select dialog instead of opening.
            if (unitInfo.userType <= 0) {
                new BookSelectDialog(activity).show();
            } else {
                activity.playClickSound();
                // selectedUnit and selectedIndex are set before navigating, so the destination
                // screen can read them.
                MainApp.currentBook.selectedUnit = unitInfo;
                MainApp.currentBook.selectedIndex = i;
                activity.navController.navigate(R.id.id_patternlist, null, null);
            }
        }
    }
}
