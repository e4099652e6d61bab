/*
 * Lists the game's levels as a grid of tiles, plus a summary "continue" panel. While the list
 * loads, a centred waiting popup is shown. onViewCreated shows the popup, sends request 122 for
 * the current book and sort mode, and binds an empty items list to UnitAdapter. onDataReceived
 * turns each reply row into a Bookmark: the row with unit number 0 fills the summary panel, and
 * every other row becomes a tile. Tapping a tile or the panel writes selection values into
 * BookGlobals and navigates to the link game when sortMode is 0, otherwise to the crossword game.
 * Locked entries open BookSelectDialog instead.
 */
package com.nordetor.mjxgnyyqsb.columns.games;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.feature.BookSelectDialog;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;
import book.model.BookGlobals;
import book.model.Bookmark;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class gameUnit extends ImagePreviewFragment {
    // 显示所有可选关卡
    public TextView continueCountView;
    public TextView continueRateView;
    public LinearLayout continueLayout;
    /**
     * Kept from onCreateView so UnitAdapter can inflate its rows later.
     */
    public LayoutInflater inflater;
    /**
     * Shared by the adapter, the click listener and, once a tile is tapped, BookGlobals.volumes.
     */
    public ArrayList<Bookmark> items;
    public UnitAdapter unitAdapter;

    /**
     * Dismissing here covers the case where the view goes away before the reply arrives and
     * onDataReceived gets no chance to close the popup.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDestroyed = true;
        if (popupWindow!=null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        label = "GameUnit";
        View view = inflater.inflate(R.layout.fragment_gameunit, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText(MainApp.currentBook.selectHint, "单词游戏");

        continueLayout = rootView.findViewById(R.id.llContinue);
        continueCountView = rootView.findViewById(R.id.tvContinueCount);
        continueRateView = rootView.findViewById(R.id.tvContinueRate);
        // The panel stays hidden, though it still takes space, until onDataReceived has the
        // summary numbers to show.
        continueLayout.setVisibility(View.INVISIBLE);

        // The waiting popup is closed either in onDataReceived or in onDestroyView, whichever runs
        // first; both null the field so it is dismissed only once.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(contentView);
        //设置Popupwindow显示位置（居中）
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // A fresh list is made on each view creation, so rows from an earlier visit are not kept.
        items = new ArrayList<>();
        WordUploadTask task = new WordUploadTask(activity);
        String funcid = String.valueOf(122);
        String gametype = String.valueOf(MainApp.currentBook.sortMode);
        // The map carries funcid 122 and marketid "C". putIntAndPair is then given curBookIndex
        // with the keys bookid and gametype, the latter taken from sortMode.
        HashMap<String, String> params = ViewUtils.mapOfTwoPairs("funcid",funcid, "marketid","C");
        ViewUtils.putIntAndPair(MainApp.currentBook.curBookIndex, params, "bookid", "gametype", gametype);
        task.addCommonParams(params);
        task.requestMode = 1;
        task.requestUrl = "https://app.nordetor.cn/v3/game/gameunit";
        task.executeOnExecutor(WordUploadTask.THREAD_POOL);
        // 初始化关卡列表
        AutoRowHeightGridView autoRowHeightGridView = rootView.findViewById(R.id.gvGameUnit);
        unitAdapter = new UnitAdapter();
        autoRowHeightGridView.setAdapter(unitAdapter);
        autoRowHeightGridView.setOnItemClickListener(new UnitItemClickListener());
        // Integer division sets the column count. For example, a 78dp column at density 3 is
        // 234px, and a readCount of 1080 gives 1080 / 234 = 4 columns.
        int columnWidth = ApiUtil.dpToPx(activity, 78.0F);
        int numColumns = MainApp.readCount / columnWidth;
        autoRowHeightGridView.setNumColumns(numColumns);
    }

    @Override
    public void onDataReceived(int funcid, String errcode, JSONArray array, String prompt, byte[] body) {
        if (funcid == 122) {
            // Both stay 0 when the reply holds no row with unit number 0, or when array is null.
            int continueCount = 0;
            int continueRate = 0;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONArray dataArray = array.optJSONArray(i);
                    int unitId = dataArray.optInt(0, -1);
                    int unitNum = dataArray.optInt(1, 0);
                    String unitName = dataArray.optString(2, "");
                    int unitRate = dataArray.optInt(3, 0);
                    int unitTime = dataArray.optInt(4, 0);
                    // A row with unit number 0 is a summary, not a level. Its time field is read
                    // as the count of levels passed, and its rate field as the overall rate.
                    if (unitNum == 0) {
                        continueCount = unitTime;
                        continueRate = unitRate;
                    } else {
                        Bookmark bookmark = new Bookmark();
                        bookmark.markNote = unitName;
                        if (unitRate == 0) {
                            bookmark.markText = "--";
                        } else {
                            // The rate arrives scaled by 100 and is cut down by integer division;
                            // for example, 8567 becomes "85%".
                            bookmark.markText = (unitRate / 100) + "%";
                        }
                        if (unitTime == 0) {
                            bookmark.markTitle = "--";
                        } else {
                            // For example, 125 seconds gives "2'5\"". The seconds are not
                            // zero-padded.
                            String minutes = String.valueOf(unitTime / 60);
                            String seconds = String.valueOf(unitTime % 60);
                            bookmark.markTitle = minutes + "'" + seconds + "\"";
                        }
                        bookmark.markId = unitId;
                        bookmark.markPage = unitNum;
                        // Records the tile's own index in items, since the size is read before the
                        // add. A tile tap later passes this index on as BookGlobals.defaultPage.
                        bookmark.markColor = items.size();
                        items.add(bookmark);
                    }
                }
            }
            // The adapter reads items directly, so this refresh makes the new tiles appear.
            unitAdapter.notifyDataSetChanged();
            continueLayout.setVisibility(View.VISIBLE);
            String text1 = "已连过" + continueCount + "关";
            continueCountView.setText(text1);
            // Uses the same scaled-by-100 integer division as the tile rates, so 9250 shows as
            // "92%".
            String text2 = "总正确率" + (continueRate / 100) + "%";
            continueRateView.setText(text2);
            FrameLayout frameLayout = rootView.findViewById(R.id.flContinueTitle);
            // The summary panel is unlocked when the book is loaded or ads are disabled. The same
            // test gates its click below, so the lock icon and the behaviour match.
            if (MainApp.currentBook.isLoaded || MainApp.adsDisabled)
                frameLayout.setForeground(null);
            else
                frameLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
            continueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApp.currentBook.isLoaded || MainApp.adsDisabled) {
                        activity.playClickSound();
                        BookGlobals.selectedType = "0";
                        // Unlike a tile tap, the panel clears level, limit and offset, and uses
                        // fixed selectedType and defaultPage values instead of a tile's.
                        BookGlobals.defaultPage = -100;
                        BookGlobals.level = 0;
                        BookGlobals.limit = 0;
                        BookGlobals.offset = 0;
                        // sortMode both picks the game screen here and is sent as gametype in the
                        // request.
                        if (MainApp.currentBook.sortMode == 0)
                            activity.navController.navigate(R.id.id_gamelink, null,
                                    null);
                        else
                            activity.navController.navigate(R.id.id_gamecross, null,
                                    null);
                    } else {
                        new BookSelectDialog(activity).show();
                    }
                }
            });
            // Closing the popup is the last step, after the list and panel are filled in.
            if (popupWindow!=null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    // 游戏关卡列表适配器
    public class UnitAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder viewHolder;
            // Standard holder reuse: views are inflated once per recycled row, and their child
            // views are cached in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gameunit, parent, false);
                viewHolder = new UnitViewHolder();
                viewHolder.titleView = convertView.findViewById(R.id.tvTitle);
                viewHolder.rateView = convertView.findViewById(R.id.tvRate);
                viewHolder.timeView = convertView.findViewById(R.id.tvTime);
                viewHolder.frameLayout = convertView.findViewById(R.id.flGameUnit);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (UnitViewHolder) convertView.getTag();
            }
            Bookmark bookm = items.get(position);
            String title1;
            String title2;
            // The tile label is built from splitWords. With one part, only that part is used. With
            // two or three parts, the first two are used and dashes are removed from the second.
            // With any other count, the whole note is used.
            ArrayList<String> list = ApiUtil.splitWords(bookm.markNote);

            if (list.size() == 1) {
                title1 = list.get(0);
                title2 = "";
            } else if (list.size() == 2 || list.size() == 3) {
                title1 = list.get(0);
                title2 = list.get(1);
            } else {
                title1 = bookm.markNote;
                title2 = "";
            }
            title2 = title2.replace("-", "");

            String title;
            // With no second part, the label is cut to the first two space-separated words of
            // title1; for example, "Unit 3 Animals" becomes "Unit 3".
            if ("".equals(title2)) {
                String[] listOfT1 = title1.split(" ");
                if (listOfT1.length <= 1)
                    title = listOfT1[0];
                else
                    title = listOfT1[0] + " " + listOfT1[1];
            } else {
                title = ViewUtils.concat3(title1, " ", title2);
            }
            viewHolder.titleView.setText(title);
            viewHolder.rateView.setText(bookm.markText);
            viewHolder.timeView.setText(bookm.markTitle);
            // A positive markId marks the level as open. Otherwise a lock drawable covers the
            // tile, and UnitItemClickListener opens BookSelectDialog for it.
            if (bookm.markId > 0)
                viewHolder.frameLayout.setForeground(null);
            else
                viewHolder.frameLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
            return convertView;
        }

        public class UnitViewHolder {
            public FrameLayout frameLayout;
            public TextView titleView;
            public TextView rateView;
            public TextView timeView;
        }
    }

    // 关卡列表项单击事件
    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bookmark temp = items.get(position);
            if (temp == null)
                return;
            if (temp.markId > 0) {
                activity.playClickSound();
                // The assignment shares this same list object with BookGlobals, so the game screen
                // sees every level tile.
                BookGlobals.volumes = items;
                // markPage holds the row's unit number, and markColor holds the tile's index in
                // items.
                BookGlobals.selectedType = String.valueOf(temp.markPage);
                BookGlobals.defaultPage = temp.markColor;
                // A tile tap sets level to -1, while the summary panel sets it to 0.
                BookGlobals.level = -1;
                if (MainApp.currentBook.sortMode == 0)
                    activity.navController.navigate(R.id.id_gamelink, null,
                            null);
                else
                    activity.navController.navigate(R.id.id_gamecross, null,
                            null);
            } else
                new BookSelectDialog(activity).show();
        }
    }
}
