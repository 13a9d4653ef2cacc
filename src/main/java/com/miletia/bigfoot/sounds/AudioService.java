/*
 * Stores only the most recent playlist in one static field. Both callbacks overwrite it, so
 * whichever of load or expand reports last wins. The class has no instances.
 */
package com.miletia.bigfoot.sounds;

/**
 * The audio service's record of the playlist it plays. The playlist manager reports each playlist
 * it loads or expands here, and the latest one is kept in {@link #playlist}.
 */
public final class AudioService {
    /**
     * Volatile because the playlist manager sets it on its worker thread while it is read on the
     * main thread.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Called after a playlist has been read from a fresh playlist file.
     */
    static void onPlaylistLoaded(Playlist pPlaylist) {
        playlist = pPlaylist;
    }

    /**
     * Called after the tracks of a playlist have been expanded from the app's resources.
     */
    static void onPlaylistExpanded(Playlist pPlaylist) {
        playlist = pPlaylist;
    }
}
