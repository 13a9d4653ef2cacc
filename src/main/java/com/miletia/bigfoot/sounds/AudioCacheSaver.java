/*
 * Runs as a foreground IntentService and saves one registered in-memory cache map per request to
 * private storage. The file it writes is the same one AudioCacheLoader reads. Each request ends in
 * one local broadcast carrying FILENAME.
 */
package com.miletia.bigfoot.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCache) to the app's
 * private file of that name, then broadcasts SAVED, or ERROR when there is no such map or the
 * write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 2, so the two services each keep their own notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache file services, which are started as foreground services, on
     * the channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id must match the "audio_cache" channel; the builder itself does not create
        // it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before any intent is handled, because a service started as a foreground service
        // must promptly call startForeground.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Stays ERROR both when no map is registered under the name and when the write throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                // This is the same private file that AudioCacheLoader and AudioCacheUpdater read.
                cache.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader, no MERGE_AND_DELETE extra is passed on.
        Intent broadcast = new Intent("com.miletia.bigfoot.sounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.bigfoot.sounds.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
