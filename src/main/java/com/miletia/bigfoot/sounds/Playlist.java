/*
 * Models a playlist with its playback state and moves it between three forms: the Playlist object,
 * one JSON object in a private app file handled by PlaylistFile, and parallel string arrays read
 * by PlaylistBuilder. PlaylistFile.save writes a copy through toJson, and load parses the file
 * through fromJson; the Playlist(PlaylistFile, Context) constructor then copies the loaded result
 * out. Both helpers carry a volatile state that another thread may set to CANCELLED while a worker
 * loads or builds, and the work checks that state between steps. Track fields are final, so copies
 * share Track objects but each Playlist has its own list.
 */
package com.miletia.bigfoot.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks together with its playback state. Playlists are read from and
 * written to the app's private files by {@link PlaylistFile} and built from resource arrays by
 * {@link PlaylistBuilder}.
 */
public class Playlist {
    public String id;
    public String name;
    public boolean shuffle;
    public boolean repeat;
    public int currentTrack;
    /**
     * The playback position in the current track, in milliseconds.
     */
    public long position;
    /**
     * Final, so copyFrom and build fill it with addAll instead of replacing it; each Playlist owns
     * a separate list.
     */
    public final List<Track> tracks = new ArrayList<Track>();

    /**
     * Private, so only the nested PlaylistFile and PlaylistBuilder make empty playlists, which
     * they then fill field by field.
     */
    private Playlist() {
    }

    /**
     * Makes the playlist that a loaded file holds. The context is not used.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Reads file.playlist directly, so the file must have finished a load or been made from a
        // playlist; on a fresh PlaylistFile whose load never completed, playlist is null and this
        // throws a NullPointerException.
        copyFrom(file.playlist);
    }

    /**
     * Assigns every scalar field and appends the source's tracks; on a new instance the list ends
     * up holding the same Track objects in a list of its own.
     */
    private void copyFrom(Playlist source) {
        id = source.id;
        name = source.name;
        shuffle = source.shuffle;
        repeat = source.repeat;
        currentTrack = source.currentTrack;
        position = source.position;
        tracks.addAll(source.tracks);
    }

    /**
     * One track of a playlist. Any of its fields may be null.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * A playlist saved as one JSON object in a private file of the app. The state is volatile
     * because it is set to CANCELLED from the main thread while a load runs on a worker thread.
     */
    public static class PlaylistFile {
        /**
         * PENDING until load or save starts, RUNNING while it works, then DONE, FAILED or
         * CANCELLED.
         */
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and writable, so a caller cancels by assigning CANCELLED; load reads it between
         * its steps.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until a load succeeds or the copying constructor runs; save and the Playlist
         * constructor both dereference it.
         */
        private Playlist playlist;

        /**
         * Makes an empty file, to be filled by {@link #load(Context, String)}.
         */
        public PlaylistFile() {
        }

        /**
         * Makes a file holding a copy of the playlist, to be written by
         * {@link #save(Context, String)}.
         */
        public PlaylistFile(Playlist playlist) {
            // The copy means later changes to the caller's playlist, including additions to its
            // track list, do not change what save writes.
            this.playlist = new Playlist();
            this.playlist.copyFrom(playlist);
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the playlist from the app's private file. Returns without reading if the file is
         * cancelled before or while it is read, and leaves the state CANCELLED.
         *
         * @throws java.io.FileNotFoundException if the file does not exist
         * @throws IOException                   if the file cannot be read or parsed
         */
        public void load(Context context, String filename) throws IOException {
            // Checked first, so a file cancelled before its worker starts never opens the file and
            // never moves to RUNNING.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            // openFileInput throws FileNotFoundException, an IOException, when the private file is
            // absent; the first catch marks FAILED and rethrows it.
            try (InputStream in = context.openFileInput(filename)) {
                StringBuilder text = new StringBuilder();
                // Only the stream is closed by try-with-resources; for reading, closing it is
                // enough, and the reader is dropped with it.
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                // Reading in 4096-char chunks lets a cancellation be seen between chunks; for
                // example, a 10000-char file takes reads of 4096, 4096 and 1808 chars, each
                // followed by a check.
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        // Returns with state CANCELLED and with timestamp and playlist left as
                        // they were.
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                // The whole text is parsed at once; malformed JSON or a missing required key
                // raises JSONException, which the second catch turns into IOException.
                JSONObject json = new JSONObject(text.toString());
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json);
                // Checked again after parsing, so a late cancellation still discards the result;
                // because the fields are assigned only after all parsing succeeded, a failed or
                // cancelled load never leaves a half-filled playlist.
                if (isCancelled()) {
                    return;
                }
                timestamp = savedAt;
                playlist = loaded;
                state = FileState.DONE;
            }
            catch (IOException e) {
                // fail leaves CANCELLED in place, so a load that was cancelled and then hit an
                // error still reads as cancelled.
                fail();
                throw e;
            }
            catch (JSONException e) {
                fail();
                // Wrapped so callers handle a single exception type; the JSONException stays
                // attached as the cause.
                throw new IOException("Invalid playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist to the app's private file, replacing it, and stamps it with the
         * current time.
         *
         * @throws IOException if the file cannot be written
         */
        public void save(Context context, String filename) throws IOException {
            // save does not read the state before it starts, so it overwrites PENDING, DONE or
            // CANCELLED with RUNNING.
            state = FileState.RUNNING;
            // Set before toJson runs, so the timestamp written to the file matches this field.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                writer.write(toJson().toString());
                // The writer itself is never closed, so this flush is what pushes its buffered
                // chars into the stream before try-with-resources closes the stream.
                writer.flush();
                // DONE is set before the stream closes; an IOException thrown by close still
                // reaches the catch, which switches the state to FAILED.
                state = FileState.DONE;
            }
            catch (IOException e) {
                fail();
                throw e;
            }
            catch (JSONException e) {
                fail();
                throw new IOException("Cannot write playlist file " + filename, e);
            }
        }

        /**
         * A cancelled file stays CANCELLED, so callers still see the cancellation.
         */
        private void fail() {
            if (!isCancelled()) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writes exactly the keys fromJson reads back: timestamp, id, name, shuffle, repeat,
         * currentTrack, position, and tracks as an array of objects with file, title, description
         * and type.
         */
        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", orNull(playlist.id));
            json.put("name", orNull(playlist.name));
            json.put("shuffle", playlist.shuffle);
            json.put("repeat", playlist.repeat);
            json.put("currentTrack", playlist.currentTrack);
            json.put("position", playlist.position);
            JSONArray tracks = new JSONArray();
            // Track order in the array follows list order, and fromJson reads the array back in
            // the same order.
            for (Track track : playlist.tracks) {
                JSONObject item = new JSONObject();
                item.put("file", orNull(track.file));
                item.put("title", orNull(track.title));
                item.put("description", orNull(track.description));
                item.put("type", orNull(track.type));
                tracks.put(item);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * Apart from the string fields, every key is required: getBoolean, getInt, getLong and
         * getJSONArray throw JSONException when a key is missing or cannot be converted, and load
         * reports that as IOException.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist();
            result.id = stringOrNull(json, "id");
            result.name = stringOrNull(json, "name");
            result.shuffle = json.getBoolean("shuffle");
            result.repeat = json.getBoolean("repeat");
            result.currentTrack = json.getInt("currentTrack");
            result.position = json.getLong("position");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject item = tracks.getJSONObject(i);
                result.tracks.add(new Track(stringOrNull(item, "file"),
                        stringOrNull(item, "title"),
                        stringOrNull(item, "description"),
                        stringOrNull(item, "type")));
            }
            return result;
        }

        /**
         * Null values are written as JSON null, because JSONObject.put drops a key whose value
         * is null.
         */
        private static Object orNull(String value) {
            return value == null ? JSONObject.NULL : value;
        }

        /**
         * isNull is true for an absent key and for an explicit JSON null, so both read back as a
         * null field.
         */
        private static String stringOrNull(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from the entries of parallel arrays. The state is volatile because
     * {@link #cancel()} is called from the main thread while tracks are added on a worker thread.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks, RUNNING while adding, DONE after build, CANCELLED once cancel
         * is called; CANCELLED is never left.
         */
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * These four are public and copied into the playlist by build, so set them before calling
         * it.
         */
        public boolean shuffle;
        public boolean repeat;
        public int currentTrack;
        public long position;
        public volatile ExpandState state = ExpandState.PENDING;
        private final String id;
        private final String name;
        /**
         * Kept across calls, so repeated addTracks calls append in order before build.
         */
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file, taking its title, description and type from the same index of
         * the other arrays. A missing array or entry gives a null field. Stops adding once the
         * builder is cancelled.
         */
        public PlaylistBuilder addTracks(String[] files,
                                        String[] titles,
                                        String[] descriptions,
                                        String[] trackTypes) {
            // moveTo runs first, so a cancelled builder adds nothing; a null files array also adds
            // nothing but still leaves the state RUNNING.
            if (!moveTo(ExpandState.RUNNING) || files == null) {
                return this;
            }
            // Cancellation is rechecked before each track, so a cancel from another thread stops
            // adding between tracks; tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Files decide how many tracks there are; with files {a, b, c} and titles {x},
                // entry gives tracks (a, x), (b, null) and (c, null).
                tracks.add(new Track(files[i],
                        entry(titles, i),
                        entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            return this;
        }

        /**
         * Returns a new playlist with the builder's id, name, flags and tracks. The playlist is
         * returned even when the builder was cancelled, so callers check {@link #isCancelled()}.
         */
        public Playlist build() {
            // build does not prevent further use: after DONE, moveTo(RUNNING) succeeds again, so
            // later addTracks and build calls also include the earlier tracks.
            Playlist result = new Playlist();
            result.id = id;
            result.name = name;
            result.shuffle = shuffle;
            result.repeat = repeat;
            result.currentTrack = currentTrack;
            result.position = position;
            // The list is copied, so later addTracks calls do not change a playlist that has
            // already been built.
            result.tracks.addAll(tracks);
            // On a cancelled builder moveTo refuses the change, so the state stays CANCELLED.
            moveTo(ExpandState.DONE);
            return result;
        }

        /**
         * The shared lock means cancel cannot fall between moveTo's check and its assignment.
         */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        /**
         * A plain volatile read without the lock, so addTracks can poll it cheaply on every track.
         */
        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Synchronized with {@link #cancel()} so a cancellation is never overwritten.
         */
        private synchronized boolean moveTo(ExpandState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private static String entry(String[] values, int index) {
            // Null for a missing array or an index past its end; for example, index 2 of a
            // two-element array gives null.
            return values != null && index < values.length ? values[index] : null;
        }
    }
}
