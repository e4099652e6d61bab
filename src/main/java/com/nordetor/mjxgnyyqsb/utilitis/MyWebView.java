/*
 * A WebView whose constructors all pass their context through getFixedContext before reaching the
 * platform constructor, and which otherwise behaves as a plain WebView.
 */
package com.nordetor.mjxgnyyqsb.utilitis;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(getFixedContext(context));
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }
    /**
     * This overload needs API 21 or above, which the annotation marks for lint.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(getFixedContext(context), attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * On API 22 (Android 5.1) the WebView gets a fresh configuration context
     * instead of the given one.
     */
    private static Context getFixedContext(Context context) {
        // Only API 22 matches this check; on every other level the caller's context passes through
        // unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
            return context.createConfigurationContext(new Configuration());
        return context;
    }

}
