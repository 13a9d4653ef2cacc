/*
 * Tests the playlist manager service by calling onHandleIntent directly and collecting the local
 * broadcasts it sends. playlist() builds three tracks with distinctive playback state, and save()
 * and read() round-trip it through PlaylistFile. assertPlaylist checks that this state survives
 * loading, expanding and saving. Each action's outcome is also checked against the LoadStatus that
 * readStatus returns for the app.
 */
package com.miletia.bigfoot.sounds;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.miletia.bigfoot.sounds.Audioplayer_1586188534_f4af3b0f54_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys and action strings use different prefixes: extras the short PlaylistManager name,
     * actions the full class name.
     */
    private static final String EXTRA = "com.miletia.bigfoot.sounds.PlaylistManager.extra.";
    private static final String PM = "com.miletia.bigfoot.sounds.Audioplayer_1586188534_f4af3b0f54"
            + ".PlaylistManager.";
    private static final String LOADED = PM + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PM + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PM + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PM + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PM + "broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The current playlist is static and shared between tests. Clearing it first lets the
        // missing-playlist and cancel tests start with none.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered per test and removed in tearDown, so receivers from earlier tests add nothing
        // to received.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Playlist playlist() {
        // Shuffle, repeat, current track 1 and position 1234 are the exact values assertPlaylist
        // later requires.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Mine");
        builder.shuffle = true;
        builder.repeat = true;
        builder.currentTrack = 1;
        builder.position = 1234L;
        // Three tracks titled A, B and C; descriptions and track types are passed as null.
        return builder.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"},
                new String[] {"A", "B", "C"}, null, null).build();
    }

    private void save(String name) throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, name);
    }

    private Playlist read(String name) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, name);
        // Builds a new Playlist from the loaded file, so assertions see what save actually wrote.
        return new Playlist(file, app);
    }

    private Intent intent(String action) {
        // Actions are addressed to the manager class explicitly, with no data URI.
        return new Intent(PM + "action." + action, null, app,
                Audioplayer_1586188534_f4af3b0f54_PlaylistManager.class);
    }

    private Intent expandIntent() {
        // Names the resource arrays that supply replacement tracks. The expand tests expect two
        // from them, Bigfoot Howl and Wood Knock.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1586188534_f4af3b0f54_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1586188534_f4af3b0f54_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
                        R.array.Audioplayer_1586188534_f4af3b0f54_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID",
                        R.array.Audioplayer_1586188534_f4af3b0f54_track_types);
    }

    private Audioplayer_1586188534_f4af3b0f54_PlaylistManager service(Intent intent) {
        return Robolectric.buildService(Audioplayer_1586188534_f4af3b0f54_PlaylistManager.class,
                intent).create().get();
    }

    /** Runs the intent as the worker thread would; returns the broadcasts it sent. */
    private List<Intent> runAll(Intent intent) {
        received.clear();
        service(intent).onHandleIntent(intent);
        // Delivers the broadcasts LocalBroadcastManager queued on the main looper during the call.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private Intent run(Intent intent) {
        // Fails unless the action produced exactly one broadcast.
        assertEquals(1, runAll(intent).size());
        return received.get(0);
    }

    /** Checks the playback state of playlist() and the titles. */
    private static void assertPlaylist(Playlist playlist, String... titles) {
        assertTrue(playlist.shuffle);
        assertTrue(playlist.repeat);
        assertEquals(1, playlist.currentTrack);
        assertEquals(1234L, playlist.position);
        assertEquals(titles.length, playlist.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.tracks.get(i).title);
        }
    }

    @Test
    public void loadOfSavedFileMakesItCurrentAndFresh() throws Exception {
        save("saved.json");

        Intent broadcast = run(loadIntent(app, "saved.json"));

        assertEquals(LOADED, broadcast.getAction());
        assertEquals("p1", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertPlaylist(getCurrentPlaylist(), "A", "B", "C");
        // A successful load is recorded as FRESH.
        assertEquals(LoadStatus.FRESH, readStatus(app));
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws Exception {
        Intent missing = run(loadIntent(app, "missing.json"));
        assertEquals(NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.NOT_FOUND, readStatus(app));

        // An empty file name gives an ERROR broadcast and ERROR_LOADING, unlike a missing file,
        // which gives NOT_LOADED with NOT_FOUND.
        Intent empty = run(loadIntent(app, ""));
        assertEquals(ERROR, empty.getAction());
        assertEquals(LoadStatus.ERROR_LOADING, readStatus(app));

        save("old.json");
        // Sleeping 10 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS limit. The
        // load is then refused as STALE and no playlist becomes current.
        Thread.sleep(10);
        Intent stale = run(loadIntent(app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(NOT_LOADED, stale.getAction());
        assertEquals(LoadStatus.STALE, readStatus(app));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandReplacesTracksAndKeepsPlaybackState() {
        setCurrentPlaylist(playlist());

        Intent broadcast = run(expandIntent());

        assertEquals(EXPANDED, broadcast.getAction());
        assertEquals("p1", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = getCurrentPlaylist();
        // Expanding swaps the three tracks for the two from the resource arrays but keeps shuffle,
        // repeat, current track and position.
        assertPlaylist(current, "Bigfoot Howl", "Wood Knock");
        // The expanded playlist is also set, as the same instance, on AudioService.playlist.
        assertSame(current, AudioService.playlist);
        assertEquals("wood_knock.mp3", current.tracks.get(1).file);
        assertEquals("Knocks on a tree trunk", current.tracks.get(1).description);
        assertEquals(LoadStatus.EXPANDED, readStatus(app));
    }

    @Test
    public void expandThenSaveWritesTheExpandedPlaylist() throws Exception {
        setCurrentPlaylist(playlist());
        Intent intent = expandIntent().putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // SAVE_AFTER_EXPANDING makes one intent send two broadcasts, EXPANDED then SAVED, and the
        // stored status ends as SAVED.
        assertEquals(2, runAll(intent).size());
        assertEquals(EXPANDED, received.get(0).getAction());
        assertEquals(SAVED, received.get(1).getAction());
        assertEquals("expanded.json", received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, readStatus(app));
        // Reading the file back shows the saved copy holds the two expanded tracks, not the
        // original three.
        Playlist saved = read("expanded.json");
        assertPlaylist(saved, "Bigfoot Howl", "Wood Knock");
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrentPlaylist(playlist());

        Intent broadcast = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "mine.json"));

        assertEquals(SAVED, broadcast.getAction());
        assertEquals(LoadStatus.SAVED, readStatus(app));
        Playlist saved = read("mine.json");
        assertPlaylist(saved, "A", "B", "C");
    }

    @Test
    public void expandAndSaveWithoutPlaylistAreErrors() {
        // setUp left no current playlist, so expand and save each fail with their own status.
        Intent expand = run(expandIntent());
        assertEquals(ERROR, expand.getAction());
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.ERROR_EXPANDING, readStatus(app));

        Intent save = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(ERROR, save.getAction());
        assertEquals(LoadStatus.ERROR_SAVING, readStatus(app));
    }

    @Test
    public void cancelBeforeLoadGivesCancelledLoading() throws Exception {
        save("saved.json");
        Intent load = loadIntent(app, "saved.json");
        Audioplayer_1586188534_f4af3b0f54_PlaylistManager service = service(load);

        // The cancel arrives through onStartCommand before the load is handled. The load that
        // follows ends as CANCELLED_LOADING, with one ERROR broadcast and no playlist set.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        service.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(ERROR, received.get(0).getAction());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.CANCELLED_LOADING, readStatus(app));
        assertNull(getCurrentPlaylist());
    }
}
