package com.nordetor.mjxgnyyqsb.columns.tingxie;

import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import app.ui.dictation.LevelDialog;

/**
 * The unit a LevelDialog was opened for, its position in the list and the click listener of the
 * list that opened it. LevelDialog reads them when a mode is chosen.
 */
public class DictationUnitListener implements LevelDialog.DictationTypeListener {
    public final DictationUnit.ExerciseClickListener parent;
    public final BookInfo.UnitInfo unit;
    public final int unitPosition;

    public DictationUnitListener(DictationUnit.ExerciseClickListener parent, BookInfo.UnitInfo unit, int unitPosition) {
        this.parent = parent;
        this.unit = unit;
        this.unitPosition = unitPosition;
    }
}
