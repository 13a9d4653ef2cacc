/*
 * Streams a single HTTP response into a file. The status and content type are checked before any
 * byte is written, and progress is reported to the callback after each buffer. Any incomplete
 * result, whether from an exception or a stop, deletes the partial file. The connection is always
 * disconnected.
 */
package com.miletia.bigfoot.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URL into a file over HTTP.
 */
public final class HttpDownloader {
    private HttpDownloader() {
    }

    /**
     * Sends acceptContentType as the Accept header when given. A status other than 2xx, a
     * Content-Type in unacceptableMimeTypes, a failed read and a stop asked for by the callback
     * all leave no file; all but the stop throw IOException.
     */
    public static void download(String url, File toFile, String acceptContentType,
                                Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        // openConnection does not connect yet; the request goes out at getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptContentType != null) {
                // Must be set before getResponseCode, after which request properties can no longer
                // change.
                connection.setRequestProperty("Accept", acceptContentType);
            }
            int status = connection.getResponseCode();
            // Example: 404 or 500 throws here, before the file is opened.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped: "audio/mpeg; charset=x" is matched as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());

            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                // getBufferSize must be positive, since a zero-length buffer makes read return 0
                // and never reach -1.
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytesSoFar = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    if (callback.onProgress(bytesSoFar)) {
                        // A stop leaves complete false, so the finally block deletes the partial
                        // file and the method returns without throwing.
                        return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    // Also runs when write or read throws, so callers never see a half-written
                    // file.
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    public interface Callback {
        /**
         * The most bytes to read between two onProgress calls.
         */
        int getBufferSize();

        /**
         * The response's length, or -1 when it is not known.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }
}
