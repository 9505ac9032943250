/*
 * Builds the Rx Single for each skincare and shade-finder service call. Each factory's build()
 * wraps a lambda that assembles an HttpRequest in an HttpRequestProviderAppender: the endpoint
 * URI, locale parameters and call-specific parameters. It pairs that provider with a GsonConverter
 * and a per-factory type token, then hands the RequestTask.Builder to a Factory.Builder helper.
 * Six factories return their response inside RequestTask.Response. ShadeFinderRecommendFactory
 * returns the bare response and routes its network single through a cache handler. Factories with
 * constructor arguments keep them in fields that the lambda reads when it runs.
 */
package com.renvivel.perfectlib.rh.utility.networkcache;

import com.renvivel.common.network.RequestTask;
import com.renvivel.common.network.ResponseConverter;
import com.renvivel.common.utility.CacheStrategies;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager.requests.RequestUrlHelper;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.conditionalinfo.ConditionalInfoResponse;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.shadefinder.ShadeFinderResponse;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareFeaturesResponse;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareProductIdsResponse;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareProductsResponse;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkincareSettingsResponse;
import com.renvivel.perfectlib.rh.kernelctrl.networktaskmanager.skincare.SkuInventoryResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.HttpRequestProviderAppender;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class ServiceRequestFactories {
    /**
     * Requests product data for the given product ids, parsed into SkincareProductIdsResponse.
     */
    public final static class SkincareProductFactory extends Factory.Builder<RequestTask.Response<SkincareProductIdsResponse>> {
        public SkincareProductFactory(final List<String> productIds) {
            // requireNonNull makes a null list fail at construction. The list is kept by
            // reference, so changes the caller makes before the lambda runs appear in the query.
            this.productIds = Objects.requireNonNull(productIds);
        }

        private final List<String> productIds;

        @Override
        public final Single<RequestTask.Response<SkincareProductIdsResponse>> build() {
            // build() does not run the lambda itself; it hands the lambda on inside the
            // HttpRequestProviderAppender.
            return buildNetworkSingleWithResponseWrapper(
                    new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(() -> {
                                final HttpRequest req = new HttpRequest(NetworkManager.Uris.getSkinCareProduct());

                                // Unlike the other factories, this one sends the language rather
                                // than the country and does not call appendHeaderInfos.
                                SettingHelper.setupLanguage(req, "lang");
                                req.addPara("productIds", RequestUrlHelper.getQueryString(productIds));
                                return req;
                            }),
                            new ResponseConverter.GsonConverter<>(
                                    GsonBaseResponse.GSON,
                                    new SkincareProductTypeToken(this))));
        }
    }

    /**
     * Fetches the SkincareRecommendExtraInfo app setting; the products in its reply stay raw JSON
     * in SkincareProductsResponse.
     */
    public final static class SkincareExtraInfoFactory extends Factory.Builder<RequestTask.Response<SkincareProductsResponse>> {
        @Override public final Single<RequestTask.Response<SkincareProductsResponse>> build() {
            return buildNetworkSingleWithResponseWrapper(new RequestTask.Builder<>(new HttpRequestProviderAppender(
                    () -> {
                        final HttpRequest req = new HttpRequest(NetworkManager.Uris.getAppSetting());
                        NetworkManager.appendHeaderInfos(req);
                        SettingHelper.setupCountry(req, "country");
                        req.addPara("contentver", "1.0");
                        // The type value is the only request parameter that differs between this
                        // factory, SkincareFeaturesFactory and SdkSkinCareRecommendationFactory,
                        // which all use the getAppSetting URI.
                        req.addPara("type", "SkincareRecommendExtraInfo");
                        return req;
                    }),
                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new SkincareExtraInfoTypeToken(this))
            ));
        }
    }

    /**
     * Fetches the SkincareDetectionFeatures app setting into SkincareFeaturesResponse.
     */
    public final static class SkincareFeaturesFactory extends Factory.Builder<RequestTask.Response<SkincareFeaturesResponse>> {
        @Override
        public final Single<RequestTask.Response<SkincareFeaturesResponse>> build() {
            return buildNetworkSingleWithResponseWrapper(new RequestTask.Builder<>(new HttpRequestProviderAppender(
                    () -> {
                        final HttpRequest req = new HttpRequest(NetworkManager.Uris.getAppSetting());
                        NetworkManager.appendHeaderInfos(req);
                        SettingHelper.setupCountry(req, "country");
                        req.addPara("contentver", "1.0");
                        req.addPara("type", "SkincareDetectionFeatures");
                        return req;
                    }),
                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new SkincareFeaturesTypeToken(this))
            ));
        }
    }

    /**
     * Fetches the SdkSkinCareRecommendation app setting, parsed as SkincareSettingsResponse with
     * its base URLs.
     */
    public final static class SdkSkinCareRecommendationFactory extends Factory.Builder<RequestTask.Response<SkincareSettingsResponse>> {
        @Override
        public final Single<RequestTask.Response<SkincareSettingsResponse>> build() {
            return buildNetworkSingleWithResponseWrapper(new RequestTask.Builder<>(new HttpRequestProviderAppender(
                    () -> {
                        final HttpRequest req = new HttpRequest(NetworkManager.Uris.getAppSetting());
                        NetworkManager.appendHeaderInfos(req);
                        SettingHelper.setupCountry(req, "country");
                        req.addPara("contentver", "1.0");
                        req.addPara("type", "SdkSkinCareRecommendation");
                        return req;
                    }),
                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new SdkSkinCareRecommendationTypeToken(this))
            ));
        }
    }

    /**
     * Looks up conditional info by guid; guids may be any Collection, not only a List.
     */
    public final static class ConditionalSkuInfoFactory extends Factory.Builder<RequestTask.Response<ConditionalInfoResponse>>  {
        public ConditionalSkuInfoFactory(final Collection<String> guids) {
            // A null collection fails here, at construction, rather than later when the request is
            // assembled.
            this.guids = Objects.requireNonNull(guids);
        }

        private final Collection<String> guids;

        @Override
        public final Single<RequestTask.Response<ConditionalInfoResponse>> build() {
            return buildNetworkSingleWithResponseWrapper(
                    new RequestTask.Builder<>(new HttpRequestProviderAppender(
                            () -> {
                                final HttpRequest req = new HttpRequest(NetworkManager.Uris.getConditionalInfo());
                                NetworkManager.appendHeaderInfos(req);
                                SettingHelper.setupCountry(req, "country");
                                // type is fixed to sku, so this factory only sends SKU guids.
                                req.addPara("type", "sku");
                                req.addPara("guids", RequestUrlHelper.getQueryString(guids));
                                return req;
                            }),
                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new ConditionalInfoTypeToken(this))));
        }
    }

    /**
     * Queries inventory for the given SKU ids into SkuInventoryResponse, whose results hold a qty
     * for each skuId.
     */
    public final static class SkincareInventoryFactory extends Factory.Builder<RequestTask.Response<SkuInventoryResponse>> {
        public SkincareInventoryFactory(final List<String> skuIds) {
            this.skuIds = Objects.requireNonNull(skuIds);
        }

        private final List<String> skuIds;

        @Override
        public final Single<RequestTask.Response<SkuInventoryResponse>> build() {
            return buildNetworkSingleWithResponseWrapper(
                    new RequestTask.Builder<>(
                            new HttpRequestProviderAppender(() -> {
                                final HttpRequest req = new HttpRequest(NetworkManager.Uris.inventory());
                                NetworkManager.appendHeaderInfos(req);
                                SettingHelper.setupCountry(req, "country");
                                req.addPara("skuIds", RequestUrlHelper.getQueryString(skuIds));
                                return req;
                            }),
                            new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON,
                                    new SkincareInventoryTypeToken(this))));
        }


    }

    /**
     * Its output is the bare ShadeFinderResponse. It uses buildNetworkSingle instead of the
     * wrapper variant and passes the single to CacheStrategies.requestAlwaysNetwork together with
     * a ShadeFinderCacheHandler, which reads and writes the reply as JSON in preferences.
     */
    public final static class ShadeFinderRecommendFactory extends Factory.Builder<ShadeFinderResponse> {
        @Override
        public final Single<ShadeFinderResponse> build() {
            // A new cache handler is created on each build(), and each one opens its preferences
            // under the same fixed name.
            return CacheStrategies.requestAlwaysNetwork(new ShadeFinderCacheStrategies.ShadeFinderCacheHandler(), buildNetworkSingle(new RequestTask.Builder<>(
                    new HttpRequestProviderAppender(() -> {
                        final HttpRequest req = new HttpRequest(NetworkManager.Uris.getShadeFinderRecommendInfo());
                        NetworkManager.appendHeaderInfos(req);
                        SettingHelper.setupCountry(req, "country");
                        // This key is spelled contentVer with a capital V, while the app-setting
                        // factories send contentver; keep each spelling as written.
                        req.addPara("contentVer", "1.0");
                        return req;
                    }),
                    new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, new ShadeFinderRecommendTypeToken(this)))));
        }
    }
}
