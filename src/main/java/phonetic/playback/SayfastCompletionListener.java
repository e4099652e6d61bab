/*
 * Completion listener for the fast-speaking screen that returns the given icon to ic_playdd unless
 * that screen is already destroyed.
 */
package phonetic.playback;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxgnyyqsb.R;
import com.nordetor.mjxgnyyqsb.columns.phonetic.PhoneticSayfast;

public class SayfastCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticSayfast sayfast;
    public final ImageView view;

    public SayfastCompletionListener(PhoneticSayfast sayfast, ImageView view) {
        this.sayfast = sayfast;
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (sayfast.destroyed) return;
        view.setImageResource(R.drawable.ic_playdd);
    }
}
