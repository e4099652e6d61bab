/*
 * When audio playback ends, clears the CatalogNode's locked flag and asks the hbMain word list
 * adapter to redraw, so the list shows the node as unlocked again.
 */
package app.reader.recording;

import android.media.MediaPlayer;

import com.nordetor.mjxgnyyqsb.columns.huiben.hbMain;

import book.model.Catalog.CatalogNode;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener{
    public final hbMain.WordListAdapter adapter;
    public final CatalogNode state;

    public PlaybackCompletionListener(hbMain.WordListAdapter adapter, CatalogNode state){
        this.adapter = adapter;
        this.state = state;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        state.locked = false;
        adapter.notifyDataSetChanged();
    }
}
