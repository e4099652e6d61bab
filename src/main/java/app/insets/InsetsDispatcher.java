package app.insets;

import android.view.View;

import app.compat.view.ApplyInsetsListener;
import app.compat.view.WindowInsetsWrapper;

public final class InsetsDispatcher
implements ApplyInsetsListener {
    public final InsetsCallback callback;
    public final InsetsArgs listener;

    public InsetsDispatcher(InsetsCallback insetsCallback, InsetsArgs insetsArgs) {
        this.callback = insetsCallback;
        this.listener = insetsArgs;
    }

    @Override
    public WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper insets) {
        // Each dispatch hands the callback a new InsetsArgs built from the stored one, never the
        // stored instance itself.
        return this.callback.applyWindowInsets(view, insets, new InsetsArgs(this.listener));
    }
}
