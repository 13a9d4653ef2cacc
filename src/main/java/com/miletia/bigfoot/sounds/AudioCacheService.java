/*
 * Keeps an audio cache map current, starts download, load and save work in separate helper
 * services, and turns their local broadcasts into cache state changes and broadcasts of its own.
 * Requests arrive as start-command actions or as direct AudioCacheApi calls through the binder,
 * and results come back to one of four inner receivers registered in onCreate. Cache maps are
 * shared through a static name-to-map registry: the saver intent carries only a file name, and the
 * map is registered under that name just before. Download bookkeeping in pendingUrls and
 * activeDownloads decides when the foreground notification ends and a pending save is issued.
 * savingFileName and loadingFileName make a repeated save or load of the name already in flight
 * return without starting anything.
 */
package com.miletia.bigfoot.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands out a binder wrapping this instance, so bound clients call the same public methods
 * that the start-command actions reach through intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Prefix for the SharedPreferences key that marks a cache file name as not found; the full key
     * is this prefix followed by the file name.
     */
    private static final String AUDIO_NOT_FOUND_MARK_PREFIX = "notfound_";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so maps outlive any one service instance and every instance in the process sees the
     * same entries. Null until the first registerCache, which getCache handles by returning null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * lastChangeTime is set on every status change and after loads. lastPersistTime is set only
     * when the saver reports SAVED, to savingStartTime, when that save started. Both start at 0,
     * so nothing counts as unsaved before the first change.
     */
    private long lastChangeTime;
    private long lastPersistTime;
    private long savingStartTime;
    /**
     * Name of the cache file the current map belongs to. It is the fallback key for SAVE_CACHE and
     * LOAD_CACHE, and it is stamped on each download intent so results can be matched back to the
     * file that started them.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight, or empty. A save request for this same name returns early, and
     * every saver result for it clears the field.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. A LOADED result is accepted only for this name or
     * currentFileName, and CANCELLED, FILE_NOT_FOUND and ERROR results are accepted only for this
     * name.
     */
    private String loadingFileName;
    /**
     * A name whose load waits for the running save to end. Each saver result for savingFileName
     * (SAVED, CANCELLED, ERROR) starts loading it and clears it.
     */
    private String queuedFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each download handed to FileDownloader and lowered by its final result. When
     * it drops to zero, or below, it is clamped to 0, a changed map is saved and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * Urls whose download is still in flight. Created lazily and set back to null once emptied, so
     * null means no pending downloads.
     */
    private Set<String> pendingUrls;

    /**
     * Attached to every map this service creates or adopts, so deletions done by the map itself
     * also reach clients as DELETED or ERROR broadcasts. On failure the message is built from a
     * string resource with the file path filled in.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorFor(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Created before onCreate runs; onCreate replaces it only when it is null or the EMPTY
     * sentinel, and then attaches the status listener.
     */
    AudioCacheMap audioCache = new AudioCacheMap(defaultCapacity(), deleteListener);
    /**
     * When set, it receives each status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    private AudioCacheApi.StatusListener statusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(String url, CacheItem.Status status) {
                    // Stamping the time here is what makes hasUnsavedChanges true until a save
                    // started after this moment reports SAVED.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.miletia.bigfoot.sounds.extra.STATUS", status.name());
                    intent.putExtra("com.miletia.bigfoot.sounds.extra.FILE", url);
                    // Needs onCreate to have run, since broadcastManager is assigned there.
                    broadcastManager.sendBroadcast(intent);
                    if (externalStatusListener != null) {
                        externalStatusListener.onStatusChanged(url, status);
                    }
                }
            };
    LocalBroadcastManager broadcastManager;

    /**
     * Single source for the capacity passed to every AudioCacheMap created in this class.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * startForeground with the same notification id replaces the shown notification, so concurrent
     * downloads share one notification while activeDownloads counts each of them.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored. A null cache removes the name's entry, and otherwise the
     * map replaces whatever was registered under that name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheMaps.put(fileName, cache);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * A null name yields an empty key, but markNotFound rejects null and empty names before
     * calling this.
     */
    private static String notFoundMark(String fileName) {
        return (fileName != null ? AUDIO_NOT_FOUND_MARK_PREFIX + fileName : "");
    }

    /**
     * Writes true under the prefixed key in the "AudioCacheService" preferences. apply() writes to
     * disk asynchronously, so the call returns before the value is stored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean(notFoundMark(fileName), true);
                editor.apply();
            }
        }
    }

    /**
     * Registering the map before starting the saver matters, because the intent carries only the
     * file name. savingStartTime is taken before the saver starts, so any change made while it
     * runs is later than the time SAVED copies into lastPersistTime and still counts as unsaved. A
     * null map or an empty name does nothing.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0 || cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null);
    }

    /**
     * Called when the last active download ends and on destroy. It saves under currentFileName, so
     * nothing happens while that name is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            persistCacheNow();
        }
    }

    /**
     * Sent when startDownload finds the url cached and its file present, instead of downloading
     * again.
     */
    private void broadcastAlreadyCached(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", url);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 and a save started at 900 that reports SAVED gives lastPersistTime
     * 900, which is below 1000, so the map is still unsaved. A save started at 1100 gives 1100,
     * which is above 1000, so the map counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastPersistTime);
    }

    /**
     * Built once and reused. Later calls set content text and progress on this same builder, so
     * values set by PROGRESS broadcasts remain on it. The channel id matches the channel created
     * in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set holds each url once, so re-adding a pending url changes nothing.
     */
    private void addPendingDownload(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the status listener, every broadcast and the receiver registrations
        // below use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel uses low importance, stays
        // hidden on the lock screen and has no badge, lights or vibration, so download progress
        // stays unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map created by the field initializer unless it is missing or the EMPTY
        // sentinel, then attaches the status listener so status changes are broadcast.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        audioCache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and sets the field back to null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.bigfoot.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miletia.bigfoot.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miletia.bigfoot.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miletia.bigfoot.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miletia.bigfoot.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.bigfoot.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miletia.bigfoot.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miletia.bigfoot.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with the saver receiver registration, so no stale name from before
            // can block a save of that name.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.bigfoot.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miletia.bigfoot.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miletia.bigfoot.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miletia.bigfoot.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset for the same reason as savingFileName, so an earlier name does not block a
            // load.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.bigfoot.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miletia.bigfoot.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miletia.bigfoot.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so that save's result does not reach this
     * instance. The map stays in the static registry after destroy, and its listeners are detached
     * so later changes to it do not call into a destroyed service.
     */
    @Override
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves under currentFileName only if a change came after the start of the last completed
        // save.
        saveIfChanged();
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no
     * FILENAME extra is given; if both are empty, startSaving or startLoading returns without
     * doing anything. START_NOT_STICKY keeps the system from recreating the service with a null
     * intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.miletia.bigfoot.sounds.AudioCache.action.START")) {

        } else if (action.equals("com.miletia.bigfoot.sounds.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always starts a save. With
            // true, the save is skipped when no change came after the start of the last completed
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // Saves the current map under key, even when key differs from currentFileName.
                saveCache(key);
            }
        } else if (action.equals("com.miletia.bigfoot.sounds.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }
            // Loads the named file; an empty key returns at once inside startLoading.
            startLoading(key);
        } else if (action.equals("com.miletia.bigfoot.sounds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.miletia.bigfoot.sounds.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT extra is passed on unchanged and may be null.
            String fromUri = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.bigfoot.sounds.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.miletia.bigfoot.sounds.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * After onDestroy the map is null and startSaving returns without doing anything.
     */
    final void saveCache(String filename) {
        startSaving(filename, audioCache);
    }

    /**
     * This setter and the ones below delegate to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setProgress(String url, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(url, progress);
        }
    }

    public final void setProgressAndState(String url, int progress, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setProgressAndStatus(url, progress, status);
        }
    }

    public final void setState(String url, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(url, status);
        }
    }

    public final void markFile(String url, boolean marked) {
        if (audioCache != null) {
            audioCache.setMarked(url, marked);
        }
    }

    /**
     * Sent both for downloads into the current map and for downloads the updater recorded in
     * another cache file.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", url);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", url);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName the current cache. An unknown name gets a fresh empty map, which is
     * registered before loading starts so getCache(fileName) already finds it. A known map gets
     * this instance's listeners, since it may still hold another instance's. mergePrevious
     * controls whether the entries of the previous map are merged in.
     */
    final void switchCurrentFile(String fileName, boolean mergePrevious) {
        // Lookup goes through the static registry, so a map loaded or registered elsewhere under
        // this name is reused rather than replaced.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            audioCache = new AudioCacheMap(defaultCapacity(), deleteListener);
            audioCache.statusListener = statusListener;
            registerCache(fileName, audioCache);
            // The load runs asynchronously. The empty map stays current until LOADED arrives for
            // this name, and the receiver then calls back here with mergePrevious true, so the map
            // registered under the name at that point becomes current and absorbs this one if they
            // differ.
            startLoading(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Comparing identity prevents merging a map into itself when the name is already
            // current.
            if (mergePrevious && audioCache != null && cache != audioCache) {
                cache.merge(audioCache);
            }
            audioCache = cache;
        }
        // Set even when loading has only just started, so a LOADED result for this name passes the
        // receiver's currentFileName check.
        currentFileName = fileName;
    }

    /**
     * A url already pending returns true without new work. If overwrite is false and the url is
     * cached with its file present, the entry becomes READY and ALREADY_IN_CACHE is sent. A cached
     * entry whose file has disappeared falls through to a new download. False means a null map, an
     * empty url, or storage reported unavailable.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(url)) {
            return true;
        }
        if (audioCache != null && url != null && url.length() > 0) {
            if (!overwrite && audioCache.isCached(url)) {
                String filePath = audioCache.getFilePath(url);
                File file = new File(filePath);
                if (file.exists()) {
                    audioCache.setStatus(url, CacheItem.Status.READY);
                    // Broadcast already in cache
                    broadcastAlreadyCached(url, filePath);
                    return true;
                }
            }
            if (StorageChecker.isAvailable()) {
                // QUEUED is set before the downloader starts, so clients see the entry before any
                // DOWNLOADING broadcast. TO_PATH is read back through getFilePath after
                // setFileName records the name produced by generateFileName.
                audioCache.setStatus(url, CacheItem.Status.QUEUED);
                File cacheDir = new File(audioCache.getDirectory());
                cacheDir.mkdirs();
                String filePath = audioCache.generateFileName(url);
                audioCache.setFileName(url, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", url);
                intent.putExtra("com.miletia.bigfoot.sounds.extra.TO_PATH", audioCache.getFilePath(url));
                intent.putExtra("com.miletia.bigfoot.sounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.miletia.bigfoot.sounds.extra.AUTOPLAY", autoplay);
                // The current file name rides along so each result can be compared with
                // currentFileName and routed either to this map or to AudioCacheUpdater.
                intent.putExtra("com.miletia.bigfoot.sounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.miletia.bigfoot.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.miletia.bigfoot.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The OVERWRITE extra sent to the downloader is false even when the caller passed
                // true; the caller's flag only decides whether the cached-file shortcut above
                // applies.
                intent.putExtra("com.miletia.bigfoot.sounds.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.miletia.bigfoot.sounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Only a download handed to FileDownloader shows the foreground notification and
                // raises activeDownloads, which its result lowers again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build()
                );
                // A plain startService suffices here because this service has just entered the
                // foreground. The url is marked pending only after the downloader has been
                // started.
                startService(intent);
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true whenever the url is cached and storage is available, even when its stored path
     * is empty and nothing changes. An existing file is deleted asynchronously by FileDeleter, and
     * only a successful deletion clears the mark, sets READY and sends DELETED. A missing file
     * gets the same state reset at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String url) {
        if (audioCache != null && url != null && url.length() > 0 && StorageChecker.isAvailable()) {
            if (audioCache.isCached(url)) {
                final String filePath = audioCache.getFilePath(url);
                // The callback runs later, when audioCache may be another map or null.
                final AudioCacheMap cache = audioCache;
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // Delete
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean ok) {
                                if (ok) {
                                    // Set state
                                    cache.setMarked(url, false);
                                    cache.setStatus(url, CacheItem.Status.READY);
                                    // Call listener (if any)
                                    broadcastDeleted(url, filePath);
                                } else {
                                    broadcastErrorFor(url, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleter.execute(filePath);
                    } else {
                        // Set state
                        audioCache.setMarked(url, false);
                        audioCache.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Carries an empty FILE extra and no message; used when a loader, saver or downloader failure
     * carries no details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the url as FILE and a message text for clients to show.
     */
    final void broadcastErrorFor(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-tolerant for both the set and the url, so it simply returns false when either is
     * missing.
     */
    final boolean isPendingDownload(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * This getter and the ones below return an empty item, false or an empty string once the map
     * is gone, never null from the service itself.
     */
    public final CacheItem getItem(String uri) {
        return (audioCache != null ? audioCache.getItem(uri) : CacheItem.empty());
    }

    public final boolean containsItem(String uri) {
        return (audioCache != null ? audioCache.contains(uri) : false);
    }

    public final boolean isCached(String uri) {
        return (audioCache != null ? audioCache.isCached(uri) : false);
    }

    public final String getCacheDirectory() {
        return (audioCache != null ? audioCache.getDirectory() : "");
    }

    public final String getFilePath(String uri) {
        return (audioCache != null ? audioCache.getFilePath(uri) : "");
    }

    public final String getFileName(String uri) {
        return (audioCache != null ? audioCache.getFileName(uri) : "");
    }

    /**
     * Starting a load of the name already in flight is skipped. loadingFileName stays set until a
     * loader result for it clears it, which blocks a second load of that name meanwhile. The
     * queued name is cleared when it is the one being started.
     */
    final void startLoading(String fileName) {
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Sent after a plain load makes the file current, and after a merge-and-delete load folds that
     * file into the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; clients tell them apart only by the FILENAME
     * extra.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under currentFileName, with startSaving's checks for empty names and
     * saves already in flight.
     */
    private void persistCacheNow() {
        startSaving(currentFileName, audioCache);
    }

    /**
     * Handles each FileDownloader result in its own branch. A result is applied to the current map
     * when it was started for currentFileName or when the map already holds the url. A missing or
     * empty url ends handling at once.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current returns after a switch to "b"; the
            // result carries "a", so isCurrent is false and the map for "b" is updated only if it
            // holds the url.
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));
            if ("com.miletia.bigfoot.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FROM_URI");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (isCurrent || audioCache.contains(url)) {
                    String filePath = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.TO_PATH");
                    // Set state
                    audioCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Marks the url pending even when this instance did not start it, so later
                    // results for it take the pending branches that lower activeDownloads.
                    addPendingDownload(url);
                    // Call listener
                    broadcastDownloading(url, filePath);
                }
            }
            if ("com.miletia.bigfoot.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FROM_URI");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (isCurrent || audioCache.contains(url)) {
                    String filePath = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.TO_PATH");
                    // Set marked
                    audioCache.setMarked(url, true);
                    // Set state
                    audioCache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    PendingIntent pendingIntent = null;
                    // Autoplay fires only after the entry is marked and set to DOWNLOADED. A
                    // cancelled PendingIntent is ignored, which does not stop the rest of the
                    // handling.
                    if (intent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.AUTOPLAY", false)) {
                        pendingIntent = intent.getParcelableExtra("com.miletia.bigfoot.sounds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Taken before the url leaves pendingUrls, since isPendingDownload would
                    // return false once it is removed.
                    boolean mustReduceActiveDownloads = isCurrent || isPendingDownload(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Call listener
                    broadcastDownloaded(url, filePath);
                    // Example: with 2 active downloads the first DOWNLOADED leaves 1 and nothing
                    // else happens; the second reaches 0, saves a changed map and removes the
                    // foreground notification.
                    if (mustReduceActiveDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The download belongs to another cache file: let the updater record it there
                if (!isCurrent) {
                    // This runs even when the current map also held the url and was updated above.
                    // The updater intent copies all the download extras, including AUTOPLAY, and
                    // adds KEY and PATH. Its result comes back to AudioCacheUpdaterReceiver.
                    String filePath = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() && url != null && !url.isEmpty() && filePath != null && !filePath.isEmpty()) {
                        Intent saveIntent = new Intent("com.miletia.bigfoot.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        saveIntent.putExtras(intent.getExtras());
                        saveIntent.putExtra("com.miletia.bigfoot.sounds.extra.AUDIO_CACHE_FILENAME", fileName);
                        saveIntent.putExtra("com.miletia.bigfoot.sounds.extra.KEY", url);
                        saveIntent.putExtra("com.miletia.bigfoot.sounds.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                    }
                }
            }
            // Only refreshes the notification: it changes no entry state and leaves the pending
            // set alone. The text is the last path segment after '/', or else after '\\'; for
            // example "/data/x/song.mp3" shows "song.mp3".
            if ("com.miletia.bigfoot.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FROM_URI");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (isCurrent || audioCache.contains(url)) {
                    long progressBytes = intent.getLongExtra("com.miletia.bigfoot.sounds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.miletia.bigfoot.sounds.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.TO_PATH");
                    String progressMessage = "";
                    if (filePath != null) {
                        int p = filePath.lastIndexOf('/');
                        if (p < 0) {
                            p = filePath.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            progressMessage = filePath.substring(p + 1);
                        } else {
                            progressMessage = filePath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(progressMessage)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reusing the foreground id updates the notification already shown for the
                    // downloads.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Unlike DOWNLOADING and DOWNLOADED, a url that is only pending is also handled here.
            // Only current or pending downloads lower the count, matching the increment made in
            // startDownload.
            if ("com.miletia.bigfoot.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FROM_URI");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (isCurrent || audioCache.contains(url) || isPendingDownload(url)) {
                    // Set state
                    audioCache.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Handled like CANCELLED, but also sends an error broadcast, with the downloader's
            // message when there is one and without it otherwise.
            if ("com.miletia.bigfoot.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FROM_URI");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (isCurrent || audioCache.contains(url) || isPendingDownload(url)) {
                    // Set state
                    audioCache.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(url, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns AudioCacheLoader results into a current-map switch or a merge. With MERGE_AND_DELETE,
     * a loaded file other than the current one is folded into the current file and then removed.
     * Otherwise only results for the current or in-flight name are used.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.bigfoot.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    return;
                }
                // Example: with "a" current and "b" loaded, the map for "b" absorbs the map for
                // "a", becomes current and is registered under "a". The "b" file is then deleted,
                // marked not found and dropped from the registry. Nothing happens when "b" is
                // current or has no registered map.
                if (intent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.MERGE_AND_DELETE", false)) {
                    boolean mergeOK = false;
                    if (!fileName.equals(currentFileName)) {
                        AudioCacheMap cache = AudioCacheService.getCache(fileName);
                        if (cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            if (cache != audioCache && audioCache != null) {
                                // Merge
                                cache.merge(audioCache);
                            }
                            // Replace
                            audioCache = cache;
                            AudioCacheService.registerCache(currentFileName, audioCache);
                            mergeOK = true;
                            // Delete the cache file
                            File cacheFile = getFileStreamPath(fileName);
                            final String filePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                        // The result is ignored
                                    }
                                });
                                deleter.execute(filePath);
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            if (AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(fileName);
                            }
                        }
                    }
                    if (mergeOK) {
                        // Stamping the change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    return;
                }
                // NON MERGING: just make current and broadcast
                if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
                    switchCurrentFile(fileName, true);
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    // After a load, hasUnsavedChanges stays true until a save started after this
                    // moment reports SAVED.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
                return;
            }
            // Only the in-flight load can be cancelled; cancellations for other names are ignored.
            if ("com.miletia.bigfoot.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                loadingFileName = "";
                return;
            }
            if ("com.miletia.bigfoot.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
                // In merge mode the name is marked not found whatever load is in flight, and no
                // error is broadcast; markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
                return;
            }
            if ("com.miletia.bigfoot.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
                // Merge-mode errors end here with no broadcast and leave loadingFileName
                // unchanged.
                if (intent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /**
     * Turns AudioCacheSaver results into broadcasts. Each outcome clears savingFileName and starts
     * the queued load, so a queued load never overlaps a running save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results for any name other than the one being saved are ignored. SAVED sets
            // lastPersistTime to the save's start, so only changes after that count as unsaved.
            if ("com.miletia.bigfoot.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // Changes made while the saver ran stay unsaved
                lastPersistTime = savingStartTime;
                broadcastSaved(fileName);
                savingFileName = "";
                // Load
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }
            if ("com.miletia.bigfoot.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // A cancelled save leaves lastPersistTime where it was, so the changes stay
                // unsaved and the next saveIfChanged tries again.
                broadcastCancelled(fileName);
                savingFileName = "";
                // Load
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }
            if ("com.miletia.bigfoot.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // A failed save leaves lastPersistTime as it was too, for the same reason as a
                // cancelled one.
                broadcastError();
                savingFileName = "";
                // Load
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Sent once the downloader reports that data is arriving, after the entry has been set to
     * DOWNLOADING.
     */
    final void broadcastDownloading(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", url);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads finished for a cache file
     * other than the current one. When the current map also held the url, the DOWNLOADED branch
     * has already removed it from the pending set, so only the broadcast and autoplay remain here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.bigfoot.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                String filePath = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.PATH");
                PendingIntent pendingIntent = null;
                if (intent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.AUTOPLAY", false)) {
                    pendingIntent = intent.getParcelableExtra("com.miletia.bigfoot.sounds.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A url no longer pending was already counted down, so only the DOWNLOADED
                // broadcast is sent and activeDownloads is left as it is.
                if (!isPendingDownload(fromUri)) {
                    // Call listener
                    broadcastDownloaded(fromUri, filePath);
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                // Call listener
                broadcastDownloaded(fromUri, filePath);
                // This is where a download for another file, whose url the current map did not
                // hold, finally lowers the count that startDownload raised.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

            } else if ("com.miletia.bigfoot.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.KEY");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (!isPendingDownload(url)) {
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.miletia.bigfoot.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.KEY");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (!isPendingDownload(url)) {
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }


}
