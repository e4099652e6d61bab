/*
 * Decides what happens after the end-of-game dialog for a gameLink; both choices play the click
 * sound first. Back navigates to the id_gameunit destination. Next either starts another game or
 * offers a book choice, depending on BookGlobals and on the current book's state.
 */
package game.dialog;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.application.MainApp;
import com.nordetor.mjxgnyyqsb.columns.games.gameLink;

import app.feature.BookSelectDialog;
import book.model.BookGlobals;
import book.model.Bookmark;

public class GameLinkFinishListener implements GameFinishDialog.GameFinishCallback {
    public final gameLink link;

    public GameLinkFinishListener(gameLink link) {
        this.link = link;
    }

    @Override
    public void onFinishChoice(boolean toNext) {
        if (toNext) {
            link.activity.playClickSound();
            // When defaultPage is -100, the level rises and the game restarts only if the current
            // book is loaded or ads are disabled. Otherwise the book selection dialog is shown.
            if (BookGlobals.defaultPage == -100) {
                if (MainApp.currentBook.isLoaded || MainApp.adsDisabled) {
                    BookGlobals.level++;
                    int i = gameLink.placeholderIndex;
                    link.startGame();
                } else {
                    BookSelectDialog selectDialog = new BookSelectDialog(link.activity);
                    selectDialog.show();
                }
                return;
            }
            // For any other page, the entry after the current page is read, so a defaultPage of 3
            // reads entry 4. A null entry leads back to id_gameunit.
            Bookmark bookmark = BookGlobals.volumes.get(BookGlobals.defaultPage + 1);
            if (bookmark == null) {
                link.activity.navController.navigate(R.id.id_gameunit, null, null);
                return;
            }
            if (bookmark.markId > 0) {
                // Both globals are set before startGame runs, and defaultPage moves to the
                // bookmark's markColor.
                BookGlobals.selectedType = String.valueOf(bookmark.markPage);
                BookGlobals.defaultPage = bookmark.markColor;
                int i = gameLink.placeholderIndex;
                link.startGame();
            } else {
                // A markId of zero or less navigates back and also opens the book selection
                // dialog.
                link.activity.navController.navigate(R.id.id_gameunit, null, null);
                BookSelectDialog selectDialog = new BookSelectDialog(link.activity);
                selectDialog.show();
            }
        } else {
            link.activity.playClickSound();
            link.activity.navController.navigate(R.id.id_gameunit, null, null);
        }
    }
}
