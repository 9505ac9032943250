package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager;

import com.renvivel.common.network.RequestTask;
import com.renvivel.common.utility.HttpRequest;

/**
 * Builds the request only when its task runs, so it carries the settings of that moment.
 */
public final class HttpRequestProviderAppender implements RequestTask.HttpRequestProvider {
    private final RequestTask.HttpRequestProvider provider;

    public HttpRequestProviderAppender(RequestTask.HttpRequestProvider provider) {
        this.provider = provider;
    }

    @Override
    public HttpRequest get() throws Exception {
        return provider.get();
    }
}
