/*
 * Hosts the app's navigation graph inside a drawer layout with a toolbar, and maps the toolbar's
 * up action to a fixed parent screen for each screen label. onCreate wires the navigation
 * controller, drawer menu, toolbar listeners and title bar, shows a book-selection dialog when no
 * book is loaded or the book index is 0, and starts a background request with funcid 52. Replies
 * come back through handleJsonResult, which stores two fields for 52, opens an auth dialog for 95
 * whose success starts a funcid 96 query, shows a pay dialog for 96, and forwards every other
 * result to uiState. The toolbar's action item gets its title from updateMenuTitle, and
 * ToolbarMenuListener dispatches on that same title text, so both must use identical strings.
 */
package com.nordetor.mjxgnyyqsb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.BaseActivity;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.consent.InfoDialog;
import app.consent.WordUploadTask;
import app.feature.BookSelectDialog;
import app.login.dialog.LoginDialog;
import app.login.dialog.PayBookDialog;
import shared.ui.dialogs.wechat.WechatAuthDialog;

public class MainActivity extends BaseActivity {
    /**
     * Declares id_home and nav_host_fragment as top-level destinations; used by navigateUp as the
     * fallback when a label has no explicit parent.
     */
    public AppBarConfiguration appBarConfig;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public TextView userIdView;
    public TextView titleView;
    public TextView subtitleView;
    /**
     * Stays null until onCreateOptionsMenu runs, and updateMenuTitle does nothing while it is
     * null.
     */
    public MenuItem backMenuItem;

    /**
     * Filled from the funcid 52 reply at array indexes 1 and 3; each becomes an empty string when
     * its index is missing.
     */
    public String remoteName;
    public String remoteCode;
    public int menuIndex;
    public int drawerLayoutRef;

    @Override
    public boolean onSupportNavigateUp() {
        // True means the up action was handled here, which stops the NavigationUI and super
        // fallbacks at the return.
        boolean canGoBack = false;

        // While a popup is showing, up is consumed with no click sound and no navigation.
        if (uiState.popupWindow != null && uiState.popupWindow.isShowing()) {
            // 有弹出框显示时不执行页面跳转
            canGoBack = true; // 表示已经处理了返回键事件，不需要继续执行默认的返回操作
        } else {
            playClickSound();
            // Each listed label navigates to one fixed destination; a label not listed hits
            // default, leaves canGoBack false and lets the fallbacks decide. Example: from
            // "GameLink" up goes to id_gameunit, from "GameUnit" to id_gamehome, from "GameHome"
            // to id_home.
            switch (uiState.label){
                case "HBWordWrite":
                    navController.navigate(R.id.id_huibenwordread, null, null);
                    canGoBack = true; break;

                case "HBGameLink": case "HBWordMain":
                    navController.navigate(R.id.id_huibenwordlist, null, null);
                    canGoBack = true; break;

                case "PDHome": case "FindVideo": case "GameHome": case "LetterUnit": case "VideoUnit":
                case "NotesUnit": case "SpokenUnit": case "PatternUnit": case "WordBook": case "WordUnit":
                case "ListeningUnit": case "FavoriteList": case "PhoneticHome": case "LetterInduction": case "AbdcUnit":
                case "SongUnit": case "TextbookUnit": case "WordvideoUnit": case "RhymeHome": case "ClassUnit":
                case "DianduUnit": case "ExerBook": case "ExerUnit": case "DictationUnit": case "HBHome":
                    navController.navigate(R.id.id_home, null, null);
                    canGoBack = true; break;

                case "PDMain":
                    navController.navigate(R.id.id_pinduhome, null, null);
                    canGoBack = true; break;

                case "PatternFollow":
                    navController.navigate(R.id.id_patternmain, null, null);
                    canGoBack = true; break;

                case "GameLink": case "GameCross":
                    navController.navigate(R.id.id_gameunit, null, null);
                    canGoBack = true; break;

                case "GameUnit":
                    navController.navigate(R.id.id_gamehome, null, null);
                    canGoBack = true; break;

                case "WordWrite": case "WordMain": case "WordRead": case "WordExercise1": case "WordExercise2":
                    // Expects selectedUnit to be set; an _id of -100 returns to the word book, any
                    // other _id to the word list.
                    if(MainApp.currentBook.selectedUnit._id==-100){
                        navController.navigate(R.id.id_wordbook, null, null);
                    }else{
                        navController.navigate(R.id.id_wordlist, null, null);
                    }
                    canGoBack = true;
                    break;

                case "DTWordOnline": case "DTTextOnline": case "DTTextPaper": case "DTWordPaper":
                    navController.navigate(R.id.id_dictationunit, null, null);
                    canGoBack = true; break;

                case "WordFinish":
                    navController.navigate(R.id.id_wordlist, null, null);
                    canGoBack = true; break;

                case "LetterMain":
                    navController.navigate(R.id.id_letterwords, null, null);
                    canGoBack = true; break;

                case "VideoList":
                    navController.navigate(R.id.id_videounit, null, null);
                    canGoBack = true; break;

                case "VideoMain":
                    // Three-way split on the unit id: -300 goes to id_findvideo, -200 to
                    // id_favoritelist, anything else to id_videolist.
                    if (MainApp.currentBook.selectedUnit._id==-300) {
                        navController.navigate(R.id.id_findvideo, null, null);
                    }else if (MainApp.currentBook.selectedUnit._id==-200) {
                        navController.navigate(R.id.id_favoritelist, null, null);
                    }else {
                        navController.navigate(R.id.id_videolist, null, null);
                    }
                    canGoBack = true; break;

                case "PhoneticSayfast":
                    navController.navigate(R.id.id_phoneticexercise, null, null);
                    canGoBack = true; break;

                case "NotesList":
                    navController.navigate(R.id.id_notesunit, null, null);
                    canGoBack = true;
                    break;

                case "NotesMain":
                    BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;
                    // A null unit, a null notes list, or a list whose size is not exactly 1 goes
                    // to the notes list; a size of 1 goes straight to the notes unit, e.g. size 3
                    // gives id_noteslist, size 1 gives id_notesunit.
                    if (unitInfo == null || unitInfo.m_noteslist == null || unitInfo.m_noteslist.size() != 1) {
                        navController.navigate(R.id.id_noteslist, null, null);
                    } else {
                        navController.navigate(R.id.id_notesunit, null, null);
                    }
                    canGoBack = true;
                    break;

                //习题类跳转判断
                case "ExerFinish":
                case "ExerType1": case "ExerType2": case "ExerType3":
                case "ExerType4": case "ExerType5": case "ExerType6":
                case "ExerType7": case "ExerType8": case "ExerType9":
                case "ExerType11":
                case "ExerType14": case "ExerType15": case "ExerType16":
                    // An _id of -400 returns to the exercise book; every other unit returns to the
                    // exercise start screen.
                    if (MainApp.currentBook.selectedUnit._id==-400) {
                        navController.navigate(R.id.id_exerbook, null, null);
                    }else {
                        navController.navigate(R.id.id_exerstart, null, null);
                    }
                    canGoBack = true; break;

                case "PhoneticFollow":
                    navController.navigate(R.id.id_phoneticread, null, null);
                    canGoBack = true; break;

                case "PhoneticExercise":
                    navController.navigate(R.id.id_phoneticfollow, null, null);
                    canGoBack = true; break;

                case "HBWordRead":
                    navController.navigate(R.id.id_huibenwordmain, null, null);
                    canGoBack = true; break;

                case "HBWordlist":
                    navController.navigate(R.id.id_huibenmain, null, null);
                    canGoBack = true; break;

                case "PatternList":
                    navController.navigate(R.id.id_patternunit, null, null);
                    canGoBack = true; break;

                case "PatternMain":
                    navController.navigate(R.id.id_patternlist, null, null);
                    canGoBack = true; break;

                case "WordList":
                    navController.navigate(R.id.id_wordunit, null, null);
                    canGoBack = true; break;

                case "SelectBook":
                    // Pops the back stack instead of going to a fixed screen, so up returns to
                    // whichever screen opened book selection.
                    navController.popBackStack();
                    canGoBack = true; break;

                case "PhoneticYulan": case "PhoneticMain":
                    navController.navigate(R.id.id_phonetichome, null, null);
                    canGoBack = true; break;

                case "DianduSection":
                    navController.navigate(R.id.id_dianduunit, null, null);
                    canGoBack = true; break;

                case "PhoneticRead":
                    navController.navigate(R.id.id_phoneticmain, null, null);
                    canGoBack = true; break;

                case "ExerStart":
                    navController.navigate(R.id.id_exerciseunit, null, null);
                    canGoBack = true; break;

                case "AbdcMain":
                    navController.navigate(R.id.id_abdcunit, null, null);
                    canGoBack = true; break;

                case "SongList":
                    navController.navigate(R.id.id_songunit, null, null);
                    canGoBack = true; break;

                case "SongMain":
                    navController.navigate(R.id.id_songlist, null, null);
                    canGoBack = true; break;

                case "TextbookMain":
                    navController.navigate(R.id.id_textbookunit, null, null);
                    canGoBack = true; break;

                case "WordVideoList":
                    navController.navigate(R.id.id_wordvideounit, null, null);
                    canGoBack = true; break;

                case "RhymeList":
                    navController.navigate(R.id.id_rhymehome, null, null);
                    canGoBack = true; break;

                case "RhymeMain":
                    navController.navigate(R.id.id_rhymelist, null, null);
                    canGoBack = true; break;

                case "DianduMain":
                    navController.navigate(R.id.id_diandusection, null, null);
                    canGoBack = true; break;

                case "LetterWords":
                    navController.navigate(R.id.id_letterunit, null, null);
                    canGoBack = true; break;

                case "HBMain":
                    navController.navigate(R.id.id_huibenhome, null, null);
                    canGoBack = true; break;

                default:break;
            }
        }
        // Short-circuit order: a handled label wins, then NavigationUI's own up handling, then the
        // default activity behaviour.
        return canGoBack || NavigationUI.navigateUp(navController, appBarConfig) || super.onSupportNavigateUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = this.<Toolbar>findViewById(R.id.toolbar);
        // The toolbar must be the support action bar before setupActionBarWithNavController below
        // can drive its title and up icon.
        getDelegate().setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfig = new AppBarConfiguration.Builder(R.id.id_home, R.id.nav_host_fragment).setOpenableLayout(drawerLayout).build();

        // The fragment registered under nav_host_fragment must be a NavHostFragment, otherwise
        // this cast throws.
        navController = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
        // Set up ActionBar
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfig);
        // Set up the navigation menu
        NavigationUI.setupWithNavController(navigationView, navController);

        // Set after setupWithNavController, so this listener replaces the item handling that call
        // installed; drawer taps go only through NavItemSelectedListener.
        navigationView.setNavigationItemSelectedListener(new NavItemSelectedListener());

        drawerLayout.addDrawerListener(new DrawerStateListener());

        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());

        // The toolbar's first child view acts as a home button; the label check avoids
        // re-navigating when already on "HOME".
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if(!uiState.label.equals("HOME")){navController.navigate(R.id.id_home, null, null);}
            }
        });

        Bitmap bitma = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
        int originalWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp48); // 使用dimens中的dp值初始化宽度
        int originalHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp48); // 使用dimens中的dp值初始化高度
        // Scales the logo to a square whose side is the App_size_dp48 dimension in pixels, without
        // filtering.
        Bitmap b = Bitmap.createScaledBitmap(bitma, originalWidth, originalHeight, false);

        // 将Bitmap转换为Drawable
        Drawable logoDrawable = new BitmapDrawable(getResources(), b);
        toolbar.setLogo(logoDrawable);

        View headerLayout = navigationView.getHeaderView(0);
        userIdView = headerLayout.findViewById(R.id.tvUserID);
        userIdView.setTextColor(Color.WHITE); // 标签文本颜色设置为白色
        userIdView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Builds e.g. "ID：C1234-B5" for userId 1234 and book index 5; onDrawerOpened rebuilds it
        // with the same format.
        String idInfo = String.format(Locale.CHINESE, "ID：C%d-B%d", MainApp.settings.userId, MainApp.currentBook.curBookIndex);

        userIdView.setText(idInfo);
        // A tap on the user id signs in again to restore a purchase.
        userIdView.setOnClickListener(v -> new LoginDialog(MainActivity.this, "", true).show());

        // Fixed positions: the drawer menu needs at least two items with submenus of at least
        // three entries each, or getItem throws.
        MenuItem settingsItem = navigationView.getMenu().getItem(0); // 嵌套选项：使用设置

        settingsItem.setTitle("使用设置");

        //【使用设置】的子菜单项
        SubMenu subMenu2 = settingsItem.getSubMenu();// 获取子菜单项
        MenuItem item_activateuse = subMenu2.getItem(0); // 0 代表第1个子菜单项：激活使用
        item_activateuse.setTitle("激活使用");
        // The activate entry is hidden only when adsDisabled is true and no book is loaded.
        if(MainApp.adsDisabled&&!MainApp.currentBook.isLoaded){item_activateuse.setVisible(false);}

        MenuItem item_selectbook = subMenu2.getItem(1); // 1 代表第2个子菜单项：切换课本
        item_selectbook.setTitle("选择课本");

        // Book index 137 hides book selection; the title bar and drawer listener repeat the same
        // 137 check.
        if(MainApp.currentBook.curBookIndex==137){
            item_selectbook.setVisible(false);}

        MenuItem sysSetting = subMenu2.getItem(2); // 2 代表第3个子菜单项：系统设置
        sysSetting.setTitle("系统设置");

        MenuItem settingsItem1 = navigationView.getMenu().getItem(1); // 嵌套选项：应用信息
        settingsItem1.setTitle( "应用信息");
        SubMenu subMenu1 = settingsItem1.getSubMenu();
        MenuItem item_conantus = subMenu1.getItem(0); // 0 代表第1个子菜单项：联系我们
        item_conantus.setTitle( "联系我们");
        MenuItem item_productinfo = subMenu1.getItem(1); // 代表第2个子菜单项：产品信息
        item_productinfo.setTitle( "产品信息");

        MenuItem item_AppMarket = subMenu1.getItem(2); // 代表第3个子菜单项：应用市场

        item_AppMarket.setTitle( "应用市场");
        // The market entry is hidden when LogTimes is present and syncCount is below its integer
        // value, e.g. LogTimes "3" with syncCount 1; with syncCount 3 it stays visible unless
        // adsDisabled holds with no book loaded. A non-numeric LogTimes makes parseInt throw.
        if((MainApp.settings.extras.get("LogTimes")!=null && MainApp.settings.syncCount < Integer.parseInt(MainApp.settings.extras.get("LogTimes")))||(MainApp.adsDisabled&&!MainApp.currentBook.isLoaded)){
            item_AppMarket.setVisible(false);
        }

        // 获取 ActionBar
        ActionBar actionBar = getSupportActionBar();

        // 隐藏返回键并禁用它
        if (actionBar != null) {
            // Hides the up arrow on the action bar; the title views and title bar listener below
            // are set up only inside this branch.
            actionBar.setDisplayHomeAsUpEnabled(false);

        // 更新标题或副标题
        titleView = findViewById(R.id.tvBarTitle);
        subtitleView = findViewById(R.id.tvSubBarTitle);
        // setTitleText skips null arguments, so a null hint leaves the layout's text in place.
        setTitleText(MainApp.currentBook.selectHint, MainApp.currentBook.emptyHint);

        LinearLayout tvTitleBar = findViewById(R.id.llTitleBar);
        // Taps act only while the title still equals selectHint; once a screen shows another
        // title, tapping the bar does nothing.
        tvTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取当前 TextView 的 Text
                String currentText = titleView.getText().toString();

                // 判断是否等于标题
                if (currentText.equals(MainApp.currentBook.selectHint)) {
                    playClickSound();
                    // 等于标题时进入选择课本页面
                    if(MainApp.currentBook.curBookIndex!=137){
                        navController.navigate(R.id.id_selectBook, null, null);}
                }
            }
        });

        }else { Toast.makeText(this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();}



        //有2种情况要提示购买
        if(!MainApp.currentBook.isLoaded||MainApp.currentBook.curBookIndex==0){
            // Shown when no book is loaded or the book index is 0.
            new BookSelectDialog(this).show();
        }

        // The funcid "52" pairs with the resultId 52 branch in handleJsonResult that stores
        // remoteName and remoteCode.
        String funcid51 = "52";
        WordUploadTask task0 = new WordUploadTask(this);
        HashMap<String, String> in0 = new HashMap<>();
        in0.put("funcid", funcid51);
        task0.addCommonParams(in0);
        task0.requestMode = 1;
        task0.requestUrl = "https://app.provider.example/v3/Serve/gethwkey";
        // Runs on WordUploadTask's shared thread pool with no arguments; the reply arrives later
        // through handleJsonResult.
        task0.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);

    }

    /**
     * With adsDisabled or a loaded book, the title is "退出" on HOME and "首页" elsewhere; otherwise
     * it is always "购买". Within this class it runs only from onCreateOptionsMenu, so the title
     * reflects the label at menu creation.
     */
    public void updateMenuTitle() {
        if (backMenuItem != null) {
            String title;

            if(MainApp.adsDisabled || MainApp.currentBook.isLoaded){
            if (uiState.label.equals("HOME")) {
                title = "退出";
            } else {
                title = "首页";
            } }else {
                title = "购买";
            }

            backMenuItem.setTitle(title);
        }
    }
    /**
     * While the popup shows, touches on the activity window are swallowed by returning false; the
     * popup's own window is not affected by this method.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 检查是否有弹出框显示
        if (uiState != null && uiState.popupWindow != null && uiState.popupWindow.isShowing()) {
            // 禁止向下分发事件
            return false;
        }
        // 允许向下分发事件
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Dispatches on resultId; 52, 95 and 96 are handled here and every other id goes to uiState.
     */
    @Override
    public void handleJsonResult(int resultId, String funcid, JSONArray jsonArray, String countName, byte[] data2) {
        if (resultId == 52){
            if(jsonArray!=null){
                // optString with a default yields "" for a missing index, so indexes 1 to 4 never
                // produce null.
                remoteName = jsonArray.optString(1, "");
                String remoteSet = jsonArray.optString(2, "");
                remoteCode = jsonArray.optString(3, "");
                String remoteSettime = jsonArray.optString(4, "");
                if (remoteName != null && remoteName.length() > 3 && remoteCode != null && remoteCode.length() > 0) {
                }
            }
        }else if (resultId == 95){
            // Indexes 0, 1 and 2 supply the app id, secret and ticket passed to the auth dialog.
            String appId = jsonArray.optString(0);
            String appSecret = jsonArray.optString(1);
            String ticket = jsonArray.optString(2);

            WechatAuthDialog sendAuth = new WechatAuthDialog(MainActivity.this,appId, appSecret, ticket,
                    new WechatAuthDialog.AuthCallback() {
                        @Override
                        public void onResult(OAuthErrCode errCode, String data) {
                            // On success the returned data is sent with funcid "96", whose reply
                            // comes back through the resultId 96 branch and opens the pay dialog;
                            // any other error code only shows a toast.
                            if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
                                WordUploadTask task = new WordUploadTask(MainActivity.this);
                                String funcid95 = "96";
                                task.queryPayment(funcid95,data);
                            } else {
                                Toast.makeText(MainActivity.this,"未正常扫码授权。",Toast.LENGTH_SHORT).show();
    }
                        }
                    });
            sendAuth.show();
        }else if (resultId == 96) {
            new PayBookDialog(MainActivity.this, jsonArray).show2();
        }else{
            // Forwards with null in place of data2, and drops the result when uiState is null.
            if(uiState!=null){uiState.onDataReceived(resultId,funcid,jsonArray,countName,null);}
        }

    }

    /**
     * Only onDrawerOpened does work: it rebuilds the ID text so a book index changed since
     * onCreate shows when the drawer opens.
     */
    public class DrawerStateListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // 抽屉打开时刷新用户ID
            String idInfo = String.format(Locale.CHINESE, "ID：C%d-B%d", MainApp.settings.userId, MainApp.currentBook.curBookIndex);
            userIdView.setText(idInfo);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

    }


    /**
     * Plays the click sound, closes the drawer and marks the item before routing by id; unknown
     * ids only close the drawer.
     */
    public class NavItemSelectedListener implements NavigationView.OnNavigationItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            playClickSound();
            drawerLayout.closeDrawers();
            navigationView.setCheckedItem(item);
            int itemId = item.getItemId();

            if (itemId == R.id.menu_sysinfo) {
                navController.navigate(R.id.id_sysInfo,null,null);
            } else if (itemId== R.id.menu_productinfo) {
                navController.navigate(R.id.id_productInfo,null,null);
            } else if (itemId == R.id.menu_selectbook) {
                // Book index 137 blocks book selection, matching the hidden menu entry set in
                // onCreate.
                if (MainApp.currentBook.curBookIndex != 137) {
                    navController.navigate(R.id.id_selectBook,null,null);
                }
            } else if (itemId == R.id.menu_activateuse) {
                navController.navigate(R.id.id_goBuy,null,null);
            }else if (itemId == R.id.menu_market) {
                navController.navigate(R.id.id_AppMarket,null,null);
            } else if (itemId == R.id.menu_contactus) {
                navController.navigate(R.id.id_contactus,null,null);
            }

        // Returning false leaves selection display to the view, which is why setCheckedItem marks
        // the item explicitly above.
        return false;
        }

    }

    /**
     * Matches on the title text set by updateMenuTitle, so changing a title string in one place
     * requires the same change here; unknown titles do nothing.
     */
    public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            playClickSound();
            String title = item.getTitle().toString();
            switch (title) {
                case "退出": showExitDialog();
                    break;
                case "购买": new BookSelectDialog(MainActivity.this).show();
                    break;
                 case "首页": navController.navigate(R.id.id_home, null, null);
                    break;
                default:
                    break;
            }
            return false;
        }


    }



    public void showExitDialog() {
        // Builds the message from the app name resource, so the text follows the localized
        // app_name.
        String msg = new StringBuilder("您将退出")
                .append(getString(R.string.app_name))
                .append("。")
                .toString();
        // The status value 9 passed here is the one ExitDialogListener checks before exiting.
        new InfoDialog(this, msg,
                "确定要退出吗？", null,
                9,
                new ExitDialogListener()).show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 加载 res/menu/main.xml 资源文件并将其添加到 menu 参数中
        getMenuInflater().inflate(R.menu.main, menu);

        // 获取并保存 action_menu_back MenuItem
         backMenuItem = menu.findItem(R.id.action_menu_back);
         updateMenuTitle();

        return true;
    }
    public static class ExitDialogListener implements InfoDialog.Callback {

        @Override
        public void onResult(int which, int status, String tag) {
            // Only which 1 together with status 9 exits the app; every other combination does
            // nothing.
            if (status == 9 && which == 1) {
                MainApp.exitApp();
            }
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null argument leaves that view's current text unchanged, while an empty string clears it.
     */
    public void setTitleText(String tvmTitle ,String tvmSubTitle){
        if(tvmTitle!=null){titleView.setText(tvmTitle);}
        if(tvmSubTitle!=null){subtitleView.setText(tvmSubTitle);}
    }

}
