/*
 * A single-method hook that InsetsDispatcher calls with the view, the incoming insets and a
 * padding object.
 */
package app.insets;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.ViewUtils.RelativePadding;

public interface InsetsCallback {
    WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets, RelativePadding args);
}
