/*
 * Runs on the IntentService worker thread, one request at a time. It turns a cache file into a
 * registered in-memory map and reports the outcome through a local broadcast. The action suffix
 * tells receivers which outcome occurred.
 */
package com.miletia.bigfoot.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, registers the AudioCacheMap it holds under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read.
 * Every result carries FILENAME and MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
        String result;
        try {
            // The map is built with the default capacity and no delete listener, and it is
            // registered only when the read succeeds.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName),
                    AudioCacheService.defaultCapacity(), null));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Receivers register for the exact action of the outcome they handle, e.g.
        // "...broadcast.LOADED".
        Intent broadcast = new Intent("com.miletia.bigfoot.sounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.bigfoot.sounds.extra.FILENAME", fileName);
        // An absent flag is passed on as false.
        broadcast.putExtra("com.miletia.bigfoot.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
