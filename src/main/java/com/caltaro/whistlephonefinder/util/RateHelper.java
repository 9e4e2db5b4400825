/*
 * Lazily created singleton that opens a store page, falling back to a web page when nothing on the
 * device handles the store link.
 */
package com.caltaro.whistlephonefinder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Process-wide helper that opens store pages.
 */
public class RateHelper {
    private static RateHelper instance = null;

    private RateHelper() {
    }

    public static RateHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RateHelper();
        }
        return instance;
    }

    /**
     * Opens link in the store app, or fallbackLink, the store's web page, where no app opens link.
     */
    public void openRatePage(Activity activity, String link, String fallbackLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // resolveActivity returns null when no installed activity handles the market: link; the
        // same ACTION_VIEW intent is then pointed at the web address.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackLink));
        }
        activity.startActivity(intent);
    }
}
