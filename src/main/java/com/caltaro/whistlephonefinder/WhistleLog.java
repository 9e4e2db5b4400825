/*
 * Sends informational messages to the Android log under one fixed tag.
 */
package com.caltaro.whistlephonefinder;

import android.util.Log;

public class WhistleLog {
    public static final void info(String log){
        Log.i("WhistleFinder", log);
    }
}
