/*
 * Wraps BillingStore for the single remove-ads product. connect asks for a connection and, only
 * when it succeeds, queries ownership and price; purchase buys a product. Ownership is written to
 * preferences before the listener is told, so a listener that calls isAdsRemoved from its callback
 * already sees the new value.
 */
package com.caltaro.whistlephonefinder.billing;

import android.app.Activity;
import android.content.Context;

import com.caltaro.whistlephonefinder.PrefsManager;

import store.BillingStore;

/**
 * Talks to the store for the remove-ads product and reports each answer to its listener. Whether
 * the product is owned is stored under SHARED_ADS_REMOVED, which isAdsRemoved reads.
 */
public class BillingManager {
    static final String REMOVE_ADS_SKU = "com.just4funmobile.purchase.whistlephonefinder.removeads";

    private final Activity activity;
    private final BillingListener listener;
    /**
     * Holds the result of the latest connection answer: false until one arrives, and false again
     * after a refused connection.
     */
    private boolean connected = false;

    private BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static BillingManager create(Activity activity, BillingListener listener) {
        return new BillingManager(activity, listener);
    }

    /**
     * Reads only the stored flag and never asks the store, so it is false until connect or a
     * purchase has written it.
     */
    public static boolean isAdsRemoved(Context context) {
        return PrefsManager.getInstance(context).getBoolean("SHARED_ADS_REMOVED", false);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Once connected, asks whether remove-ads is owned and what it costs.
     */
    public void connect() {
        BillingStore.connect(new BillingStore.Callback() {
            @Override
            public void onAnswer(boolean ok, String value) {
                connected = ok;
                // On a refused connection the listener hears only onBillingConnectError, and
                // neither ownership nor price is queried.
                if (!ok) {
                    listener.onBillingConnectError();
                    return;
                }
                listener.onBillingConnected();
                BillingStore.isOwned(REMOVE_ADS_SKU, new BillingStore.Callback() {
                    @Override
                    public void onAnswer(boolean owned, String value) {
                        // The answer overwrites the stored flag either way, so a false answer
                        // clears an earlier true.
                        PrefsManager.getInstance(activity).putBoolean("SHARED_ADS_REMOVED", owned);
                        if (owned) {
                            listener.onAlreadyBoughtRemoveAds();
                        } else {
                            listener.onNotBoughtRemoveAds();
                        }
                    }
                });
                BillingStore.getPrice(REMOVE_ADS_SKU, new BillingStore.Callback() {
                    @Override
                    public void onAnswer(boolean ok, String price) {
                        // A failed price query produces no callback at all.
                        if (ok) listener.onPrizeUpdate(price);
                    }
                });
            }
        });
    }

    public void purchase(final String sku) {
        BillingStore.purchase(sku, new BillingStore.Callback() {
            @Override
            public void onAnswer(boolean bought, String value) {
                if (bought) {
                    // Only the remove-ads product sets the flag; any other bought SKU just reports
                    // success.
                    if (sku.equals(REMOVE_ADS_SKU)) {
                        PrefsManager.getInstance(activity).putBoolean("SHARED_ADS_REMOVED", true);
                    }
                    listener.onPurchaseSuccess();
                } else {
                    listener.onPurchaseFailed();
                }
            }
        });
    }
}
