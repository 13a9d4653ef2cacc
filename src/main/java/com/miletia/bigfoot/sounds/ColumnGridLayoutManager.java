/*
 * Grid layout manager that, on phones, widens the column count until each column's width is
 * closest to a target width, measured from the RecyclerView's real width. It holds the view weakly
 * between attach and detach. If the view has no width yet, a one-shot global layout listener
 * recomputes the span count after layout. Each search starts from the first span count recorded in
 * columns.
 */
package com.miletia.bigfoot.sounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep a detached view alive; it is empty before attach
     * and after detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    protected int columns;

    public ColumnGridLayoutManager(Context pContext, int pColumns) {
        super(pContext, pColumns);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<RecyclerView>(view);

        setSpanCount(computeSpanCount(columns));
    }

    /**
     * Without an attached view, a layout-time width, or a phone screen, it returns pSpans
     * unchanged. Otherwise it tries pSpans to pSpans+8 columns and stops at the first rise in
     * distance from the target width. Example: pSpans 2, target grid 720 px, so target column 360;
     * view 1080 px: 2 columns gives 540 (delta 180), 3 gives 360 (delta 0), 4 gives 270 (delta 90,
     * rising), so it returns 3.
     */
    protected final int computeSpanCount(int pSpans) {

        RecyclerView lRecyclerView = recyclerView.get();
        if(lRecyclerView == null) {
            return pSpans;
        }

        if (lRecyclerView.getWidth() == 0) {
            // Width 0 means the view has not been laid out yet; the listener retries after layout,
            // and until then the set count stands.
            lRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(lRecyclerView));
            return pSpans;
        } else {
            Context lContext = lRecyclerView.getContext();
            int lScreenWidthPx = lRecyclerView.getWidth();

            if (!ScreenUtils.isPhone(lContext)) {
                // keep the set column count
                return pSpans;
            }

            int lColumnWidthPx = ScreenUtils.getTargetGridWidth(lContext) / pSpans;

            // look at up to 9 column counts from the set one and pick the one
            // whose column width is closest to the target column width
            int lColumns = pSpans;
            int lPrevious = Integer.MAX_VALUE;
            int lMinimum = Integer.MAX_VALUE;
            for(int c=0; c< 9;c++) {
                int lNumCols = pSpans + c;

                int lDelta = Math.abs((lScreenWidthPx / lNumCols) - lColumnWidthPx);

                // A tie with the current minimum does not replace it, so the smaller column count
                // wins.
                if (lDelta < lMinimum) {
                    lColumns = lNumCols;
                    lMinimum = lDelta;
                }
                else if(lDelta > lPrevious) {
                    return lColumns;
                }
                lPrevious = lDelta;
            }
            return lColumns;
        }
    }

    @Override
    public void setSpanCount(int pSpanCount) {
        super.setSpanCount(pSpanCount);
        // Only the first count, the constructor's, is recorded: each computeSpanCount call starts
        // its search from it, not from a count it widened before.
        if (columns == 0) {
            columns = pSpanCount;
        }
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Cleared so a SpanCountUpdater firing later finds no view and keeps the recorded count.
        recyclerView = new WeakReference<RecyclerView>(null);

    }

    /**
     * Non-static inner class, so it calls the outer manager's computeSpanCount, which reads the
     * outer weak reference and not this field.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView pRecyclerView) {
            this.recyclerView = pRecyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Casts whatever layout manager the view holds at that moment, which may differ from
            // the one that registered the listener.
            GridLayoutManager lLayout = (GridLayoutManager) recyclerView.getLayoutManager();

            lLayout.setSpanCount(computeSpanCount(columns));
        }
    }
}
