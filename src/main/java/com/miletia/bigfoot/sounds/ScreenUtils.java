/*
 * Static screen helpers that read the current configuration and display metrics from a context's
 * resources.
 */
package com.miletia.bigfoot.sounds;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A phone's smallest screen width is below 600dp; a tablet's is 600dp or more.
     */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * The width in px that a grid's columns share: the display's shorter side, so columns keep
     * their portrait width in landscape.
     */
    public static int getTargetGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080×1920 in portrait and 1920×1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
