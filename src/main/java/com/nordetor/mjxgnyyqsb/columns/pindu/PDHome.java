/*
 * Lists the units of the phonics section and opens the chosen one. The first time the view is
 * built with no units, it requests them with request code 120. The reply arrives in
 * onDataReceived, which turns each row into a Progress, drops the final row and binds the rest to
 * UnitAdapter. Tapping an unlocked unit stores its step and note in the static BookGlobals fields
 * and then navigates to the id_pindumain destination. A locked unit opens BookSelectDialog
 * instead.
 */
package com.nordetor.mjxgnyyqsb.columns.pindu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.util.ArrayList;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.BookGlobals;
import book.model.Progress;

public class PDHome extends ImagePreviewFragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        label = PDHome.class.getSimpleName();
        View view = inflater.inflate(R.layout.fragment_pinduhome, container, false);
        return view;
    }

    /**
     * Holds the units built from the latest code-120 reply, with its last row already removed; it
     * stays null until the first reply arrives.
     */
    public ListView listView;
    public ArrayList<Progress> units;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, "自然拼读");
        listView = rootView.findViewById(R.id.lvPindu);
        // If this fragment instance already holds units from an earlier reply, they are rebound
        // directly and no new request is sent.
        if(units == null || units.size() <= 0)
        {
            // The code 120 sent here must match the code that onDataReceived checks, or the reply
            // is ignored.
            new WordUploadTask(activity).requestSmallUnits(String.valueOf(120), "511");
        }
        else
        {
            if (units != null && units.size() > 0)
            {
                UnitAdapter unitAdapter = new UnitAdapter(getContext(), units);
                listView.setAdapter(unitAdapter);
                listView.setOnItemClickListener(new UnitClickListener());
            }
            else
            {
                Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDataReceived(int REQUEST_CODE, String UploadID, JSONArray jsonArray, String vTitle, byte[] vBuffer)
    {
        // Replies with any other request code, and a null array, leave the list unchanged.
        if (REQUEST_CODE == 120)
        {
            if(jsonArray != null)
            {
                units = new ArrayList<>();
                for(int i = 0; i < jsonArray.length(); i ++)
                {
                    // Each row is itself an array whose columns are, in order: step value, unit
                    // note (shown as the name), text, title and done count; missing columns fall
                    // back to 0 or "".
                    JSONArray array = jsonArray.optJSONArray(i);
                    int progressValue = array.optInt(0, 0);
                    String progressNote = array.optString(1, "");
                    String progressText = array.optString(2, "");
                    String progressTitle = array.optString(3, "");
                    int doneCount = array.optInt(4, 0);

                    Progress progress = new Progress();
                    progress.progressValue = progressValue;
                    progress.progressNote = progressNote;
                    progress.progressText = progressText;
                    progress.progressTitle = progressTitle;
                    progress.doneCount = doneCount;
                    // A positive endPage means unlocked. Disabled ads give 102 and a loaded book
                    // gives 101; otherwise the value is 2 minus doneCount, so doneCount 0 gives 2
                    // (open), 2 gives 0 and 3 gives -1 (both locked).
                    progress.endPage = MainApp.adsDisabled ? 102 : (MainApp.currentBook.isLoaded ? 101 : 2 - doneCount);

                    units.size();
                    units.add(progress);
                }
                // The last row is always discarded, so a reply needs at least two rows to show
                // anything; for example, 5 rows show 4 units, while 1 row shows only the toast.
                if (units != null && units.size() > 1)
                {
                    units.remove(units.size() - 1);
                    UnitAdapter unitAdapter = new UnitAdapter(getContext(), units);
                    listView.setAdapter(unitAdapter);
                    listView.setOnItemClickListener(new UnitClickListener());
                }
                else
                {
                    Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Adapter over the shared units list, which it uses directly rather than copying, so changes
     * to that list appear after notifyDataSetChanged.
     */
    public static class UnitAdapter extends BaseAdapter
    {
        public ArrayList<Progress> units;
        public LayoutInflater inflater;

        public static class UnitViewHolder
        {
            public TextView nameText;
            public LinearLayout lockLayout;
        }

        public UnitAdapter(Context context, ArrayList<Progress> list) {
            units = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { return units.size();}

        @Override
        public Object getItem(int position) { return units.get(position);}

        @Override
        public long getItemId(int position) { return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            UnitViewHolder holder;
            // A new row view is inflated only when none is recycled, and its holder is cached in
            // the tag so later calls can skip the findViewById lookups.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_simpleunit, parent, false);
                holder = new UnitViewHolder();
                holder.nameText = convertView.findViewById(R.id.tvUnitName);
                holder.lockLayout = convertView.findViewById(R.id.llLock);
                convertView.setTag(holder);
            }
            else
                holder = (UnitViewHolder) convertView.getTag();

            Progress progress = units.get(position);
            holder.nameText.setText(progress.progressNote);
            // Shows the lock overlay exactly when endPage <= 0, which is the same test the click
            // listener uses to block a unit.
            holder.lockLayout.setVisibility(progress.endPage > 0 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
        {
            // getItemAtPosition returns the Progress from UnitAdapter.getItem at this position.
            Progress progress = (Progress) adapterView.getItemAtPosition(pos);
            if (progress == null)
            {
                return;
            }
            else
            {
                // For a locked unit (endPage 0 or negative) the dialog is shown, and neither
                // navigation nor the BookGlobals values change.
                if(progress.endPage <= 0)
                {
                    BookSelectDialog dlg = new BookSelectDialog(activity);
                    dlg.show();
                }
                else
                {
                    activity.playClickSound();
                    BookGlobals.step = progress.progressValue; //在新列表页开始之前将要展开的步骤传递给下去。
                    BookGlobals.status = progress.progressNote; //在新列表页开始之前将要展开的步骤名称传递给下去。
                    // The two BookGlobals assignments above must come before this call, because
                    // the destination reads them when its view is created.
                    activity.navController.navigate(R.id.id_pindumain, null, null);
                }
            }
        }
    }
}
