/*
 * Callbacks through which BillingManager reports the connection, ownership, purchase and price
 * results; onPrizeUpdate carries the price text as the store gives it.
 */
package com.caltaro.whistlephonefinder.billing;

/**
 * Told by BillingManager, on the main thread, of each answer of the store.
 */
public interface BillingListener {
    void onBillingConnected();

    void onBillingConnectError();

    void onPurchaseSuccess();

    void onPurchaseFailed();

    void onAlreadyBoughtRemoveAds();

    void onNotBoughtRemoveAds();

    void onPrizeUpdate(String price);
}
