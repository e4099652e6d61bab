/*
 * Displays one note of the selected unit in a web view and lets the user step between notes, or
 * between units when the unit holds only one note. showNote reads the note at
 * unitInfo.StudyingIndex, points image sources at cached copies under notesDir and starts
 * downloads for any that are missing, then loads the HTML, records the title in shared preferences
 * and wires the back, previous, next and menu controls. Those controls either change StudyingIndex
 * and call showNote again, or change the current book's selectedIndex and selectedUnit and
 * navigate to the list screen, which rereads that shared state. onViewCreated must set notesDir
 * before showNote runs.
 */
package com.nordetor.mjxgnyyqsb.columns.notes;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;
import com.nordetor.mjxgnyyqsb.utilitis.MyWebView;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feature.BookSelectDialog;
import app.consent.BitmapDownloadTask;
import app.consent.ImagePreviewFragment;
import app.consent.WordUploadTask;

public class notesMain extends ImagePreviewFragment {
    public final BookInfo.UnitInfo
            unitInfo = MainApp.currentBook.selectedUnit;
    public MyWebView webView;
    public TextView titleView;
    /**
     * Ends with a slash, so an image's short name is appended directly to form its local path.
     */
    public String notesDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        label = "NotesMain";
        return inflater.inflate(R.layout.fragment_notesmain, container, false);
    }

    public void showNote() {
        // StudyingIndex must already be set by the list screen, a navigation button or the notes
        // menu.
        HashMap<String, Object> stringObjectHashMap = unitInfo.m_noteslist.get(unitInfo.StudyingIndex);
        String notetitle = (String) stringObjectHashMap.get("NoteTitle");
        String notedata = (String) stringObjectHashMap.get("NoteData");
        activity.setTitleText(unitInfo.unitname, notetitle);
        // With null data, only the activity title changes: the web view, title view and buttons
        // keep their previous state.
        if (notedata == null) {
            return;
        }
        // Point note images at cached local copies; start downloads for missing ones
        if (notedata.contains("<img")) {
            // Splitting on "<img" leaves the text before the first image as fragment 0, which the
            // imgIndex check skips.
            String[] imgfrags = notedata.split("<img");
            int imgIndex = 0;
            for (String onefrag : imgfrags) {
                if (imgIndex <= 0) {
                    imgIndex++;
                    continue;
                }
                // A fragment with no "/>", or one that starts with it, gives endpos ≤ 0 and its
                // image is left as is.
                int endpos = onefrag.indexOf("/>");
                if (endpos <= 0) {
                    imgIndex++;
                    continue;
                }
                onefrag = onefrag.substring(0, endpos);
                // Matches the text between the first pair of double quotes in the tag, taken as
                // the image source. For example, src="img/b.png?v=2" gives imgName "img/b.png?v=2"
                // and imgShortName "b.png" after the path and query are cut off.
                Pattern pattern = Pattern.compile("(?<=\").*?(?=\")");
                Matcher matcher = pattern.matcher(onefrag);
                if (matcher.find()) {
                    String imgName = matcher.group();
                    String imgShortName = imgName.substring(imgName.lastIndexOf('/') + 1);
                    int queryPos = imgShortName.indexOf('?');
                    if (queryPos >= 0) imgShortName = imgShortName.substring(0, queryPos);
                    String newImgPath = notesDir + imgShortName;
                    File noteImgFile = new File(newImgPath);
                    // A path that is missing, is not a regular file or is empty counts as
                    // uncached. The download then writes to newImgPath while this render keeps the
                    // original source, and a later showNote uses the local file.
                    if (!noteImgFile.exists() || !noteImgFile.isFile() || noteImgFile.length() <= 0) {
                        BitmapDownloadTask task = new BitmapDownloadTask(new BitmapDownloadTask.BitmapListener() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                            }
                        }, true);
                        task.executeOnExecutor(WordUploadTask.THREAD_POOL, imgName, newImgPath);
                    } else {
                        // Replaces every occurrence of imgName in the note, not just this tag.
                        notedata = notedata.replace(imgName, "file:///" + newImgPath);
                    }
                }
                imgIndex++;
            }
        }
        titleView.setText(Html.fromHtml(notetitle));
        // The style is injected into every img tag so that images scale down to the web view's
        // width.
        String html = notedata.replace("<img", "<img style=\"max-width:100%;height:auto\"");

        webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
        // Stores a message containing the note title under a key made of "ItemStudied" and
        // drawerLayoutRef.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("YSMJFiles", 0);
        String ran = "ItemStudied" + activity.drawerLayoutRef;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(ran, "\u60a8\u5b66\u4e60\u4e86\u7b14\u8bb0\u201c" + notetitle + "\u201d");
        edit.apply();
        int list_size = unitInfo.m_noteslist.size();
        // With more than one note, the buttons move between notes of this unit; with one note, the
        // else branch moves between units instead.
        if (list_size > 1) {
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back clicks are ignored while a popup is showing.
                    if (popupWindow != null) return;
                    activity.playClickSound();
                    activity.navController.navigate(R.id.id_noteslist, null, null);
                }
            });
            Button preBtn = rootView.findViewById(R.id.btPre);
            // On the first note, the previous button's label changes because its handler below
            // returns to the note list at index 0.
            if (unitInfo.StudyingIndex == 0) {
                preBtn.setText("\u8fd4\u56de\u7b14\u8bb0\u5217\u8868");
            } else {
                preBtn.setText("\u4e0a\u4e00\u7bc7\u7b14\u8bb0");
            }
            preBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    // At index 0 this goes back to the list, otherwise it steps back one note and
                    // re-renders. Each showNote replaces these listeners, so handlers do not pile
                    // up.
                    if (unitInfo.m_noteslist == null || unitInfo.StudyingIndex < 1) {
                        activity.navController.navigate(R.id.id_noteslist, null, null);
                    } else {
                        activity.playClickSound();
                        unitInfo.StudyingIndex--;
                        showNote();
                    }
                }
            });
            Button nextBtn = rootView.findViewById(R.id.btNext);
            // On the last note, the next button's label changes to match the handler, which
            // returns to the list when the index is at size - 1.
            if (unitInfo.StudyingIndex == unitInfo.m_noteslist.size() - 1) {
                nextBtn.setText("\u8fd4\u56de\u7b14\u8bb0\u5217\u8868");
            } else {
                nextBtn.setText("\u4e0b\u4e00\u7bc7\u7b14\u8bb0");
            }
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    if (unitInfo.m_noteslist == null || unitInfo.StudyingIndex >= unitInfo.m_noteslist.size() - 1) {
                        activity.navController.navigate(R.id.id_noteslist, null, null);
                    } else {
                        activity.playClickSound();
                        unitInfo.StudyingIndex++;
                        showNote();
                    }
                }
            });
            View menuIV = rootView.findViewById(R.id.ivMenu);
            menuIV.setOnClickListener(new NoteMenuListener());
        } else {
            //  返回上页
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) return;
                    activity.playClickSound();
                    activity.navController.navigate(R.id.id_notesunit, null, null);
                }
            });
            Button preBtn = rootView.findViewById(R.id.btPre);
            // In single-note mode the labels follow the unit position in the book rather than the
            // note position.
            if (MainApp.currentBook.selectedIndex == 0) {
                preBtn.setText("\u8fd4\u56de\u5355\u5143\u5217\u8868");
            } else {
                preBtn.setText("\u4e0a\u4e00\u5355\u5143\u7b14\u8bb0");
            }
            preBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    BookInfo curBook = MainApp.currentBook;
                    if (curBook.unitCache == null || curBook.selectedIndex < 1) {
                        activity.navController.navigate(R.id.id_notesunit, null, null);
                        return;
                    }
                    BookInfo.UnitInfo preUnitInfo = curBook.unitCache.get(curBook.selectedIndex - 1);
                    // A neighbouring unit with userType ≤ 0 is not entered: BookSelectDialog is
                    // shown and the selection stays unchanged.
                    if (preUnitInfo.userType <= 0) {
                        new BookSelectDialog(activity).show();
                        return;
                    }
                    // selectedIndex and selectedUnit are updated together before navigating, since
                    // the list screen takes selectedUnit when it is created.
                    curBook.selectedIndex--;
                    curBook.selectedUnit = preUnitInfo;
                    activity.navController.navigate(R.id.id_noteslist, null, null);
                }
            });
            Button nextBtn = rootView.findViewById(R.id.btNext);
            if (MainApp.currentBook.selectedIndex == MainApp.currentBook.unitCache.size() - 1) {
                nextBtn.setText("\u8fd4\u56de\u5355\u5143\u5217\u8868");
            } else {
                nextBtn.setText("\u4e0b\u4e00\u5355\u5143\u7b14\u8bb0");
            }
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    BookInfo curBook = MainApp.currentBook;
                    if (curBook.unitCache == null || curBook.selectedIndex >= curBook.unitCache.size() - 1) {
                        activity.navController.navigate(R.id.id_notesunit, null, null);
                        return;
                    }
                    BookInfo.UnitInfo nextUnitInfo = curBook.unitCache.get(curBook.selectedIndex + 1);
                    if (nextUnitInfo.userType <= 0) {
                        new BookSelectDialog(activity).show();
                        return;
                    }
                    curBook.selectedIndex++;
                    curBook.selectedUnit = nextUnitInfo;
                    activity.navController.navigate(R.id.id_noteslist, null, null);
                }
            });
            View menuIV = rootView.findViewById(R.id.ivMenu);
            menuIV.setOnClickListener(new UnitMenuListener());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitleText("\u5b66\u9738\u7b14\u8bb0", unitInfo.unitname);
        webView = rootView.findViewById(R.id.wvText);
        titleView = rootView.findViewById(R.id.tvTitle);
        // Each book gets its own Notes folder under the app files directory, keyed by
        // curBookIndex.
        notesDir = MainApp.filesDir + "/book" + MainApp.currentBook.curBookIndex + "/Notes/";
        File notesFolder = new File(notesDir);
        if (!notesFolder.exists()) {
            boolean succ = notesFolder.mkdirs();
            // If the folder cannot be created, the note is not rendered at all.
            if (!succ) {
                return;
            }
        }
        showNote();
    }

    /**
     * Pops up a menu of every unit in the current book and switches to the picked unit's note
     * list.
     */
    public class UnitMenuListener implements View.OnClickListener {
        public UnitMenuListener() {
        }

        @Override
        public void onClick(View v) {
            if (MainApp.currentBook.unitCache == null) return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int listSize = MainApp.currentBook.unitCache.size();
            for (int i = 0; i < listSize; i++) {
                BookInfo.UnitInfo curUnit = MainApp.currentBook.unitCache.get(i);
                String unitname = curUnit.unitname;
                String unittitle = curUnit.unittitle;
                // The menu shows the unit name alone when it equals the title, and otherwise shows
                // name and title joined by a space, for example "Unit 1" and "Hello" give "Unit 1
                // Hello".
                if (unitname == null || !unitname.equals(unittitle)) {
                    unitname = unitname + " " + unittitle;
                }
                // Item ids are offset by one from the list index (i + 1), and the click handler
                // subtracts it back.
                MenuItem newItem = menu.add(0, i + 1, i, unitname);
                // Units with userType ≤ 0 are listed but disabled, the same rule the previous and
                // next buttons apply.
                if (curUnit.userType <= 0)
                    newItem.setEnabled(false);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int index = item.getItemId() - 1;
                    BookInfo.UnitInfo selectedUnit = MainApp.currentBook.unitCache.get(index);
                    MainApp.currentBook.selectedIndex = index;
                    MainApp.currentBook.selectedUnit = selectedUnit;
                    activity.navController.navigate(R.id.id_noteslist, null, null);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Pops up a menu of the unit's note titles, using the same id offset of one, and re-renders
     * the chosen note in place without navigating.
     */
    public class NoteMenuListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (unitInfo.m_noteslist == null) return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int listSize = unitInfo.m_noteslist.size();
            for (int i = 0; i < listSize; i++) {
                HashMap<String, Object> curNoteSection = unitInfo.m_noteslist.get(i);
                String notetitle = (String) curNoteSection.get("NoteTitle");
                menu.add(0, i + 1, i, notetitle);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int index = item.getItemId() - 1;
                    // Only the index changes; showNote then re-renders the note and relabels the
                    // buttons for the new position.
                    unitInfo.StudyingIndex = index;
                    showNote();
                    return true;
                }
            });
            popup.show();
        }
    }
}
