/*
 * Shows the sections of the currently selected unit as a picture grid and opens the one the user
 * taps. The fragment takes its unit from MainApp.currentBook.selectedUnit when it is constructed.
 * If that unit's m_sectionlist is already filled, onViewCreated shows it straight away. If the
 * list is null, it shows a waiting popup and starts a section request; the reply comes back
 * through onDataReceived, is parsed with Gson into that same list and is then shown.
 * SectionAdapter fills each grid cell from a SectionData, reading the cell's picture from a
 * per-book section folder or downloading it first.
 */
package com.nordetor.mjxgnyyqsb.columns.diandu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.userdata.SectionData;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class DianduSection extends ImagePreviewFragment {
    /**
     * Read once at construction, from the selectedUnit that the unit list's click handler sets
     * before it navigates. Fetched sections are stored on this shared object, so a later visit to
     * the same unit reuses them without a new request.
     */
    public final BookInfo.UnitInfo unitInfo;
    public AutoRowHeightGridView sectionGrid;
    /**
     * Per-book cache folder, for example filesDir + "/book2/section/" when curBookIndex is 2. It
     * ends with a slash so that a photo name can be appended directly.
     */
    public String sectionDir;

    public DianduSection() {
        super();
        unitInfo = MainApp.currentBook.selectedUnit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "DianduSection";
        return inflater.inflate(
                R.layout.fragment_diandusection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText( "课文点读", unitInfo.unitname);

        sectionGrid = (AutoRowHeightGridView) rootView.findViewById(R.id.gvSectionlist);
        sectionDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/section/";
        File dir = new File(sectionDir);
        // If the folder is missing and cannot be created, the screen stays empty: no request is
        // sent and no adapter is set.
        if (!dir.exists() && !dir.mkdirs()) { return; }

        // Only a null list starts a request. A list that came back empty is kept, and showSections
        // then shows its toast instead of fetching again.
        if (unitInfo.m_sectionlist==null) {
            // This waiting popup is dismissed either in onDataReceived or in onDestroyView,
            // whichever runs first.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            WordUploadTask task = new WordUploadTask(activity);
            // The request carries funcid 112 and the unit's _id under "unitid"; onDataReceived
            // recognises the reply by the same 112.
            HashMap param_map = ApiUtil.singletonMap("funcid", String.valueOf(112));
            ApiUtil.putIntAndNotify(unitInfo._id, param_map, "unitid", task, param_map);
            task.requestMode = 1;
            task.requestUrl = "https://api.example/v3/diandu2/getddsection";
            task.executeOnExecutor(WordUploadTask.THREAD_POOL);
        } else {
            showSections();
        }
    }

    @Override
    public void onDataReceived(int funcid, String json, JSONArray array, String param1, byte[] fileData) {
        if (funcid==112) {
            // A null array leaves m_sectionlist null, so the next visit requests it again. The
            // popup is dismissed in either case.
            if (array!=null) {
                unitInfo.m_sectionlist = new Gson().fromJson(
                        array.toString(), new TypeToken<ArrayList<SectionData>>() {}.getType());
                showSections();
            }
            if (popupWindow!=null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Requires m_sectionlist to be non-null; both callers only reach this point after the list has
     * been set.
     */
    public final void showSections() {
        if (unitInfo.m_sectionlist.size()>0) {
            SectionAdapter adapter = new SectionAdapter(getContext(), unitInfo.m_sectionlist);
            sectionGrid.setAdapter(adapter);
            sectionGrid.setOnItemClickListener(new SectionItemClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closed = true;
        // Dismissing here stops the waiting popup from staying on screen once its view is gone, in
        // case the reply never arrived.
        if (popupWindow!=null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Canonicalises both paths and requires the file to sit under dir. The appended separator
     * makes dir itself, and sibling folders that share its prefix, return false. For example, a
     * photo named "../x.png" resolves next to the section folder and returns false. Any
     * IOException also counts as outside.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public class SectionItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SectionData section = (SectionData) parent.getItemAtPosition(position);
            if (section==null) { return; }
            activity.playClickSound();
            // navigate passes no arguments, so the chosen section reaches the next screen through
            // this shared unit.
            unitInfo.m_cursection = section;
            activity.navController.navigate(R.id.id_diandumain, null, null);
        }
    }

    /**
     * Backed directly by the unit's m_sectionlist, so adapter positions are indices into that
     * list.
     */
    public class SectionAdapter extends BaseAdapter {

        public ArrayList<SectionData> sections;
        public LayoutInflater inflater;
        public SectionAdapter(Context context, ArrayList<SectionData> data) {
            sections = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { return sections.size(); }

        @Override
        public Object getItem(int pos) { return sections.get(pos); }

        @Override
        public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            SectionViewHolder viewHolder;
            final SectionViewHolder capturedHolder;
            // Recycled cells reuse the holder stored in the view's tag, so the findViewById
            // lookups run only when a cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_diandusection, parent, false);
                viewHolder = new SectionViewHolder();
                viewHolder.titleText = convertView.findViewById(R.id.tvTitle);
                viewHolder.cnText = convertView.findViewById(R.id.tvCn);
                viewHolder.photo = convertView.findViewById(R.id.ivPhotoface);
                convertView.setTag(viewHolder);
                capturedHolder = viewHolder;
            } else {
                viewHolder = (SectionViewHolder) convertView.getTag();
                capturedHolder = viewHolder;
            }

            final SectionData data = sections.get(pos);
            // Tagging the image with its item lets the download callback see that a recycled cell
            // now shows another section, and then drop the stale bitmap.
            capturedHolder.photo.setTag(data);
            // The placeholder is used when the section has no photo name or URL, or when the name
            // would resolve outside the section folder.
            if (TextUtils.isEmpty(data.photo) || TextUtils.isEmpty(data.photourl)
                    || !isInsideDir(sectionDir, new File(sectionDir + data.photo))) {
                capturedHolder.photo.setImageResource(R.drawable.ic_launcher_playstore);
            } else {
                String imagePath = sectionDir + data.photo;
                File imageFile = new File(imagePath);
                // download the picture unless a non-empty cached copy exists
                boolean needLoadImage = !imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0;
                if (needLoadImage) {
                    BitmapDownloadTask.BitmapListener listener = new BitmapDownloadTask.BitmapListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            if (capturedHolder.photo.getTag() == data) {
                                capturedHolder.photo.setImageBitmap(bitmap);
                            }
                        }
                    };
                    // The placeholder goes in first so that a recycled cell does not keep the
                    // previous item's picture while the download runs.
                    capturedHolder.photo.setImageResource(R.drawable.ic_launcher_playstore);
                    BitmapDownloadTask task = new BitmapDownloadTask(listener, true);
                    task.executeOnExecutor(WordUploadTask.THREAD_POOL, data.photourl, imagePath);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    capturedHolder.photo.setImageBitmap(bitmap);
                }
            }

            capturedHolder.titleText.setText(data.sectionname);

            // The page suffix appears only when both pages are positive. A single page shows one
            // number, and a reversed range is printed smallest first: start 12 and end 10 give
            // 10-12.
            String pageTitle = "";
            if (data.page_start>0 && data.page_end>0) {
                if (data.page_start==data.page_end) {
                    pageTitle = "（第"+data.page_start+"页）";
                } else if (data.page_start<data.page_end) {
                    pageTitle = "（第"+data.page_start+"-"+data.page_end+"页）";
                } else {
                    pageTitle = "（第"+data.page_end+"-"+data.page_start+"页）";
                }
            }
            String content = data.sectioncn + pageTitle;
            capturedHolder.cnText.setText(content);

            return convertView;
        }

        public class SectionViewHolder {
            public ImageView photo;
            public TextView cnText;
            public TextView titleText;
        }
    }

}
