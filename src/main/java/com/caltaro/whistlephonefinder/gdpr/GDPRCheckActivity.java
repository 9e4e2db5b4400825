/*
 * Decides and records ad consent. needsConsent checks the locale's country against
 * CONSENT_COUNTRIES, and LoadingActivity asks only where that holds and nothing is stored.
 * onClickConsent writes the answer and hands the original extras on to the main screen.
 * resetConsent clears the answer so that the next launch asks again.
 */
package com.caltaro.whistlephonefinder.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.caltaro.whistlephonefinder.MainActivity;
import com.caltaro.whistlephonefinder.PrefsManager;
import com.caltaro.whistlephonefinder.R;

import java.util.Arrays;
import java.util.List;

/**
 * Ad-consent screen. The answer, "personalized" or "non_personalized", is stored under
 * SHARED_ADS_CONSENT; then MainActivity opens with the extras this screen was given.
 */
public class GDPRCheckActivity extends Activity {
    public static final String CONSENT = "SHARED_ADS_CONSENT";

    /** The EEA and the UK, by ISO country code. */
    private static final List<String> CONSENT_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);
    }

    public void onClickConsent(View view) {
        // Any button other than button_personalized is taken as non_personalized.
        PrefsManager.getInstance(this).putString(CONSENT,
                view.getId() == R.id.button_personalized ? "personalized" : "non_personalized");
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    /**
     * True where the country of the device's locale requires ad consent.
     */
    public static boolean needsConsent(Context context) {
        // Uses the configuration locale's country code, so a device set to de-DE needs consent, as
        // the launch tests show.
        return CONSENT_COUNTRIES.contains(
                context.getResources().getConfiguration().locale.getCountry());
    }

    public static void resetConsent(Context context) {
        // Storing null makes the answer read back as null, which LoadingActivity treats as never
        // answered.
        PrefsManager.getInstance(context).putString(CONSENT, null);
    }
}
