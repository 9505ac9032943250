package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Products, purchases and recommendations. */
public class CommerceTest extends InsiderTestBase {

    private static InsiderProduct product(String id) {
        return Insider.Instance.createProduct(id, "Serum " + id, new String[]{"skin"}, "USD", 25.0, "https://img.example/" + id);
    }

    @Test
    public void productsAndPurchasesGoOutWithTheSession() throws Exception {
        awaitSession();
        front();
        InsiderProduct serum = product("p1");
        Insider.Instance.trackProduct(serum);
        Insider.Instance.trackProductBatch(new InsiderProduct[]{serum});
        Insider.Instance.trackProductList(new InsiderProduct[]{serum, product("p2")});
        Insider.Instance.trackProductIds(new String[]{"p1", "p3"});
        Insider.Instance.trackProductAdd(serum);
        Insider.Instance.trackProductData(serum);
        Insider.Instance.trackPurchase("t-1", serum);
        // Invalid products are not purchased; the cart holds what was added after the purchase.
        Insider.Instance.trackPurchase("t-2", Insider.Instance.createProduct("", "", new String[0], "USD", -1, ""));
        Insider.Instance.trackProductAdd(7, 2);
        leave();

        JSONObject stop = await("/session/stop", 1);
        assertTrue(names(stop).containsAll(Arrays.asList("product_view", "product_batch", "product_list",
                "product_ids", "product_add", "product_data", "confirmation_page_view")));
        assertEquals("[\"p1\",\"p2\"]", params(stop, "product_list").getJSONArray("product_ids").toString());
        assertEquals("t-1", params(stop, "confirmation_page_view").getString("sale_id"));
        JSONArray purchases = stop.getJSONArray("purchases");
        assertEquals(1, purchases.length());
        assertEquals(25.0, purchases.getJSONObject(0).getDouble("unit_price"), 0);
        assertEquals(2, stop.getJSONObject("cart").getInt("7"));
        assertEquals("p1", stop.getJSONObject("attributes").getString("last_viewed_product"));
    }

    @Test
    public void recommendationsComeBackAndTheirPurchaseIsAttributed() throws Exception {
        awaitSession();
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // A failed request gives an empty answer.
        backend.failWith = 503;
        Insider.Instance.getRecommendations(2, "price>5", product("p1"), "en_US", answer::set);
        waitFor(() -> answer.get() != null);
        assertEquals("{}", answer.getAndSet(null).toString());
        backend.failWith = 0;
        Insider.Instance.getRecommendations(2, "price>5", product("p1"), "en_US", answer::set);
        waitFor(() -> answer.get() != null);
        JSONObject query = await("/recommendation", 2);
        assertEquals("en_US", query.getString("locale"));
        assertEquals("p1", query.getString("product_id"));
        JSONArray items = answer.get().getJSONArray("data");
        assertEquals(2, items.length());
        assertEquals("p1-2", items.getJSONObject(1).getString("item_id"));

        front();
        Insider.Instance.queueProducts(99, product("p9"));
        Insider.Instance.trackProductAdd(product("p9"));
        Insider.Instance.trackPurchase("t-1", product("p1-1"));
        Insider.Instance.trackPurchase("t-2", product("p9"));
        leave();
        JSONObject stop = await("/session/stop", 1);
        assertTrue(params(stop, "product_add").getBoolean("recommended"));
        List<Integer> attributed = new ArrayList<>();
        JSONArray events = stop.getJSONArray("custom_events");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("event_name").equals("recommendation_purchase")) {
                attributed.add(events.getJSONObject(i).getJSONObject("event_params").getInt("recommendation_id"));
            }
        }
        assertEquals(Arrays.asList(answer.get().getInt("id"), 99), attributed);
    }
}
