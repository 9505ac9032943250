package com.pelteno.insider;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Smart recommendations. The session-start answer names the endpoint ({ "endpoint": url }); a
 * request posts the query there and gets { "id": n, "data": [ { "item_id", "name", "price",
 * "currency", "image_url" }, ... ] }. The products returned are remembered as recommended.
 */
public class RecommendationEngine {

    /**
     * Receives a recommendation answer on a background thread, an empty object when the request
     * failed or no endpoint is known.
     */
    public interface SmartRecommendation {

        void loadRecommendationData(JSONObject recommendation);
    }

    private static volatile JSONObject settings;

    static void saveSmartRecommendations(JSONObject smartRecommendations) {
        settings = smartRecommendations;
    }

    /**
     * Before this process got a start answer, the endpoint cached by InsiderCore is used.
     */
    static void getSmartRecommendations(Context context, int limit, String filter, String locale, InsiderProduct baseProduct,
                                        ProductManager productManager, SmartRecommendation callback) {
        ThreadPools.BACKGROUND.getExecutor().execute(() -> {
            JSONObject answer = null;
            try {
                JSONObject endpoints = settings != null ? settings : JsonUtils.parseJson(Insider.Instance.insiderCore.getRecommendationEndpoints());
                String endpoint = endpoints == null ? "" : endpoints.optString("endpoint");
                if (!endpoint.isEmpty()) {
                    JSONObject query = new JSONObject().put("partner_name", SdkConfig.partnerName).put("limit", limit)
                            .putOpt("filter", filter).putOpt("locale", locale)
                            .putOpt("product_id", baseProduct == null ? null : baseProduct.getProductID());
                    answer = JsonUtils.parseJson(JsonUtils.sendRequest(endpoint, query, context, false, RequestType.RECOMMENDATION).getBody());
                }
                JSONArray items = answer == null ? null : answer.optJSONArray("data");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    productManager.addRecommendedProduct(answer.optInt("id"), new InsiderProduct(item.optString("item_id"), item.optString("name"),
                            new String[0], item.optString("currency"), item.optDouble("price", 0), item.optString("image_url"), true));
                }
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
            if (callback != null) {
                callback.loadRecommendationData(answer != null ? answer : new JSONObject());
            }
        });
    }
}
