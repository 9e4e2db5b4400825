/*
 * Single callback for a detected whistle, delivered once per run of qualifying frames.
 */
package com.caltaro.whistlephonefinder.detection;

/**
 * Told by WhistleDetector, on the main thread, each time a whistle is heard.
 */
public interface WhistleListener {
    void onWhistleDetected();
}
