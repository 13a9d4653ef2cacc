/*
 * Runs a fixed onCreate order for every screen. The subclass inflates its layout, the toolbar is
 * looked up in it and made the action bar, and one Analytics event is recorded. The many abstract
 * getters let each generated screen describe itself, such as its title, type, background, and
 * whether it has a toolbar, a parent or a share action.
 */
package com.miletia.bigfoot.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toolbar;

/**
 * Base of the app's activities: shows the layout that setContentView() picks, makes its toolbar
 * the action bar and reports the screen to Analytics.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Null when the layout has no R.id.toolbar; setToolbarTitle checks for that.
     */
    protected Toolbar toolbar;
    /**
     * Shared element transitions exist from API 21, the app's minimum.
     */
    protected boolean transitionsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findViewById, which searches only the content view this call sets.
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        // A toolbar in the layout is left as a plain view when the subclass disables it.
        if (toolbar != null && isToolbarEnabled()) {
            setActionBar(toolbar);
        }

        // Sent on every onCreate, so a screen recreated after rotation is reported again.
        Analytics.trackEvent(getActivityTypeForAnalytics(), getActivityTitleForAnalytics(), null);
        Analytics.commit();
    }

    /**
     * Sets the activity title, which the toolbar shows as the action bar, and the toolbar's own
     * title for a toolbar that is not the action bar.
     */
    protected void setToolbarTitle(int titleId) {
        // The toolbar shows this only once setActionBar has made it the action bar.
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether an activity can navigate up to its parent: the manifest names a parent activity
     * for it.
     */
    public static class ParentReachabilityChecker {
        public boolean isReachable(Activity activity, String style) {
            // The style argument plays no part; only the manifest's parent declaration counts.
            return activity.getParentActivityIntent() != null;
        }
    }
}
