/*
 * Sends a photo to the cloud skin analysis address and reads back a result URL, and separately
 * reads local JSON files into maps. runSkinCareHD does all its work lazily inside
 * Single.fromCallable on the io scheduler. It compresses the bitmap, builds the body with Gson,
 * posts it over HttpURLConnection and parses the reply. parseJSON runs synchronously and returns
 * null instead of throwing.
 */
package com.renvivel.perfectlib.yceApiClient;

import android.graphics.Bitmap;
import android.util.Base64;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.thirdparty.com.google.gson.JsonArray;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The cloud skin analysis for HD features: the server analyses the photo and answers with the URL
 * of a zip of result maps.
 */
public final class YceApiClient {
    private YceApiClient() {
    }

    public static final class RunSkinCareHDResult {
        /**
         * Gson sets this final field by reflection when it parses the reply; a reply without
         * resultURL leaves it null.
         */
        public final String resultURL = null;
    }

    /**
     * Posts the photo (JPEG, base64), the feature keys and the face points as JSON.
     */
    public static Single<RunSkinCareHDResult> runSkinCareHD(List<String> keys, Bitmap photo, List<float[]> facePoints) {
        return Single.fromCallable(() -> {
            final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            final JsonObject body = new JsonObject();
            final JsonArray keyArray = new JsonArray();
            keys.forEach(keyArray::add);
            body.add("keys", keyArray);
            // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
            body.addProperty("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            body.add("facePoints", GsonHelper.GSON.toJsonTree(facePoints));

            final HttpURLConnection connection = (HttpURLConnection) new URL(NetworkManager.Uris.getSkinCareHd()).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GsonHelper.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
                // Any status other than 200, including other 2xx codes, fails the Single with an
                // IOException that names the status and the URL.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
                }
                try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    return GsonHelper.GSON.fromJson(in, RunSkinCareHDResult.class);
                }
            } finally {
                // This runs on success and on failure alike, after the streams are closed.
                connection.disconnect();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The JSON object in the file, or null when it can't be read.
     */
    public static Map<String, Object> parseJSON(String path) {
        try (Reader in = new FileReader(path)) {
            // The TypeToken keeps the full Map<String,Object> type, so Gson returns numbers as
            // Double and nested objects as maps. A missing file or a top-level array is logged and
            // gives null, and an empty file also gives null.
            return GsonHelper.GSON.fromJson(in, new TypeToken<Map<String, Object>>() {}.getType());
        } catch (Throwable e) {
            Log.e("YceApiClient", "parse " + path + " failed", e);
            return null;
        }
    }
}
