/*
 * Error listener for the reading screen: it resets the player, drops the playing item, clears the
 * item's done flag and refreshes the list.
 */
package phonetic.playback;

import android.media.MediaPlayer;

import book.model.ChapterItem;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticRead;

public class ReadErrorListener implements MediaPlayer.OnErrorListener {

    public final PhoneticRead read;
    public final ChapterItem readItem;

    public ReadErrorListener(PhoneticRead read, ChapterItem item) {
        this.read = read;
        this.readItem = item;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (read.destroyed) return false;
        mp.reset();
        // Clears the tracked item so the screen no longer treats it as playing.
        read.playingItem = null;
        readItem.done = false;
        read.adapter.notifyDataSetChanged();
        return false;
    }
}
