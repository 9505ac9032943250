package com.renvivel.perfectlib;

/**
 * Runs the recommendation script; the caller provides the JavaScript engine.
 */
public interface JsExecutor {
    interface ResultCallback {
        void onResult(String result);
    }

    void executeJs(String script, ResultCallback callback);
}
