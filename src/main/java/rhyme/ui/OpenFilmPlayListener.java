/*
 * Opens the rhyme page's current video in FilmPlayOnActivity for a result, passing the title, the
 * video path and, once playback has advanced, the current position.
 */
package rhyme.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.nordetor.mjxgnyyqsb.columns.rhyme.rhymeMain;
import com.nordetor.mjxgnyyqsb.columns.video.FilmPlayOnActivity;

public class OpenFilmPlayListener implements android.view.View.OnClickListener {
    public final rhymeMain activity;
    public final String title;

    @Override
    public void onClick(View view)
    {
        Intent intent;
        // recordPending blocks a second launch. It is set just before the activity starts and is
        // not cleared here.
        if (activity.recordPending)
        {
            return;
        }
        if (TextUtils.isEmpty(activity.videoView.videoPath))
        {
            return;
        }
        activity.recordPending = true;
        intent = new Intent(activity.activity, FilmPlayOnActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", activity.videoView.videoPath);
        // The position is added only when above zero, so an unstarted video carries no "time"
        // extra.
        if (activity.videoView.getCurrentPosition() > 0)
        {
            intent.putExtra("time", activity.videoView.getCurrentPosition());
        }
        // Request code 11 identifies this launch when the result returns to rhymeMain.
        activity.startActivityForResult(intent, 11);
    }

    public OpenFilmPlayListener(rhymeMain rhymemain, String s)
    {
        activity = rhymemain;
        title = s;
    }
}
