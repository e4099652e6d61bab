/*
 * Runs a fragment screen of phonetic symbols. It switches between two panels with two tabs, and it
 * sends content requests when the third tab or a symbol view is clicked. A click stores the chosen
 * symbol id in selectedItemId and sends request 137, and the intro tab sends request 138.
 * onDataReceived later turns either reply into shared data in BookGlobals and navigates to a
 * detail screen. A 137 reply is only usable after a symbol click, because it reads selectedItemId
 * when it builds its first lesson.
 */
package com.nordetor.mjxgnyyqsb.columns.phonetic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

import app.feature.BookSelectDialog;
import app.consent.FileDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;
import book.model.BookGlobals;
import book.model.ChapterItem;
import book.model.Lesson;
import app.util.ViewUtils;

public class PhoneticHome extends ImagePreviewFragment {

    public TextView originalTab;
    public TextView fuyinTab;
    public TextView introTab;

    public LinearLayout originalLayout;
    public LinearLayout fuyinLayout;

    /**
     * Digits taken from the clicked symbol view's tag. Set in onClick and parsed as an int when
     * the 137 reply arrives.
     */
    public String selectedItemId;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		label = "PhoneticHome";
        return inflater.inflate(R.layout.fragment_phonetichome, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);//這個語句不可缺
		activity.setTitleText(null, "国际音标");

		originalTab = rootView.findViewById(R.id.yuanyin_bt);
		fuyinTab = rootView.findViewById(R.id.fuyin_bt);
		introTab = rootView.findViewById(R.id.jieshao_bt);
		fuyinLayout = rootView.findViewById(R.id.fuyin_ll);
		originalLayout = rootView.findViewById(R.id.yuanyin_ll);

		// These 21 rows are looked up only so they can be hidden below. Otherwise they keep the
		// visibility given in the layout file.
		LinearLayout layout1 = rootView.findViewById(R.id.ll1);
		LinearLayout layout2 = rootView.findViewById(R.id.ll2);
		LinearLayout layout3 = rootView.findViewById(R.id.ll3);
		LinearLayout layout4 = rootView.findViewById(R.id.ll4);
		LinearLayout layout5 = rootView.findViewById(R.id.ll5);
		LinearLayout layout6 = rootView.findViewById(R.id.ll6);
		LinearLayout layout7 = rootView.findViewById(R.id.ll7);
		LinearLayout layout8 = rootView.findViewById(R.id.ll8);
		LinearLayout layout9 = rootView.findViewById(R.id.ll9);
		LinearLayout layout10 = rootView.findViewById(R.id.ll10);
		LinearLayout layout11 = rootView.findViewById(R.id.ll11);
		LinearLayout layout12 = rootView.findViewById(R.id.ll12);
		LinearLayout layout13 = rootView.findViewById(R.id.ll13);
		LinearLayout layout14 = rootView.findViewById(R.id.ll14);
		LinearLayout layout15 = rootView.findViewById(R.id.ll15);
		LinearLayout layout16 = rootView.findViewById(R.id.ll16);
		LinearLayout layout17 = rootView.findViewById(R.id.ll17);
		LinearLayout layout18 = rootView.findViewById(R.id.ll18);
		LinearLayout layout19 = rootView.findViewById(R.id.ll19);
		LinearLayout layout20 = rootView.findViewById(R.id.ll20);
		LinearLayout layout21 = rootView.findViewById(R.id.ll21);
		// Same condition the click listener uses to let every symbol through. When it holds, all
		// 21 rows are hidden together.
		if(MainApp.currentBook.isLoaded || MainApp.adsDisabled){
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			layout3.setVisibility(View.GONE);
			layout4.setVisibility(View.GONE);
			layout5.setVisibility(View.GONE);
			layout6.setVisibility(View.GONE);
			layout7.setVisibility(View.GONE);
			layout8.setVisibility(View.GONE);
			layout9.setVisibility(View.GONE);
			layout10.setVisibility(View.GONE);
			layout11.setVisibility(View.GONE);
			layout12.setVisibility(View.GONE);
			layout13.setVisibility(View.GONE);
			layout14.setVisibility(View.GONE);
			layout15.setVisibility(View.GONE);
			layout16.setVisibility(View.GONE);
			layout17.setVisibility(View.GONE);
			layout18.setVisibility(View.GONE);
			layout19.setVisibility(View.GONE);
			layout20.setVisibility(View.GONE);
			layout21.setVisibility(View.GONE);
		}

		// One listener instance serves the tabs and every symbol view, and it dispatches on the
		// view id.
		TabClickListener tabClickListener = new TabClickListener();
		originalTab.setOnClickListener(tabClickListener);
		fuyinTab.setOnClickListener(tabClickListener);
		introTab.setOnClickListener(tabClickListener);

		// 27 symbol views (50435 to 50453 and 50460 to 50467). Each needs a String tag with an
		// underscore followed by digits, because onClick splits the tag and the 137 handler parses
		// the second part.
		rootView.findViewById(R.id.tv_50435).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50436).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50437).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50438).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50439).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50440).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50441).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50442).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50443).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50444).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50445).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50446).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50447).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50448).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50449).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50450).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50451).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50452).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50453).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50460).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50461).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50462).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50463).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50464).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50465).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50466).setOnClickListener(tabClickListener);
		rootView.findViewById(R.id.tv_50467).setOnClickListener(tabClickListener);
	}

	@Override
	public void onDataReceived(int requestTag, String requestDesc,
							   JSONArray responseArray, String accessToken, byte[] bodyBytes) {
		// Tag 138 answers the intro tab's request. Only the first inner array of the reply is
		// read, at indexes 7 (file name) and 8 (proxy base).
		if(requestTag==138) {
			if (responseArray != null && responseArray.length() > 0) {
				JSONArray array = responseArray.optJSONArray(0);
				String audioFilename = array.optString(7, "");
				String proxyUrl = array.optString(8, "");
				// An empty file name ends handling silently, with no navigation.
				if (!TextUtils.isEmpty(audioFilename)) {
					// Joined without a separator, so cacheDir must end with one. For example,
					// cacheDir "/c/", book index 3 and name "a.mp3" give "/c/3_a.mp3".
					String cachedFilePath = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + audioFilename;
					File audioFile = new File(cachedFilePath);
					// Falls back to the proxy when the joined path escapes the cache (for example
					// a name holding "../") or when the file is missing, not a regular file or
					// empty.
					if (!isInsideDir(MainApp.cacheDir, cachedFilePath)
							|| !audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0) {
						// Appends "&filename=", so proxyUrl is expected to carry a query string
						// already.
						BookGlobals.keyword = MainApp.getProxyCache().getProxyUrl(proxyUrl + "&filename=" + audioFilename);
					} else {
						// keyword may therefore hold either a proxy URL or a local path, and the
						// destination screen has to accept both.
						BookGlobals.keyword = cachedFilePath;
					}
					activity.navController.navigate(R.id.id_phoneticyulan, null, null);
				}
			}
		}else if(requestTag==137) {
			// Tag 137 answers a symbol click. The reply becomes one main lesson plus optional unit
			// lessons, stored in BookGlobals.bookmarks.
			if (responseArray != null && responseArray.length() > 0) {
				ArrayList<Lesson> bookmarks = new ArrayList<>();

				JSONArray array = responseArray.optJSONArray(0);
				String title = array.optString(0, "");
				String subtitle = array.optString(1, "");
				String contentEn = array.optString(2, "");
				String contentCn = array.optString(3, "");
				String colorData = array.optString(4, "");
				String audio = array.optString(5, "");
				String video = array.optString(6, "");
				String cover = array.optString(7, "");
				String image = array.optString(8, "");
				String proxyUrl = array.optString(9, "");
				// Indexes 10, 13 to 16 and 20 are not read.
				String extraField = array.optString(11, "");


				String uniit = array.optString(12, "");
				String chaptername = array.optString(17, "");
				String chaptertext = array.optString(18, "");
				String chapterauthor = array.optString(19, "");
				String unitext = array.optString(21, "");
				String unitedai = array.optString(22, "");
				String unitecolor = array.optString(23, "");

				Lesson bookmark = new Lesson();
				// Requires selectedItemId to hold only digits, as set by the last symbol click.
				bookmark.lessonTag = Integer.parseInt(selectedItemId);
				bookmark.lessonTitle = title;
				bookmark.lessonSubtitle = subtitle;
				bookmark.lessonExample = contentEn;
				bookmark.lessonSound = contentCn;
				bookmark.lessonColor = colorData;
				// Index 5 fills both videoFile and lessonUrl.
				bookmark.videoFile = audio;
				bookmark.lessonUrl = audio;
				bookmark.lessonName = video;
				bookmark.lessonBadge = cover;
				bookmark.lessonNote = image;
				bookmark.lessonHint = extraField;
				bookmark.lessonSource = uniit;
				bookmark.lessonExtra = proxyUrl;


				// Two downloads pair a cache name with a source URL: index 3 with the URL at index
				// 4, and index 5 with the URL at index 6. Each is skipped when its path leaves the
				// cache, and neither is awaited before navigating.
				String soundPath = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + contentCn;
				if (isInsideDir(MainApp.cacheDir, soundPath)) {
					downloadAudio(colorData, soundPath);
				}
				String audioPath = MainApp.cacheDir + MainApp.currentBook.curBookIndex + "_" + audio;
				if (isInsideDir(MainApp.cacheDir, audioPath)) {
					downloadAudio(video, audioPath);
				}

				ArrayList<ChapterItem> steps = new ArrayList<>();

				// Both texts must be longer than 3 characters. Chapter lines split on CRLF, while
				// bodies and titles split on "##" and are matched by position. For example,
				// "A##x\r\nB" with "t1##t2" gives kind A with code x and body t1, then kind B with
				// body t2 and no code.
				if(chaptername.length() > 3 && chaptertext.length() > 3){
					String[] cns = chaptername.split("\r\n");
					String[] cts = chaptertext.split("##");
					String[] cas = chapterauthor.split("##");
					for(int i=0; i<cns.length; i++){
						ChapterItem cp = new ChapterItem();

						int sepIndex = cns[i].indexOf("##");
						// A "##" at position 0 is not treated as a separator, so the whole line
						// becomes the kind.
						if(sepIndex > 0){
							cp.kind = cns[i].substring(0, sepIndex);
							cp.code = cns[i].substring(sepIndex+2);
						}else{
							cp.kind = cns[i];
						}

						if(i < cts.length){
							cp.body = cts[i];
						}

						if(i < cas.length){
							cp.title = cas[i];
						}

						steps.add(cp);
					}
				}
				bookmark.steps = steps;
				// The list is still empty here, so the main lesson always gets level 0. Unit
				// lessons added later leave lessonLevel unset.
				bookmark.lessonLevel = bookmarks.size();
				bookmarks.add(bookmark);

				// Pairs unit lines. For example, "a\r\nb\r\nc" gives a lesson titled a with
				// example b, then a lesson titled c with no example. Since i starts at 0, each odd
				// line fills the lesson created just before it and never the main lesson.
				if(unitext.length() > 3 && unitedai.length() > 3){
					String[] cns = unitext.split("\r\n");
					String[] cts = unitedai.split("##");
					String[] cas = unitecolor.split("##");
					// even lines start a new item, the following odd line completes it
					for(int i=0; i<cns.length; i++){
						if(i%2 == 0){
							bookmark = new Lesson();
							bookmark.lessonTitle = cns[i];
							if(i < cts.length){
								bookmark.lessonSound = cts[i];
							}
							if(i < cas.length){
								bookmark.lessonColor = cas[i];
							}
							bookmarks.add(bookmark);
						}else{
							bookmark.lessonExample = cns[i];
							if(i < cts.length){
								bookmark.lessonUrl = cts[i];
							}
							if(i < cas.length){
								bookmark.lessonName = cas[i];
							}
						}
					}
				}
				// The main lesson is always in the list by now, so every non-empty 137 reply
				// navigates.
				if (bookmarks.size() > 0) {
					BookGlobals.bookmarks = bookmarks;
					activity.navController.navigate(R.id.id_phoneticmain, null, null);
				}
			}
		}
	}

	/**
	 * Canonical paths resolve "..", and the added trailing separator stops "/c" from matching
	 * "/c2/x". A target equal to the base returns false, and an IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts a download on WordUploadTask's shared pool, passing the URL and then the target path.
	 * The listener ignores progress and the result, so callers get no completion signal.
	 */
	public final void downloadAudio(String url, String path){
		FileDownloadTask task = new FileDownloadTask(new FileDownloadTask.DownloadListener() {
			@Override
			public void onProgress(Integer... step) {

			}

			@Override
			public void onResult(String result) {

			}
		});
		task.executeOnExecutor( WordUploadTask.THREAD_POOL,url,path);
	}

	public class TabClickListener implements View.OnClickListener {

		@Override
        public void onClick(View v) {
			// Ids that are not tabs fall to the else branch and are treated as symbol views.
			if (v.getId() == R.id.yuanyin_bt
					|| v.getId() == R.id.fuyin_bt
					|| v.getId() == R.id.jieshao_bt) {

				// The selected tab takes colorPrimary and the others take colorPrimaryDark. The
				// intro tab changes neither panels nor colors.
				if(v.getId()==R.id.yuanyin_bt){
					originalLayout.setVisibility(View.VISIBLE);
					fuyinLayout.setVisibility(View.GONE);
					fuyinTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
					introTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
					originalTab.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				}else if(v.getId()==R.id.fuyin_bt){
					fuyinLayout.setVisibility(View.VISIBLE);
					originalLayout.setVisibility(View.GONE);
					originalTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
					introTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
					fuyinTab.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				}else if(v.getId()==R.id.jieshao_bt){
					WordUploadTask loader = new WordUploadTask(activity);
					// Requests a fixed item under tag 138, and its reply is handled in
					// onDataReceived.
					loader.requestOneWord(String.valueOf(138),"58480");
				}
			}else{
				// Splits the tag on underscores; for example "x_12" yields "12". The tag must be a
				// non-null String with at least one underscore.
				String label = ((String)v.getTag());
				String[] array = label.split("_");
				selectedItemId = array[1];

				// These six symbols are always open. The others need a loaded book or disabled
				// ads, and otherwise the book selection dialog is shown and no request is sent.
				if (MainApp.currentBook.isLoaded || MainApp.adsDisabled
						|| v.getId()==R.id.tv_50435 || v.getId()==R.id.tv_50436 || v.getId()==R.id.tv_50437 || v.getId()==R.id.tv_50444 || v.getId()==R.id.tv_50445 || v.getId()==R.id.tv_50446
				) {
					WordUploadTask loader = new WordUploadTask(activity);
					loader.requestOneWord(String.valueOf(137),selectedItemId);

					// Records the clicked symbol's text under a key suffixed with drawerLayoutRef.
					// This is written when the request is sent, before any reply, and the cast
					// requires v to be a TextView.
					SharedPreferences.Editor prefs = ViewUtils.getPrefsEditor(activity, "YSMJFiles", 0);
					prefs.putString("ItemStudied" + activity.drawerLayoutRef, "您学习了音标“" + ((TextView) v).getText().toString() + "”");
					prefs.apply();
				} else {
					BookSelectDialog dlg = new BookSelectDialog(activity);
					dlg.show();
				}
			}
        }
    }
}
