package com.nordetor.mjxgnyyqsb.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the height of all its rows, so it can sit inside a scrolling page.
 */
public class AutoRowHeightGridView extends GridView {

    public AutoRowHeightGridView(Context context) {
        super(context);
    }

    public AutoRowHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRowHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
