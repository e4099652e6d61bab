/*
 * Shows a grid of letter words for the current book, built from a word list request, and downloads
 * missing audio files into the book's audio folder before allowing interaction. onViewCreated
 * prepares the image and audio folders, shows a loading popup and sends the request, whose reply
 * arrives in onDataReceived with type 110. That handler turns each JSON row into a Lesson, queues
 * downloads for audio names not yet in fetchedKeys, and installs WordAdapter. Each finished
 * download advances the progress bar, and the popup closes once loadedCount reaches totalCount.
 * While popupWindow is non-null, back and item clicks are ignored, so the field also serves as the
 * loading flag.
 */
package com.nordetor.mjxgnyyqsb.columns.letter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.consent.BitmapDownloadTask;
import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import app.res.styleable.ApiUtil;
import app.util.ViewUtils;
import book.model.BookGlobals;
import book.model.Lesson;

/*
    英语字母
 */
public class LetterWords extends ImagePreviewFragment {
    /**
     * Lessons from the last type 110 reply, in reply order; the same list is handed to
     * BookGlobals.chapters on item click.
     */
    public ArrayList<Lesson> words;
    public WordAdapter adapter;
    public LayoutInflater inflater;
    public AutoRowHeightGridView gridView;
    public TextView titleView;
    /**
     * totalCount counts downloads queued by downloadResources and loadedCount counts onResult
     * calls; both go back to zero at the start of each type 110 reply.
     */
    public int totalCount, loadedCount;
    /**
     * Audio file names already in audioDir plus those queued since, so each name is downloaded at
     * most once even when several rows share it.
     */
    public List<String> fetchedKeys;
    public ProgressBar progressBar;
    /**
     * Both paths end with "/", so file names are appended directly.
     */
    public String imageDir, audioDir;

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for WordAdapter.getView, which inflates each row with it.
        this.inflater = inflater;
        label = "LetterWords";
        return inflater.inflate(R.layout.fragment_letterwords, container, false);
    }

    /**
     * Compares canonical paths, so a name containing ".." or a symlink that leads out of dir fails
     * the prefix test; the trailing separator stops a sibling such as "img2" from matching "img".
     * Example: dir "/f/book1/img" with name "../x.png" resolves to "/f/book1/x.png", which lacks
     * the prefix "/f/book1/img/". An IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public final void downloadResources(String url, String filepath) {
        // Counted before the task starts, so totalCount already includes this download when
        // onDataReceived sets the progress maximum.
        ++totalCount;
        new FileDownloadTask(new FileDownloadTask.DownloadListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResult(String path) {
                // Every onResult call counts as one finished download, whatever path it reports.
                ++loadedCount;
                progressBar.setProgress(loadedCount);
                // The last finished download closes the popup and redraws the grid, but only if
                // the popup is still showing.
                if (loadedCount >= totalCount && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                    adapter.notifyDataSetChanged();
                }
            }
        }).executeOnExecutor(WordUploadTask.THREAD_POOL, url, filepath);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleText(MainApp.currentBook.selectHint, "趣学字母");

        imageDir = ViewUtils.buildString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/img/");
        File file = new File(imageDir);
        // If the image folder is missing and cannot be created, setup stops here: no popup, no
        // request, and gridView and titleView stay unset.
        if (!file.exists() && !file.mkdirs()) return;
        audioDir = ViewUtils.buildString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.curBookIndex, "/audio/");
        // Seeds fetchedKeys with the file names already on disk so those files are not fetched
        // again.
        fetchedKeys = ApiUtil.listFileNames(audioDir);

        gridView = (AutoRowHeightGridView) rootView.findViewById(R.id.gvWords);

        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        titleView.setText(BookGlobals.title);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the loading popup is up.
                if (popupWindow != null) return;
                activity.playClickSound();
                activity.navController.navigate(R.id.id_letterunit, null, null);
            }
        });

        // Neither touchable nor focusable, the popup only shows progress; its non-null state is
        // what blocks navigation.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(false);
        View contentView = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        popupWindow.setContentView(contentView);
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // The reply comes back through onDataReceived, which acts only on type 110, matching the
        // first argument here.
        new WordUploadTask(activity).requestWordList(String.valueOf(110), BookGlobals.selectedId, "0");

        // Stores a message naming BookGlobals.title in the "YSMJFiles" preferences, under a key
        // built from "ItemStudied" and activity.drawerLayoutRef.
        SharedPreferences.Editor prefs = ViewUtils.getPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        prefs.putString(ViewUtils.newBuilder("ItemStudied").append(activity.drawerLayoutRef).toString(), ViewUtils.newBuilder("您学习了字母 ").append(BookGlobals.title).toString());
        prefs.apply();
    }

    @Override
    public void onDataReceived(int type, String result, JSONArray jsonArray, String id, byte[] data) {
        if (type == 110) {
            // Reset first so the progress bar reflects only the downloads queued for this reply.
            totalCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            if (jsonArray != null) {
                words = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // Each row is a positional array; absent string fields become empty and the
                    // lesson tag becomes 0.
                    JSONArray obj = jsonArray.optJSONArray(i);
                    int lesson = obj.optInt(0, 0);
                    String name = obj.optString(1, ""); //word
                    String translation = obj.optString(2, "");
                    String audio1 = obj.optString(3, "");
                    String audio2 = obj.optString(4, "");
                    String audio3 = obj.optString(5, "");
                    String audio4 = obj.optString(6, "");
                    String audio5 = obj.optString(7, "");
                    String text1 = obj.optString(8, "");
                    String text2 = obj.optString(9, "");
                    String img = obj.optString(10, "");
                    String imgUrl = obj.optString(11, "");
                    String extra = obj.optString(12, "");
                    String share = obj.optString(13, "");
                    // "\r\n" and "^" both become <br>, then a single pass collapses doubled
                    // breaks: "a^^b" becomes "a<br><br>b", then "a<br>b".
                    translation = translation.replace("\r\n", "<br>");
                    translation = translation.replace("^", "<br>");
                    translation = translation.replace("<br><br>", "<br>");
                    Lesson word = new Lesson();
                    word.lessonTag = lesson;
                    word.word = name;
                    word.meaning = translation;
                    // Fields 3 and 5 are the download URLs for the audio names in fields 4 and 6,
                    // so only the names are stored on the Lesson.
                    word.phonetic = audio1;
                    word.audioName = audio2;
                    word.exampleAudio = audio4;
                    word.videoFile = text1;
                    word.videoUrl = text2;
                    word.imageFile = img;
                    word.imageUrl = imgUrl;
                    word.lessonExtra = extra;
                    word.lessonUrl = share;
                    // Downloads only when the URL is longer than two characters, the name is not
                    // yet fetched or queued, and it resolves inside audioDir. Adding the name
                    // right after queueing keeps a later row with the same name from queueing it
                    // again.
                    if (audio3.length() > 2 && !fetchedKeys.contains(audio2) && isInsideDir(audioDir, audio2)) { //只下载声音
                        downloadResources(audio3, audioDir + audio2);
                        fetchedKeys.add(audio2);
                    }
                    if (audio5.length() > 2 && !fetchedKeys.contains(audio4) && isInsideDir(audioDir, audio4)) {
                        downloadResources(audio5, audioDir + audio4);
                        fetchedKeys.add(audio4);
                    }
                    // Zero-based position of this word in words.
                    word.lessonLevel = words.size();
                    words.add(word);
                }
            }
            // Set after every download for this reply is queued; with nothing queued the maximum
            // is 0.
            progressBar.setMax(totalCount);
            if (words != null && words.size() > 0) {
                adapter = new WordAdapter(words);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new WordItemClickListener());
            } else titleView.setText("数据整理中...");
            // Covers the case of no queued downloads, or all of them already finished; otherwise
            // the last onResult closes the popup.
            if (loadedCount >= totalCount && popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public class WordAdapter extends BaseAdapter {
        public final ArrayList<Lesson> items;

        public WordAdapter(ArrayList<Lesson> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_letterwords, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.tvTitle);
                viewHolder.translation = (TextView) view.findViewById(R.id.tvcn);
                viewHolder.image = (ImageView) view.findViewById(R.id.ivWordface);
                view.setTag(viewHolder);
            } else viewHolder = (ViewHolder) view.getTag();

            final Lesson word = items.get(i);
            viewHolder.title.setText(word.word);
            // "|" and <br> separators become spaces so the meaning reads as one line; the phonetic
            // is appended and the whole string is parsed as HTML.
            String text = word.meaning.replace("|", " ");
            text = text.replace("<br>", " ");
            text += word.phonetic;
            Spanned span = Html.fromHtml(text);
            viewHolder.translation.setText(span);

            // Without an image name or URL, or with a name outside imageDir, the image view is
            // left empty.
            viewHolder.image.setImageDrawable(null);
            // Rows are recycled, so the tag records which file this row currently wants; clearing
            // it stops an older download from painting over a reused row.
            viewHolder.image.setTag(null);
            if (TextUtils.isEmpty(word.imageFile) || TextUtils.isEmpty(word.imageUrl)) return view;
            if (!isInsideDir(imageDir, word.imageFile)) return view;
            final String filepath = imageDir + word.imageFile;
            viewHolder.image.setTag(filepath);
            File file = new File(filepath);
            // An existing non-empty file is decoded right away; otherwise the image is fetched
            // from imageUrl into filepath on the shared pool.
            if (file.exists() && file.isFile() && file.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                viewHolder.image.setImageBitmap(bitmap);
            } else {
                final ImageView imageView = viewHolder.image;
                new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // Applied only if the view still wants this file, that is, it has not been
                        // rebound to another word in the meantime.
                        if (filepath.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(WordUploadTask.THREAD_POOL,
                        word.imageUrl, filepath);
            }
            return view;
        }

        public class ViewHolder {
            public TextView title;
            public TextView translation;
            public ImageView image;
        }
    }

    public class WordItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // While loading, clicks are ignored; otherwise the whole list and the tapped position
            // are passed through BookGlobals to the next screen.
            if (popupWindow != null) return;
            activity.playClickSound();
            BookGlobals.chapters = words;
            BookGlobals.selectedIndex = position;
            activity.navController.navigate(R.id.id_lettermain, null, null);
        }
    }
}
