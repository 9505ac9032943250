package com.pelteno.insider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by the tap on an Insider push. It stores the tapped push's intent, which the next resume
 * of an app activity handles, brings the app to the front and finishes before it is shown.
 */
public class InsiderPushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PrefsHelper.getSharedPreferences(this, "Insider").edit().putString(StoredKey.STORED_LATEST_CLICKED_PUSH_INTENT.getKey(), getIntent().toUri(Intent.URI_INTENT_SCHEME)).apply();
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                startActivity(launch);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        finish();
    }
}
