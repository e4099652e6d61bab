/*
 * Shows a market list of apps, filled from a server response. onViewCreated shows a waiting popup
 * and starts an asynchronous request with function id 34. onDataReceived turns the returned JSON
 * rows into AppInfo entries, optionally keeping only one package name. It also starts downloads
 * for image files not yet stored locally and refreshes MarketAdapter. MarketAdapter draws each
 * entry with a swipeable image pager, a dot indicator, buttons that open a store page or a browser
 * link, and a signed QR code that can be enlarged. The response handler reads imageDir and
 * loadedImages, which onViewCreated sets, and the adapter decodes its images from that same
 * directory.
 */
package com.nordetor.mjxgnyyqsb.columns;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.textbook.ui.AppMarketListener;
import app.util.ViewUtils;
import app.res.styleable.ApiUtil;
import androidx.viewpager.widget.PagerAdapter;

public class AppMarket extends ImagePreviewFragment {
    /**
     * Optional filter from the fragment arguments; when it is longer than three characters, only
     * rows whose first column equals it are kept.
     */
    public String packageName;
    public LayoutInflater inflater;
    /**
     * Counts downloads started by the latest response; the list is refreshed in onDataReceived
     * only when completedDownloads has reached this number.
     */
    public int pendingDownloads;
    public int completedDownloads;
    /**
     * Names of image files already present in imageDir, plus names whose download has been
     * started, so each file is fetched at most once.
     */
    public ArrayList<String> loadedImages;
    public ArrayList<AppInfo> appList;
    public MarketAdapter marketAdapter;
    /**
     * Ends with "/app/", so image names are appended to it directly to form file paths.
     */
    public String imageDir;

    @Override
    public void onDestroyView() {
        // Marks the fragment as gone before the base teardown, then dismisses a still-visible
        // waiting popup and clears the field so no later dismiss reaches it again.
        destroyed = true;
        super.onDestroyView();
        if (popupWindow != null) { popupWindow.dismiss(); popupWindow = null; }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup bundle, Bundle savedInstanceState) {
        // Kept because MarketAdapter.getView inflates its rows with this inflater.
        this.inflater = inflater;
        label = "AppMarket";
        return inflater.inflate(R.layout.fragment_market,bundle,false);
    }

    @Override
    public void onViewCreated(View binding, Bundle arguments) {
        super.onViewCreated(binding, arguments);
        activity.setTitleText(MainApp.currentBook.selectHint, "应用市场");
        // Without arguments packageName stays null, and a missing key gives ""; in both cases the
        // length check in onDataReceived keeps every row.
        if (getArguments() != null)
            packageName = getArguments().getString("packagename", "");
        // This waiting popup stays up until onDataReceived sees all downloads done, or until
        // onDestroyView.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View popupView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(popupView);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        WordUploadTask task = new WordUploadTask(activity);
        // 34 is also the only retCode that onDataReceived handles.
        String funcId = String.valueOf(34);
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("funcid", funcId);
        task.addCommonParams(requestParams);
        task.requestMode = 1;
        task.requestUrl = "https://app.vendor.example/v3/Ufiles/marketapp";
        // Runs on the shared pool; the empty array passes no extra arguments.
        task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        ListView lvApps = rootView.findViewById(R.id.lvApps);
        tvTitle.setText("蓝帆应用市场");
        // Assigns imageDir inside the call; loadedImages starts as the listing of that directory.
        loadedImages = ApiUtil.listFiles(imageDir = MainApp.filesDir + "/app/");
        appList = new ArrayList<>();
        // The adapter holds appList itself, so changes made in onDataReceived show up after
        // notifyDataSetChanged.
        marketAdapter = new MarketAdapter(appList, null);
        lvApps.setAdapter(marketAdapter);
        lvApps.setOnItemClickListener(new AppItemClickListener(null));
    }

    /**
     * One app row; the string fields default to empty so the adapter can use them as text or tags,
     * while imageNames stays null until onDataReceived sets it.
     */
    public static class AppInfo {
        public String appId = "";
        public String title = "";
        public String linkUrl = "";
        public String fileName = "";
        public String downloadUrl = "";
        public String[] imageNames;
        public AppInfo(AppMarketListener listener) { }
        public AppInfo() { }
    }

    public static class AppItemClickListener implements AdapterView.OnItemClickListener {
        public AppItemClickListener(AppMarketListener listener) { }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        }
    }
    public class MarketAdapter extends BaseAdapter {
        public final ArrayList<AppInfo> items;

        public MarketAdapter(ArrayList<AppInfo> items, AppMarketListener marketListener) {
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Caches the child lookups in the row's tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_marketapp, parent, false);
                holder = new ViewHolder();
                holder.titleText = convertView.findViewById(R.id.tvAppTitle);
                holder.imagePager = convertView.findViewById(R.id.vpAppImg);
                holder.indicator = convertView.findViewById(R.id.piAppImg);
                // localButton holds the view with id btBrowser and otherButton the one with id
                // btLocal; both get the browser listener below, each with a different tag.
                holder.localButton = convertView.findViewById(R.id.btBrowser);
                holder.otherButton = convertView.findViewById(R.id.btLocal);
                holder.marketButton = convertView.findViewById(R.id.btMarket);
                holder.qrCodeView = convertView.findViewById(R.id.tvQcode);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AppInfo app = items.get(position);

            // New image views are built on every bind, including recycled rows, so the pager
            // always shows the current item's images.
            ArrayList<ImageView> imageViews = new ArrayList<>();
            Bitmap bitmap;
            ImageView imageView;

            // BitmapFactory.decodeFile returns null for a file that is missing or not yet fully
            // written, leaving that page blank.
            for (String name : app.imageNames) {
                // 为每个图片创建一个ImageView并设置适当的参数。
                imageView = new ImageView(activity);
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                bitmap = BitmapFactory.decodeFile(imageDir + name);
                imageView.setImageBitmap(bitmap);
                imageViews.add(imageView);
            }

            // 给ViewPager设置适配器和监听器。
            holder.imagePager.setAdapter(new ImagePagerAdapter(imageViews));
            // A recycled pager keeps its old listeners, so without this clear each bind would add
            // one more.
            holder.imagePager.clearOnPageChangeListeners();
            holder.imagePager.addOnPageChangeListener(new PagerPageChangeListener(holder.indicator));
            holder.imagePager.setCurrentItem(0); // 设置当前项为第一项。

            // 初始化PagerIndicator。
            holder.indicator.pageCount = app.imageNames.length; // 设置总页数。
            holder.indicator.dotSpacing = 30;

            // 强制重新绘制PagerIndicator。
            holder.indicator.invalidate();

            holder.titleText.setText(app.title);
            View.OnClickListener marketClickListener = new MarketClickListener(null);
            View.OnClickListener browserClickListener = new BrowserClickListener(null);
            // Each button carries its target string as a tag, which the shared listeners read back
            // with getTag.
            holder.otherButton.setTag(app.downloadUrl);
            holder.otherButton.setOnClickListener(browserClickListener);
            holder.marketButton.setTag(app.appId);
            holder.marketButton.setOnClickListener(marketClickListener);
            holder.localButton.setTag(app.linkUrl);
            holder.localButton.setOnClickListener(browserClickListener);
            holder.qrCodeView.setText("扫码下载（点击放大）");
            // The download query is signed on every bind with a fresh nonce and the current Unix
            // time in seconds, so the QR code's content changes between binds.
            String nonce = ApiUtil.generateNonce(6);
            HashMap<String, String> params = ViewUtils.singletonMap("appid", "YOUR_APP_ID");
            params.put("userid", String.valueOf(MainApp.settings.userId));
            params.put("filename", app.fileName);
            params.put("nonce", nonce);
            params.put("appversion", MainApp.appId);
            params.put("api", "3");
            params.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000)));
            params.put("funcid", String.valueOf(97));
            // If signing throws, the signature stays empty and the QR code is built from the base
            // download address alone.
            String signature = "";
            try {
                signature = ApiUtil.signParams(params, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);
            // The QR content is the download address joined with the signed string returned above.
            Bitmap bm = ApiUtil.generateQrCode(ViewUtils.concatTwo("https://app.vendor.example/v3/Ufiles/download", signature),
                    400, 400, "UTF-8", "H", "1", getResources().getColor(R.color.colorPrimaryDark),
                    getResources().getColor(android.R.color.transparent), logoBitmap, 0.2f);
            final Drawable d = new BitmapDrawable(getResources(), bm);
            // setCompoundDrawables draws a drawable at the bounds already set on it, so they are
            // fixed here to the 72dp dimension before attaching.
            d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
            holder.qrCodeView.setCompoundDrawables(null, null, null, d);
            // 点击二维码放大预览。
            View.OnClickListener lsnr = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    PopupWindow popupWindow = new PopupWindow();
                    // Side of the square popup is 70% of the shorter screen side, e.g. 1080x1920
                    // pixels gives min(1080,1920)*0.7 = 756.
                    final int min = (int) (Math.min(getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels) * 0.7);
                    popupWindow.setHeight(min);
                    popupWindow.setWidth(min);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
                    popupWindow.setFocusable(true);
                    View popupView = View.inflate(activity, R.layout.popwindow_bigimg, null);
                    ImageView iv = popupView.findViewById(R.id.ivBigimg);
                    iv.setImageDrawable(d);
                    popupWindow.setContentView(popupView);
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
                        }
                    });
                }
            };
            holder.qrCodeView.setOnClickListener(lsnr);
            return convertView;
        }

        @Override
        public int getCount() { return items.size(); }
        @Override
        public Object getItem(int position) { return null; }
        @Override
        public long getItemId(int position) { return position; }

        public class ViewHolder {
            public TextView titleText, qrCodeView;
            public ViewPager imagePager;
            public Button localButton, otherButton, marketButton;
            public PagerIndicator indicator;
        }

        // 图片分页适配器。
        public class ImagePagerAdapter extends PagerAdapter {
            public final List<ImageView> views;

            // 构造函数，接收一个包含ImageView的列表。
            public ImagePagerAdapter(ArrayList<ImageView> views) {
                this.views = views;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(views.get(position));
            }
        }

        // 自定义OnPageChangeListener，用于更新PagerIndicator。
        public class PagerPageChangeListener implements ViewPager.OnPageChangeListener {
            public final PagerIndicator indicator;

            public PagerPageChangeListener(PagerIndicator indicator) {
                this.indicator = indicator;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Passing the fractional offset lets the indicator draw between two dots while
                // swiping, e.g. halfway from page 1 to page 2 gives currentPage 1 and pageOffset
                // 0.5.
                indicator.currentPage = position;
                indicator.pageOffset = positionOffset;
                indicator.invalidate(); // 强制重新绘制。
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // 更新当前页面。
                indicator.currentPage = position;
                // Once a page settles, the offset is cleared so the indicator sits exactly on the
                // selected dot.
                indicator.pageOffset = 0.0f; // 重置偏移量。
                indicator.invalidate(); // 强制重新绘制。
            }
        }
        public class MarketClickListener implements View.OnClickListener {
            public MarketClickListener(AppMarketListener listener) { }

            @Override
            public void onClick(View view) {
                String appId = (String) view.getTag();
                try {
                    // Opens the store page for the app id from the tag; any exception, such as no
                    // app handling market links, ends in a short toast instead of a crash.
                    Uri uri = Uri.parse("market://details?id=" + appId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        // 实现OnClickListener接口，用于处理浏览器打开链接的点击事件
        public class BrowserClickListener implements View.OnClickListener {
            public BrowserClickListener(AppMarketListener listener) { }

            @Override
            public void onClick(View view) {
                // The link comes from the button tag, either the built link address or the row's
                // download URL; if no activity can open it the exception is only printed.
                String link = (String) view.getTag();
                Uri uri = Uri.parse(link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." parts and symbolic links. A name passes only if it
     * resolves strictly below imageDir. For example, "a.png" passes, "../x.png" resolves to the
     * parent directory and fails, and an empty name resolves to imageDir itself and fails because
     * the trailing separator is missing. An IOException also returns false, so that image is not
     * downloaded.
     */
    private boolean isInImageDir(String name) {
        try {
            String base = new File(imageDir).getCanonicalPath();
            String target = new File(imageDir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDataReceived(
            int retCode, String retMsg, JSONArray list, String url, byte[] resultBytes) {
        // Only retCode 34 is handled; any other code leaves the list and popup as they are.
        switch (retCode) {
            case 34:
                // A repeated response replaces the previous list and counters instead of appending
                // to them.
                pendingDownloads = completedDownloads = 0;
                appList.clear();
                appList.trimToSize();
                if (list != null) {
                    JSONArray row;
                    for (int i = 0; i < list.length(); ++i) {
                        // Column 0 is the app id, 1 the title, 4 the file name, 5 the download
                        // URL, 6 the local image names and 7 the image URLs; columns 6 and 7 are
                        // "##"-separated and matched by index.
                        row = list.optJSONArray(i);
                        String appId = row.optString(0, "");
                        // For example, packageName "" or "abc" keeps every row, while a longer
                        // name keeps only the row with that exact id.
                        if (packageName == null || packageName.length() <= 3
                                || packageName.equals(appId)) {
                            AppInfo app = new AppInfo();
                            app.appId = appId;
                            app.title = row.optString(1,"");
                            app.linkUrl = "https://app.vendor.example/v3/Ufiles/wxlink?appid=" + app.appId
                                            + "&source=YOUR_APP_ID";
                            app.fileName = row.optString(4,"");
                            app.downloadUrl = row.optString(5,"");
                            // "a.png##b.png" becomes two names; an empty column still gives one
                            // empty name.
                            app.imageNames = row.optString(6,"").split("##");
                            String pics = row.optString(7,"");
                            if (pics.trim().length() > 0) {
                                String[] picUrls = pics.split("##");
                                for (int j = 0; j < picUrls.length; ++j) {
                                    // A download starts only when the URL is longer than two
                                    // characters, the name is neither present nor already started,
                                    // and the name resolves inside imageDir.
                                    if (picUrls[j].length() > 2 && !loadedImages.contains(app.imageNames[j])
                                            && isInImageDir(app.imageNames[j])) {
                                        String url_ = picUrls[j];
                                        String filePath = imageDir + app.imageNames[j];
                                        // Counted before the task starts, so the completion check
                                        // below cannot see all downloads as done too early.
                                        pendingDownloads++;
                                        new FileDownloadTask(new AppMarketListener(AppMarket.this))
                                                .executeOnExecutor(
                                                        WordUploadTask.THREAD_POOL, url_, filePath);
                                        // Recorded right away so a later row naming the same image
                                        // does not start a second download.
                                        loadedImages.add(app.imageNames[j]);
                                    }
                                }
                            }
                            appList.add(app);
                        }
                    }
                }
                // With no downloads started, 0 >= 0 holds, so the popup closes and the list shows
                // at once; otherwise both stay untouched here.
                if (completedDownloads >= pendingDownloads) {
                    if (popupWindow != null) { popupWindow.dismiss(); popupWindow = null; }
                    marketAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
