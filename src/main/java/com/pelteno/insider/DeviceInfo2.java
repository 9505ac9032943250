/*
 * collect builds a fresh JSONObject on each call from Build, Locale, TimeZone, the package info
 * and the SdkConfig flags read at that moment. It throws if the package info lookup fails.
 */
package com.pelteno.insider;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Reads the device and app attributes that go with session payloads. Carrier and location are
 * read only when their collection is enabled; the IP is taken by the backend, which is told
 * whether it may.
 */
class DeviceInfo2 {

    private final Context context;

    DeviceInfo2(Context context) {
        this.context = context;
    }

    JSONObject collect() throws Exception {
        // collect_ip is always sent as a flag, whether it is true or false.
        JSONObject attributes = new JSONObject()
                .put("platform", "android")
                .put("os_version", Build.VERSION.RELEASE)
                .put("sdk_int", Build.VERSION.SDK_INT)
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("locale", Locale.getDefault().toLanguageTag())
                .put("timezone", TimeZone.getDefault().getID())
                .put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                .put("collect_ip", SdkConfig.ipCollectionEnabled);
        // When carrier collection is off, the key is simply missing, not set to null.
        if (SdkConfig.carrierCollectionEnabled) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // putOpt ignores a null value, so carrier is left out when there is no
            // TelephonyManager. The operator name is whatever the TelephonyManager returns,
            // possibly an empty string.
            attributes.putOpt("carrier", telephony == null ? null : telephony.getNetworkOperatorName());
        }
        // The permission check comes second and is reached only when collection is enabled,
        // because && stops at a false first operand.
        if (SdkConfig.locationCollectionEnabled && JsonUtils.isLocationPermissionGranted(context)) {
            // Only the network provider's last cached fix is read, and no new fix is requested, so
            // the location can be stale or null.
            Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                // The two coordinates are written together, so a payload has either both or
                // neither.
                attributes.put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
            }
        }
        return attributes;
    }
}
