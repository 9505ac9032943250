package com.splunk.otel.reactnative;

public final class R {
    private R() {}
}
