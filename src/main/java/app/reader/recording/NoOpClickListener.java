package app.reader.recording;

import android.view.View;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.huiben.hbMain;

/**
 * Opens the picture book's word list, as the hbMain's 单词 menu does.
 */
public class NoOpClickListener implements View.OnClickListener {
    private final hbMain self;
    public NoOpClickListener(hbMain self){ this.self = self; };
    @Override
    public void onClick(View view) {
        self.activity.navController.navigate(R.id.id_huibenwordlist, null, null);
    }
}
