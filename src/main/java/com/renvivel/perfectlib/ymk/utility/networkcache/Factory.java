package com.renvivel.perfectlib.ymk.utility.networkcache;

import com.renvivel.common.network.RequestTask;
import com.renvivel.common.network.ResponseConverter;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.HttpRequestProviderAppender;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

/**
 * Builders of the SDK's server requests as Singles that run on the io scheduler when subscribed.
 */
public final class Factory {
    private Factory() {
    }

    public abstract static class Builder<T> {
        public abstract Single<T> build();

        public static <R> Single<RequestTask.Response<R>> buildNetworkSingleWithResponseWrapper(RequestTask.Builder<R> builder) {
            return Single.fromCallable(() -> builder.build().execute()).subscribeOn(Schedulers.io());
        }

        /**
         * The converted body alone; a response without one fails.
         */
        public static <R> Single<R> buildNetworkSingle(RequestTask.Builder<R> builder) {
            return buildNetworkSingleWithResponseWrapper(builder).map(RequestTask.Response::getResult);
        }

        /**
         * A GET of the SDK server's URL with what every request tells it, plus the parameters given
         * as name, value pairs; the JSON answer becomes the type.
         */
        public static <R> RequestTask.Builder<R> getJson(String url, Class<R> type, String... params) {
            return new RequestTask.Builder<>(new HttpRequestProviderAppender(() -> {
                final HttpRequest request = new HttpRequest(url);
                NetworkManager.appendHeaderInfos(request);
                for (int i = 0; i + 1 < params.length; i += 2) {
                    request.addPara(params[i], params[i + 1]);
                }
                return request;
            }), new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, TypeToken.get(type)));
        }
    }

    /**
     * A request whose answer is kept as text.
     */
    public static final class StringResponseBuilder extends Builder<RequestTask.Response<String>> {
        private final String url;
        private final RequestTask.RequestMethod method;

        public StringResponseBuilder(String url, RequestTask.RequestMethod method) {
            this.url = url;
            this.method = method;
        }

        @Override
        public Single<RequestTask.Response<String>> build() {
            return buildNetworkSingleWithResponseWrapper(new RequestTask.Builder<String>(() -> new HttpRequest(url), body -> body).setRequestMethod(method));
        }
    }
}
