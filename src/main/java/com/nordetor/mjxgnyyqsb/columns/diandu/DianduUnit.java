/*
 * Lists the units of the current book that have a positive is_diandu2 and opens the section screen
 * for the unit the user taps. onViewCreated shows the cached MainApp.currentBook.units; if that
 * list is null or empty, it shows a waiting popup and requests all units, and onDataReceived
 * parses the reply into the shared list and calls showUnits. showUnits filters the units and works
 * out each kept unit's fullName and userType. UnitAdapter then draws every cell through
 * updateUnitItem, which adds a lock overlay and shows or hides a hint according to userType.
 * Tapping a unit with a positive userType stores it as selectedUnit and navigates; any other unit
 * opens a BookSelectDialog.
 */
package com.nordetor.mjxgnyyqsb.columns.diandu;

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

import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.feature.BookSelectDialog;
import app.res.styleable.ApiUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class DianduUnit extends ImagePreviewFragment {
    /**
     * Per-book picture cache, for example filesDir + "/book2/unit/" for curBookIndex 2. It ends in
     * a slash so photo names can be appended directly.
     */
    public String unitDir;
    public ListView unitList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "DianduUnit";
        return inflater.inflate(
                R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText( MainApp.currentBook.selectHint, "课文点读");

        unitList = (ListView) rootView.findViewById(R.id.lvUnitlist);
        unitDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/unit/";
        File dir = new File(unitDir);
        // If the folder cannot be created, nothing is requested or shown.
        if (!dir.exists() && !dir.mkdirs()) { return; }

        // An empty unit list is fetched again here, as well as a null one.
        if (MainApp.currentBook.units==null || MainApp.currentBook.units.size()<=0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The reply is handled in onDataReceived under funcid 100, the same value passed here.
            new WordUploadTask(activity).requestAllUnits(String.valueOf(100));
        } else {
            showUnits();
        }
    }

    @Override
    public void onDataReceived(int funcid, String json, JSONArray array, String param1, byte[] fileData) {
        if (funcid==100) {
            // A null array leaves units as they were and only removes the popup. showUnits is not
            // called, so no adapter is set.
            if (array!=null) {
                MainApp.currentBook.units = new Gson().fromJson(
                        array.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
                showUnits();
            }
            if (popupWindow!=null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void showUnits() {
        // Requires units to be non-null; both callers only reach this point after the list has
        // been set.
        if (MainApp.currentBook.units.size()>0) {
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
            for (int i=0; i<MainApp.currentBook.units.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                // _index is the position in the full book list and is set on every unit, filtered
                // out or not. It can therefore differ from the adapter position that the click
                // handler stores as selectedIndex.
                unit._index = i;
                if (unit.is_diandu2 > 0) {
                    // Avoids repeating a title that equals the name: name "U1" with title "U1"
                    // gives "U1", while "U1" with "Hello" gives "U1 Hello".
                    unit.fullName = unit.unittitle.equals(unit.unitname)
                            ? unit.unitname : unit.unitname + " " + unit.unittitle;
                    // The value is 102 when ads are disabled, 101 when the book is loaded, and
                    // otherwise 2 - is_diandu2. So is_diandu2 of 1 gives 1, which shows the tvFree
                    // hint; 2 gives 0, which is drawn locked and opens the book dialog when
                    // tapped.
                    unit.userType = MainApp.adsDisabled? 102 :
                            MainApp.currentBook.isLoaded ? 101 : (2 - unit.is_diandu2);
                    units.add(unit);
                }
            }
            // unitCache holds the filtered list, whose indices match adapter positions.
            MainApp.currentBook.unitCache = units;
            UnitAdapter adapter = new UnitAdapter(getContext(), units);
            unitList.setAdapter(adapter);
            unitList.setOnItemClickListener(new UnitItemClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closed = true;
        if (popupWindow!=null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unit==null) { return; }
            // Units with a userType of 0 or below are the ones drawn with a lock; for them the tap
            // opens the dialog and does not navigate.
            if (unit.userType<=0) {
                new BookSelectDialog(activity).show();
                return;
            }
            activity.playClickSound();
            MainApp.currentBook.selectedUnit = unit;
            // This is the position in the filtered list, matching unitCache, not the unit's
            // _index.
            MainApp.currentBook.selectedIndex = position;
            activity.navController.navigate(R.id.id_diandusection, null, null);
        }
    }

    /**
     * Static, so the fragment is passed in explicitly; its activity is used to load the lock image
     * at the App_size_dp60 dimension.
     */
    public static void updateUnitItem(DianduUnit dianduUnit, Bitmap unitFace, int userType, ImageView faceImage, LinearLayout bassLayout) {
        int unavailSize = faceImage.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // units that cannot be opened get a lock drawn over their picture
        if (userType<=0) {
            Bitmap imLocked = ApiUtil.loadBitmap(dianduUnit.activity, R.drawable.ic_locked, unavailSize, unavailSize, false);
            ApiUtil.loadBitmap(dianduUnit.activity, R.drawable.ic_square, unavailSize, unavailSize, false);
            unitFace = ApiUtil.overlayBitmap(unitFace, imLocked, 90, 0.5f);
        }
        faceImage.setImageBitmap(unitFace);

        TextView hintText = (TextView) bassLayout.findViewById(R.id.tvFree);
        if (hintText!=null) {
            // Given how showUnits computes userType, only the value 1 falls in this range. Units
            // with 101, 102 or a locked value hide the hint.
            if (userType>0 && userType<100) {
                hintText.setVisibility(View.VISIBLE);
            } else {
                hintText.setVisibility(View.INVISIBLE);
            }
        }
    }

    public class UnitAdapter extends BaseAdapter {

        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;
        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> data) {
            units = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { return units.size(); }

        @Override
        public Object getItem(int pos) { return units.get(pos); }

        @Override
        public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            UnitViewHolder viewHolder;
            final UnitViewHolder capturedHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                viewHolder = new UnitViewHolder();
                viewHolder.baseLayout = convertView.findViewById(R.id.llBase);
                viewHolder.faceImage = convertView.findViewById(R.id.ivUnitface);
                viewHolder.nameText = convertView.findViewById(R.id.tven);
                viewHolder.cnText = convertView.findViewById(R.id.tvcn);
                TextView hintText = (TextView) convertView.findViewById(R.id.tvFree);
                convertView.setTag(viewHolder);
                capturedHolder = viewHolder;
            } else {
                viewHolder = (UnitViewHolder) convertView.getTag();
                capturedHolder = viewHolder;
            }

            final BookInfo.UnitInfo unitInfo = units.get(pos);
            String imagePath = unitDir + unitInfo.photo;
            File imageFile = new File(imagePath);
            // The tag lets the download callback detect that this recycled cell has since been
            // bound to another unit.
            capturedHolder.faceImage.setTag(unitInfo);
            // download the picture unless a non-empty cached copy exists
            boolean needLoadImage = !imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0;
            // A photo name that resolves outside the unit folder gets the placeholder only;
            // updateUnitItem is skipped, so this branch adds no lock overlay and leaves the hint
            // unchanged.
            if (!isInsideDir(unitDir, imageFile)) {
                capturedHolder.faceImage.setImageResource(R.drawable.ic_launcher_playstore);
            } else if (needLoadImage) {
                BitmapDownloadTask.BitmapListener listener = new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (capturedHolder.faceImage.getTag() != unitInfo) { return; }
                        updateUnitItem(DianduUnit.this, bitmap, unitInfo.userType,
                                capturedHolder.faceImage, capturedHolder.baseLayout);
                    }
                };
                BitmapDownloadTask task = new BitmapDownloadTask(listener, true);
                // No placeholder is set in this branch; the image view keeps its current content
                // until the callback fires.
                task.executeOnExecutor(WordUploadTask.THREAD_POOL, unitInfo.photourl, imagePath);
            } else {
                // A cached file is decoded during this call and still goes through updateUnitItem,
                // so locked units get the overlay here as well.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                updateUnitItem(DianduUnit.this, bitmap, unitInfo.userType,
                        capturedHolder.faceImage, capturedHolder.baseLayout);
            }

            // fullName and userType are set only in showUnits, so the units shown here must have
            // passed through it.
            capturedHolder.nameText.setText(unitInfo.fullName);
            capturedHolder.cnText.setText(unitInfo.namecn);

            return convertView;
        }

        public class UnitViewHolder {
            public TextView cnText;
            public TextView nameText;
            public ImageView faceImage;
            public LinearLayout baseLayout;
        }
    }

}
