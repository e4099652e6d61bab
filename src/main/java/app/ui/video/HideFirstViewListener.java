/*
 * When the animation this listener is attached to ends, it hides the portrait player's firstView
 * with GONE, so the view also stops taking up layout space.
 */
package app.ui.video;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjxgnyyqsb.columns.wordvideo.FilmPlayPortrait;

public class HideFirstViewListener extends FilmPlayPortrait.AnimationEndListener {
    public final FilmPlayPortrait portrait;

    public HideFirstViewListener(FilmPlayPortrait outer) {
        portrait = outer;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        portrait.firstView.setVisibility(View.GONE);
    }
}
