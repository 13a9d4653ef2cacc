/*
 * Defines what a DashboardAdapter needs from its host: the tile names and the helper that binds
 * them.
 */
package com.miletia.bigfoot.sounds;

import android.content.Context;

/**
 * Gives a DashboardAdapter its tiles' class names and the helper that binds them.
 */
public interface ItemBindingProvider {
    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
