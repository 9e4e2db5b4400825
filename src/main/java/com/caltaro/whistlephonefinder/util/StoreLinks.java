/*
 * Builds store and web links from package names. getLink and getFallbackLink accept only THIS_APP,
 * and any other code throws IllegalArgumentException. setupOtherApps must run before update,
 * because it stores the tile ids in the static otherAppIds that update walks; until then the array
 * is empty and update changes nothing.
 */
package com.caltaro.whistlephonefinder.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import com.caltaro.whistlephonefinder.R;

/**
 * Store links of apps. The other-app tiles stand, in order, for the packages of R.array.other_apps.
 */
public class StoreLinks {
    /** Code 401 is this app. */
    public static final int THIS_APP = 401;

    private static final String MARKET = "market://details?id=";
    private static final String WEB = "https://play.google.com/store/apps/details?id=";

    private static int[] otherAppIds = new int[0];

    public static String getLink(int code) {
        return MARKET + packageOf(code);
    }

    public static String getFallbackLink(int code) {
        return WEB + packageOf(code);
    }

    private static String packageOf(int code) {
        if (code != THIS_APP) throw new IllegalArgumentException("Unknown app code " + code);
        return "com.caltaro.whistlephonefinder";
    }

    /**
     * A tap on a tile opens its app's store page.
     */
    public static void setupOtherApps(final Activity activity, int[] viewIds) {
        otherAppIds = viewIds;
        String[] packages = activity.getResources().getStringArray(R.array.other_apps);
        // Tile i opens the package at index i of other_apps, so the view ids must follow the
        // array's order.
        for (int i = 0; i < viewIds.length; i++) {
            // Copied into a final local per tile, so that each listener keeps its own package
            // rather than the last one.
            final String packageName = packages[i];
            activity.findViewById(viewIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RateHelper.getInstance(activity).openRatePage(activity,
                            MARKET + packageName, WEB + packageName);
                }
            });
        }
    }

    /**
     * Hides the tiles of the apps that are installed and shows the others.
     */
    public static void update(Activity activity) {
        String[] packages = activity.getResources().getStringArray(R.array.other_apps);
        for (int i = 0; i < otherAppIds.length; i++) {
            boolean installed = true;
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed;
                // reaching the next line means it is installed, and its tile is hidden.
                activity.getPackageManager().getPackageInfo(packages[i], 0);
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            activity.findViewById(otherAppIds[i]).setVisibility(installed ? View.GONE : View.VISIBLE);
        }
    }
}
