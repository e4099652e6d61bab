/*
 * On click, sets the current book's sortMode to 0 and then navigates to the id_gameunit
 * destination. The value is set first, so it is already in place when navigation starts.
 */
package game.dialog;

import android.view.View;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.games.gameHome;

public class HomeContinueClickListener implements View.OnClickListener {
    public final gameHome home;

    public HomeContinueClickListener(gameHome home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        MainApp.currentBook.sortMode = 0;
        home.activity.navController.navigate(R.id.id_gameunit, null, null);
    }
}
