/*
 * Plays an animated GIF resource through android.graphics.Movie, scaled to fill the view's width
 * and centered. The resource and the paused flag come from XML attributes or the setters.
 * onMeasure derives the scale and movie size, onLayout turns them into centering offsets, and
 * onDraw picks the frame from elapsed uptime. While the view is not paused and is visible, each
 * draw posts the next frame, so the animation runs until the view is paused or hidden, as tracked
 * by the visibility callbacks.
 */
package com.nordetor.mjxgnyyqsb.utilitis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.nordetor.mjxgnyyqsb.R;

import app.feature.AttrIds;

public class GifView extends View {
    public Movie      movie;

    public float      scale;

    public long       startTime;
    public int        currentTime = 0;
    public int        movieResId;
    public boolean    visible = true;
    /**
     * Volatile, so a change made from another thread is seen by the next draw.
     */
    public volatile boolean paused  = false;
    public int        movieWidth;
    public int        movieHeight;
    public float      offsetX;
    public float      offsetY;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Uses a software layer because Movie drawing is not supported on hardware-accelerated
        // canvases.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        /*
         * Reads the attributes specified in the .xml file
         * so that we can initialize the view with the properties
         */
        final TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.itemAttrIds, defStyle, R.style.Widget_GifView);
        // A result of -1 means no resource was given, so no movie is decoded.
        movieResId = array.getResourceId(0, -1);
        paused = array.getBoolean(1, false);
        array.recycle();

        if (movieResId != -1) {
            movie = decodeMovie(movieResId);
        }
    }

    public Movie getMovie() {
        return movie;
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        // requestLayout makes onMeasure recompute the scale for the new movie's size.
        requestLayout();
    }

    public void setMovieTime(int time) {
        currentTime = time;
        invalidate();
    }

    public void setMovieResource(int movieResId) {
        this.movieResId = movieResId;
        movie = decodeMovie(this.movieResId);
        requestLayout();
    }

    private Movie decodeMovie(int resId) {
        // The stream is closed in the finally block even when decoding throws.
        InputStream in = getResources().openRawResource(resId);
        try {
            return Movie.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Shifts the start time so playback resumes from the paused frame. Example: paused at
            // 400 ms and resumed at uptime 10000 gives startTime 9600, so a draw at 10016 shows
            // time 416.
            startTime = SystemClock.uptimeMillis() - currentTime;
        }
        invalidate();
    }

    @Override public void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // These centering offsets are in view pixels: half the space left around the scaled movie
        // on each axis.
        offsetX = (getWidth() - movieWidth) / 2.0f;
        offsetY = (getHeight() - movieHeight) / 2.0f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth;
        int desiredHeight;
        if (movie != null) {
            int gifWidth = movie.width();
            int gifHeight = movie.height();
            desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Scales the movie to fill the available width
            scale = 1.0f / ((float) gifWidth / desiredWidth);
            movieWidth = desiredWidth;
            desiredHeight = (int) (gifHeight * scale);
            movieHeight = desiredHeight;
        } else {
            desiredWidth = getSuggestedMinimumWidth();
            desiredHeight = getSuggestedMinimumHeight();
        }
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override public void onDraw(final Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                final long now = SystemClock.uptimeMillis();

                // A zero start time marks the first drawn frame, and the clock starts counting
                // from here.
                if (startTime == 0) {
                    startTime = now;
                }

                final int duration = movie.duration();
                // A zero duration would make the modulo below divide by zero, so a one-second loop
                // is used instead.
                final int loopLength = 0 == duration ? 1000 : duration;

                currentTime = (int) ((now - startTime) % loopLength);
                drawMovie(canvas);
                invalidateIfVisible();
            } else {
                drawMovie(canvas);
            }
        }
    }

    @SuppressLint("NewApi")
    public final void invalidateIfVisible() {
        if (visible) {
            postInvalidateOnAnimation();
        }
    }

    public final void drawMovie(Canvas canvas) {

        movie.setTime(currentTime);
        canvas.save();
        canvas.scale(scale, scale);
        // The canvas is scaled, so the pixel offsets are divided by the scale to land in place; an
        // offset of 30 at scale 3 becomes 10 in movie units.
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    @Override public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @SuppressLint("NewApi")
    @Override public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == View.VISIBLE;
        invalidateIfVisible();
    }

    @Override public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        invalidateIfVisible();
    }
}
