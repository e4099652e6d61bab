/*
 * Hides the activity's bottom layout once the animation this listener is attached to ends; the
 * other animation callbacks are left to the base class.
 */
package app.textbook.ui.video.player;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjxgnyyqsb.columns.video.FilmPlayOnActivity;

public class VolumeHideAnimListener extends FilmPlayOnActivity.NoOpAnimationListener
{
  public final FilmPlayOnActivity activity;

  public VolumeHideAnimListener(FilmPlayOnActivity paramFilmPlayOnActivity)
  {
    super();
    activity = paramFilmPlayOnActivity;
  }

  @Override
  public void onAnimationEnd(Animation paramAnimation)
  {
    activity.bottomLayout.setVisibility(View.GONE);
  }
}
