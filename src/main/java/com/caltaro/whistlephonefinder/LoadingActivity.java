/*
 * Routes the app's launch. When the device locale's country needs ad consent and no answer is
 * stored yet, the consent screen opens; otherwise the main screen opens. Either way the launch
 * intent's extras are copied on, and this screen finishes at once.
 */
package com.caltaro.whistlephonefinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltaro.whistlephonefinder.gdpr.GDPRCheckActivity;

/**
 * Launcher activity. Opens the ad-consent screen where consent is needed and not yet given, else
 * MainActivity, passing on the extras it was started with.
 */
public class LoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean askConsent = GDPRCheckActivity.needsConsent(this)
                && PrefsManager.getInstance(this).getString(GDPRCheckActivity.CONSENT, null) == null;
        Intent intent = new Intent(this, askConsent ? GDPRCheckActivity.class : MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
