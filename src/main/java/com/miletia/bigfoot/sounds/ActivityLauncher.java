/*
 * Resolves a tile's class name to a class in this package by reflection and starts it in one of
 * two ways. An Activity subclass is started through an Intent. Any other class is instantiated and
 * its runIntent(Context) is called with the calling activity. Every reflective failure is logged
 * and swallowed, so a bad name does nothing visible.
 */
package com.miletia.bigfoot.sounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the target of a dashboard tile, given by its class name relative to the package.
 */
public final class ActivityLauncher {
    /**
     * The started activity reads its title from this extra key.
     */
    public static final String EXTRA_TITLE = "com.miletia.bigfoot.sounds.extra.TITLE";

    private ActivityLauncher() {
    }

    /**
     * An Activity class is started with the title in EXTRA_TITLE; any other class is created and
     * its runIntent(Context) is called.
     */
    public static void launch(Activity activity, String className, String title) {
        try {
            // The name is relative: "Dashboard_000" becomes
            // "com.miletia.bigfoot.sounds.Dashboard_000".
            Class<?> target = Class.forName(ActivityLauncher.class.getPackage().getName() + "." + className);
            if (Activity.class.isAssignableFrom(target)) {
                Intent intent = new Intent(activity, target);
                intent.putExtra(EXTRA_TITLE, title);
                activity.startActivity(intent);
            } else {
                // Needs an accessible no-argument constructor and a public runIntent(Context).
                // Instantiation errors, a missing method and exceptions thrown inside runIntent
                // are all ReflectiveOperationException, so they end in the log below.
                target.getMethod("runIntent", Context.class).invoke(target.newInstance(), activity);
            }
        } catch (ReflectiveOperationException e) {
            Log.e("ActivityLauncher", "Unable to launch " + className, e);
        }
    }
}
