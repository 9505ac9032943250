package com.pelteno.insider;

import android.util.Log;

import java.util.Arrays;

/**
 * Writes one logcat line per SDK step, under the tag "Insider". The level is an android.util.Log
 * priority, e.g. 4 for info and 6 for error.
 */
class EventLogger {

    static void log(LogEvent2 event, int level, Object... args) {
        Log.println(level, "Insider", args.length == 0 ? event.name() : event.name() + ": " + Arrays.toString(args));
    }
}
