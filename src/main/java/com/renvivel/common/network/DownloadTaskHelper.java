/*
 * Downloads a URL into a file and can then unpack it into a folder. FileDownloader gathers the
 * destination, URI, unzip folder and priority through chained setters, and startDownload wraps it
 * in a Download. Nothing happens until the Single from toSingle is subscribed. The work then runs
 * on the io scheduler: it opens the connection, streams the body into the destination while
 * reporting progress for each chunk, unzips if a folder was set, and emits a Result that holds the
 * file.
 */
package com.renvivel.common.network;

import com.renvivel.common.downloader.UnzipHelper;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

public final class DownloadTaskHelper {
    private DownloadTaskHelper() {
    }

    /**
     * Downloads a URL into a file, and optionally unpacks it into a folder.
     */
    public static final class FileDownloader {
        private File destination;
        private URI uri;
        private File unzipFolder;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

        public FileDownloader setDestination(File destination) {
            this.destination = destination;
            return this;
        }

        public FileDownloader setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public FileDownloader setURI(URI uri) {
            this.uri = uri;
            return this;
        }

        public FileDownloader setWithUnZip(File folder) {
            this.unzipFolder = folder;
            return this;
        }

        /**
         * The download, which runs when its Single is subscribed.
         */
        public Download startDownload(NetworkTaskManager manager) {
            // The Download keeps a reference to this builder and reads its fields only when the
            // Single runs, so setters called before subscription still change what is downloaded.
            return new Download(this);
        }
    }

    public static final class Download {
        private final FileDownloader request;

        Download(FileDownloader request) {
            this.request = request;
        }

        /**
         * Downloads on the io scheduler, reporting progress as it goes; a status other than 200
         * fails.
         */
        public Single<Result> toSingle(Consumer<DownloadReport.ProgressReport> progress) {
            // fromCallable defers the whole download until subscription, and each new subscription
            // downloads again.
            return Single.fromCallable(() -> {
                final HttpURLConnection connection = (HttpURLConnection) request.uri.toURL().openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // Only 200 is accepted, so other 2xx codes such as 206 also fail; the
                    // IOException reaches the subscriber as the Single's error.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " from " + request.uri);
                    }
                    // This is -1 when the server sends no length, so every report then gives
                    // progress 0; with a known length of 8192, 4096 bytes received gives 0.5.
                    final long total = connection.getContentLengthLong();
                    request.destination.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(request.destination)) {
                        final byte[] buffer = new byte[8192];
                        long received = 0;
                        // The loop ends when read returns -1 at the end of the stream, after
                        // try-with-resources has flushed and closed the file.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            received += n;
                            // The consumer runs on the io thread after every chunk; an exception
                            // it throws aborts the download and fails the Single.
                            progress.accept(new DownloadReport.ProgressReport(received, total));
                        }
                    }
                } finally {
                    // Runs also when the status check throws, so no failed connection stays open.
                    connection.disconnect();
                }
                // Unpacking starts only once the file is fully written and both streams and the
                // connection are closed.
                if (request.unzipFolder != null) {
                    UnzipHelper.unzip(request.destination, request.unzipFolder);
                }
                return new Result(request.destination);
            }).subscribeOn(Schedulers.io());
        }
    }

    public static final class Result {
        private final File file;

        Result(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }
}
