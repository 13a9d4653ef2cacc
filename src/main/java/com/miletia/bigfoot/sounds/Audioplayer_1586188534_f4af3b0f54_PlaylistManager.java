/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's LoadStatus goes into the instance field and into SharedPreferences under "STATUS",
 * so the static readStatus and is* helpers can poll it from any context. Outcomes go out as
 * LocalBroadcastManager broadcasts. A playlist that is loaded or expanded becomes the static
 * currentPlaylist, which later EXPAND and SAVE requests read, and it is also passed to
 * AudioService. CANCEL is acted on in onStartCommand on the main thread: it sets a flag, cancels
 * the active PlaylistFile or PlaylistBuilder and stops the service, so a request already running
 * on the worker can see it.
 */
package com.miletia.bigfoot.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.miletia.bigfoot.sounds.Playlist.PlaylistBuilder;
import com.miletia.bigfoot.sounds.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audioplayer_1586188534_f4af3b0f54_PlaylistManager extends IntentService {
    // extra intent data keys
    private final static String EXTRA_PREFIX = "com.miletia.bigfoot.sounds.PlaylistManager.extra";
    /**
     * The broadcasts below put EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID;
     * EXTRA_MAX_AGE_MILLISECS and EXTRA_SAVE_AFTER_EXPANDING tune the LOAD and EXPAND requests.
     */
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    /**
     * Resource IDs of the four string arrays the EXPAND action reads; a missing extra reads as 0.
     */
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    // action intent data keys
    private final static String ACTION_PREFIX = "com.miletia.bigfoot.sounds.Audioplayer_1586188534_f4af3b0f54.PlaylistManager.action";
    /**
     * onHandleIntent dispatches on these; CANCEL does its work in onStartCommand and is ignored
     * once it reaches the worker.
     */
    private final static String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    // broadcast intent data keys
    private final static String BROADCAST_PREFIX = "com.miletia.bigfoot.sounds.Audioplayer_1586188534_f4af3b0f54.PlaylistManager.broadcast";
    /**
     * Every broadcast adds CATEGORY_DEFAULT, so receivers must register a filter that includes it.
     */
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    /**
     * Static so it outlives each service instance, which stops once its queue is empty; the loaded
     * and expanded broadcast helpers set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so every request this instance handles
     * afterwards is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The file operation in progress, replaced by each load or save and kept so the main thread
     * can mark it CANCELLED.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder expander;

    public Audioplayer_1586188534_f4af3b0f54_PlaylistManager() {
        super("Audioplayer_1586188534_f4af3b0f54_PlaylistManager");
    }

    /**
     * With a max age of 0, loadPlaylist skips the staleness check and accepts the file whatever
     * its timestamp; a LOAD intent without this extra gets onHandleIntent's default instead.
     */
    static Intent loadIntent(Context pContext, String pFilename) {
        Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   pContext,
                                   Audioplayer_1586188534_f4af3b0f54_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor FAILED, and is
     * fresh. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING; on cancel or
     * FAILED the status is left as LOADING.
     */
    private Playlist loadPlaylist(String pPlaylistFilename,
                                  long pMaxAgeMillisecs) {
        Playlist result = null;
        playlistFile = new PlaylistFile();
        try {
            // The clock is read before the load, so the time spent reading the file does not count
            // toward the age.
            long lNow = System.currentTimeMillis();
            playlistFile.load(this, pPlaylistFilename);
            boolean lStop = playlistFile.isCancelled() ||
                    playlistFile.state == PlaylistFile.FileState.FAILED;
            if(!lStop) {
                long lAge = lNow - playlistFile.timestamp;
                // Example: with a max age of 86400000 and a file stamped 90000000 ms ago, the age
                // exceeds the limit and the result is STALE; a negative age, from a future
                // timestamp, is STALE too.
                if(pMaxAgeMillisecs > 0 &&
                        (lAge < 0 || lAge > pMaxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                }
                else {
                    result = new Playlist(playlistFile,
                            this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts the load.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        }
        catch(FileNotFoundException fnf) {
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;

    }

    /**
     * Reads the persisted status, so it shows the last value written, not whether a service is
     * running; it returns UNKNOWN when the key is absent.
     */
    static LoadStatus readStatus(ContextWrapper pContext) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Uses the same preferences file as saveStatus, named by getPrefix.
        SharedPreferences lPrefs = pContext.getSharedPreferences(getPrefix(),
                Context.MODE_PRIVATE);
        if(lPrefs != null) {
            if(lPrefs.contains("STATUS")) {
                status = LoadStatus.valueOf(lPrefs.getString("STATUS",
                        LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return "com.miletia.bigfoot.sounds.Audioplayer_1586188534_f4af3b0f54.PlaylistManager.";
    }

    /**
     * Every status change is persisted at once, so status polls and the broadcasts that follow
     * agree.
     */
    private void setStatus(LoadStatus pStatus) {
        this.status = pStatus;
        saveStatus("STATUS", this.status);
    }

    private void saveStatus(String pName,
                            LoadStatus pStatus) {
        SharedPreferences lPrefs = getSharedPreferences(getPrefix(),
                Context.MODE_PRIVATE);
        if(lPrefs != null) {
            SharedPreferences.Editor lEditor = lPrefs.edit();
            if(lEditor != null) {
                lEditor.putString(pName, pStatus.name());
                // commit writes synchronously, so the value is stored before the caller goes on to
                // broadcast.
                lEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String pFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, pFilename);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * EXTRA_STATUS comes from the current field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String pFilename,
                                String pPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                this.status.name());
        if(pFilename != null) {
            intent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if(pPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist pPlaylist,
                              String pFilename) {
        // A null playlist, or a null or empty filename, skips the write and goes straight to
        // ERROR_SAVING.
        if(pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
            setStatus(LoadStatus.SAVING);
            playlistFile = new PlaylistFile(pPlaylist);
            try {
                playlistFile.save(this, pFilename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(pFilename);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(pFilename, null);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pPlaylist) {
        currentPlaylist = pPlaylist;
    }

    /**
     * These checks read the persisted status, so they see work started by any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper pContext) {
        LoadStatus status = readStatus(pContext);
        return status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper pContext) {
        LoadStatus status = readStatus(pContext);
        return status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper pContext) {
        return readStatus(pContext)== LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which needs it, only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is marked cancelled; a save in progress is left to
        // finish.
        if(this.status != LoadStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.state == PlaylistFile.FileState.PENDING ||
                        playlistFile.state == PlaylistFile.FileState.RUNNING)) {
            playlistFile.state = PlaylistFile.FileState.CANCELLED;
        }
        if(expander != null &&
                (expander.state == PlaylistBuilder.ExpandState.PENDING ||
                        expander.state == PlaylistBuilder.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread,
     * one intent at a time. CANCEL is handled in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist lPlaylist = null;
        String lFilename = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(LoadStatus.LOADING);
                lFilename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long lMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if(lFilename != null && !"".equals(lFilename)) {
                    lPlaylist = loadPlaylist(lFilename,
                            lMaxAgeMillisecs);
                    // Cancellation takes precedence, so a cancelled load reports CANCELLED_LOADING
                    // even if loadPlaylist returned a playlist.
                    if(cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(lFilename,
                                null);
                    }
                    else if(lPlaylist != null) {
                        broadcastPlaylistLoaded(lFilename, lPlaylist);
                    }
                    else {
                        // A null result without cancellation carries the status loadPlaylist left:
                        // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the file ended FAILED.
                        Intent lIntent = new Intent();
                        lIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lIntent.putExtra(EXTRA_STATUS, status.name());
                        lIntent.putExtra(EXTRA_FILENAME, lFilename);
                        broadcastManager.sendBroadcast(lIntent);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(lFilename,
                                   null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String lPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    lFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" never saves; "list.json" with the save extra set
                    // to true saves after expanding.
                    boolean saveAfterExpanding = !"".equals(lFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL seen before the build starts skips the builder entirely.
                    if(cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder copies shuffle, repeat, current track and position, so
                            // the expanded playlist keeps its playback state.
                            expander = new PlaylistBuilder(playlist.id,
                                    playlist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.shuffle = playlist.shuffle;
                            expander.repeat = playlist.repeat;
                            expander.currentTrack = playlist.currentTrack;
                            expander.position = playlist.position;
                            lPlaylist = expander.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }

                    // Checked before the result, so a build cancelled from the main thread reports
                    // CANCELLED_EXPANDING even if build() returned.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lPlaylistId);
                    }
                    else if (lPlaylist != null) {
                        // EXPANDED is set before the optional save, which then overwrites it with
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(lPlaylist);
                        broadcastPlaylistExpanded(lPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(lPlaylist, lFilename);
                        }
                    }
                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, lPlaylistId);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,
                             filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist pPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist see
        // the new playlist.
        setCurrentPlaylist(pPlaylist);
        intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.id);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistLoaded(String lFilename,
                                         Playlist lPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same order as for expansion: currentPlaylist is stored before the broadcast goes out.
        setCurrentPlaylist(lPlaylist);
        intent.putExtra(EXTRA_FILENAME, lFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so cancellation reaches a request the
     * worker is already handling. The CANCEL intent is still passed to super, which queues it.
     */
    @Override
    public int onStartCommand(Intent pIntent,
                              int pFlags,
                              int startId) {
        if(pIntent != null &&
                ACTION_CANCEL.equals(pIntent.getAction())) {
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = PlaylistFile.FileState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // Stops the service, which leads to onDestroy; the cancelled flag and states set above
            // stay in place.
            stopSelf();
        }
        return super.onStartCommand(pIntent,
                                    pFlags,
                                    startId);
    }
}
