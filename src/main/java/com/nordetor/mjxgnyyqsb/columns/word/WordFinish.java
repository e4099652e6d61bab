package com.nordetor.mjxgnyyqsb.columns.word;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.userdata.BookInfo;

import java.util.Locale;

import app.consent.ImagePreviewFragment;

/**
 * The end of a unit's word study: the unit's summary, as the study screens' score updates leave it
 * on the selected unit. Back returns to the word list.
 */
public class WordFinish extends ImagePreviewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = "WordFinish";
        return inflater.inflate(R.layout.fragment_wordfinish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BookInfo.UnitInfo unit = MainApp.currentBook.selectedUnit;
        activity.setTitleText(unit.unitname, "学习小结");
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(unit.fullName);
        TextView tvSummary = rootView.findViewById(R.id.tvSummary);
        tvSummary.setText(String.format(Locale.CHINESE,
                "掌握单词：%d/%d\n读音得分：%d\n拼写得分：%d\n运用得分：%d\n答对比例：%s\n待加强：%d处",
                unit.donecount, unit.wordcount, unit.readscore, unit.writescore, unit.usescore,
                unit.wordrightrate, unit.wordwrongcount));
    }
}
