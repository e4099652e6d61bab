/*
 * ScrollView for use inside another scrolling container: on every intercept check it tells its
 * parent not to intercept touch events, so gestures inside it scroll this view rather than the
 * parent, then applies normal ScrollView interception.
 */
package com.nordetor.mjxgnyyqsb.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ChildScrollView extends ScrollView {
    public ChildScrollView(Context context){
        this(context,null);
    }
    public ChildScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ChildScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 不允许父容器拦截事件，由该组件自己消化掉
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
}
