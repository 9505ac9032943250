package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Message center, deep links and exceptions. */
public class MessagesTest extends InsiderTestBase {

    @Test
    public void messageCenterAsksForTheDatesInSeconds() throws Exception {
        awaitSession();
        AtomicReference<JSONArray> messages = new AtomicReference<>();
        Date day1 = new Date(86_400_000L);
        Date day2 = new Date(2 * 86_400_000L);
        // An end before the start is refused before any request.
        Insider.Instance.getMessageCenterData(day2, day1, 10, messages::set);
        Insider.Instance.getMessageCenterData(day1, day2, 10, messages::set);
        waitFor(() -> messages.get() != null);
        assertEquals(0, messages.get().length());
        JSONObject query = await("/message/center", 1);
        assertEquals(86_400, query.getLong("start_date"));
        assertEquals(172_800, query.getLong("end_date"));
        assertEquals(10, query.getInt("limit"));
        assertEquals(1, sent("/message/center").size());
    }

    @Test
    public void deepLinkIsResolvedThroughItsRedirectAndSent() throws Exception {
        awaitSession();
        front();
        String target = backend.baseUrl() + "/app/product?id=5&isIns=1";
        Insider.Instance.handleDeepLink(new Intent(Intent.ACTION_VIEW,
                Uri.parse(backend.baseUrl() + "/link?to=" + URLEncoder.encode(target, StandardCharsets.UTF_8))));
        waitFor(() -> ShadowLog.getLogsForTag("Insider").stream().anyMatch(log -> log.msg.startsWith("universalLinkHasBeenSet")));
        leave();
        assertEquals(target, await("/session/stop", 1).optString("universal_link"));
    }

    @Test
    public void exceptionsGoOutWithTheSession() throws Exception {
        awaitSession();
        front();
        Insider.Instance.putException(new IllegalStateException("boom"));
        leave();
        assertTrue(await("/session/stop", 1).getJSONArray("exceptions").toString().contains("java.lang.IllegalStateException: boom"));
    }
}
