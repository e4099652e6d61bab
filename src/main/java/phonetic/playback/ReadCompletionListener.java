/*
 * Completion listener for the reading screen: when playback ends, it restores the play icon,
 * clears the item's done flag and refreshes the list.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import book.model.ChapterItem;
import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticRead;

public class ReadCompletionListener implements MediaPlayer.OnCompletionListener {

    public final PhoneticRead read;
    public final ImageView view;
    public final ChapterItem readItem;

    public ReadCompletionListener(PhoneticRead read, ImageView view, ChapterItem readItem) {
        this.read = read;
        this.view = view;
        this.readItem = readItem;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Skipped after destroy so the adapter of a torn-down screen is not refreshed.
        if (read.destroyed) return;
        view.setImageResource(R.drawable.ic_playdd);
        readItem.done = false;
        // Redraws the rows so the cleared done flag shows up in the list.
        read.adapter.notifyDataSetChanged();
    }
}
