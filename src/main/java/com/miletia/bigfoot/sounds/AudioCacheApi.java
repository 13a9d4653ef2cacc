/*
 * Declares the cache operations a bound client can call, keyed by url, plus a listener for status
 * changes.
 */
package com.miletia.bigfoot.sounds;

import android.app.PendingIntent;

/**
 * The audio cache calls that AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap calls this only when a url's status actually changes or the url is new to the
     * map.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    /**
     * The autoplayIntent is meant for when overwrite and autoplay are set.
     */
    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String url);

    boolean deleteCachedFile(String url);

    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    String getCacheDirectory();

    String getFilePath(String uri);

    String getFileName(String uri);

    void setProgress(String url, int progress);

    void setProgressAndState(String url, int progress, CacheItem.Status status);

    void setState(String url, CacheItem.Status status);

    void markFile(String url, boolean marked);
}
