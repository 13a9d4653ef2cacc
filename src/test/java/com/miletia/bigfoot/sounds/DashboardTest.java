/*
 * Robolectric tests of the launcher dashboard. Each test opens the activity through the package's
 * launch intent and idles the main looper. It then checks the toolbar title, the grid tiles, or
 * the intents started by tile clicks and by ActivityLauncher. spanCountFor measures the column
 * count ColumnGridLayoutManager settles on for fixed grid widths, with the screen qualifiers
 * changed between checks.
 */
package com.miletia.bigfoot.sounds;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The launch intent is resolved from the manifest instead of naming the class, so the test
     * also fails if Dashboard_000 stops being the launch target. setup() drives create, start and
     * resume.
     */
    private Dashboard_000 openFromLauncher() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        // Runs work posted to the main looper, so the grid's children exist before the tests count
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    @Test
    public void opensWithOneTitledTilePerClass() {
        Dashboard_000 dashboard = openFromLauncher();

        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), toolbar.getTitle().toString());
        RecyclerView grid = dashboard.findViewById(R.id.recycler_view);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // One tile per entry of the classes array. Titles are read at the same positions, so the
        // titles array must be at least as long as the classes array or the loop throws.
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes).length, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
            // Only the drawable's type is checked, not its colour.
            assertTrue(((ImageView) grid.getChildAt(i).findViewById(R.id.item_image)).getDrawable() instanceof ColorDrawable);
        }
    }

    @Test
    public void tileClickOpensTheStorePage() {
        Dashboard_000 dashboard = openFromLauncher();
        RecyclerView grid = dashboard.findViewById(R.id.recycler_view);

        grid.getChildAt(0).performClick();

        // getNextStartedActivity returns the oldest recorded start; the first tile opens the store
        // listing, not an activity.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.miletia.bigfoot.sounds", started.getDataString());
    }

    @Test
    public void clickOutsideTheTilesLaunchesNothing() {
        Dashboard_000 dashboard = openFromLauncher();
        int past = dashboard.getResources().getStringArray(R.array.activity_000_classes).length;

        // past equals the tile count, one beyond the last valid position, so this call may start
        // nothing either.
        dashboard.onItemClick(null, past, past, null);
        // a holder being rebound has no adapter position
        dashboard.onItemClick(null, RecyclerView.NO_POSITION, RecyclerView.NO_ID, null);

        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void activityTargetIsStartedWithItsTitle() {
        Dashboard_000 dashboard = openFromLauncher();

        // The target is given by simple class name and must resolve to Dashboard_000; the title
        // travels in EXTRA_TITLE.
        ActivityLauncher.launch(dashboard, "Dashboard_000", "Home");

        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), started.getComponent().getClassName());
        assertEquals("Home", started.getStringExtra(ActivityLauncher.EXTRA_TITLE));
    }

    /**
     * Returns the span count a fresh manager, set to 4 columns, settles on for a detached
     * RecyclerView laid out to the given width.
     */
    private int spanCountFor(int gridWidthPx) {
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 4);
        RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
        grid.layout(0, 0, gridWidthPx, 100);
        // attached twice, as after a detach: each search starts again from the set 4 columns
        layout.onAttachedToWindow(grid);
        layout.onAttachedToWindow(grid);
        return layout.getSpanCount();
    }

    @Test
    public void phoneWidensColumnsToItsPortraitWidthAndTabletKeepsTheSetCount() {
        RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
        // portrait columns are 320 / 4 = 80 px wide: a 640 px grid fits 8 of them
        assertEquals(8, spanCountFor(640));
        assertEquals(4, spanCountFor(320));

        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi");
        // On the 800dp-wide qualifiers the set count of 4 stays, even for a 1280 px grid.
        assertEquals(4, spanCountFor(1280));
    }
}
