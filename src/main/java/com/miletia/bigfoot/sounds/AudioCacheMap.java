/*
 * Keeps the cache's items in a LinkedHashMap in access order, so every get or put moves a url to
 * the end and the head is always the least recently used. Public methods synchronize on the map
 * instance. merge also locks the other map, and callers should not merge two maps into each other
 * from two threads at once. The listeners are volatile and read into a local once per call, so a
 * listener swapped on another thread is either used whole or not at all. write and read use the
 * same five JSON fields.
 */
package com.miletia.bigfoot.sounds;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files by url, least recently used first. Past its capacity the least recently
 * used item is dropped and its file deleted. The map is kept in a JSON file, the one format of
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, any item added is dropped at once, so this map stays empty whatever is set
     * on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String url, String filePath, boolean deleted);
    }

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true argument selects access order rather than insertion order; removeEldestEntry
        // runs after each put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: a third url added drops the head item and its file.
                if (size() <= capacity) {
                    return false;
                }
                // A new item's fileName is "", so dropping an item that never got a file deletes
                // nothing.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        String filePath = filePathOf(item);
        // The listener hears only of files that existed; deleted reports whether removal worked.
        if (filePath.length() > 0 && new File(filePath).exists()) {
            boolean deleted = new File(filePath).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(item.url, filePath, deleted);
            }
        }
    }

    /**
     * Adding may evict another item through removeEldestEntry.
     */
    private CacheItem getOrAdd(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = items.get(url);
        // Computed before getOrAdd, which creates new items as READY. So a new url set to READY
        // still counts as changed.
        boolean changed = item == null || item.status != status;
        getOrAdd(url).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        getOrAdd(url).progress = progress;
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized void setMarked(String url, boolean marked) {
        getOrAdd(url).marked = marked;
    }

    public synchronized void setFileName(String url, String fileName) {
        getOrAdd(url).fileName = fileName;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A missing url gives a fresh empty item and not null, so callers can read its fields
        // directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * True for a url whose file was downloaded.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // An item can exist, queued or downloading, without being cached.
        return item != null && item.marked;
    }

    public synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    /**
     * The url's file in getDirectory(), or "" when it has no file name.
     */
    public synchronized String getFilePath(String url) {
        return filePathOf(getItem(url));
    }

    private String filePathOf(CacheItem item) {
        // The file's folder is always getDirectory(); only the name is stored per item.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * The folder of the cached files, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                AudioCacheMap.class.getPackage().getName() + "/audio").getPath();
    }

    /**
     * A file name for url in getDirectory(), from the url's last path segment, that no other item
     * has: "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
     */
    public synchronized String generateFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name like ".mp3" whole as the base, with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        // Example: when "a.mp3" and "a-1.mp3" belong to other urls, the loop tries "a-1.mp3", then
        // returns "a-2.mp3". The url's own item never blocks its name.
        for (int n = 1; isFileNameTaken(fileName, url); n++) {
            fileName = base + "-" + n + extension;
        }
        return fileName;
    }

    private boolean isFileNameTaken(String fileName, String url) {
        for (CacheItem item : items.values()) {
            if (!item.url.equals(url) && item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the items of other into this map; where both have a url, other's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                // Copies keep the two maps from sharing mutable items. Each put can evict this
                // map's least recently used item and delete its file.
                items.put(item.url, item.copy());
            }
        }
    }

    public synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("url", item.url)
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("marked", item.marked));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that write() wrote. A missing file throws FileNotFoundException, a file in
     * another format IOException.
     */
    public static AudioCacheMap read(File file, int capacity, DeleteListener deleteListener) throws IOException {
        // A missing file has length 0. The FileInputStream below then throws
        // FileNotFoundException, which read passes on.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int count;
            // Loops because a single read may return fewer bytes than asked; it stops when the
            // array is full or the stream ends.
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
        }
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("url"));
                item.fileName = object.getString("fileName");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.marked = object.getBoolean("marked");
                // Puts go through removeEldestEntry, so a file with more items than capacity drops
                // its oldest ones and deletes their files.
                map.items.put(item.url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A bad Status name raises IllegalArgumentException from valueOf, which is reported
            // here as a format error too.
            throw new IOException("Not an audio cache file: " + file, e);
        }
        return map;
    }
}
