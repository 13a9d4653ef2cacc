/*
 * Checks the store-link action Googleplay_1607495011_1fb3f8880b in two cases. With no app for the
 * store link, it falls back to the web listing over http. With the market set to AMAZON and a
 * sublink that ends without an app id, it shows a toast and starts nothing. MarketUtils.market is
 * static, so tearDown puts GOOGLE_PLAY back for later tests.
 */
package com.miletia.bigfoot.sounds;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A plain Activity serves as a context whose started activities can be inspected.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        MarketUtils.market = MarketUtils.GOOGLE_PLAY;
    }

    @Test
    public void playLinkFallsBackToTheWebWhenNoStoreAppTakesIt() {
        // With checkActivities on, startActivity throws when nothing resolves, so the store link
        // fails and only the http filter added below can take the fallback.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, http);

        new Googleplay_1607495011_1fb3f8880b().runIntent(activity);

        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.miletia.bigfoot.sounds"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void amazonWithoutAppIdOnlyShowsAToast() {
        MarketUtils.market = MarketUtils.AMAZON;
        // Resources whose sublink string is only the query prefix, with no app id after it; every
        // other string comes from the real resources.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1607495011_1fb3f8880b_sublink ? "details?" : super.getString(id);
            }
        };
        // The altered resources are reachable only through getApplicationContext(), so only code
        // that goes that way reads the short sublink.
        Context context = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };

        new Googleplay_1607495011_1fb3f8880b().runIntent(context);

        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // No activity start was recorded, only the toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
