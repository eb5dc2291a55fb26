/*
 * Draws a determinate progress ring: a translucent full circle under a white arc whose sweep
 * follows progress over max. Each setter changes one field or paint and calls invalidate. onDraw
 * then works out the bounds and sweep again from the current state on every pass. Only the bounds
 * rectangle is kept between draws, and it is reused.
 */
package com.obtenor.selene.ui.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.View;

/**
 * Determinate progress ring: a full shadow ring with an arc over it that runs clockwise from the
 * top, covering progress / max of the circle.
 */
public class CircularProgressView extends View {

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every onDraw call, so no rectangle is allocated per frame.
     */
    private final RectF bounds = new RectF();

    /**
     * Not clamped when set, so getProgress returns exactly what was set; the value is clamped only
     * when drawn.
     */
    private float progress = 0;
    private int max = 100;
    private boolean shadowEnabled = true;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
        shadowPaint.setStyle(Paint.Style.STROKE);
        // Black at alpha 64 of 255, about a quarter opacity.
        shadowPaint.setColor(Color.argb(64, 0, 0, 0));
        // 2 dp in pixels: on a screen with density 3 that is 6 px.
        setProgressStrokeThickness(2 * getResources().getDisplayMetrics().density);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * The int and long overloads widen to float and share one path.
     */
    public void setProgress(int progress) {
        setProgress((float) progress);
    }

    /**
     * A very large long loses precision when converted to float.
     */
    public void setProgress(long progress) {
        setProgress((float) progress);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public boolean isShadowEnabled() {
        return shadowEnabled;
    }

    public void setShadowEnabled(boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
        invalidate();
    }

    public void setShadowColorResource(@ColorRes int colorRes) {
        // Context.getColor needs API level 23 or later.
        shadowPaint.setColor(getContext().getColor(colorRes));
        invalidate();
    }

    public int getProgressColor() {
        return progressPaint.getColor();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public float getProgressStrokeThickness() {
        return progressPaint.getStrokeWidth();
    }

    /**
     * The shadow ring is drawn with the same thickness.
     */
    public void setProgressStrokeThickness(float thickness) {
        progressPaint.setStrokeWidth(thickness);
        shadowPaint.setStrokeWidth(thickness);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Inset by half the stroke so the ring stays inside the view.
        final float inset = progressPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);

        if (shadowEnabled) {
            canvas.drawOval(bounds, shadowPaint);
        }

        // Clamped to the whole ring; a max of 0 or less draws no arc.
        final float fraction = max > 0 ? Math.max(0, Math.min(1, progress / max)) : 0;
        // -90 degrees is twelve o'clock, so progress 30 with max 100 sweeps 108 degrees clockwise;
        // useCenter false draws only the stroke, not a filled wedge.
        canvas.drawArc(bounds, -90, 360 * fraction, false, progressPaint);
    }
}
