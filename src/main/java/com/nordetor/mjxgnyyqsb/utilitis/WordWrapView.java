/*
 * Lays out children from left to right and starts a new row when the next child would pass the
 * inner width, using spacing between children and between rows read from XML. onMeasure counts
 * rows to size the height, and onLayout repeats the same wrapping to place each child.
 */
package com.nordetor.mjxgnyyqsb.utilitis;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.feature.AttrIds;

public class WordWrapView extends ViewGroup {

    public float verticalSpacing = 20;
    public float horizontalSpacing = 20;

    public WordWrapView(Context context) {
        this(context, null);
    }

    public WordWrapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WordWrapView(Context context, AttributeSet attrs, int flag) {
        super(context, attrs, flag);

        final TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.labelAttrIds);

        // Attribute indices 0 and 1 give the horizontal and vertical gaps in pixels, and 20 is
        // used when either is absent.
        horizontalSpacing = array.getDimension(0, horizontalSpacing);
        verticalSpacing = array.getDimension(1, verticalSpacing);

        array.recycle();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingRight();

        int childs = getChildCount();

        int x = getPaddingLeft();
        // y is a 1-based row number. Example: row 2 with child height 40, gap 20 and top padding
        // 10 places the child from 70 to 110.
        int y = 1;

        for (int i = 0; i < childs; i++) {
            View view = getChildAt(i);
            int childWidth = view.getMeasuredWidth();
            int childHeight = view.getMeasuredHeight();

            if (x + childWidth > width) {
                //超出长度，换行
                x = getPaddingLeft();
                y++;
            }

            view.layout(x, y * childHeight + (y - 1) * (int)verticalSpacing + getPaddingTop() - childHeight,
                    x + childWidth, y * childHeight + (y - 1) * (int)verticalSpacing + getPaddingTop());

            //每加入一个view，保存x
            x = (int) (x + childWidth + horizontalSpacing);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        int rows = 1;

        int childs = getChildCount();


        int x = 0;
        int y;

        int h = 0;

        for (int i = 0; i < childs; i++) {
            View view = getChildAt(i);

            // Each child is measured with an unspecified spec of size 0, so it reports its own
            // natural size regardless of this view's width.
            view.measure(0, 0);

            int childWidth = view.getMeasuredWidth();
            int childHeight = view.getMeasuredHeight();

            //超出可用宽度，换行
            if (x + childWidth > width - getPaddingLeft() - getPaddingRight()) {
                rows++;
                x = 0;
            }
            x = (int) (x + childWidth + horizontalSpacing);

            // The row height comes from the child just measured, so the final height depends on
            // the last child; with no children the height stays 0.
            y = childHeight * rows + (rows - 1) * (int)verticalSpacing;

            h = getPaddingTop() + y + getPaddingBottom();
        }

        setMeasuredDimension(width, h);

    }

}
