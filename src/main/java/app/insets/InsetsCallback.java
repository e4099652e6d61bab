package app.insets;

import android.view.View;

import app.compat.view.WindowInsetsWrapper;

/**
 * Its return value becomes the insets result of the dispatching listener.
 */
public interface InsetsCallback {
    WindowInsetsWrapper applyWindowInsets(View view, WindowInsetsWrapper insets, InsetsArgs args);
}
