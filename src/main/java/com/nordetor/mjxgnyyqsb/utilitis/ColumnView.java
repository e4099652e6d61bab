/*
 * Draws a horizontal bar split into four filled rectangles, with widths set by three ratios read
 * from XML attributes. The constructor reads the ratios and lays out the rectangles against a
 * default 100 by 12 size. onMeasure settles the real size and recomputes the same rectangles, and
 * onDraw fills them in fixed colors from left to right. The ratios give the widths of the second,
 * third and fourth columns, and the first column takes whatever width is left.
 */
package com.nordetor.mjxgnyyqsb.utilitis;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.feature.AttrIds;

public class ColumnView extends View {

    public float viewWidth=100;
    public float viewHeight=12;

    /**
     * These are fractions of the full width and default to 0, in which case the first column spans
     * the whole bar.
     */
    public float firstRatio = 0;
    public float secondRatio = 0;
    public float thirdRatio = 0;

    public RectF firstColumn;
    public RectF secondColumn;
    public RectF thirdColumn;
    public RectF fourthColumn;
    public final Paint paint;


    public ColumnView(Context context) {
        this(context, null);
    }

    public ColumnView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColumnView(Context context, AttributeSet attrs, int flag) {
        super(context,attrs,flag);

        // Attribute indices 0, 1 and 2 of this array supply the three ratios, and any missing one
        // stays 0.
        TypedArray sectionsAttributes = context.obtainStyledAttributes(attrs, AttrIds.sectionAttrIds);

        firstRatio = sectionsAttributes.getFloat(0,0F);
        secondRatio = sectionsAttributes.getFloat(1,0F);
        thirdRatio = sectionsAttributes.getFloat(2,0F);

        sectionsAttributes.recycle();

        // Example with width 100 and ratios 0.2, 0.3 and 0.1: the first column spans 0 to 40, the
        // second 40 to 60, the third 60 to 90 and the fourth 90 to 100. So the second column's
        // width is firstRatio, the third's is secondRatio, and so on.
        firstColumn = new RectF(0, 0,viewWidth* (1-firstRatio-secondRatio-thirdRatio), viewHeight);
        secondColumn = new RectF(viewWidth* (1-firstRatio-secondRatio-thirdRatio), 0, viewWidth* (1-firstRatio-secondRatio-thirdRatio+firstRatio), viewHeight);
        thirdColumn = new RectF(viewWidth* (1-firstRatio-secondRatio-thirdRatio+firstRatio), 0, viewWidth* (1-firstRatio-secondRatio-thirdRatio+firstRatio+secondRatio), viewHeight);
        fourthColumn = new RectF(viewWidth* (1-firstRatio-secondRatio-thirdRatio+firstRatio+secondRatio), 0, viewWidth, viewHeight);

       paint = new Paint();
       paint.setAntiAlias(true);
       paint.setDither(true);
       paint.setStyle(Paint.Style.FILL_AND_STROKE);
       paint.setStrokeJoin(Paint.Join.BEVEL);
       paint.setStrokeCap(Paint.Cap.SQUARE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(0xFFAAAAAA);
        canvas.drawRect(firstColumn,paint);
        paint.setColor(0xFFAA66CC);
        canvas.drawRect(secondColumn,paint);
        paint.setColor(0xFF99CC00);
        canvas.drawRect(thirdColumn,paint);
        paint.setColor(0xFF33B5E5);
        canvas.drawRect(fourthColumn,paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        // Wrap content falls back to the same 100 by 12 defaults as the fields, and a fixed layout
        // size in pixels is used as it is.
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = 100;
        } else if( getLayoutParams().width == ViewGroup.LayoutParams.FILL_PARENT ) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = getLayoutParams().width;
        }

        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = 12;
        } else if( getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT ){
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = getLayoutParams().height;
        }

        setMeasuredDimension(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);

        // The rectangles were built against the default size, so they are reset here with the same
        // formulas once the real size is known; onDraw only reads them.
        viewWidth = width;
        viewHeight = height;

        firstColumn.set(0, 0,viewWidth* (1-firstRatio-secondRatio-thirdRatio), viewHeight);
        secondColumn.set(viewWidth* (1-firstRatio-secondRatio-thirdRatio), 0, viewWidth* (1-firstRatio-secondRatio-thirdRatio+firstRatio), viewHeight);
        thirdColumn.set(viewWidth* (1-firstRatio-secondRatio-thirdRatio+firstRatio), 0, viewWidth* (1-firstRatio-secondRatio-thirdRatio+firstRatio+secondRatio), viewHeight);
        fourthColumn.set(viewWidth* (1-firstRatio-secondRatio-thirdRatio+firstRatio+secondRatio), 0, viewWidth, viewHeight);
    }
}
