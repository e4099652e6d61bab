package app.reader.recording;

import android.view.View;

import com.nordetor.mjxgnyyqsb.columns.huiben.hbMain;

/**
 * Consumes clicks without acting; the hbMain argument is ignored.
 */
public class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener(hbMain self){};
    @Override
    public void onClick(View view) {
    }
}
