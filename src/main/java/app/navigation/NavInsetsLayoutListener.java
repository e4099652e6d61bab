/*
 * On every global layout pass, keeps a NavigationView's inset foregrounds in step with where it
 * sits on screen and in its activity. The top foreground is drawn only while the view's on-screen
 * Y is 0, and the holder refreshes only when that flag flips. The bottom foreground depends on the
 * activity's content height and the navigation bar colour.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewTreeObserver;

import com.google.android.material.navigation.NavigationView;

import app.insets.InsetForegroundHolder;

public class NavInsetsLayoutListener
implements ViewTreeObserver.OnGlobalLayoutListener {
    public final NavigationView navigationView;

    public NavInsetsLayoutListener(NavigationView navigationView) {
        this.navigationView = navigationView;
    }

    @Override
    public void onGlobalLayout() {
        // Fills the view's own reusable array; index 1 receives the on-screen Y.
        this.navigationView.getLocationOnScreen(this.navigationView.〇o8oo);
        boolean isAtTop = this.navigationView.〇o8oo[1] == 0;
        InsetForegroundHolder insetForegroundHolder = this.navigationView.LlI丨l丨丨;
        // Refreshing only on a change avoids repeating the refresh on every layout pass.
        if (insetForegroundHolder.atScreenTop != isAtTop) {
            insetForegroundHolder.atScreenTop = isAtTop;
            insetForegroundHolder.refreshTopInset();
        }
        this.navigationView.setDrawTopInsetForeground(isAtTop);
        Context context = this.navigationView.getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            // Bottom foreground only when the view spans the content area and the navigation bar is not fully transparent
            boolean matchesContentHeight = activity.findViewById(android.R.id.content).getHeight() == this.navigationView.getHeight();
            boolean navBarNotTransparent = Color.alpha(activity.getWindow().getNavigationBarColor()) != 0;
            this.navigationView.setDrawBottomInsetForeground(matchesContentHeight && navBarNotTransparent);
        }
    }
}
