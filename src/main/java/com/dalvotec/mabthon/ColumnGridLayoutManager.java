/*
 * Grid layout manager that, on tablets, raises the column count so each column stays close to the
 * width the base count would give across the full screen. The base is the count last passed to
 * setSpanCount. onAttachedToWindow, and a one-shot layout listener when the view has no width yet,
 * work out the applied count from that base and set it through super.setSpanCount, so the base
 * itself is never overwritten.
 */
package com.dalvotec.mabthon;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Set only while attached and cleared on detach; when it is empty, computeSpanCount returns
     * the base count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The base count, updated only by the setSpanCount override below and never by the adjusted
     * counts.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(final int defaultSpanCount) {

        int columnCount = defaultSpanCount;

        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return columnCount;
        }

        if (rv.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(rv));
            return columnCount;
        }

        Context context = rv.getContext();
        // Phones keep the base count; only tablets are adjusted.
        if (!ScreenUtils.isTablet(context)) {
            return columnCount;
        }

        int width = rv.getWidth();

        int screenWidth = ScreenUtils.getScreenWidth(context);
        // The column width the base count would give across the whole screen, e.g. 1200 / 2 = 600.
        int targetWidth = screenWidth / columnCount;

        // Try up to 9 column counts from defaultSpanCount upwards and keep the one whose
        // column width comes closest to targetWidth.
        int minDelta = Integer.MAX_VALUE;
        int prevDelta = minDelta;
        int minDeltaColumnCount = defaultSpanCount;
        
        // Example with base 2, width 1000 and targetWidth 600: 2 columns give 500, a delta of 100,
        // which becomes the best; 3 columns give 333, a delta of 267, which is above the previous
        // 100, so the loop stops and 2 is returned. A tie keeps the smaller count.
        for (int x = 0; x < 9; x++) {
            int deltaColumnCount = defaultSpanCount + x;
            int delta = Math.abs((width / deltaColumnCount) - targetWidth);
            if (delta < minDelta) {
                minDelta = delta;
                minDeltaColumnCount = deltaColumnCount;
            } else if (delta > prevDelta) {
                break;
            }
            prevDelta = delta;
        }

        return minDeltaColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        int columnCount = computeSpanCount(spanCount);
        // Set through super, so spanCount stays the given count that the columns are worked out
        // from.
        super.setSpanCount(columnCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on. The listener removes
            // itself so it runs once; if the width is still zero, computeSpanCount registers a new
            // one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The base passed in is the given count, not an adjusted one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
