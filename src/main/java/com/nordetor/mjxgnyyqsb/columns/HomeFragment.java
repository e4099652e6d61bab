/*
 * Builds the home screen for the current book: a rotating banner of locally stored images, a grid
 * of study features chosen from the book's counters and flags, and shortcut rows for exercises,
 * games, word book, videos and dictionary. onViewCreated binds the views, requests the unit list
 * when none is loaded, builds the banner pages and a five-second auto-scroll, then calls
 * buildFunctionItems. buildFunctionItems refills the shared functionItems list, which
 * FunctionAdapter renders and FunctionItemClickListener navigates from. onDataReceived stores a
 * fetched unit list and rebuilds the grid, while onResume and onPause restart and cancel the
 * auto-scroll. Most of the state read here lives in the static MainApp.currentBook and
 * MainApp.settings.
 */
package com.nordetor.mjxgnyyqsb.columns;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxgnyyqsb.MainActivity;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;
import com.nordetor.mjxgnyyqsb.utilitis.PagerIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.UserSession;

public class HomeFragment extends ImagePreviewFragment {
    /**
     * Title backgrounds for grid cells, chosen by position modulo the 11 entries, so the cell at
     * position 12 uses the drawable at index 1.
     */
    public static final int[] itemBackgrounds = {
            R.drawable.img_bg_item01, R.drawable.img_bg_item02, R.drawable.img_bg_item03, R.drawable.img_bg_item04,
            R.drawable.img_bg_item05, R.drawable.img_bg_item06, R.drawable.img_bg_item07, R.drawable.img_bg_item08,
            R.drawable.img_bg_item09, R.drawable.img_bg_item10, R.drawable.img_bg_item11
    };
    public RelativeLayout adsLayout;
    /**
     * Stays null when no banner image was found, which makes onPause and onResume skip the
     * auto-scroll entirely.
     */
    public Handler autoScrollHandler;
    /**
     * Reposts itself after each run, so the scrolling continues until the callback is removed from
     * autoScrollHandler.
     */
    public Runnable autoScrollTask;
    /**
     * ImageViews created once in onViewCreated; BannerPagerAdapter adds and removes these same
     * instances, so the list order is the page order.
     */
    public List<ImageView> bannerViews;
    public ViewPager bannerPager;
    public PagerIndicator pagerIndicator;

    public FunctionAdapter functionAdapter;
    /**
     * Shared by FunctionAdapter and FunctionItemClickListener: an item's index in this list is
     * also its grid position.
     */
    public ArrayList<FunctionItem> functionItems;
    public LayoutInflater layoutInflater;
    public LinearLayout dictionaryLayout;
    public LinearLayout exerBookLayout;
    public LinearLayout gamesLayout;
    public LinearLayout wordBookLayout;
    public LinearLayout toolbarLayout;

    @Override
    public void onPause() {
        super.onPause();
        Handler handler = this.autoScrollHandler;
        if (handler != null) {
            // Removing the pending callback breaks the self-reposting chain, so the banner stops
            // advancing while the fragment is paused.
            handler.removeCallbacks(this.autoScrollTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Handler handler = this.autoScrollHandler;
        if (handler != null) {
            // Removing before posting keeps only one chain alive; the task already posted in
            // onViewCreated would otherwise run alongside the new one and advance the page twice
            // every five seconds.
            handler.removeCallbacks(this.autoScrollTask);
            handler.postDelayed(this.autoScrollTask, 5000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutInflater = inflater;
        this.label = "HOME";
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity.setTitleText(MainApp.currentBook.selectHint, MainApp.currentBook.emptyHint);
        // The views are bound only when the inherited rootView exists; the steps below use these
        // fields.
        if (this.rootView != null) {
            this.toolbarLayout = (LinearLayout) this.rootView.findViewById(R.id.llToolbar);
            this.exerBookLayout = (LinearLayout) this.rootView.findViewById(R.id.llExerBook);
            this.gamesLayout = (LinearLayout) this.rootView.findViewById(R.id.llGames);
            this.wordBookLayout = (LinearLayout) this.rootView.findViewById(R.id.llWordBook);
            this.dictionaryLayout = (LinearLayout) this.rootView.findViewById(R.id.llDictionary);
            this.adsLayout = (RelativeLayout) this.rootView.findViewById(R.id.rladvs);
            GridView infoGridView = (AutoRowHeightGridView) this.rootView.findViewById(R.id.gvFunctions);
            this.functionItems = new ArrayList<>();
            FunctionAdapter functionAdapter = new FunctionAdapter();
            this.functionAdapter = functionAdapter;
            infoGridView.setAdapter(functionAdapter);
            infoGridView.setOnItemClickListener(new FunctionItemClickListener());
        }
        // A null or empty unit list triggers a request for all units; onDataReceived stores a list
        // that arrives with code 100 and rebuilds the grid.
        if (MainApp.currentBook.units == null || MainApp.currentBook.units.size() <= 0) {
            new WordUploadTask(this.activity).requestAllUnits(String.valueOf(100));
        }
        List<ImageView> arrayList = new ArrayList<>();
        this.bannerViews = arrayList;
        if (MainApp.settings.recentItems != null) {
            for (UserSession.Extra ext : MainApp.settings.recentItems) {
                // Only extras with extraType above 100 are banner entries, and only when their
                // image exists under filesDir/advs; missing files are skipped, so bannerSize can
                // be smaller than the number of such entries.
                if (ext.extraType > 100) {
                    String imgPath = MainApp.filesDir + "/advs/" + ext.extraValue;
                    File imgFile = new File(imgPath);
                    if (imgFile.exists()) {
                        ImageView imgAdv = new ImageView(this.activity);
                        // -1 is MATCH_PARENT for width and height, and FIT_XY stretches the image
                        // to fill the page.
                        imgAdv.setLayoutParams(new ConstraintLayout.LayoutParams(-1, -1));
                        imgAdv.setScaleType(ImageView.ScaleType.FIT_XY);
                        imgAdv.setImageURI(Uri.fromFile(imgFile));
                        imgAdv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String sLogTimes = MainApp.settings.extras.get("LogTimes");
                                // Clicks do nothing when ads are disabled, or when LogTimes is set
                                // and syncCount is below it: with LogTimes "3", syncCount 2
                                // ignores the tap and syncCount 3 acts on it. Without LogTimes the
                                // tap acts at once; a non-numeric LogTimes makes parseInt throw
                                // NumberFormatException.
                                if (!MainApp.adsDisabled && (sLogTimes == null || MainApp.settings.syncCount >= Integer.parseInt(sLogTimes))) {
                                    // Type 0 opens a web link, type 1 opens the app market page.
                                    if (ext.extraId == 0) {
                                        // The key must be longer than three characters before it
                                        // is parsed as a URI; ActivityNotFoundException is caught
                                        // and printed when no installed app can view the link.
                                        if (ext.extraKey.length() > 3) {
                                            Uri webPage = Uri.parse(ext.extraKey);
                                            Intent appIntent = new Intent("android.intent.action.VIEW", webPage);
                                            try {
                                                HomeFragment.this.startActivity(appIntent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (ext.extraId == 1 && ext.extraKey.length() > 3) {
                                        // The key is passed as the "packagename" argument to the
                                        // app market destination.
                                        Bundle args = new Bundle();
                                        args.putString("packagename", ext.extraKey);
                                        HomeFragment.this.activity.navController.navigate(R.id.id_AppMarket, args, null);
                                    }
                                }
                            }
                        });
                        this.bannerViews.add(imgAdv);
                    }
                }
            }
        }
        // Final so the auto-scroll runnable can capture it; the wrap-around uses this count, fixed
        // when the banner is built.
        final int bannerSize = this.bannerViews.size();
        if (bannerSize > 0) {
            this.bannerPager = (ViewPager) this.rootView.findViewById(R.id.vpBanner);
            this.bannerPager.setAdapter(new BannerPagerAdapter());
            this.bannerPager.addOnPageChangeListener(new BannerPageChangeListener());
            this.bannerPager.setCurrentItem(0);
            this.pagerIndicator = (PagerIndicator) view.findViewById(R.id.piBanner);
            PagerIndicator pagerIndicator = this.pagerIndicator;
            // The indicator draws one dot per banner page, 30 apart; invalidate forces a redraw
            // with the new values.
            pagerIndicator.pageCount = bannerSize;
            pagerIndicator.dotSpacing = 30;
            pagerIndicator.invalidate();
            this.autoScrollHandler = new Handler();
            // Advances the banner every five seconds, wrapping back to the first page.
            this.autoScrollTask = new Runnable() {
                @Override
                public void run() {
                    // Wraps past the last page: with 3 pages and current item 2, nextItem becomes
                    // 3, which is not below 3, so it resets to 0.
                    int nextItem = HomeFragment.this.bannerPager.getCurrentItem() + 1;
                    if (nextItem >= bannerSize) {
                        nextItem = 0;
                    }
                    HomeFragment.this.bannerPager.setCurrentItem(nextItem);
                    HomeFragment.this.autoScrollHandler.postDelayed(this, 5000);
                }
            };
            this.autoScrollHandler.postDelayed(this.autoScrollTask, 5000);
        } else {
            // 8 is View.GONE, hiding the whole banner area when no image exists.
            this.adsLayout.setVisibility(8);
        }
        // The grid is built whether or not a book is selected; only the shortcut rows below depend
        // on curBookIndex.
        buildFunctionItems();
        // The shortcut rows are wired only when curBookIndex is above zero; otherwise the toolbar
        // is hidden and none of these listeners are set.
        if (MainApp.currentBook.curBookIndex > 0) {
            if (MainApp.currentBook.reviewCount > 0) {
                this.exerBookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HomeFragment.this.activity.playClickSound();
                        // selectedUnit is set before navigating so the destination opens on the
                        // exercise unit.
                        MainApp.currentBook.selectedUnit = MainApp.currentBook.exerciseUnit;
                        HomeFragment.this.activity.navController.navigate(R.id.id_exerbook, null, null);
                    }
                });
            } else {
                this.exerBookLayout.setVisibility(8);
            }
            // Games and the word book are both gated on studyState, so they show or hide together.
            if (MainApp.currentBook.studyState > 0) {
                this.gamesLayout.setVisibility(0);
                this.gamesLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeFragment.this.activity.playClickSound();
                        HomeFragment.this.activity.navController.navigate(R.id.id_gamehome, null, null);
                    }
                });
            } else {
                this.gamesLayout.setVisibility(8);
            }
            if (MainApp.currentBook.studyState > 0) {
                this.wordBookLayout.setVisibility(0);
                this.wordBookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeFragment.this.activity.playClickSound();
                        MainApp.currentBook.selectedUnit = MainApp.currentBook.wordBookUnit;
                        HomeFragment.this.activity.navController.navigate(R.id.id_wordbook, null, null);
                    }
                });
            } else {
                this.wordBookLayout.setVisibility(8);
            }
            // The video shortcuts (the units' videos, 收藏夹, 找视频) show when the book has videos.
            for (int id : new int[]{R.id.llVideoUnit, R.id.llFavoriteList, R.id.llFindVideo}) {
                // 0 is VISIBLE and 8 is GONE; each of the three rows gets its own
                // VideoShortcutListener, which tells them apart by view id.
                this.rootView.findViewById(id).setVisibility(MainApp.currentBook.videoCount != 0 ? 0 : 8);
                this.rootView.findViewById(id).setOnClickListener(new VideoShortcutListener());
            }
            this.dictionaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeFragment.this.activity.navController.navigate(R.id.id_dictionary, null, null);
                }
            });
            this.toolbarLayout.setVisibility(0);
            return;
        }
        this.toolbarLayout.setVisibility(8);
    }

    @Override
    public void onDataReceived(int ret, String msg, JSONArray json4Obj, String json4Str, byte[] json4Byte) {
        // Only code 100 with a non-null array is handled; any other result is ignored.
        if (ret == 100) {
            if (json4Obj != null) {
                // Gson uses the TypeToken to build an ArrayList of BookInfo.UnitInfo from the JSON
                // text, replacing the book's unit list outright.
                MainApp.currentBook.units = (ArrayList) new Gson().fromJson(json4Obj.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType());
                buildFunctionItems();
            }
        }
    }

    /**
     * Shows the select-book button when needed, clears functionItems, appends one FunctionItem per
     * enabled feature in a fixed order, each gated by a counter or flag on currentBook, then
     * notifies the adapter.
     */
    public final void buildFunctionItems() {
        Button buttonSelect = (Button) this.rootView.findViewById(R.id.btGoSelectBook);
        // The button shows only when no book is selected (curBookIndex 0) and the user id is
        // positive.
        if (MainApp.currentBook.curBookIndex != 0 || MainApp.settings.userId <= 0) {
            buttonSelect.setVisibility(8);
        } else {
            buttonSelect.setVisibility(0);
            buttonSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // userId is checked again at tap time; if it is no longer positive, a long
                    // toast is shown and the app exits.
                    if (MainApp.settings.userId > 0) {
                        HomeFragment.this.activity.navController.navigate(R.id.id_selectBook, null, null);
                        return;
                    }
                    Toast.makeText(HomeFragment.this.activity, "用户信息丢失，请重新打开App。", 1).show();
                    MainApp.exitApp();
                }
            });
        }
        // The list is rebuilt from scratch on each call, so repeated calls from onViewCreated and
        // onDataReceived don't duplicate items.
        this.functionItems.clear();
        this.functionItems.trimToSize();
        // Mode 0 is MODE_PRIVATE; this file supplies each item's saved progress text.
        SharedPreferences sharedPref = this.activity.getApplicationContext().getSharedPreferences("YSMJFiles", 0);
        if (MainApp.currentBook.studyState > 0) {
            FunctionItem src = new FunctionItem();
            src.title = "单词学习";
            src.description = "读音释义例句，趣背单词";
            // The key uses the list size before the add, which is the item's grid position, not a
            // fixed feature number. With studyState above 0 and errorCount 0, this item reads
            // "ItemStudied0" and the dictation item reads "ItemStudied1".
            src.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src.targetId = R.id.id_wordunit;
            this.functionItems.add(src);
        }
        if (MainApp.currentBook.errorCount > 0) {
            FunctionItem src2 = new FunctionItem();
            src2.title = "课文点读";
            src2.description = "场景对话，逐句点读学习";
            src2.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src2.targetId = R.id.id_dianduunit;
            this.functionItems.add(src2);
        }
        // Dictation shows when either word learning or text reading is available.
        if (MainApp.currentBook.studyState > 0 || MainApp.currentBook.errorCount > 0) {
            FunctionItem src3 = new FunctionItem();
            src3.title = "听写助手";
            src3.description = "自动诵读录音，纸质练习";
            src3.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src3.targetId = R.id.id_dictationunit;
            this.functionItems.add(src3);
        }
        // Sets the global MainApp.debugEnabled flag to true each time the grid is rebuilt,
        // whatever the book.
        MainApp.debugEnabled = true;
        if (MainApp.currentBook.studyState > 0) {
            FunctionItem src4 = new FunctionItem();
            src4.title = "爱背单词";
            src4.description = "疯狂背单词，熟悉为止";
            src4.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src4.targetId = R.id.id_abdcunit;
            this.functionItems.add(src4);
        }
        if (MainApp.currentBook.masteredCount > 0) {
            FunctionItem src5 = new FunctionItem();
            src5.title = "单词精讲";
            src5.description = "重点单词详解，深度解析";
            src5.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src5.targetId = R.id.id_wordvideounit;
            this.functionItems.add(src5);
        }
        if (MainApp.currentBook.studyIndex > 0) {
            FunctionItem src6 = new FunctionItem();
            src6.title = "课文详解";
            src6.description = "课文读音跟读，口语测评";
            src6.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src6.targetId = R.id.id_textbookunit;
            this.functionItems.add(src6);
        }
        // Both letter items use the bookGrade condition, so they always appear together and in
        // adjacent positions.
        if (MainApp.currentBook.bookGrade > 0) {
            FunctionItem src7 = new FunctionItem();
            src7.title = "趣学字母";
            src7.description = "代表性单词学字母";
            src7.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src7.targetId = R.id.id_letterunit;
            this.functionItems.add(src7);
        }
        if (MainApp.currentBook.bookGrade > 0) {
            FunctionItem src8 = new FunctionItem();
            src8.title = "字母入门";
            src8.description = "字母发音拼写，笔画顺序";
            src8.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src8.targetId = R.id.id_letterinduction;
            this.functionItems.add(src8);
        }
        if (MainApp.currentBook.reviewCount > 0) {
            FunctionItem src9 = new FunctionItem();
            src9.title = "同步练习";
            src9.description = "单元同步习题，海量题库";
            src9.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src9.targetId = R.id.id_exerciseunit;
            this.functionItems.add(src9);
        }
        if (MainApp.currentBook.bookVersion > 0) {
            FunctionItem src10 = new FunctionItem();
            src10.title = "绘本故事";
            src10.description = "精美图画故事，拓展阅读";
            src10.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src10.targetId = R.id.id_huibenhome;
            this.functionItems.add(src10);
        }
        if (MainApp.currentBook.wrongCount > 0) {
            FunctionItem src11 = new FunctionItem();
            src11.title = "自然拼读";
            src11.description = "字母联系发音，看就能读";
            src11.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src11.targetId = R.id.id_pinduhome;
            this.functionItems.add(src11);
        }
        if (MainApp.currentBook.correctCount > 0) {
            FunctionItem src12 = new FunctionItem();
            src12.title = "国际音标";
            src12.description = "标准音标，掌握发音基础";
            src12.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src12.targetId = R.id.id_phonetichome;
            this.functionItems.add(src12);
        }
        if (MainApp.currentBook.bookSemester > 0) {
            FunctionItem src13 = new FunctionItem();
            src13.title = "经典童谣";
            src13.description = "经典儿歌童谣，边学边唱";
            src13.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src13.targetId = R.id.id_rhymehome;
            this.functionItems.add(src13);
        }
        if (MainApp.currentBook.dictionaryId != 0) {
            FunctionItem src14 = new FunctionItem();
            src14.title = "学霸笔记";
            src14.description = "详细重点难点，学霸记录";
            src14.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src14.targetId = R.id.id_notesunit;
            this.functionItems.add(src14);
        }
        // Video learning shows when either lastSyncTime or videoCount is non-zero.
        if (MainApp.currentBook.lastSyncTime != 0 || MainApp.currentBook.videoCount != 0) {
            FunctionItem src15 = new FunctionItem();
            src15.title = "视频学习";
            src15.description = "课文歌曲视频，边看边学";
            src15.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src15.targetId = R.id.id_songunit;
            this.functionItems.add(src15);
        }
        if (MainApp.currentBook.listenCount != 0) {
            FunctionItem src16 = new FunctionItem();
            src16.title = "重点句型";
            src16.description = "常用经典句型，举一反三";
            src16.studyStatus = sharedPref.getString(new StringBuilder().append("ItemStudied").append(this.functionItems.size()).toString(), "您还没开始学习。");
            src16.targetId = R.id.id_patternunit;
            this.functionItems.add(src16);
        }
        // The adapter is notified only when at least one item was added.
        if (this.functionItems.size() > 0) {
            this.functionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the video units, or the favourites or the search with their built-in unit selected, as 单词本 does.
     */
    public class VideoShortcutListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            HomeFragment.this.activity.playClickSound();
            if (v.getId() == R.id.llVideoUnit) {
                HomeFragment.this.activity.navController.navigate(R.id.id_videounit, null, null);
                return;
            }
            // Any id other than llVideoUnit and llFavoriteList is treated as the find-video row.
            boolean favorites = v.getId() == R.id.llFavoriteList;
            MainApp.currentBook.selectedUnit = favorites ? MainApp.currentBook.favoriteUnit : MainApp.currentBook.findSongUnit;
            HomeFragment.this.activity.navController.navigate(favorites ? R.id.id_favoritelist : R.id.id_findvideo, null, null);
        }
    }

    /**
     * Copies the pager position into the indicator: scroll events pass the fractional offset so
     * the dot moves during a swipe, and selection resets the offset to 0.
     */
    public class BannerPageChangeListener implements ViewPager.OnPageChangeListener {
        public BannerPageChangeListener() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            HomeFragment.this.pagerIndicator.currentPage = position;
            HomeFragment.this.pagerIndicator.pageOffset = positionOffset;
            HomeFragment.this.pagerIndicator.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            HomeFragment.this.pagerIndicator.currentPage = position;
            HomeFragment.this.pagerIndicator.pageOffset = 0.0f;
            HomeFragment.this.pagerIndicator.invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public class FunctionItemClickListener implements AdapterView.OnItemClickListener {
        public FunctionItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes functionItems directly, since FunctionAdapter draws the list in
            // order.
            FunctionItem src = HomeFragment.this.functionItems.get(position);
            if (src != null) {
                // Without a selected book, any tap opens BookSelectDialog instead of navigating.
                if (MainApp.currentBook.curBookIndex == 0) {
                    new BookSelectDialog(HomeFragment.this.activity).show();
                    return;
                }
                // The tapped position is stored on the activity's drawerLayoutRef before
                // navigating to the item's targetId.
                HomeFragment.this.activity.drawerLayoutRef = position;
                HomeFragment.this.activity.playClickSound();
                HomeFragment.this.activity.navController.navigate(src.targetId, null, null);
            }
        }
    }

    /**
     * Reports functionItems.size() as its count and each position as its item id, and draws each
     * cell from functionItems.
     */
    public class FunctionAdapter extends BaseAdapter {
        public FunctionAdapter() {
        }

        @Override
        public int getCount() {
            return HomeFragment.this.functionItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new cell is inflated and its text views found once, then reused through the view
            // tag when the grid recycles it.
            if (convertView == null) {
                convertView = HomeFragment.this.layoutInflater.inflate(R.layout.item_function, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.tvSubtitle);
                viewHolder.statusView = (TextView) convertView.findViewById(R.id.tvStudy);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            FunctionItem fItem = (FunctionItem) HomeFragment.this.functionItems.get(position);
            viewHolder.titleView.setText(fItem.title);
            viewHolder.subtitleView.setText(fItem.description);
            viewHolder.statusView.setText(fItem.studyStatus);
            // Backgrounds cycle by position, so the cell at position 11 reuses the first drawable.
            viewHolder.titleView.setBackgroundResource(HomeFragment.itemBackgrounds[position % HomeFragment.itemBackgrounds.length]);
            return convertView;
        }

        /**
         * Caches a cell's three text views so recycled cells skip findViewById.
         */
        public class ViewHolder {
            public TextView statusView;
            public TextView subtitleView;
            public TextView titleView;

            public ViewHolder() {
            }
        }
    }

    /**
     * Each page's key object is the ImageView itself: instantiateItem adds and returns it,
     * isViewFromObject compares identity, and destroyItem removes the same view.
     */
    public class BannerPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        public BannerPagerAdapter() {
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public int getCount() {
            return HomeFragment.this.bannerViews.size();
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView((View) HomeFragment.this.bannerViews.get(position));
            return HomeFragment.this.bannerViews.get(position);
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) HomeFragment.this.bannerViews.get(position));
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * One grid cell: title and description text, the saved progress text, and the navigation
     * destination id opened on tap.
     */
    public static class FunctionItem {
        public String description;
        public String studyStatus;
        public int targetId;
        public String title;

        public FunctionItem() {
        }
    }
}
