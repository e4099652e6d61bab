/*
 * Shows the word list of the selected unit for video lessons. onViewCreated checks that a unit is
 * selected, prepares a per-book image directory and requests the unit's words with funcid 117.
 * onDataReceived turns each response row into a Settings2, which WordAdapter binds while loading
 * row images lazily. ItemClickListener records the tapped position, resolves a cached or proxied
 * video path, opens the player and saves a "studied" message to preferences. wordList, imageDir,
 * listView and titleView are set in the earlier calls and read by the later ones.
 */
package com.nordetor.mjxgnyyqsb.columns.wordvideo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.util.ViewUtils;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.Settings2;

public class WordvideoList extends ImagePreviewFragment {

    public ArrayList<Settings2> wordList;
    public LayoutInflater layoutInflater;
    public ListView listView;
    public TextView titleView;

    public String imageDir;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        configured = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        this.layoutInflater = inflater;

        label = "WordVideoList";

        return inflater.inflate(R.layout.fragment_wordvideolist, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        BookInfo.UnitInfo unitInfo = MainApp.currentBook.selectedUnit;

        // Without a selected unit the fragment returns to the unit screen before anything else
        // runs, because the title, the request and the click handler all read selectedUnit.
        if(unitInfo == null) {

            activity.navController.navigate(R.id.id_wordvideounit, null, null);

            return;

        }

        activity.setTitleText("单词精讲", unitInfo.unitname);

        // The directory is built from filesDir, "/book", the current book index and "/img/".
        // getView prefixes it to each row's image name, and isInsideImageDir uses it as the base.
        imageDir = ViewUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/img/");

        File dir = new File(imageDir);
        // If the directory is missing and cannot be created, the fragment stops before binding
        // views and before sending the request, so the list stays empty and titleView stays null.
        if(!dir.exists()&&!dir.mkdirs())return;

        listView = rootView.findViewById(R.id.lvWords);
        titleView = rootView.findViewById(R.id.tvTitle);
        titleView.setText(MainApp.currentBook.selectedUnit.unitname);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                activity.playClickSound();

                activity.navController.navigate(R.id.id_wordvideounit, null, null);
            }
        });

        WordUploadTask task = new WordUploadTask(activity);

        HashMap<String, String> param = ViewUtils.singletonMap("funcid", String.valueOf(117));

        ViewUtils.putIntAndNotify(MainApp.currentBook.selectedUnit._id, param, "unitid", task, param);

        task.requestMode = 1;

        task.requestUrl = "https://app.wordstudy.example/v3/worddata/wordvideolist";

        // Only funcid 117, the id put into this request's parameters, is handled by
        // onDataReceived.
        task.executeOnExecutor(WordUploadTask.THREAD_POOL, new String[0]);

    }

    @Override
    public void onDataReceived(int funcid, String fail, JSONArray data, String ex, byte[] res) {

        if(funcid == 117) {

            if(data != null) {

                // A non-null response replaces the whole list. A null one keeps any earlier list,
                // which is bound again below.
                wordList = new ArrayList<>();

                for (int i = 0; i < data.length(); i++) {

                    JSONArray jsonArray = data.optJSONArray(i);

                    Settings2 model = new Settings2();

                    // Column 0 is read but not kept.
                    jsonArray.optInt(0, 0);
                    String word = jsonArray.optString(1, "");
                    String wordcn = jsonArray.optString(2, "");
                    String extensio = jsonArray.optString(3, "");
                    String img = jsonArray.optString(4, "");
                    String res1 = jsonArray.optString(5, "");
                    String filename = jsonArray.optString(6, "");
                    String url = jsonArray.optString(7, "");

                    // Line breaks and "^" both become <br>, then a single pass merges adjacent
                    // pairs. For example "a^\r\nb" becomes "a<br><br>b" and then "a<br>b".
                    wordcn = wordcn.replace("\r\n", "<br>").replace("^", "<br>").replace("<br><br>", "<br>");

                    // Columns map as follows: word to theme, meaning to language, column 3 to
                    // fontName (the prefix of the meaning), image name to downloadDir, column 5
                    // (the image download source) to proxyHost, video file name to fontSize and
                    // video URL to cacheDir.
                    model.theme = word;
                    model.language = wordcn;
                    model.fontName = extensio;
                    model.downloadDir = img;
                    model.proxyHost = res1;
                    model.fontSize = filename;
                    model.cacheDir = url;

                    wordList.add(model);

                }

            }

            // A null or empty list shows a placeholder in the title instead of binding an adapter.
            if(wordList != null&&wordList.size()>0){

                WordAdapter adapter = new WordAdapter(wordList);

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new ItemClickListener());

            } else {

                titleView.setText("数据整理中...");

            }

        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
     * separator keeps a sibling such as "img2" from matching "img". A name like "../x.png"
     * resolves outside the directory and gives false, as does any IOException.
     */
    private boolean isInsideImageDir(File file) {
        try {
            String base = new File(imageDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public class WordAdapter extends BaseAdapter {

        public final ArrayList<Settings2> items;

        public WordAdapter(ArrayList<Settings2> items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {

            ViewHolder holder;

            // New rows are inflated once and keep their views in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (v == null) {
                v = layoutInflater.inflate(R.layout.item_wordvideolist, parent, false);
                holder = new ViewHolder();
                holder.wordView = v.findViewById(R.id.tvWord);
                holder.meaningView = v.findViewById(R.id.tvWordcn);
                holder.imageView = v.findViewById(R.id.ivWord);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final Settings2 item = items.get(position);

            holder.wordView.setText(item.theme);
            // The meaning is flattened to one line: "|" and <br> become spaces and column 3 is
            // prefixed. For example "n. " with "cat|pet<br>animal" gives "n. cat pet animal",
            // rendered as HTML.
            String wordcn = item.language.replace("|", " ");
            wordcn = item.fontName + wordcn.replace("<br>", " ");
            holder.meaningView.setText(Html.fromHtml(wordcn));
            // The image is cleared and the view is tagged with its item, so a recycled row never
            // shows the previous item's bitmap and late downloads can detect that the row has
            // moved on.
            holder.imageView.setImageDrawable(null);
            holder.imageView.setTag(item);
            if(!TextUtils.isEmpty(item.downloadDir) && !TextUtils.isEmpty(item.proxyHost)){
                final String entName = imageDir + item.downloadDir;
                File imgFile = new File(entName);
                // A name that resolves outside the image directory leaves the row without an
                // image.
                if(!isInsideImageDir(imgFile)) return v;
                // download the image unless a non-empty local copy exists
                boolean needReload = true;
                if(imgFile.exists()&&imgFile.isFile()) {
                    if(imgFile.length()>0){
                        needReload = false;
                    }
                }
                final ImageView imageView = holder.imageView;
                if(needReload){
                    BitmapDownloadTask bitmapDownloadTask = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            if (imageView.getTag() == item) imageView.setImageBitmap(bitmap);
                        }
                    }, true);
                    // Downloads from column 5 into the local image path, and the callback sets the
                    // bitmap on the captured view only while it still shows this row's item.
                    bitmapDownloadTask.executeOnExecutor(WordUploadTask.THREAD_POOL, item.proxyHost, entName);
                } else imageView.setImageBitmap(BitmapFactory.decodeFile(entName));
            }
            return v;
        }

        public class ViewHolder {
            public TextView wordView;
            public TextView meaningView;
            public ImageView imageView;
        }

    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            activity.playClickSound();

            // The tapped position is stored on the selected unit before the player opens.
            MainApp.currentBook.selectedUnit.StudyingIndex = position;

            Settings2 item = wordList.get(position);

            // The local cache path joins cacheDir, the book index, "_" and column 6. For example
            // book 3 with "apple.mp4" gives cacheDir + "3_apple.mp4".
            String videoFileName = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + item.fontSize;

            // no cached video file yet: stream it through the proxy cache
            File file = new File(videoFileName);
            if(!file.exists()||file.length()<=0L){
                String url = item.cacheDir;
                String filename = item.fontSize;
                if(!TextUtils.isEmpty(url)&&!TextUtils.isEmpty(filename)){
                    // The file name is appended as a query parameter, for example "…?id=9" becomes
                    // "…?id=9&filename=apple.mp4", and the proxy URL replaces the local path. If
                    // either value is empty, the missing local path is still passed to the player.
                    url = url + "&filename=" + filename;
                    videoFileName = MainApp.getProxyCache().getProxyUrl(url);
                }
            }

            Intent intent = new Intent(activity, FilmPlayPortrait.class);
            intent.putExtra("title", item.theme);
            intent.putExtra("url", videoFileName);
            startActivity(intent);

            // After the player starts, a message naming the word is saved under "ItemStudied" plus
            // drawerLayoutRef in the "YSMJFiles" preferences. apply writes it asynchronously.
            SharedPreferences.Editor editor = ViewUtils.getPrefsEditor(activity, "YSMJFiles", 0);
            editor.putString(ViewUtils.newBuilder("ItemStudied").append(activity.drawerLayoutRef).toString(), ViewUtils.newBuilder("您学习了单词“").append(item.theme).append("”").toString());
            editor.apply();

        }
    }

}
