/*
 * Drives FileDownloader against a local HTTP server and collects every local broadcast it sends.
 * onHandleIntent is called directly, so each download runs on the test thread. The server counts
 * hits and answers 404 for /missing.mp3 and an HTML content type for /page.mp3. It holds /slow.mp3
 * until the release latch opens, so a cancel can arrive mid-transfer. Tests compare the order of
 * broadcast action suffixes and the files left in a temporary folder.
 */
package com.miletia.bigfoot.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Broadcast action and extra-key prefixes as plain strings; actions() strips B to leave
     * suffixes such as PROGRESS.
     */
    private static final String B = "com.miletia.bigfoot.sounds.FileDownloader.broadcast.";
    private static final String X = "com.miletia.bigfoot.sounds.extra.";
    /**
     * Fixed body whose length is also sent as the content length, so PROGRESS can be checked
     * against a known total.
     */
    private static final byte[] SOUND = "ID3 pretend mp3 data".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Intent> got = new ArrayList<>();
    /**
     * Counts requests that reached the server, so a test can show a download was or was not
     * attempted.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * entered opens when the slow request arrives and release lets it go on. Each latch holds one
     * count, which is enough because JUnit builds a new instance for every test.
     */
    private final CountDownLatch entered = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; request() reads the chosen one back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.mp3")) {
                entered.countDown();
                try {
                    // Waits at most 5 seconds, so a handler is never parked forever if a test does
                    // not release it.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type",
                    path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        dir = tmp.newFolder("sounds");

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(B + action);
        }
        // An intent's categories must all appear in the filter to match, so adding DEFAULT lets
        // broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        got.add(intent);
                    }
                }, filter);
    }

    @After
    public void tearDown() {
        // The latch is opened before stopping the server, so a handler still parked on /slow.mp3
        // returns.
        release.countDown();
        server.stop(0);
    }

    private Intent request(String file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // FROM_URI points at the local server and TO_PATH is only the folder. The file name comes
        // from the URL's last segment: /clips/roar.mp3 lands in dir/roar.mp3.
        intent.putExtra(X + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + file);
        intent.putExtra(X + "TO_PATH", dir.getAbsolutePath());
        // This untyped extra is expected back unchanged on the DOWNLOADED broadcast.
        intent.putExtra("tag", "clip-7");
        return intent;
    }

    private void run(Intent intent) {
        got.clear();
        // The service is built and created, then handed the intent directly rather than through
        // IntentService's worker. Idling the main looper delivers the broadcasts
        // LocalBroadcastManager queued during the call.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : got) {
            actions.add(intent.getAction().substring(B.length()));
        }
        return actions;
    }

    @Test
    public void downloadsIntoFolderWithProgress() throws Exception {
        run(request("/clips/roar.mp3"));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent progress = got.get(1);
        // The small body yields exactly one PROGRESS broadcast; both counters equal the body
        // length.
        assertEquals(SOUND.length, progress.getLongExtra(X + "PROGRESS_BYTES", -1));
        assertEquals(SOUND.length, progress.getLongExtra(X + "TOTAL_BYTES", -1));
        Intent done = got.get(2);
        File file = new File(dir, "roar.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertEquals("clip-7", done.getStringExtra("tag"));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failuresBroadcastErrorAndLeaveNoFile() {
        run(request("/missing.mp3"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertTrue(got.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertFalse(new File(dir, "missing.mp3").exists());

        Intent html = request("/page.mp3");
        // Listing text/html as unacceptable turns the HTML response into an ERROR that names the
        // type, and no file is left.
        html.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        run(html);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertTrue(got.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(dir, "page.mp3").exists());

        Intent noSource = request("/clips/roar.mp3");
        // Without FROM_URI the service reports invalid parameters before DOWNLOADING and before
        // any request.
        noSource.removeExtra(X + "FROM_URI");
        run(noSource);
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                got.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        // Two hits, from the 404 and the HTML requests; the call without a source never reached
        // the server.
        assertEquals(2, hits.get());
    }

    @Test
    public void keepsExistingFileWhenOverwriteIsOff() throws Exception {
        File file = new File(dir, "roar.mp3");
        Files.write(file.toPath(), "old".getBytes());
        Intent intent = request("/clips/roar.mp3");
        // With OVERWRITE false and the target present, only DOWNLOADED is sent: the old bytes stay
        // and no request is made.
        intent.putExtra(X + "OVERWRITE", false);

        run(intent);

        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertArrayEquals("old".getBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(0, hits.get());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        Intent intent = request("/slow.mp3");
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // The download runs on its own thread, so the test thread can send a cancel while the
        // server holds the request.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        assertTrue(entered.await(5, TimeUnit.SECONDS));

        Intent cancel = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        cancel.setAction("com.miletia.bigfoot.sounds.FileDownloader.action.CANCEL");
        cancel.putExtra(X + "FROM_URI", intent.getStringExtra(X + "FROM_URI"));
        // The cancel goes through onStartCommand on the test thread, so it reaches the service
        // while the worker is still inside onHandleIntent. It names the same FROM_URI as the
        // running download.
        service.onStartCommand(cancel, 0, 1);
        // The slow response is released only after the cancel, so the cancel falls during the
        // transfer.
        release.countDown();
        worker.join(5000);
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(actions().contains("CANCELLED"));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(new File(dir, "slow.mp3").exists());
    }

    @Test
    public void cancelWithoutExtrasCancelsAndQueuedCancelsDownloadNothing() {
        // A cancel with no extras, handled by onStartCommand alone, still broadcasts CANCELLED.
        Intent cancel = new Intent("com.miletia.bigfoot.sounds.FileDownloader.action.CANCEL");
        FileDownloader service = Robolectric.buildService(FileDownloader.class, cancel).create().get();
        service.onStartCommand(cancel, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CANCELLED"), actions());

        // IntentService also queues each cancel for the worker, here one that matched nothing
        run(cancel.putExtra(X + "FROM_URI", "http://localhost/other.mp3"));
        // The queued cancel sends no broadcast and starts no download.
        assertEquals(Arrays.asList(), actions());
    }
}
