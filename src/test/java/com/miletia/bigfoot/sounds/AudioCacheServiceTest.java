/*
 * Robolectric tests that drive AudioCacheService through its bound methods and start commands,
 * against a local HttpServer that serves the same seven-byte audio body for every path. Work the
 * service hands off is not run automatically: next takes the intent it started for a given
 * IntentService class from the shadow application, handle runs that intent synchronously and idles
 * the main looper, and got polls the captured local broadcasts. setUp registers null maps for
 * a.dat and b.dat so no map carries over from another test, and tearDown destroys every created
 * service, unregisters the receiver and stops the server.
 */
package com.miletia.bigfoot.sounds;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the action, extra and broadcast names the service uses.
     */
    private static final String P = "com.miletia.bigfoot.sounds.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Served for every request; downloaded files are compared with it byte for byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and cleared between steps, so got finds only the
     * newer broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller made by create, destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Sets the shadow's external storage state to mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("a.dat", null);
        AudioCacheService.registerCache("b.dat", null);
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        // Every path gets the same response, so urls under base only need distinct file names.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/clips/";
        IntentFilter filter = new IntentFilter();
        // One action for each broadcast name the tests wait for.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // CATEGORY_DEFAULT is added so broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private ServiceController<AudioCacheService> create() {
        // create runs onCreate only; binding is done separately by bind.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        controller.bind();
        // onBind is called directly to reach the ServiceBinder; the cast is unchecked because the
        // type argument is erased at run time.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private static void command(ServiceController<AudioCacheService> controller, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        // No flags and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** The next intent started for cls, skipping others. */
    private Intent next(Class<?> cls) {
        // Consumes started intents in order until one matches; intents skipped on the way cannot
        // be found by later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        fail("not started: " + cls.getSimpleName());
        return null;
    }

    /** Runs intent in the IntentService it names, then delivers its broadcasts. */
    private void handle(Intent intent) throws ClassNotFoundException {
        Class<? extends IntentService> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // A new service instance is built and created for each intent.
        IntentService service = Robolectric.buildService(cls, intent).create().get();
        // onHandleIntent is protected, so each subclass is cast in order to call its own override
        // from this package; any other class is taken to be AudioCacheUpdater.
        if (service instanceof FileDownloader) {
            ((FileDownloader) service).onHandleIntent(intent);
        } else if (service instanceof AudioCacheSaver) {
            ((AudioCacheSaver) service).onHandleIntent(intent);
        } else if (service instanceof AudioCacheLoader) {
            ((AudioCacheLoader) service).onHandleIntent(intent);
        } else {
            ((AudioCacheUpdater) service).onHandleIntent(intent);
        }
        // Idling the main looper delivers the broadcasts the work just sent to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The AudioCache broadcast named; waits 3 s at most, for the FileDeleter. */
    private Intent got(String name) throws InterruptedException {
        // Each of the 300 passes idles the main looper before scanning and then sleeps 10 ms,
        // which gives work on another thread time to post its broadcast.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no broadcast " + name + " in " + received);
        return null;
    }

    /**
     * Covers one url's whole life: it is queued, downloaded, found again in the cache, and
     * deleted, and an unknown url's delete is ignored.
     */
    @Test
    public void downloadCachesFileThenDeleteRemovesIt() throws Exception {
        String url = base + "roar.mp3";
        ServiceController<AudioCacheService> controller = create();
        AudioCacheService service = bind(controller);

        // The command only queues the download: the item turns QUEUED and FileDownloader is
        // started with the target path, and nothing counts as cached until that runs.
        command(controller, "DOWNLOAD", FROM_URI, url);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
        Intent download = next(FileDownloader.class);
        assertEquals(service.getFilePath(url), download.getStringExtra(TO_PATH));
        assertFalse(service.isCached(url));

        // Running FileDownloader fetches the served bytes into the file and marks the item
        // DOWNLOADED.
        handle(download);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isCached(url));
        assertEquals(url, got("DOWNLOADED").getStringExtra(FROM_URI));
        File file = new File(service.getFilePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        received.clear();
        // A second download of a cached url returns true, broadcasts ALREADY_IN_CACHE with the
        // existing path, starts no service, and leaves the service out of the foreground.
        assertTrue(service.download(url));
        assertEquals(file.getPath(), got("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        received.clear();
        // Deleting an unknown url broadcasts nothing, adds no item and leaves other files alone.
        command(controller, "DELETE", FROM_URI, base + "none.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        assertFalse(service.containsItem(base + "none.mp3"));
        assertTrue(file.exists());

        command(controller, "DELETE", FROM_URI, url);
        // got polls here because the DELETED broadcast arrives asynchronously.
        assertEquals(url, got("DELETED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    /**
     * A map saved by one service is loaded by a fresh service, and LOAD_CACHE loads it again.
     */
    @Test
    public void savedCacheLoadsBackInNewServiceAndReloads() throws Exception {
        String url = base + "roar.mp3";
        ServiceController<AudioCacheService> first = create();
        // The item gets only a file name and a mark, with no download; once loaded, isCached still
        // reports it as cached.
        first.get().audioCache.setFileName(url, "roar.mp3");
        first.get().markFile(url, true);
        command(first, "SAVE_CACHE", FILENAME, "a.dat");
        handle(next(AudioCacheSaver.class));
        assertEquals("a.dat", got("SAVED").getStringExtra(FILENAME));
        assertTrue(app.getFileStreamPath("a.dat").exists());

        // As in a new process: no registered map, a new service.
        first.destroy();
        services.remove(first);
        AudioCacheService.registerCache("a.dat", null);
        received.clear();
        ServiceController<AudioCacheService> controller = create();
        AudioCacheService service = bind(controller);
        // Switching with true starts an AudioCacheLoader instead of reading at once, so the url is
        // not cached until that loader runs.
        service.switchCurrentFile("a.dat", true);
        assertFalse(service.isCached(url));
        handle(next(AudioCacheLoader.class));
        assertEquals("a.dat", got("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached(url));
        // The loaded map resolves the stored file name against the new service's cache directory.
        assertEquals(new File(service.getCacheDirectory(), "roar.mp3").getPath(), service.getFilePath(url));

        received.clear();
        // LOAD_CACHE without a filename reloads the current file, a.dat, as the LOADED extra
        // shows.
        command(controller, "LOAD_CACHE", null, null);
        handle(next(AudioCacheLoader.class));
        assertEquals("a.dat", got("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached(url));
    }

    /**
     * A download starts while a.dat is current and finishes after a switch to b.dat; an
     * AudioCacheUpdater records it in a.dat, and the service's current map does not have it.
     */
    @Test
    public void downloadFinishedAfterSwitchIsRecordedInItsFile() throws Exception {
        String url = base + "howl.mp3";
        ServiceController<AudioCacheService> controller = create();
        AudioCacheService service = bind(controller);
        service.switchCurrentFile("a.dat", true);
        assertTrue(service.download(url));
        Intent download = next(FileDownloader.class);
        service.switchCurrentFile("b.dat", true);

        handle(download);
        handle(next(AudioCacheUpdater.class));
        Intent downloaded = got("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        // Reads a.dat straight from disk to check what the updater wrote.
        AudioCacheMap a = AudioCacheMap.read(app.getFileStreamPath("a.dat"), 10, null);
        assertTrue(a.isCached(url));
        assertEquals(new File(downloaded.getStringExtra(TO_PATH)).getName(), a.getFileName(url));
        assertFalse(service.isCached(url));
    }

    /** The service's own delete listener on a map of capacity 1: the next url evicts the first. */
    @Test
    public void evictedItemsFileIsDeletedAndBroadcast() throws Exception {
        String old = base + "old.mp3";
        AudioCacheService service = bind(create());
        // Capacity 1 with the service's own listener, so an eviction goes through the service's
        // delete path.
        service.audioCache = new AudioCacheMap(1, service.audioCache.deleteListener);
        service.audioCache.setFileName(old, "old.mp3");
        File file = new File(service.getFilePath(old));
        file.getParentFile().mkdirs();
        // An empty file gives that delete path something to remove.
        new FileOutputStream(file).close();

        // Adding the new url evicts old before any download runs; the listener deletes old's file
        // and broadcasts DELETED with both the url and the path.
        assertTrue(service.download(base + "new.mp3"));
        Intent deleted = got("DELETED");
        assertEquals(old, deleted.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.containsItem(old));
    }
}
