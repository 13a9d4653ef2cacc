/*
 * Holds which store the build targets and helps open store links. openLink tries the store's own
 * link first and falls back to a web link when no app handles it. The store checks compare the
 * market string by equals.
 */
package com.miletia.bigfoot.sounds;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class MarketUtils {
    static final String GOOGLE_PLAY = "Google Play";
    static final String AMAZON = "Amazon";
    static final String SAMSUNG_APPS = "Samsung Apps";
    /**
     * The store this build is for.
     */
    static String market = GOOGLE_PLAY;

    private MarketUtils() {
    }

    public static boolean isAmazonMarket() {
        return AMAZON.equals(market);
    }

    public static boolean isSamsungMarket() {
        return SAMSUNG_APPS.equals(market);
    }

    /**
     * The app id after "id=" in a store link, e.g. "details?id=com.x" gives "com.x"; "" without
     * one.
     */
    public static String getAmazonAppId(String link) {
        // Example: "details?id=com.x&hl=en" gives "com.x".
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        start += 3;
        int end = link.indexOf('&', start);
        return end < 0 ? link.substring(start) : link.substring(start, end);
    }

    /**
     * The Samsung Apps link for the app id in a store link, or null without one.
     */
    public static String getSamsungAppsLink(Context context, String link) {
        // Reuses the id parsing shown above, because the app id sits after "id=" in any store
        // link.
        String appId = getAmazonAppId(link);
        return appId.length() > 0 ? "samsungapps://ProductDetail/" + appId : null;
    }

    /**
     * Views target, or httpLink when no app takes target.
     */
    public static void openLink(Context context, String target, String httpLink) {
        try {
            context.startActivity(viewIntent(context, target));
        } catch (ActivityNotFoundException e) {
            // Only the first attempt is caught; an ActivityNotFoundException for httpLink reaches
            // the caller.
            context.startActivity(viewIntent(context, httpLink));
        }
    }

    private static Intent viewIntent(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
