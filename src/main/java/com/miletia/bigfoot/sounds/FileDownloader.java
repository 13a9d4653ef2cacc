/*
 * Downloads one URL per queued intent on the IntentService worker and reports each stage through
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the extras and calls downloadFile, which resolves the target file, holds a Wi-Fi lock and
 * gives a ProgressListener to HttpDownloader. Cancels arrive on the main thread through
 * onStartCommand or onDestroy. These set volatile flags that the listener returns on each progress
 * call and that onHandleIntent checks once the download returns. fromUri and timestamp record the
 * current job so that a CANCEL can be matched against it.
 */
package com.miletia.bigfoot.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, and read from the main thread when a cancel arrives.
     */
    volatile ProgressListener progressListener;

    @SuppressWarnings("unused")
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    private File downloadFile(String url, String path, String acceptContentType,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File downloadedFile = null;

        if (url != null && path != null) {
            File toFile = new File(path);

            if (toFile.isDirectory()) {
                // User specified directory only, so we need to figure out filename from source
                String likelyFilename = URLUtil.guessFileName(url,
                        null, null);
                if (likelyFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toFile, likelyFilename);
            }

            if (!overwrite) {
                // Don't overwrite existing files
                if (toFile.exists()) {
                    // No request is made, yet onHandleIntent still broadcasts DOWNLOADED with this
                    // existing path.
                    return toFile;
                }
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (lock != null) {
                    // Not reference-counted, so the single release in finally fully drops the
                    // lock.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged and the download goes on; the isHeld
                        // check in finally then skips the release.
                        e.printStackTrace();
                    }
                }

                String toPath = toFile.getAbsolutePath();

                // Let others know that we're downloading
                Intent intent = new Intent();
                intent.setAction("com.miletia.bigfoot.sounds.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", url);
                intent.putExtra("com.miletia.bigfoot.sounds.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);

                // Gives the listener a copy of the request intent so that each PROGRESS broadcast
                // carries the caller's extras.
                progressListener = new ProgressListener(url, new Intent(originalIntent));
                HttpDownloader.download(url, toFile, acceptContentType, unacceptableMimeTypes, progressListener);

                // Skipped when download throws IOException, which leaves the result null.
                downloadedFile = toFile;
            } catch (IOException ioe) {
                ioe.printStackTrace();

                broadcastError(url, ioe.getMessage(), originalIntent);
            } finally {
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }

        return downloadedFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        // FROM_URI is put after the copied extras, so it overrides theirs. Called from
        // onStartCommand, it replaces the CANCEL request's URI with the running job's URI.
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.bigfoot.sounds.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.miletia.bigfoot.sounds.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any in-flight download as cancelled when the service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A CANCEL was acted on in onStartCommand; its queued copy only ends its start here.
        if ("com.miletia.bigfoot.sounds.FileDownloader.action.CANCEL".equals(workIntent.getAction())) {
            return;
        }
        fromUri = workIntent.getStringExtra("com.miletia.bigfoot.sounds.extra.FROM_URI");
        // 0 means no timestamp was sent; onStartCommand then skips the age comparison.
        timestamp = workIntent.getLongExtra("com.miletia.bigfoot.sounds.extra.TIMESTAMP", 0);
        String toPath = workIntent.getStringExtra("com.miletia.bigfoot.sounds.extra.TO_PATH");
        String acceptContentType = workIntent.getStringExtra("com.miletia.bigfoot.sounds.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = workIntent.getStringArrayListExtra("com.miletia.bigfoot.sounds.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = workIntent.getBooleanExtra("com.miletia.bigfoot.sounds.extra.OVERWRITE", true);

        // A missing source or destination is reported as ERROR, and no download is attempted.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), workIntent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptContentType, unacceptableMimeTypes, overwrite, workIntent);
        // Checked after downloadFile returns, so a cancelled job reports CANCELLED even if a file
        // object came back.
        if (cancelled) {
            broadcastCancelled(fromUri, workIntent);

            return;
        }

        if (downloadedFile != null) {
            String path = downloadedFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.miletia.bigfoot.sounds.FileDownloader.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(workIntent.getExtras());
            intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", fromUri);
            intent.putExtra("com.miletia.bigfoot.sounds.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.miletia.bigfoot.sounds.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.miletia.bigfoot.sounds.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.miletia.bigfoot.sounds.extra.TIMESTAMP", 0);

                    // For example, a cancel stamped 100 against a job stamped 200 is older and is
                    // ignored. If either stamp is 0, the check passes.
                    boolean timestampMatch = true;
                    if (timestamp != 0 && this.timestamp != 0) {
                        if (timestamp < this.timestamp) {
                            // Timestamp came from an older cancel request
                            timestampMatch = false;
                        }
                    }

                    // A null FROM_URI cancels whatever is running, whatever its timestamp. An
                    // empty string cancels nothing. Any other value must equal the current job's
                    // URI and pass the timestamp check.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        broadcastCancelled(this.fromUri, intent);

                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and hands the cancel flag back as
     * onProgress's return value.
     */
    final class ProgressListener implements HttpDownloader.Callback {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // With 100 MB total, 5% is 5 MB and is used. With 10 MB total, 5% is 0.5 MB, so the
            // 2097152-byte floor wins. Before setTotalBytes runs, totalBytes is 0 and the floor
            // applies.
            return Math.max((int) (0.05 * totalBytes), 2097152);       // 5% or 2MB minimum
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.miletia.bigfoot.sounds.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.miletia.bigfoot.sounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.miletia.bigfoot.sounds.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.miletia.bigfoot.sounds.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }
    }
}
