/*
 * Holds two public static fields, pending and count, shared app-wide; the private constructor
 * blocks instances.
 */
package com.miletia.bigfoot.sounds;

/**
 * Navigation between the app's screens, reset by a dashboard when it launches a tile's target.
 */
public final class NavigationState {
    public static boolean pending;
    public static int count;

    private NavigationState() {
    }
}
