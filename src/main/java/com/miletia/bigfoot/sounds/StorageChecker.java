/*
 * Static check of external storage state; only the exact MEDIA_MOUNTED state counts, so a
 * read-only mount reports unavailable.
 */
package com.miletia.bigfoot.sounds;

import android.os.Environment;

public final class StorageChecker {
    private StorageChecker() {
    }

    /**
     * True while external storage, where the audio cache keeps its files, is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
