/*
 * Draws a row of dots for a horizontal RecyclerView in a strip reserved below each item,
 * highlighting the dot of the page in view. onDrawOver centres the row, draws every dot in the
 * inactive color, then overlays the active one, switching the shared Paint's color per pass.
 */
package com.obtenor.selene.ui.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.obtenor.androidcommons.util.Metrics;
import com.obtenor.selene.R;

/**
 * Horizontal RecyclerView page indicator.
 */
public class CirclePageIndicatorDecoration extends RecyclerView.ItemDecoration {

    private static final float indicatorStrokeWidth = Metrics.dpToPxRounded(4.0F);
    private final int indicatorHeight = Metrics.dpToPxRounded(16.0F);
    private final float indicatorItemLength = Metrics.dpToPxRounded(4.0F);
    private final float indicatorItemPadding = Metrics.dpToPxRounded(8.0F);
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final Paint paint;
    private final int activeColor;
    private final int inactiveColor;

    public CirclePageIndicatorDecoration(Context context) {
        paint = new Paint();
        paint.setStrokeWidth(indicatorStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        activeColor = context.getColor(R.color.recycler_page_indicator_active);
        inactiveColor = context.getColor(R.color.recycler_page_indicator_inactive);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c,
                           @NonNull RecyclerView parent,
                           @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // center horizontally, calculate width and subtract half from center
        float totalLength = indicatorItemLength * parent.getAdapter().getItemCount();
        // Example: 3 items, 4 dp dots and 8 dp gaps give 3*4 + 2*8 = 28 dp, so the row starts 14
        // dp left of centre; with no items the gap count is clamped to 0.
        float paddingBetweenItems = Math.max(0,
                parent.getAdapter().getItemCount() - 1) * indicatorItemPadding;
        float indicatorTotalWidth = totalLength + paddingBetweenItems;

        float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // Vertical centre of the strip that getItemOffsets reserves at the bottom.
        final float indicatorPosY = parent.getHeight() - indicatorHeight / 2F;
        drawInactiveIndicators(c, indicatorStartX, indicatorPosY,
                parent.getAdapter().getItemCount());

        final LinearLayoutManager lm = (LinearLayoutManager) parent.getLayoutManager();
        int activePosition = lm.findFirstVisibleItemPosition();

        // With no visible item, as with an empty adapter, only the inactive dots are drawn.
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }

        final View activeChild = lm.findViewByPosition(activePosition);
        int left = activeChild.getLeft();
        int childWidth = activeChild.getWidth();
        // Progress is how far the first visible page has scrolled off to the left, 0 to 1; eased
        // and rounded, it moves the highlight on from halfway. Left -300 of 400 px gives 0.75,
        // easing to about 0.85, rounding to 1.
        float progress = (-left) * 1f / childWidth;
        final int activeIndicator = activePosition + Math.round(interpolator
                .getInterpolation(progress));

        drawHighlights(c, indicatorStartX, indicatorPosY, activeIndicator);
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY,
                                        int itemCount) {
        paint.setColor(inactiveColor);
        float itemWidth = indicatorItemLength + indicatorItemPadding;

        float start = indicatorStartX;
        for (int i = 0; i < itemCount; i++) {
            // Draw the indicator circle
            c.drawCircle(start, indicatorPosY, indicatorItemLength / 2F, paint);
            // Each centre is one dot length plus one gap right of the previous; the first centre
            // sits at indicatorStartX.
            start += itemWidth;
        }
    }

    private void drawHighlights(Canvas c, float indicatorStartX, float indicatorPosY,
                                int highlightPosition) {
        // Uses the same centre spacing as drawInactiveIndicators, so the highlight lands on dot
        // highlightPosition and, drawn second, covers it.
        paint.setColor(activeColor);

        // Draw the highlight circle
        c.drawCircle(indicatorStartX + highlightPosition * (indicatorItemLength +
                indicatorItemPadding), indicatorPosY, indicatorItemLength / 2F, paint);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                 RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Each item gets indicatorHeight of extra space below it, which is where onDrawOver paints
        // the dots.
        outRect.bottom = indicatorHeight;
    }

}
