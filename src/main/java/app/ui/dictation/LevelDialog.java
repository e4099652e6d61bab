/*
 * Shows a dialog for choosing a dictation mode (text or word, each on paper or online) and, for
 * word modes, a set of levels. A button click records the choice in selectedType and
 * selectedLevels and then dismisses the dialog. The dismiss handler acts on that choice: it stores
 * the listener's unit and position on the current book and navigates to the matching screen.
 * Dismissing without a click leaves selectedType at 0, so nothing happens. The listener passed in
 * is cast to DictationUnitListener on dismiss, so it must be of that type.
 */
package app.ui.dictation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.navigation.NavController;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.tingxie.DictationUnitListener;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

public class LevelDialog implements View.OnClickListener {
    public final View dialogView;
    public Dialog dialog;
    public final CheckBox level1Box;
    public final CheckBox level2Box;
    public final CheckBox level3Box;
    public final CheckBox level4Box;
    /**
     * Values 1 to 4 are text paper, text online, word paper and word online, set by onClick; 0
     * means no button was pressed.
     */
    public int selectedType;
    /**
     * Bit mask of levels: level 1 adds 1, level 2 adds 2, level 3 adds 4 and level 4 adds 8, so
     * checking levels 1 and 3 gives 5.
     */
    public int selectedLevels;
    public final DictationTypeListener listener;

    public LevelDialog(Context context, DictationTypeListener ls) {
        listener = ls;
        selectedType = 0;
        selectedLevels = 0;

        dialogView = View.inflate(context, R.layout.dialog_dictationtype, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button btTextPaper = (Button) dialogView.findViewById(R.id.btTextPaper);
        Button btTextOnline = (Button) dialogView.findViewById(R.id.btTextOnline);
        Button btWordPaper = (Button) dialogView.findViewById(R.id.btWordPaper);
        Button btWordOnline = (Button) dialogView.findViewById(R.id.btWordOnline);

        LinearLayout llWord = (LinearLayout) dialogView.findViewById(R.id.llWord);
        LinearLayout llText = (LinearLayout) dialogView.findViewById(R.id.llText);

        level1Box = (CheckBox) dialogView.findViewById(R.id.cbLevel1);
        level2Box = (CheckBox) dialogView.findViewById(R.id.cbLevel2);
        level3Box = (CheckBox) dialogView.findViewById(R.id.cbLevel3);
        level4Box = (CheckBox) dialogView.findViewById(R.id.cbLevel4);

        LinearLayout llLevel1 = (LinearLayout) dialogView.findViewById(R.id.llLevel1);
        LinearLayout llLevel2 = (LinearLayout) dialogView.findViewById(R.id.llLevel2);

        // The rows for levels 1 and 2 are shown only when debugEnabled is set; the rows for levels
        // 3 and 4 are not changed here.
        if (MainApp.debugEnabled) {
            llLevel1.setVisibility(View.VISIBLE);
            llLevel2.setVisibility(View.VISIBLE);
        } else {
            llLevel1.setVisibility(View.GONE);
            llLevel2.setVisibility(View.GONE);
        }

        // The word section appears only when the current book's studyState is positive, and the
        // text section only when its errorCount is positive.
        if (MainApp.currentBook.studyState > 0) {
            llWord.setVisibility(View.VISIBLE);
        } else {
            llWord.setVisibility(View.GONE);
        }

        if (MainApp.currentBook.errorCount > 0) {
            llText.setVisibility(View.VISIBLE);
        } else {
            llText.setVisibility(View.GONE);
        }

        btTextPaper.setOnClickListener(this);
        btTextOnline.setOnClickListener(this);
        btWordPaper.setOnClickListener(this);
        btWordOnline.setOnClickListener(this);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field on the first pass means a later dismiss callback fails the
                // null check and cannot navigate a second time.
                if (LevelDialog.this.dialog != null && LevelDialog.this.dialog.getWindow() != null) {
                    LevelDialog.this.dialog = null;
                    if (selectedType != 0) {
                        // Remember the chosen unit and open the matching dictation screen
                        DictationUnitListener callback = (DictationUnitListener) listener;
                        BookInfo book = MainApp.currentBook;
                        BookInfo.UnitInfo unit = callback.unit;
                        book.selectedUnit = unit;
                        book.selectedIndex = callback.unitPosition;
                        int destination;
                        if (selectedType == 1) {
                            destination = R.id.id_dttextpaper;
                        } else if (selectedType == 2) {
                            destination = R.id.id_dttextonline;
                        } else if (selectedType == 3) {
                            // Only the word modes write the level mask to the unit; the text modes
                            // leave m_wordtype unchanged.
                            unit.m_wordtype = selectedLevels;
                            destination = R.id.id_dtwordpaper;
                        } else if (selectedType == 4) {
                            unit.m_wordtype = selectedLevels;
                            destination = R.id.id_dtwordonline;
                        } else {
                            return;
                        }
                        // The NavController is reached through the listener's parent chain, so
                        // that chain must be fully set up before the dialog is dismissed.
                        NavController controller = callback.parent.dictationUnit.activity.navController;
                        controller.navigate(destination, null, null);
                    }
                }
            }
        });
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btTextPaper) {
            selectedType = 1;
        } else if (v.getId() == R.id.btTextOnline) {
            selectedType = 2;
        } else if (v.getId() == R.id.btWordPaper) {
            selectedType = 3;
            selectedLevels = 0;
            // Outside debug mode the checkboxes are ignored and all four levels are chosen (0x0f =
            // 15). In debug mode, if no box is checked the mask stays 0.
            if (MainApp.debugEnabled) {
                if (level1Box.isChecked()) {
                    selectedLevels |= 1;
                }
                if (level2Box.isChecked()) {
                    selectedLevels |= 2;
                }
                if (level3Box.isChecked()) {
                    selectedLevels |= 4;
                }
                if (level4Box.isChecked()) {
                    selectedLevels |= 8;
                }
            } else {
                selectedLevels = 0x0f;
            }
        } else if (v.getId() == R.id.btWordOnline) {
            selectedType = 4;
            selectedLevels = 0;
            if (MainApp.debugEnabled) {
                if (level1Box.isChecked()) {
                    selectedLevels |= 1;
                }
                if (level2Box.isChecked()) {
                    selectedLevels |= 2;
                }
                if (level3Box.isChecked()) {
                    selectedLevels |= 4;
                }
                if (level4Box.isChecked()) {
                    selectedLevels |= 8;
                }
            } else {
                selectedLevels = 0x0f;
            }
        } else {
            // A click from any other view returns here, so the dialog stays open.
            return;
        }
        // Dismissing the dialog runs the dismiss listener, which does the navigation.
        dialog.dismiss();
    }

    /**
     * This interface declares no methods. The dismiss handler casts the listener to
     * DictationUnitListener, so passing any other implementation throws a ClassCastException.
     */
    public interface DictationTypeListener {
    }
}
