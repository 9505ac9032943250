package com.renvivel.common.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: logcat from one level up, and optionally a file from another level up, as set by
 * PerfectLib.setDebugMode.
 */
public final class Log {
    private static volatile int logcatLevel = android.util.Log.INFO;
    private static volatile File logFile;
    private static volatile int fileLevel = android.util.Log.ASSERT + 1;

    private Log() {
    }

    public static void setLogcatLevel(int level) {
        logcatLevel = level;
    }

    /**
     * Lines at the level or above are appended to perfectlib.log in the folder.
     */
    public static void setFileLogger(File folder, int level) {
        logFile = new File(folder, "perfectlib.log");
        fileLevel = level;
    }

    public static void v(String tag, String message) {
        log(android.util.Log.VERBOSE, tag, message, null);
    }

    public static void d(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message, null);
    }

    public static void d(String tag, String message, Throwable throwable) {
        log(android.util.Log.DEBUG, tag, message, throwable);
    }

    public static void i(String tag, String message) {
        log(android.util.Log.INFO, tag, message, null);
    }

    public static void w(String tag, String message) {
        log(android.util.Log.WARN, tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        log(android.util.Log.WARN, tag, message, throwable);
    }

    public static void e(String tag, String message) {
        log(android.util.Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        log(android.util.Log.ERROR, tag, message, throwable);
    }

    private static void log(int level, String tag, String message, Throwable throwable) {
        if (level >= logcatLevel) {
            android.util.Log.println(level, tag, throwable == null ? message : message + '\n' + android.util.Log.getStackTraceString(throwable));
        }
        final File file = logFile;
        if (file != null && level >= fileLevel) {
            synchronized (Log.class) {
                try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                    out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + ' ' + tag + ": " + message);
                    if (throwable != null) {
                        throwable.printStackTrace(out);
                    }
                } catch (Throwable ignored) {
                    // A log line that can't be written is dropped.
                }
            }
        }
    }
}
