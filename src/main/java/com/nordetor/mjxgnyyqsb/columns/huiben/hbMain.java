/*
 * Shows a picture book as a ViewPager of pages, each with a page image and a list of text lines
 * that can be played, recorded and played back. On first view it creates the book's image and
 * recording folders and sends request 135; onDataReceived turns the returned rows into Catalog
 * pages and pre-inflated page views. When the fragment comes back with those lists still set,
 * onViewCreated reuses them and returns to the page saved in BookGlobals.currentIndex. PageAdapter
 * binds a page view each time the pager creates it and stores a new WordListAdapter in
 * catalog.rootItem, through which the fragment and PageChangeListener start and release that
 * page's audio. The catalog.expanded flag marks a page that has been left, and onStop saves the
 * current index.
 */
package com.nordetor.mjxgnyyqsb.columns.huiben;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;

import app.consent.AudioRecorder;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.reader.recording.BitmapImageViewTarget;
import app.reader.recording.NoOpClickListener;
import app.reader.recording.PlaybackCompletionListener;
import app.reader.recording.RecordConvertCallback;
import app.util.ViewUtils;
import book.model.BookGlobals;
import book.model.Catalog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Keeps its page data in the pages and pageViews fields, so a new view of the same fragment
 * instance can rebuild the pager without sending another request.
 */
public class hbMain extends ImagePreviewFragment {
    public TextView titleView;
    public ViewPager viewPager;
    /**
     * Built in onViewCreated from the book folder, BookGlobals.minCount and the "/img/" or
     * "/hbrecord/" part. Page image files are looked up as imagePath plus catalogName, and
     * recordings are named under recordPath.
     */
    public String imagePath, recordPath;
    /**
     * Index-aligned with pages: view i carries pages[i] as its tag and is the view the pager shows
     * at position i.
     */
    public List<View> pageViews;
    public ArrayList<Catalog> pages;
    public static final int DEFAULT_INDEX = 0;
    /**
     * Index of the page on screen. onPageSelected updates it, and onStop copies it to
     * BookGlobals.currentIndex so a rebuilt view can return to the same page.
     */
    public int currentPage;

    /**
     * Marks the current page as left, which makes a pending RecordTimer ignore its finish, and
     * frees that page's players, recorder and timer. The bounds check covers a stop before any
     * data has arrived, while pages is still null.
     */
    @Override
    public void onStop() {
        super.onStop();
        BookGlobals.currentIndex = currentPage;
        if (pages != null && currentPage >= 0 && currentPage < pages.size()) {
            Catalog catalog = pages.get(currentPage);
            if (catalog != null) {
                catalog.expanded = true;
                if (catalog.rootItem != null) {
                    catalog.rootItem.release();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label = "HBMain";
        return inflater.inflate(R.layout.fragment_hbmain, container, false);
    }

    /**
     * Handles only replies to request 135, the id sent from onViewCreated; a null array leaves the
     * fragment unchanged. Each row becomes one Catalog and one page view, so pages and pageViews
     * are rebuilt together and keep the same length.
     */
    @Override
    public void onDataReceived(int requestId, String key, JSONArray data, String extraData, byte[] imageData) {
        if (requestId == 135) {
            if (data != null) {
                pages = new ArrayList<>();
                pageViews = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    // Columns are read by position with defaults, so a missing column gives 0 or
                    // an empty string rather than an exception.
                    JSONArray row = data.optJSONArray(i);
                    int paceId = row.optInt(0, 0);
                    int paceList = row.optInt(1, 0);
                    int paceIndex = row.optInt(2, 0);
                    row.optString(3, "");
                    String paceTitle = row.optString(4, "");
                    row.optString(5, "");
                    String paceImg = row.optString(8, "");
                    String paceWords = row.optString(9, "");
                    String wordsResources = row.optString(10, "");
                    String imageUrl = row.optString(12, "");
                    String wordEffects = row.optString(13, "");
                    Catalog catalog = new Catalog();
                    String.valueOf(paceId);
                    String.valueOf(paceList);
                    String.valueOf(paceIndex);
                    // Column 4 becomes the heading above the pager, column 8 the image file name
                    // under imagePath, and column 12 the address the image is fetched from when
                    // that file is missing.
                    catalog.catalogPath = paceTitle;
                    catalog.catalogName = paceImg;
                    catalog.catalogId = imageUrl;
                    // The three text columns are parallel: line j of the text pairs with entry j
                    // of each "##" list. For example, text "Hello##HEL-oh\r\nBye" with sources
                    // "a1.mp3##b" gives node 0 with value "Hello", key "HEL-oh" and type "a1.mp3",
                    // and node 1 with value "Bye", an empty key and an empty type, because "b" is
                    // too short.
                    String[] words = paceWords.split("\r\n");
                    String[] sources = wordsResources.split("##");
                    String[] effects = wordEffects.split("##");
                    ArrayList<Catalog.CatalogNode> nodes = new ArrayList<>();
                    for (int j = 0; j < words.length; j++) {
                        String word = words[j];
                        // Entries of three characters or fewer, and missing entries when a list is
                        // shorter than the text, count as no audio. nodeType later names the
                        // cached audio file and nodeTitle is the base of its download URL.
                        String translation = j < sources.length ? (sources[j].length() > 3 ? sources[j] : "") : "";
                        String wordEffect = j < effects.length ? (effects[j].length() > 3 ? effects[j] : "") : "";
                        String phonetic = "", word0;
                        // Only the first "##" splits a line, so anything after it, including
                        // further "##", stays in the key shown on the second text line.
                        int ci = word.indexOf("##");
                        if (ci >= 0) {
                            word0 = word.substring(0, ci);
                            phonetic = word.substring(ci + 2);
                        } else {
                            word0 = word;
                        }
                        Catalog.CatalogNode item = new Catalog.CatalogNode();
                        item.nodeValue = word0;
                        item.nodeKey = phonetic;
                        item.nodeType = translation;
                        item.nodeTitle = wordEffect;
                        // Each node starts with score 0, not recording (leaf), not playing back
                        // (locked) and with its score flags off; WordListAdapter.getView draws the
                        // row's icons from these fields.
                        item.depth = 0;
                        item.locked = false;
                        item.leaf = false;
                        item.visible = false;
                        item.selected = false;
                        nodes.add(item);
                    }
                    catalog.nodes = nodes;
                    pages.add(catalog);
                    // Views are inflated without a parent so the pager can attach them later; the
                    // activity's inflater is used if the fragment gives none.
                    LayoutInflater inflater = getLayoutInflater();
                    if (inflater == null) inflater = LayoutInflater.from(activity);
                    View pageView = inflater.inflate(R.layout.item_hbpage, null);
                    pageView.setTag(catalog);
                    pageViews.add(pageView);
                }
                // The heading is the first page's title, a slash and the page count, e.g. "Cat/5"
                // for five pages. Page 0 is reported by hand because adding the listener does not
                // report the page already shown.
                if (pages.size() > 0) {
                    Catalog catalog = pages.get(0);
                    String title = catalog.catalogPath + "/" + pages.size();
                    titleView.setText(title);
                    PageAdapter adapter = new PageAdapter(pageViews);
                    viewPager.setAdapter(adapter);
                    PageChangeListener listener = new PageChangeListener();
                    viewPager.addOnPageChangeListener(listener);
                    listener.onPageSelected(0);
                    // In this file rootItem is set only by PageAdapter.instantiateItem, so the
                    // null check skips autoplay if page 0 has not been bound yet.
                    catalog = pages.get(0);
                    if (catalog != null) {
                        if (catalog.rootItem != null) {
                            catalog.rootItem.playSequence();
                        }
                    }
                } else {
                    // An empty array shows a short toast and leaves the pager without an adapter.
                    Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Either rebuilds the pager from pages and pageViews kept from an earlier view, at the saved
     * page, or creates the book's folders and requests the page data, after which onDataReceived
     * builds the pager.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText("绘本故事", BookGlobals.searchText);
        titleView = rootView.findViewById(R.id.tvTitle);
        viewPager = rootView.findViewById(R.id.vpHBMain);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenhome, null, null);
            }
        });
        rootView.findViewById(R.id.llMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_huibenwordlist, null, null);
            }
        });
        if (pages != null && pageViews != null) {
            if (pages.size() > 0) {
                Catalog catalog = pages.get(0);
                String title = catalog.catalogPath + "/" + pages.size();
                titleView.setText(title);
                PageAdapter adapter = new PageAdapter(pageViews);
                viewPager.setAdapter(adapter);
                PageChangeListener listener = new PageChangeListener();
                viewPager.addOnPageChangeListener(listener);
                // A saved index below zero becomes 0. Since currentPage already equals the target,
                // the manual onPageSelected call first releases that page's old adapter, then sets
                // the heading. Playback is posted so it runs after this callback returns, once the
                // pager has had a chance to bind the page and set rootItem.
                currentPage = Math.max(BookGlobals.currentIndex, 0);
                viewPager.setCurrentItem(currentPage, false);
                listener.onPageSelected(currentPage);
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        Catalog catalog = pages.get(currentPage);
                        if (catalog != null) {
                            if (catalog.rootItem != null) {
                                catalog.rootItem.playSequence();
                            }
                        }
                    }
                });
            }
        } else {
            // Both folders are created if missing; if either cannot be made the method returns
            // before the request, leaving the pager empty.
            String path = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/";
            path = ViewUtils.appendIntAndString(new StringBuilder(path), BookGlobals.minCount, "/img/");
            imagePath = path;
            File file1 = new File(imagePath);
            if (!file1.exists()) {
                if (!file1.mkdirs()) {
                    return;
                }
            }
            path = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/";
            path = ViewUtils.appendIntAndString(new StringBuilder(path), BookGlobals.minCount, "/hbrecord/");
            recordPath = path;
            file1 = new File(recordPath);
            if (!file1.exists()) {
                if (!file1.mkdirs()) {
                    return;
                }
            }
            // The id 135 sent here is the one onDataReceived checks for, and the rows arrive
            // through that callback.
            new WordUploadTask(activity).requestHbWords(String.valueOf(135), String.valueOf(BookGlobals.minCount), "hb");
        }
    }

    /**
     * Keeps currentPage, the heading and the audio in step with the pager: a new selection
     * releases the page being left, and playback of the new page starts only when scrolling stops.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The page being left is marked as left and its players, recorder and timer are freed
            // before currentPage moves, so its audio does not run on under another page.
            if (currentPage >= 0) {
                Catalog catalog = pages.get(currentPage);
                if (catalog != null) {
                    catalog.expanded = true;
                    if (catalog.rootItem != null) {
                        catalog.rootItem.release();
                    }
                }
            }
            Catalog catalog = pages.get(position);
            if (catalog != null) {
                currentPage = position;
                catalog.expanded = false;
                // The count comes from pageViews.size(), which equals pages.size() because both
                // lists are filled together.
                String title = catalog.catalogPath + "/" + pageViews.size();
                titleView.setText(title);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Waiting for SCROLL_STATE_IDLE means a swipe across several pages starts audio only
            // on the page where it stops.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                Catalog catalog = pages.get(currentPage);
                if (catalog != null) {
                    if (catalog.rootItem != null) {
                        catalog.rootItem.playSequence();
                    }
                }
            }
        }
    }

    /**
     * Serves the views built in onDataReceived instead of inflating new ones, and binds image and
     * line list each time a view is created for a position.
     */
    public class PageAdapter extends PagerAdapter {
        public final List<View> pageViews;

        public PageAdapter(List<View> views) {
            pageViews = views;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pre-inflated view is detached from any earlier pager and added directly, and
            // destroyItem removes it again, so it is never held by two parents.
            ViewGroup oldParent = (ViewGroup) pageViews.get(position).getParent();
            if (oldParent != null) oldParent.removeView(pageViews.get(position));
            container.addView(pageViews.get(position));
            View pageView = pageViews.get(position);
            Catalog catalog = (Catalog) pageView.getTag();
            ImageView pageImage = pageView.findViewById(R.id.ivhbPage);
            RelativeLayout llWordlist = pageView.findViewById(R.id.rlWordlist);
            // The word list button is only shown on the last page
            if (position == hbMain.this.pageViews.size() - 1) {
                llWordlist.setVisibility(View.VISIBLE);
                Button btWordlist = pageView.findViewById(R.id.btWordlist);
                btWordlist.setOnClickListener(new NoOpClickListener(hbMain.this));
            } else llWordlist.setVisibility(View.GONE);
            // A non-empty file at imagePath plus the file name is decoded directly; otherwise
            // BitmapDownloadTask gets catalogId and that path, runs on WordUploadTask.THREAD_POOL
            // and fills the view through BitmapImageViewTarget.
            String path = imagePath + catalog.catalogName;
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                pageImage.setImageBitmap(BitmapFactory.decodeFile(path));
            } else {
                new BitmapDownloadTask(new BitmapImageViewTarget(hbMain.this, pageImage), true)
                        .executeOnExecutor(WordUploadTask.THREAD_POOL, catalog.catalogId, path);
            }
            ListView viewList = pageView.findViewById(R.id.lvTextlist);
            // Every bind makes a fresh WordListAdapter and replaces catalog.rootItem, which is the
            // handle the fragment and page listener use to play and release that page's audio.
            catalog.rootItem = new WordListAdapter(activity, catalog.nodes, catalog);
            viewList.setAdapter(catalog.rootItem);
            return pageView;
        }

        /**
         * Only detaches the view; it stays in pageViews so a later instantiateItem can add it
         * again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }
    }

    /**
     * Lists one page's lines and owns that page's audio: textPlayer for single lines and
     * recordings, autoPlayer for the run through all lines, and the recorder with its timer. The
     * tapped row becomes selectedIndex, which is also where playSequence starts.
     */
    public class WordListAdapter extends BaseAdapter {
        /**
         * -1 means no row chosen yet; both playback paths treat it as row 0.
         */
        public int selectedIndex = -1;
        public ArrayList<Catalog.CatalogNode> items;
        public final Catalog catalog;
        public LayoutInflater inflater;
        public final hbMain host = hbMain.this;

        public WordListAdapter(Context context, ArrayList<Catalog.CatalogNode> list, Catalog catalog) {
            this.items = list;
            this.catalog = catalog;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Caches a row's child views in its tag so recycled rows skip the lookups.
         */
        public class ViewHolder {
            public TextView text1;
            public TextView text2;
            public ImageView recordIcon;
            public ImageView hfIcon;
            public LinearLayout contentLayout;
            public LinearLayout scoreLayout;
            public ImageView star1;
            public ImageView star2;
            public ImageView star4;
            public ImageView star5;
            public ImageView star6;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns null, so rows are read from items directly, as getView does.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Row state comes from node fields: leaf means a take is being recorded, locked means its
         * recording is playing, nodeId is the recording's data source, and depth is its score.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_hbtext, viewGroup, false);
                holder = new ViewHolder();
                holder.text1 = view.findViewById(R.id.tv1);
                holder.text2 = view.findViewById(R.id.tv2);
                holder.star1 = view.findViewById(R.id.iv_s1);
                holder.star2 = view.findViewById(R.id.iv_s2);
                holder.star4 = view.findViewById(R.id.iv_s4);
                holder.star5 = view.findViewById(R.id.iv_s5);
                holder.star6 = view.findViewById(R.id.iv_s6);

                holder.hfIcon = view.findViewById(R.id.hf_iv);

                holder.contentLayout = view.findViewById(R.id.ll1);
                holder.scoreLayout = view.findViewById(R.id.score_ll);

                holder.recordIcon = view.findViewById(R.id.record_iv);
                view.setTag(holder);
            } else holder = (ViewHolder) view.getTag();

            final Catalog.CatalogNode itemBean = items.get(i);
            holder.text1.setText(itemBean.nodeValue);
            holder.text2.setText(itemBean.nodeKey);

            // Only the selected row gets the accent colour, which is why taps end with
            // notifyDataSetChanged to redraw all rows.
            int cvl = selectedIndex == i ? getResources().getColor(R.color.colorAccentDark) : Color.BLACK;
            holder.text1.setTextColor(cvl);

            // While recording, the record icon shows pause and the playback icon is hidden.
            if (itemBean.leaf) {
                holder.recordIcon.setImageResource(R.drawable.ic_pause_primary);
                holder.hfIcon.setVisibility(View.GONE);
            } else holder.recordIcon.setImageResource(R.drawable.ic_record);
            // Stars and the playback icon appear only when a recording exists and both visible and
            // selected are set. INVISIBLE keeps the stars' space, while the score row itself is
            // GONE.
            if (TextUtils.isEmpty(itemBean.nodeId) || !itemBean.visible || !itemBean.selected) {
                holder.star1.setVisibility(View.INVISIBLE);
                holder.star2.setVisibility(View.INVISIBLE);
                holder.star4.setVisibility(View.INVISIBLE);
                holder.star5.setVisibility(View.INVISIBLE);
                holder.star6.setVisibility(View.INVISIBLE);
                holder.scoreLayout.setVisibility(View.GONE);
                holder.hfIcon.setVisibility(View.GONE);
            } else {
                holder.star1.setVisibility(View.GONE);
                holder.star2.setVisibility(View.GONE);
                holder.star4.setVisibility(View.GONE);
                holder.star5.setVisibility(View.GONE);
                holder.star6.setVisibility(View.GONE);
                // Three of the five star views are shown, picked by score: 85 shows 4, 5 and 6, 70
                // shows 4, 5 and 1, and 40 shows 4, 1 and 2.
                int score = itemBean.depth;
                if (score >= 80) {
                    holder.star4.setVisibility(View.VISIBLE);
                    holder.star5.setVisibility(View.VISIBLE);
                    holder.star6.setVisibility(View.VISIBLE);
                } else if (score >= 60) {
                    holder.star4.setVisibility(View.VISIBLE);
                    holder.star5.setVisibility(View.VISIBLE);
                    holder.star1.setVisibility(View.VISIBLE);
                } else {
                    holder.star4.setVisibility(View.VISIBLE);
                    holder.star1.setVisibility(View.VISIBLE);
                    holder.star2.setVisibility(View.VISIBLE);
                }
                holder.scoreLayout.setVisibility(View.VISIBLE);

                holder.hfIcon.setVisibility(View.VISIBLE);
                if (itemBean.locked)
                    holder.hfIcon.setImageResource(R.drawable.ic_pause_primary);
                else
                    holder.hfIcon.setImageResource(R.drawable.ic_play);
                holder.hfIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tap is ignored while any other row is recording or playing its
                        // recording. The tapped row is left out of the check so a second tap can
                        // pause its own playback through playCurrent.
                        boolean lockFlag = false;
                        for (int j = 0; j < items.size(); j++) {
                            if (j != i) {
                                if (items.get(j).leaf || items.get(j).locked) {
                                    lockFlag = true;
                                    break;
                                }
                            }
                        }
                        if (!lockFlag) {
                            selectedIndex = i;
                            if (!TextUtils.isEmpty(items.get(selectedIndex).nodeId)) playCurrent(WordListAdapter.this);
                        }
                    }
                });
            }
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = i;
                    // Tapping a line plays its source audio on textPlayer, but not while
                    // autoPlayer's run is playing. The cache file cacheDir + book index + "_" +
                    // nodeType comes first, e.g. book 3 and type "a1.mp3" give a name ending in
                    // "3_a1.mp3"; otherwise the proxy URL for nodeTitle + "&filename=" + nodeType
                    // is used. With neither, no source is set, so prepare throws
                    // IllegalStateException, which is caught.
                    if (autoPlayer == null || !autoPlayer.isPlaying()) {
                        if (textPlayer == null) {
                            textPlayer = new MediaPlayer();
                        } else textPlayer.reset();
                        try {
                            if (selectedIndex == -1) selectedIndex = 0;
                            notifyDataSetChanged();
                            Catalog.CatalogNode node = items.get(selectedIndex);
                            String path = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + node.nodeType;
                            File file = new File(path);
                            if (file.exists() && file.length() > 0) {
                                textPlayer.setDataSource(path);
                            } else if (!TextUtils.isEmpty(node.nodeTitle) && !TextUtils.isEmpty(node.nodeType)) {
                                path = MainApp.getProxyCache().getProxyUrl(node.nodeTitle + "&filename=" + node.nodeType);
                                textPlayer.setDataSource(path);
                            }
                            textPlayer.prepare();
                            textPlayer.start();
                        } catch (IOException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            holder.recordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same check as the playback icon, so no take starts while another row records
                    // or plays back. Recording itself starts in RecordPermissionCallback once the
                    // request with code 9 returns.
                    boolean lockFlag = false;
                    for (int j = 0; j < items.size(); j++) {
                        if (j != i) {
                            if (items.get(j).leaf || items.get(j).locked) {
                                lockFlag = true;
                                break;
                            }
                        }
                    }
                    if (!lockFlag) {
                        selectedIndex = i;
                        activity.requestPermissions(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
                    }
                }
            });
            return view;
        }

        /**
         * Created when first needed and set back to null by release(), so each is rebuilt on its
         * next use after a page change or stop.
         */
        public MediaPlayer textPlayer;
        public MediaPlayer autoPlayer;
        public AudioRecorder recorder;
        public RecordTimer countDownTimer;

        /**
         * Plays the page's lines one after another from selectedIndex, picking each source as a
         * row tap does. Each completion moves to the next row and calls this again; after the last
         * row selectedIndex returns to 0 and the run stops. With three rows started at 0 it plays
         * 0, 1, 2 and ends with row 0 selected. A row with no source makes prepare throw, so no
         * completion comes and the run stops there; an empty list makes items.get throw, and the
         * catch absorbs both.
         */
        public void playSequence() {
            if (autoPlayer == null) {
                autoPlayer = new MediaPlayer();
            } else autoPlayer.reset();
            try {
                if (selectedIndex == -1) selectedIndex = 0;
                notifyDataSetChanged();
                Catalog.CatalogNode node = items.get(selectedIndex);
                String path = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + node.nodeType;
                File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    autoPlayer.setDataSource(path);
                } else if (!TextUtils.isEmpty(node.nodeTitle) && !TextUtils.isEmpty(node.nodeType)) {
                    path = MainApp.getProxyCache().getProxyUrl(node.nodeTitle + "&filename=" + node.nodeType);
                    autoPlayer.setDataSource(path);
                }
                autoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        int n = items.size() - 1;
                        if (selectedIndex < n) {
                            selectedIndex++;
                            playSequence();
                        } else {
                            selectedIndex = 0;
                            notifyDataSetChanged();
                        }
                    }
                });
                autoPlayer.prepare();
                autoPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Frees every media resource the adapter holds and nulls the fields, so later playback
         * creates new players and a cancelled timer cannot finish. Called when the page is left
         * and from onStop.
         */
        public void release() {
            if (textPlayer != null) {
                if (textPlayer.isPlaying()) {
                    textPlayer.stop();
                }
                textPlayer.release();
                textPlayer = null;
            }
            if (autoPlayer != null) {
                if (autoPlayer.isPlaying()) {
                    autoPlayer.stop();
                }
                autoPlayer.release();
                autoPlayer = null;
            }
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }

        /**
         * Toggles playback of the row's own recording, whose source is nodeId. A playing
         * textPlayer is paused and the row unlocked; otherwise playback restarts from the
         * beginning. locked is set before prepare so the row shows the pause icon during playback,
         * and is cleared again if the source cannot be opened. Callers set selectedIndex to the
         * tapped row first.
         */
        public void playCurrent(WordListAdapter adapter) {
            if (adapter.selectedIndex < adapter.items.size()) {
                Catalog.CatalogNode node = adapter.items.get(adapter.selectedIndex);
                if (adapter.textPlayer == null) {
                    adapter.textPlayer = new MediaPlayer();
                } else if (adapter.textPlayer.isPlaying()) {
                    adapter.textPlayer.pause();
                    node.locked = false;
                    adapter.notifyDataSetChanged();
                    return;
                } else adapter.textPlayer.reset();
                try {
                    adapter.textPlayer.setDataSource(node.nodeId);
                    adapter.textPlayer.setOnCompletionListener(new PlaybackCompletionListener(adapter, node));
                    node.locked = true;
                    adapter.notifyDataSetChanged();
                    adapter.textPlayer.prepare();
                    adapter.textPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    node.locked = false;
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Caps the length of a take: started with the take's length in milliseconds, it stops the
         * recorder when time runs out.
         */
        public class RecordTimer extends CountDownTimer {
            public RecordTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Does nothing once the page has been left, as marked by onPageSelected or onStop.
                if (catalog.expanded) return;
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // The reference is dropped even when stop throws, so the next take starts
                    // again from AudioRecorder.Holder.INSTANCE.
                    recorder = null;
                }
            }
        }

        /**
         * Runs after the RECORD_AUDIO request with code 9. When granted it stops the selected
         * row's take if it is already recording, or starts a new one; a denial shows a toast.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {

            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 9)
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        if (selectedIndex < items.size()) {
                            // Both players are paused first, so no playback continues while a take
                            // is recorded or stopped.
                            if (textPlayer != null && textPlayer.isPlaying())
                                textPlayer.pause();
                            if (autoPlayer != null && autoPlayer.isPlaying())
                                autoPlayer.pause();
                            Catalog.CatalogNode item = items.get(selectedIndex);
                            // A second record tap on a recording row stops the recorder early and
                            // returns without starting a new take.
                            if (item.leaf) {
                                if (recorder != null) {
                                    try {
                                        recorder.stop();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                    recorder = null;
                                }
                                return;
                            }
                            // leaf marks the row as recording, which switches its icon to pause
                            // and blocks record and playback taps on every other row.
                            item.leaf = true;
                            notifyDataSetChanged();
                            // The current time in milliseconds names the take, so each recording
                            // gets its own name under recordPath; RecordConvertCallback receives
                            // the same path, row and name.
                            Date now = new Date();
                            String rand = String.valueOf(now.getTime());
                            String soundPath = ViewUtils.appendPair(new StringBuilder(), recordPath, rand);
                            // Recording time in seconds grows with the length of the sentence
                            int n = item.nodeValue.length() / 12 + 2;
                            // When no recorder is held, the shared
                            // AudioRecorder.Holder.INSTANCE is used.
                            if (recorder == null) recorder = AudioRecorder.Holder.INSTANCE;
                            recorder.start(soundPath, new RecordConvertCallback(WordListAdapter.this, soundPath, item, rand));
                            // With n from the line above, a 30-character sentence records for 30 /
                            // 12 + 2 = 4 seconds (4000 ms). Anything under 12 characters gets the
                            // 2-second minimum. The timer ticks every second, but only onFinish
                            // acts.
                            // A take stopped early leaves its timer running; cancel it so its
                            // finish does not stop this new take.
                            if (countDownTimer != null)
                                countDownTimer.cancel();
                            countDownTimer = new RecordTimer(n * 1000, 1000);
                            countDownTimer.start();
                            recorder.setCallback(null);
                        }
                    } else
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
