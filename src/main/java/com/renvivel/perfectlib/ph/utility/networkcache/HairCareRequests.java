/*
 * Three request builders for hair care data. Each build call creates a new Single from a JSON
 * request to a NetworkManager.Uris address, parsed into the given response class. GetProducts
 * alone adds a query parameter.
 */
package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.ProductIdListResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.ProductsResponse;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.RecommendationResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.io.reactivex.Single;

import java.util.List;

/**
 * The SDK server's hair care requests.
 */
public final class HairCareRequests {
    private HairCareRequests() {
    }

    public static final class GetRecommendation extends Factory.Builder<RecommendationResponse> {
        @Override
        public Single<RecommendationResponse> build() {
            return buildNetworkSingle(getJson(NetworkManager.Uris.getHairCareRecommendation(), RecommendationResponse.class));
        }
    }

    public static final class GetProductIdList extends Factory.Builder<ProductIdListResponse> {
        @Override
        public Single<ProductIdListResponse> build() {
            return buildNetworkSingle(getJson(NetworkManager.Uris.getHairCareProductIds(), ProductIdListResponse.class));
        }
    }

    public static final class GetProducts extends Factory.Builder<ProductsResponse> {
        /**
         * This is the caller's own list, not a copy, so changes made to it later show up in
         * requests built afterwards.
         */
        private final List<String> productIds;

        public GetProducts(List<String> productIds) {
            this.productIds = productIds;
        }

        @Override
        public Single<ProductsResponse> build() {
            // The ids are joined with commas into one "ids" value, so ["a","b"] gives "a,b"; an
            // empty list gives "", and a null list makes String.join throw NullPointerException.
            return buildNetworkSingle(getJson(NetworkManager.Uris.getHairCareProducts(), ProductsResponse.class, "ids", String.join(",", productIds)));
        }
    }
}
