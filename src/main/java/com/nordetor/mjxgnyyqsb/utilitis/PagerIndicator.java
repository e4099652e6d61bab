/*
 * Draws a row of page dots over its child views, plus one highlighted dot whose position follows
 * currentPage plus a fractional pageOffset, so the highlight can slide between dots during a
 * swipe.
 */
package com.nordetor.mjxgnyyqsb.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nordetor.mjxgnyyqsb.R;

public class PagerIndicator extends LinearLayout {


    public int pageCount=5;
    public int dotSpacing=30;
    public int currentPage=0;
    public float pageOffset=0.0F;
    public Paint paint;

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int viewWidth = getMeasuredWidth();
        // Centers the row. Example: width 300, 5 dots and spacing 30 give offset 75, so the gray
        // dots are centered at 83, 113 and so on up to 203; page 1 with offset 0.5 puts the
        // highlight at 128.
        int offset = (viewWidth - pageCount * dotSpacing)/2;

        for(int i=0;i<pageCount;i++) {
            paint.setColor(getResources().getColor(R.color.colorMidGray));
            canvas.drawCircle(i*dotSpacing+offset+8,6,7,paint);
        }
        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        canvas.drawCircle((currentPage+pageOffset)*dotSpacing+offset+8,6,7,paint);
    }
}
