package com.pelteno.insider;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's remote log. Entries are printed to logcat in debug mode, and kept for upload only
 * after a session-start answer has switched remote logging on.
 */
class InsiderLogger {

    static volatile String sessionId;
    static volatile Boolean isLoggingEnabled = Boolean.FALSE;
    /**
     * Seconds between two uploads.
     */
    static volatile int flushInterval = 60;
    private static volatile String flushId;
    private static final List<JSONObject> entries = new ArrayList<>();
    private static ScheduledFuture<?> upload;

    /**
     * Creating a logger (re)starts the periodic upload with the current interval.
     */
    InsiderLogger(Context context) {
        synchronized (InsiderLogger.class) {
            if (upload != null) {
                upload.cancel(false);
            }
            upload = ThreadPools.BACKGROUND.getExecutor().scheduleWithFixedDelay(() -> sendLogs(context), flushInterval, flushInterval, TimeUnit.SECONDS);
        }
    }

    /**
     * params is a JSON object or its text.
     */
    static void logInfo(String type, String message, Object params, String source) {
        log(Log.INFO, type, message, params, source);
    }

    static void logWarning(String type, String message, Object params, String source) {
        log(Log.WARN, type, message, params, source);
    }

    static void logError(String type, String message, Object params, String source) {
        log(Log.ERROR, type, message, params, source);
    }

    private static void log(int level, String type, String message, Object params, String source) {
        if (SdkConfig.debugMode) {
            Log.println(level, "InsiderLogger", "[" + type + "] " + message + " " + params + " (" + source + ")");
        }
        if (!Boolean.TRUE.equals(isLoggingEnabled)) {
            return;
        }
        try {
            JSONObject entry = new JSONObject().put("level", level).put("type", type).put("message", message)
                    .put("params", String.valueOf(params)).put("source", source)
                    .put("timestamp", System.currentTimeMillis()).putOpt("session_id", sessionId);
            synchronized (entries) {
                entries.add(entry);
            }
        } catch (Exception e) {
            Log.w("InsiderLogger", e);
        }
    }

    /**
     * Entries logged before the session had an ID get this one.
     */
    static void updateSessionId(String id) {
        synchronized (entries) {
            for (JSONObject entry : entries) {
                if (!entry.has("session_id")) {
                    try {
                        entry.put("session_id", id);
                    } catch (Exception e) {
                        Log.w("InsiderLogger", e);
                    }
                }
            }
        }
    }

    /**
     * Starts a new flush: later calls of getFlushId return a new ID.
     */
    static void markFlush() {
        flushId = UUID.randomUUID().toString();
    }

    static String getFlushId() {
        return flushId;
    }

    /**
     * Uploads and drops the kept entries, off the caller's thread. A failed upload loses them.
     */
    static void sendLogs(Context context) {
        final JSONArray logs;
        synchronized (entries) {
            if (entries.isEmpty()) {
                return;
            }
            logs = new JSONArray(entries);
            entries.clear();
        }
        ThreadPools.BACKGROUND.getExecutor().execute(() -> {
            try {
                JSONObject body = new JSONObject().put("partner_name", SdkConfig.partnerName).put("logs", logs);
                JsonUtils.sendRequest(JsonUtils.getEndpoint(context, "insider_custom_endpoint", "insider_custom_logs", "insider_logs"), body, context, false, RequestType.LOGS);
            } catch (Exception e) {
                Log.w("InsiderLogger", e);
            }
        });
    }
}
