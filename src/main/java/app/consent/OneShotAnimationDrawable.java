/*
 * Plays an AnimationDrawable once and reports its start and end through an AnimationCallback. It
 * detects the end by polling on a Handler until the last frame is current. start() schedules the
 * first check after duration, the checker repeats every 100 ms, and finishAnimation or stop()
 * removes any pending check.
 */
package app.consent;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public class OneShotAnimationDrawable extends AnimationDrawable {

    /**
     * onFinished and stop run only when there is a callback, but the pending check is removed in
     * every case.
     */
    public static void finishAnimation(OneShotAnimationDrawable o) {
        if (o.callback != null) {
            o.callback.onFinished();
            o.stop();
        }
        o.handler.removeCallbacks(o.frameChecker);
    }

    public final AnimationCallback callback;
    public final Handler handler;
    public int duration;

    public OneShotAnimationDrawable(AnimationCallback callback) {
        this.callback = callback;
        setOneShot(true);
        // Handler() binds to the calling thread's Looper, so this must be constructed on a thread
        // that has one.
        handler = new Handler();
        frameChecker =
                new Runnable() {
                    @Override
                    public void run() {
                        // Until the last frame is showing, the check is repeated every 100 ms.
                        if (getFrame(getNumberOfFrames() - 1) != getCurrent()) {
                            duration = 100;
                            handler.postDelayed(frameChecker, 100);
                        } else {
                            finishAnimation(OneShotAnimationDrawable.this);
                        }
                    }
                };
    }

    @Override
    public void start() {
        super.start();
        /*
         * Start polling for the last frame once the configured duration has passed.
         */
        handler.postDelayed(frameChecker, duration);
        if (callback != null)
            callback.onStart();
    }

    @Override
    public void stop() {
        // Stopping also removes the pending frame check.
        super.stop();
        handler.removeCallbacks(frameChecker);
    }

    /**
     * A positive value is used as given. Zero or less sums the frame durations, so three frames of
     * 100 ms give 300. Frames must be added first, or the sum is 0 and checking starts at once.
     */
    public void setDuration(int duration) {
        if (duration > 0)
            this.duration = duration;
        else {
            this.duration = 0;
            for (int i = 0; i < getNumberOfFrames(); i++) {
                this.duration += getDuration(i);
            }
        }
    }

    /*
     * Animation listener interface.
     */
    public interface AnimationCallback {
        void onStart();
        void onFinished();
    }

    public final Runnable frameChecker;
}
