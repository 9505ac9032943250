package com.renvivel.common.io;

import java.io.Closeable;
import java.io.File;

public final class IO {
    private IO() {
    }

    /**
     * The directory path with one trailing separator, e.g. "/a/b" and "/a/b/" both give "/a/b/".
     */
    public static String makeDirPrefix(String dir) {
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    public static void closeNoThrow(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
