/*
 * On click, sets the current book's sortMode to 1 and then navigates to the id_gameunit
 * destination. It differs from HomeContinueClickListener only in writing 1 instead of 0.
 */
package game.dialog;

import android.view.View;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.games.gameHome;

public class HomeRestartClickListener implements View.OnClickListener {
    public final gameHome home;

    public HomeRestartClickListener(gameHome home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        MainApp.currentBook.sortMode = 1;
        home.activity.navController.navigate(R.id.id_gameunit, null, null);
    }
}
