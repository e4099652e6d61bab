/*
 * Hides the activity's top layout once the animation this listener is attached to ends; only
 * onAnimationEnd is overridden, and the other animation callbacks are left to the base class.
 */
package app.textbook.ui.video.player;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjxgnyyqsb.columns.video.FilmPlayOnActivity;

public class ControlHideAnimListener extends FilmPlayOnActivity.NoOpAnimationListener
{
  public final FilmPlayOnActivity activity;

  public ControlHideAnimListener(FilmPlayOnActivity paramFilmPlayOnActivity)
  {
    super();
    activity = paramFilmPlayOnActivity;
  }

  @Override
  public void onAnimationEnd(Animation paramAnimation)
  {
    activity.topLayout.setVisibility(View.GONE);
  }
}
