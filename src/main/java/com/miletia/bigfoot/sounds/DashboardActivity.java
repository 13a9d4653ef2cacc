/*
 * Extends the base screen with a RecyclerView grid. Once AndromoActivity.onCreate has set the
 * layout, it sizes the grid by the subclass's column count and fills it from the subclass's
 * adapter. The remaining getters describe the grid's look and where the dashboard sits.
 */
package com.miletia.bigfoot.sounds;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * An activity that shows a grid of tiles, one per class name its adapter is given.
 */
public abstract class DashboardActivity extends AndromoActivity {
    protected RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because it calls setContentView, which the findViewById below depends
        // on.
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.recycler_view);
        // The layout needs an R.id.recycler_view, or this line throws NullPointerException.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        recyclerView.setAdapter(createAdapter());
    }

    protected abstract DashboardAdapter createAdapter();

    public abstract String[] getParentClassNamesArray();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isRootDashboard();
}
