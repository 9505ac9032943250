/*
 * Downloads a URL into a file on the calling thread and supplies a scheduler with two named
 * threads for running such downloads. download blocks until the body is written, and disconnects
 * the connection in finally whether it succeeds or throws.
 */
package com.renvivel.perfectlib.ymk.utility;

import com.renvivel.common.concurrent.NamedThreadFactory;
import com.renvivel.thirdparty.io.reactivex.Scheduler;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;

public final class FileDownloader {
    /**
     * Downloads run on these two threads.
     */
    public static final Scheduler DOWNLOAD_SCHEDULER = Schedulers.from(Executors.newFixedThreadPool(2, NamedThreadFactory.withName("FileDownloader")));

    private FileDownloader() {
    }

    /**
     * Downloads the URL into the file, replacing it; a status other than 200 fails.
     */
    public static File download(String url, File file) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            // getResponseCode sends the request and waits for the status; any code but 200, such
            // as 204 or 404, throws before the file is opened, so an existing file stays
            // untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file;
        } finally {
            connection.disconnect();
        }
    }
}
