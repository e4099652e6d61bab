/*
 * Switches the rhyme page to its intro tab, mirroring PlayTabListener. introTab gets the highlight
 * colours and introText is shown, while lyricTab gets the plain colours and sentenceList is
 * removed from the layout rather than just hidden.
 */
package rhyme.ui;

import android.view.View;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.rhyme.rhymeMain;

public class RecordTabListener implements android.view.View.OnClickListener {
    public final rhymeMain activity;

    @Override
    public void onClick(View view)
    {
        activity.introTab.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.introTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.introText.setVisibility(View.VISIBLE);
        activity.lyricTab.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.lyricTab.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        activity.sentenceList.setVisibility(View.GONE);
    }

    public RecordTabListener(rhymeMain rhymemain)
    {
        activity = rhymemain;
    }
}
