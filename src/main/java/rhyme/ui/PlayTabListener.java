/*
 * Switches the rhyme page to its sentence-list tab. lyricTab gets white text on the dark primary
 * colour and sentenceList is shown, while introTab gets the plain colours and introText is removed
 * from the layout. RecordTabListener does the reverse.
 */
package rhyme.ui;

import android.view.View;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.rhyme.rhymeMain;

public class PlayTabListener implements android.view.View.OnClickListener {
    public final rhymeMain activity;

    @Override
    public void onClick(View view)
    {
        activity.lyricTab.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        activity.lyricTab.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        activity.sentenceList.setVisibility(View.VISIBLE);
        activity.introTab.setTextColor(activity.getResources().getColor(R.color.colorLightBlack));
        activity.introTab.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        activity.introText.setVisibility(View.GONE);
    }

    public PlayTabListener(rhymeMain rhymemain)
    {
        activity = rhymemain;
    }
}
