/*
 * Drives one step of an AutoSwitchImageView slideshow: when the previous animation ends it picks
 * the next image index, shows that image, fades it in and then schedules the view's switch task,
 * whose animation ends back here. The view's currentIndex and imageResIds are shared state read
 * and changed on every step.
 */
package app.consent;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.nordetor.mjxgnyyqsb.utilitis.AutoSwitchImageView;

import java.util.Random;

/*
 * 图片切换的动画监听器：
 * 当动画结束时，切换ImageView里的内容，并延时静置以实现视觉效果；
 * 适用于 AutoSwitchImageView
 * */
public class ImageSwitchListener implements Animation.AnimationListener{
    public final AutoSwitchImageView imageView;
    public final AutoSwitchImageView.SwitchTask switchTask;

    public ImageSwitchListener (AutoSwitchImageView imageView, AutoSwitchImageView.SwitchTask switchTask) {
        this.imageView = imageView;
        this.switchTask = switchTask;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Random mode may pick the same index again, and nextInt needs imageResIds to be
        // non-empty.
        if(imageView.randomOrder) { //随机顺序
            Random random = new Random();
            imageView.currentIndex = random.nextInt(imageView.imageResIds.length);
        } else {
            // The index returns to 0 after the last image.
            imageView.currentIndex ++;
            // With three images, index 2 becomes 3, which wraps to 0.
            if(imageView.currentIndex >= imageView.imageResIds.length) {
                imageView.currentIndex = 0;
            }
        }
        imageView.setImageResource(imageView.imageResIds[imageView.currentIndex]);

        Animation animation1 = new AlphaAnimation(0, 1);
        animation1.setDuration(830);
        // Keeps the image fully opaque after the 830 ms fade-in instead of reverting.
        animation1.setFillAfter(true);
        imageView.startAnimation(animation1);

        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Holds the new image for 5500 ms before the switch task starts the next cycle.
                imageView.postDelayed(switchTask, 5500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationRepeat(Animation animation) { }
}
