/*
 * Groups fourteen states by job: loading, expanding and saving, each with an in-progress, a done
 * and an error state, and a cancelled state for the first two.
 */
package com.miletia.bigfoot.sounds;

/**
 * The state of the playlist manager's latest load, expand or save job. The playlist manager
 * stores it by name in its shared preferences, so renaming a constant makes older stored values
 * unreadable.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
