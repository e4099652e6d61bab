/*
 * Pairs a flag and a counter with a Scrollable, which must also be a View, because the constructor
 * casts it.
 */
package app.scroll;

import android.view.View;

public final class ScrollStateHolder {
    public final View view;
    public boolean enabled = false;
    public int count = 0;

    public ScrollStateHolder(Scrollable scrollable) {
        this.view = (View) scrollable;
    }
}
