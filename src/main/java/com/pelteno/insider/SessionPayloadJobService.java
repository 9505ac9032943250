package com.pelteno.insider;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the backup send of the stored stop payload, once the last activity has stopped.
 */
class SessionPayloadJobService {

    static void schedule(Context context, long delaySeconds) {
        SdkConfig.appInBackground = true;
        SessionPayloadWorker.pending = ThreadPools.BACKGROUND.getExecutor().schedule(new SessionPayloadWorker(context), delaySeconds, TimeUnit.SECONDS);
    }
}
