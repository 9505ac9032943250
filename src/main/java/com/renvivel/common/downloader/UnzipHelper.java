/*
 * Extracts a zip archive into a folder, streaming each entry to its own file. Before anything is
 * written, each entry's resolved path is checked against the folder.
 */
package com.renvivel.common.downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UnzipHelper {
    private UnzipHelper() {
    }

    /**
     * Unpacks every entry of the zip into the folder; an entry that would land outside it fails.
     */
    public static void unzip(File zipFile, File folder) throws IOException {
        // The trailing separator stops a sibling such as "/data/app2" from passing the prefix
        // check for "/data/app".
        final String root = folder.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                final File target = new File(folder, entry.getName());
                // The canonical path resolves ".." segments, so an entry named "../x" resolves
                // outside the folder and throws here.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // The parent folders are created because an archive may list files without listing
                // their directories.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(zip, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        // ZipInputStream returns -1 at the end of the current entry, so this loop copies only that
        // entry.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
