/*
 * Holds the mutable state of a single cached url; AudioCacheMap creates, changes and copies these
 * items.
 */
package com.miletia.bigfoot.sounds;

/**
 * One url of an AudioCacheMap: the name of its file in the cache folder and how far its download
 * got. A marked item has its file downloaded.
 */
public class CacheItem {
    public enum Status {
        /**
         * Stored by name in cache files, so renaming a constant makes older files unreadable.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String url;
    /**
     * "" means no file yet; AudioCacheMap then gives "" as the path and deletes nothing.
     */
    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    public boolean marked;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * The item for a url that is not in the cache.
     */
    public static CacheItem empty() {
        // Its url is "", and it is never put in a map.
        return new CacheItem("");
    }

    /**
     * Used by merge so two maps never share one mutable item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(url);
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        item.marked = marked;
        return item;
    }
}
