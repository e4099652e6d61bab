/*
 * Acts on the game-finish dialog's choice. Both paths play the click sound, then either restart
 * the hbGameLink game or navigate to the id_huibenwordlist destination.
 */
package app.reader.recording;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.huiben.hbGameLink;

public class GameFinishChoiceListener implements GameFinishDialog.ResultListener{
    public final hbGameLink game;
    public GameFinishChoiceListener(hbGameLink game){
        this.game = game;
    }
    public void onChoice(boolean again){
        if (again) {
            game.activity.playClickSound();
            game.startNewGame();
        } else {
            game.activity.playClickSound();
            game.activity.navController.navigate(R.id.id_huibenwordlist, null, null);
        }
    }
}
