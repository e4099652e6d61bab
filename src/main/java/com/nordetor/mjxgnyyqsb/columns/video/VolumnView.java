package com.nordetor.mjxgnyyqsb.columns.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.nordetor.mjxgnyyqsb.R;

/**
 * The volume level shown by VolumeToast: a bar filled to the given percentage (0-100).
 */
public class VolumnView extends View {
    public float progress;
    public final Paint paint = new Paint();

    public VolumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(getResources().getColor(R.color.colorMidGray));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(getResources().getColor(R.color.colorAccent));
        canvas.drawRect(0, 0, getWidth() * progress / 100, getHeight(), paint);
    }
}
