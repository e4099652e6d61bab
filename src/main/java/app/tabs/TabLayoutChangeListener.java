/*
 * On each layout change, passes the watched child to the tab view's dnyyxgikn3rqo077 method, but
 * only while that child is visible.
 */
package app.tabs;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

public class TabLayoutChangeListener
implements View.OnLayoutChangeListener {
    public final TabLayout.TabView tabView;
    public final View child;

    public TabLayoutChangeListener(TabLayout.TabView tabView, View view) {
        this.tabView = tabView;
        this.child = view;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // 0 is View.VISIBLE, so INVISIBLE and GONE children are skipped.
        if (this.child.getVisibility() == 0) {
            int tabViewValue = TabLayout.TabView.丨L丨il1;
            this.tabView.dnyyxgikn3rqo077(this.child);
        }
    }
}
