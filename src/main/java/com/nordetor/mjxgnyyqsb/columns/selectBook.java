/*
 * Lets the user pick a textbook in two steps: book categories, then the books for a chosen title.
 * onViewCreated sends request 61, and its reply builds one tab per BookGroup. Selecting a tab
 * fills rowContainer with title buttons and clicks a default one, which sends request 62 for that
 * title. The matching reply fills bookItems, which BookAdapter shows in the grid with a cover from
 * imageDir or a downloaded one. Tapping a grid cell opens a confirm dialog, and confirming saves
 * the book id and restarts the app from SplashActivity.
 */
package com.nordetor.mjxgnyyqsb.columns;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxgnyyqsb.SplashActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.InfoDialog;
import app.consent.WordUploadTask;
import app.textbook.ui.AlignRowsTask;
import app.res.styleable.ApiUtil;

public class selectBook extends ImagePreviewFragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflater is kept because BookAdapter.getView inflates every grid cell with it later.
        this.inflater = inflater;
        this.label = "SelectBook";
        return inflater.inflate(R.layout.fragment_selectbook, viewGroup, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity.setTitleText(MainApp.currentBook.selectHint, "选择课本");

        rowContainer = this.rootView.findViewById(R.id.llBase);
        tabLayout = this.rootView.findViewById(R.id.tlTitle);
        GridView gvBooks = this.rootView.findViewById(R.id.gvBooks);

        // Each tab carries its BookGroup as its tag, set in onDataReceived, so selecting a tab
        // rebuilds the title buttons from that group alone.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                BookGroup group = (BookGroup) tab.getTag();
                // groups is only created in onViewCreated, so this guard skips any selection made
                // before then.
                if(group != null && groups != null){
                    rowContainer.removeAllViews();

                    LinearLayout rowLayout = null;
                    final int colsCount = 3;
                    final int size = group.items.size();
                    // A single listener instance is shared by every button in the tab, so clicking
                    // one resets the highlight on all the others.
                    final TabClickListener onBookClickListener = new TabClickListener();
                    TextView firstTextViewInTab = null;
                    TextView addTextViewInTab = null;
                    for(int i=0;i<size;i++){
                        String bookTitle = group.items.get(i);
                        // The three prefixes are stripped only for display; the full title stays
                        // in the tag and is what TabClickListener sends as bookname.
                        String showText = bookTitle.replace("初中英语", "").replace("小学英语", "").replace("高中英语", "");

                        // A new row starts every third title; for example, 7 titles start rows at
                        // i = 0, 3 and 6, so rowLayout is always set before it is used.
                        if ( i % 3 == 0){
                            rowLayout = new LinearLayout(activity);
                            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            rowLayout.setLayoutParams(rlp);
                            rowContainer.addView(rowLayout);
                        }

                        // A width of 0 with weight 1 gives each cell an equal share of the row.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2));

                        final TextView tv1 = new TextView(activity);
                        tv1.setBackgroundColor(Color.WHITE);
                        tv1.setGravity(Gravity.CENTER);
                        tv1.setLayoutParams(layoutParams);
                        tv1.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        tv1.setText(showText);
                        tv1.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                        tv1.setTag(bookTitle);
                        tv1.setOnClickListener(onBookClickListener);
                        rowLayout.addView(tv1);
                        // The first button is kept as a fallback default for when no preferred
                        // button is found.
                        if(firstTextViewInTab==null){
                            firstTextViewInTab = tv1;
                        }
                        //新概念分组默认选中第一本“新概念青少版”，其它分组默认选中第一本
                        if(addTextViewInTab==null){
                            // If a 新概念 group has no title containing 新概念青少版, addTextViewInTab
                            // stays null and the first button is used.
                            if(group.name.contains("新概念")){
                                if(showText.contains("新概念青少版")){
                                    addTextViewInTab = tv1;
                                }
                            }else{
                                addTextViewInTab = tv1;
                            }
                        }

                    }
                    // The last row is padded with weighted Spaces so its buttons keep the same
                    // width as full rows; with 7 titles, surplus is 1 and 2 Spaces are added.
                    // TabClickListener skips them because they are not TextViews.
                    int surplus = size % colsCount;
                    if (surplus > 0){
                        for (int i = 0; i < colsCount - surplus; i++){
                            Space space = new Space(activity);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            space.setLayoutParams(layoutParams);
                            rowLayout.addView(space);
                        }
                    }
                    TextView clickItem = addTextViewInTab!=null? addTextViewInTab : firstTextViewInTab;
                    if(clickItem != null){
                        // Calling onClick directly highlights the default title and sends its
                        // book-list request without a user tap.
                        onBookClickListener.onClick(clickItem);
                    }
                    // Posting queues the task on the UI thread, so it runs after the rows added
                    // above are in place.
                    rowContainer.post(new AlignRowsTask(selectBook.this));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Paint paint = new Paint();
        paint.setTextSize(14 * activity.getResources().getDisplayMetrics().scaledDensity + 0.5f);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        // If the cover directory cannot be created, the method returns here, and the category
        // request and grid setup below never run.
        imageDir = MainApp.filesDir + "/app/";
        File dir = new File(imageDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        }
        // groups is created before the request is sent, so the case 61 branch and the tab listener
        // both have a list to use.
        groups = new ArrayList<>();
        // The funcid 61 matches the case 61 branch in onDataReceived.
        WordUploadTask uploadTask = new WordUploadTask(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", String.valueOf(61));
        params.put("marketid", "C");
        uploadTask.addCommonParams(params);
        uploadTask.requestMode = 1;
        uploadTask.requestUrl = "https://api.textbook.example/v3/bookdata/getbooktype";
        uploadTask.executeOnExecutor(WordUploadTask.THREAD_POOL);

        this.bookItems = new ArrayList<>();
        this.bookAdapter = new BookAdapter();
        gvBooks.setAdapter(this.bookAdapter);
        gvBooks.setOnItemClickListener(new ItemClickListener());

        Context context = MainApp.instance;
        // The configuration size class is checked first. A small or normal screen that is not a TV
        // or watch and is under 600dp wide is then judged by its physical diagonal.
        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (!isLargeScreen) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION &&
                    uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_WATCH &&
                    context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
                //按屏幕对角线的物理尺寸（英寸）判断是否为大屏
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // Pixels divided by dpi gives inches, not dp; for example, 1080/400 = 2.7 and
                // 2340/400 = 5.85 give a diagonal of about 6.44 inches, so the screen is not
                // large.
                float dpWidth = displayMetrics.widthPixels / displayMetrics.xdpi;
                float dpHeight = displayMetrics.heightPixels / displayMetrics.ydpi;
                isLargeScreen = Math.sqrt(dpWidth * dpWidth + dpHeight * dpHeight) >= 7;
            }
        }

        int readCount;
        // Large screens get 4 columns and 2 title lines; others get 3 columns and 3 lines.
        if(isLargeScreen) {
            readCount = 4;
            maxLines = 2;
        }else{
            readCount = 3;
            maxLines = 3;
        }

        // The 16dp is removed once, then the rest is shared across columns and 4dp is removed per
        // cell. With MainApp.readCount at 1080 and 16dp and 4dp at 48 and 12 pixels, this gives
        // (1080 - 48) / 3 - 12 = 332.
        float itemWidth = (MainApp.readCount - ApiUtil.dpToPx(MainApp.instance, 16))/readCount - ApiUtil.dpToPx(MainApp.instance, 4);
        //设置item高度
        this.itemHeight = (int) (itemWidth * 1.414);

        gvBooks.setNumColumns(readCount);
    }

    @Override
    public void onDataReceived(int err_code, String operName, JSONArray jsonArray, String message, byte[] responseData) {
        switch (err_code) {
            case 61:
                // Rows are grouped only while the category stays the same as the previous row's.
                // For example, A, A, B, A gives groups A(2), B(1), A(1), and rows with an empty
                // category are dropped.
                this.groups.clear();
                if(jsonArray != null) {
                    String lastGroupName = "";
                    BookGroup currentGroup = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each row is an array of [category, full book title].
                        JSONArray item = jsonArray.optJSONArray(i);
                        String category = item.optString(0, "");
                        String bookTitle = item.optString(1, "");
                        if (category.length() > 0) {
                            if (!category.equals(lastGroupName)) {
                                currentGroup = new BookGroup(category);
                                this.groups.add(currentGroup);
                                lastGroupName = category;
                            }
                            currentGroup.items.add(bookTitle);
                        }
                    }
                }
                TabLayout.Tab firstNewConceptTab = null;
                if(this.groups != null){
                    Iterator<BookGroup> iterator = this.groups.iterator();
                    while(iterator.hasNext()){
                        BookGroup group = iterator.next();
                        TabLayout.Tab tab = this.tabLayout.newTab();
                        tab.setText(group.name);
                        tab.setTag(group);
                        // Only the first tab added is selected, and selecting it fires
                        // onTabSelected, so its buttons are built at once.
                        this.tabLayout.addTab(tab, this.tabLayout.getTabCount() == 0);
                        // This is set on the first match only, so it holds the first group whose
                        // name contains "新概念". Selecting it replaces the first group's rows.
                        if(firstNewConceptTab == null && group.name.contains("新概念")){
                            firstNewConceptTab = tab;
                        }
                    }
                    if(firstNewConceptTab != null){
                        firstNewConceptTab.select();
                    }
                }
                break;

            case 62:
                // selectedBookName is set by the latest TabClickListener click. A reply whose
                // operName differs from it belongs to an earlier title and is dropped without
                // touching the grid.
                if(!this.selectedBookName.equals(operName)){
                    return;
                }
                // trimToSize after clear releases the old list's capacity before the new rows are
                // added.
                this.bookItems.clear();
                this.bookItems.trimToSize();
                if(jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BookItem bookItem = new BookItem();
                        // Row fields by index are: id, name, version, cover file name, cover URL,
                        // title, and price in cents. Missing values fall back to the same defaults
                        // as BookItem, including -1 for price.
                        JSONArray item = jsonArray.optJSONArray(i);
                        bookItem.id = item.optInt(0, 0);
                        bookItem.name = item.optString(1, "");
                        bookItem.version = item.optString(2, "");
                        bookItem.imageFileName = item.optString(3, "");
                        bookItem.imageUrl = item.optString(4, "");
                        bookItem.title = item.optString(5, "");
                        bookItem.priceCents = item.optInt(6, -1);
                        this.bookItems.add(bookItem);
                    }
                }
                // The grid redraws from bookItems only after this notification.
                this.bookAdapter.notifyDataSetChanged();
                break;
        }
    }

    public LinearLayout rowContainer;
    /**
     * This value is compared with operName in the case 62 branch.
     */
    public String selectedBookName;
    public TabLayout tabLayout;
    public List<BookGroup> groups;
    public ArrayList<BookItem> bookItems;

    public LayoutInflater inflater;
    public String imageDir;
    /**
     * Computed in onViewCreated and applied to each cover ImageView in getView.
     */
    public int itemHeight;
    public BookAdapter bookAdapter;
    /**
     * Used as both the minimum and maximum line count, so every title takes the same height.
     */
    public int maxLines;

    /**
     * Canonical paths resolve ".." and links before the prefix test. The added separator stops a
     * sibling directory such as ".../app2/" from passing as ".../app". Any IOException counts as
     * outside.
     */
    private boolean isInsideImageDir(File file) {
        try {
            String base = new File(imageDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One tab; items holds full book titles in reply order.
     */
    public static class BookGroup {
        public String name;
        public List<String> items = new ArrayList<>();

        public BookGroup(String text){
            this.name = text;
        }
    }

    /**
     * Clears every button's highlight, highlights the clicked one, then requests the book list for
     * the title stored in its tag.
     */
    public class TabClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Every child of rowContainer is cast to LinearLayout, which holds because
            // onTabSelected adds only row layouts there.
            for(int i=0;i<rowContainer.getChildCount();i++){
                LinearLayout rlTemp = (LinearLayout) rowContainer.getChildAt(i);
                for(int j=0;j<rlTemp.getChildCount();j++){
                    if(rlTemp.getChildAt(j) instanceof TextView){
                        final TextView tvTemp = (TextView) rlTemp.getChildAt(j);
                        tvTemp.setBackgroundColor(Color.WHITE);
                        tvTemp.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    }
                }
            }

            TextView tvSelf = (TextView) v;
            tvSelf.setTextColor(Color.WHITE);
            tvSelf.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            String bookName = (String) v.getTag();
            WordUploadTask sender = new WordUploadTask(activity);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", String.valueOf(62));
            params.put("marketid", "C");
            params.put("bookname", bookName);
            sender.addCommonParams(params);
            sender.requestMode = 1;
            sender.requestUrl = "https://api.textbook.example/v3/bookdata/getbooklist";
            sender.executeOnExecutor(WordUploadTask.THREAD_POOL);
            //记录本次请求，只处理最后一次请求的返回结果
            selectedBookName = sender.emptyResult;
        }
    }

    /**
     * These defaults match the fallbacks used when parsing reply 62.
     */
    public static class BookItem{
        public int id = 0;
        public String name = "";
        public String version = "";
        public String imageFileName = "";
        public String imageUrl = "";
        public String title = "";
        public int priceCents = -1;
    }

    public class BookAdapter extends BaseAdapter{
        public BookAdapter(){
            super();
        }
        @Override
        public int getCount() {
            return bookItems.size();
        }

        @Override
        public Object getItem(int i) {
            // ItemClickListener reads bookItems by position, so this method is not used for
            // selection.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final ViewHolder holder;
            // New cells are inflated and get a ViewHolder; recycled cells reuse the holder stored
            // in their tag.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_bookinfo, viewGroup,false);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.ivBook);
                holder.name = convertView.findViewById(R.id.tvBook);
                holder.price = convertView.findViewById(R.id.tvPrice);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
            // The height is set on every bind, so recycled cells also get the current itemHeight.
            lp.height = itemHeight; //设置ImageView高度
            holder.image.setLayoutParams(lp);

            holder.name.setMaxLines(maxLines);
            holder.name.setMinLines(maxLines);

            BookItem bookItem = bookItems.get(i);
            final String iamgeFileName = imageDir + bookItem.imageFileName;
            // The path tag lets a late download check that the cell still shows the same book
            // before setting its bitmap.
            holder.image.setTag(iamgeFileName);
            File imageFile = new File(iamgeFileName);
            // A cover counts as missing when the path does not exist, is not a regular file, or is
            // empty.
            boolean crached = !imageFile.exists() || !imageFile.isFile() || imageFile.length() == 0;
            // The directory check comes first, so a path outside imageDir gets no image and no
            // download.
            if (!isInsideImageDir(imageFile)) {
                holder.image.setImageBitmap(null);
            } else if (crached) {
                final ImageView image = holder.image;
                image.setImageBitmap(null);
                BitmapDownloadTask downloadTask = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (iamgeFileName.equals(image.getTag())) {
                            image.setImageBitmap(bitmap);
                        }
                    }
                }, true);
                // The cover URL and target path are passed as the task's parameters.
                downloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, bookItem.imageUrl, iamgeFileName);
            } else {
                holder.image.setImageBitmap(BitmapFactory.decodeFile(iamgeFileName));
            }

            holder.name.setText(bookItem.title);

            // Cents are divided by 100, so 1990 shows as "￥19.90元"; a price of 0 or -1 hides the
            // label.
            if(bookItem.priceCents > 0){
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setText(String.format(Locale.CHINESE, "￥%.2f元", bookItem.priceCents/100.0));
            }else{
                holder.price.setVisibility(View.GONE);
                // The text is cleared as well, so a recycled cell cannot show an earlier book's
                // price.
                holder.price.setText("");
            }

            return convertView;
        }
        public class ViewHolder{
            public ImageView image;
            public TextView name;
            public TextView price;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener{
        public BookItem selected;
        public class ConfirmCallback implements InfoDialog.Callback{
            @Override
            public void onResult(int err_code, int operCode, String result) {
                // operCode 8 matches the code passed when the dialog is created in onItemClick,
                // and err_code 1 is the confirm choice.
                if(operCode == 8){
                    switch(err_code){
                        case 1: //确认选择
                            // The chosen id is saved before all activities are finished and
                            // SplashActivity is started with hasadv set to 0.
                            BookInfo.saveCurrentBook(MainApp.instance, selected.id);
                            MainApp.instance.finishAllActivities();
                            Intent intent = new Intent(MainApp.instance, SplashActivity.class);
                            intent.putExtra("hasadv", 0);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item is stored in a field so ConfirmCallback can read it after the dialog
            // closes.
            this.selected = bookItems.get(i);
            InfoDialog dAskConfirm = new InfoDialog(activity,
                    "您选择的是：" + selected.name + "，" + selected.version,
                    "确认课本",
                    null, 8, new ConfirmCallback());
            dAskConfirm.show();
        }
    }

}
