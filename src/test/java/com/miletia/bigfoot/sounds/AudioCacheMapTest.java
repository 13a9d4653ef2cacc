/*
 * Robolectric tests of AudioCacheMap: least-recently-used eviction together with its delete
 * callback, merging two maps, generation of unique file names, a write and read round trip through
 * a file, and rejection of a malformed file. Each test builds its maps directly, with a capacity
 * and an optional DeleteListener.
 */
package com.miletia.bigfoot.sounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * All three urls end in a.mp3 but have different paths, so generated names have to be made
     * unique.
     */
    private static final String A = "http://127.0.0.1/x/a.mp3";
    private static final String B = "http://127.0.0.1/y/a.mp3";
    private static final String C = "http://127.0.0.1/z/a.mp3";

    /**
     * Creates an empty file at the path the map gives for url, making parent directories first, so
     * eviction has a real file to delete.
     */
    private static File fileOf(AudioCacheMap map, String url) throws IOException {
        File file = new File(map.getFilePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void evictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        final List<String> told = new ArrayList<>();
        // Capacity 2, so adding a third url evicts one entry.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String url, String filePath, boolean deleted) {
                told.add(url + " " + filePath + " " + deleted);
            }
        });
        map.setFileName(A, "a.mp3");
        map.setFileName(B, "b.mp3");
        File a = fileOf(map, A);
        File b = fileOf(map, B);
        map.setStatus(A, CacheItem.Status.READY); // A is now used more recently than B
        // C is the third url in a map of capacity 2; B is the least recently used, so it is
        // evicted, its file is deleted, and the listener hears about it exactly once with deleted
        // true.
        map.setFileName(C, "c.mp3");

        assertFalse(map.contains(B));
        assertFalse(b.exists());
        assertEquals(1, told.size());
        assertEquals(B + " " + b.getPath() + " true", told.get(0));
        assertTrue(map.contains(A));
        assertTrue(a.exists());
    }

    @Test
    public void mergePutsOthersItemsOverOwn() {
        // No listener is given; with capacity 10 these maps never evict anything.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(A, "own.mp3");
        map.setFileName(B, "b.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFileName(A, "other.mp3");
        other.setFileName(C, "c.mp3");

        // For a url present in both maps, the other map's entry wins; urls only in this map
        // survive.
        map.merge(other);

        assertEquals("other.mp3", map.getFileName(A));
        assertEquals("b.mp3", map.getFileName(B));
        assertEquals("c.mp3", map.getFileName(C));
    }

    @Test
    public void generatedFileNamesAreUnique() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // A generated name starts from the url's last path segment and gets -1, -2 and so on when
        // that name is already taken.
        map.setFileName(A, map.generateFileName(A));
        map.setFileName(B, map.generateFileName(B));

        assertEquals("a.mp3", map.getFileName(A));
        assertEquals("a-1.mp3", map.getFileName(B));
        assertEquals("a-2.mp3", map.generateFileName(C));
        // A url that already has a name gets that same name back rather than a new one.
        assertEquals("a.mp3", map.generateFileName(A));
    }

    @Test
    public void writeThenReadGivesTheSameItems() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(A, "a.mp3");
        map.setMarked(A, true);
        map.setProgressAndStatus(A, 42, CacheItem.Status.DOWNLOADED);
        // B gets an item from setStatus alone, without any file name.
        map.setStatus(B, CacheItem.Status.ERROR);
        File file = File.createTempFile("cache", ".dat");

        map.write(file);
        // Read back with the same capacity and no listener; every field set above must survive the
        // round trip.
        AudioCacheMap read = AudioCacheMap.read(file, 10, null);

        CacheItem a = read.getItem(A);
        assertEquals(A, a.url);
        assertEquals("a.mp3", a.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals(42, a.progress);
        assertTrue(a.marked);
        assertEquals(CacheItem.Status.ERROR, read.getItem(B).status);
    }

    @Test(expected = IOException.class)
    public void readOfBadFileThrows() throws Exception {
        File file = File.createTempFile("cache", ".dat");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not json".getBytes("UTF-8"));
        }
        // Text that is not JSON must come back as IOException, which is the exception this test
        // expects.
        AudioCacheMap.read(file, 10, null);
    }
}
