/*
 * Defers an insets request until a view is attached: on attachment it unregisters itself, so it
 * runs only once, then calls requestApplyInsets on the view.
 */
package app.insets;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import app.compat.view.ViewSupport;

public final class InsetsAttachListener
implements View.OnAttachStateChangeListener {
    @Override
    public void onViewDetachedFromWindow(View view) {
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        view.removeOnAttachStateChangeListener(this);
        AtomicInteger atomicInteger = ViewSupport.idCounter;
        view.requestApplyInsets();
    }
}
