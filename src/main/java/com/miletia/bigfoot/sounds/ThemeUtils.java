/*
 * Builds themes the way the manifest assigns them and reads resource ids out of them.
 * getActivityTheme starts from the application theme and switches to the activity's own theme when
 * the package manager reports one; resolveResourceId then looks up attributes in the result.
 */
package com.miletia.bigfoot.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme the manifest gives the activity className (relative to the package), or the
     * application theme for a class that is not an activity or has no theme of its own.
     */
    public static Resources.Theme getActivityTheme(Context context, String className) {
        int themeId = context.getApplicationInfo().theme;
        try {
            // The name is joined to this class's package, so "MainActivity" becomes
            // com.miletia.bigfoot.sounds.MainActivity; a result of 0 keeps the application theme.
            int activityThemeId = context.getPackageManager().getActivityInfo(
                    new ComponentName(context, ThemeUtils.class.getPackage().getName() + "." + className), 0).getThemeResource();
            if (activityThemeId != 0) {
                themeId = activityThemeId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not an activity
        }
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets this style's values replace any the new theme already holds.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The resource id that attr holds in theme, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references, so resourceId is the id of the final
        // resource.
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
