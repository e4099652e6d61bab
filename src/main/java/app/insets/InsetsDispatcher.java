/*
 * Adapts an InsetsCallback to the androidx insets listener: each dispatch passes the view and
 * insets on, along with a new RelativePadding built from the one stored at construction.
 */
package app.insets;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.ViewUtils.RelativePadding;

public final class InsetsDispatcher
implements OnApplyWindowInsetsListener {
    public final InsetsCallback callback;
    public final RelativePadding listener;

    public InsetsDispatcher(InsetsCallback insetsCallback, RelativePadding insetsArgs) {
        this.callback = insetsCallback;
        this.listener = insetsArgs;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // A new RelativePadding is constructed on every call, so each callback invocation gets its
        // own instance rather than the stored field object.
        return this.callback.applyWindowInsets(view, insets, new RelativePadding(this.listener));
    }
}
