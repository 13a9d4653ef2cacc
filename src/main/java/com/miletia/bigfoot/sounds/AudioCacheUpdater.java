/*
 * Runs as a foreground IntentService that edits a cache file directly. It picks the registered map
 * for that name when one exists, otherwise the map read from the file, otherwise a new map. After
 * recording the download it writes the map back. Requests with any other action are dropped
 * without a broadcast.
 */
package com.miletia.bigfoot.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded to PATH in the map of AUDIO_CACHE_FILENAME and writes that file, then broadcasts
 * SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Kept distinct from AudioCacheSaver's id 1.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns without any broadcast, so senders of other actions hear nothing back.
        if (!"com.miletia.bigfoot.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.KEY");
        String path = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.PATH");
        // Starts as the ERROR action; setAction switches it to SAVED only after the write
        // succeeds.
        Intent broadcast = new Intent("com.miletia.bigfoot.sounds.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The registered map, else the one in its file, else a new one.
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A map built here is not registered, so the change lives only in the written
                // file.
                cache = file.exists()
                        ? AudioCacheMap.read(file, AudioCacheService.defaultCapacity(), null)
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // Only the file name is kept; the map always places it in its own directory, so PATH's
            // folder is dropped.
            cache.setFileName(key, new File(path).getName());
            // Marked before the status is set, so a status listener that reacts to DOWNLOADED
            // already sees isCached true.
            cache.setMarked(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
            broadcast.setAction("com.miletia.bigfoot.sounds.AudioCacheUpdater.broadcast.SAVED");
            // Copies every request extra, including AUDIO_CACHE_FILENAME and PATH, onto the SAVED
            // broadcast.
            broadcast.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Added for both outcomes, so even an ERROR broadcast names the url.
        broadcast.putExtra("com.miletia.bigfoot.sounds.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
