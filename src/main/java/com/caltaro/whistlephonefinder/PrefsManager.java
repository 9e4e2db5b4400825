/*
 * Keeps one private SharedPreferences file behind a single lazily created instance and offers
 * typed get and put calls for strings, booleans and longs. Each put opens its own editor and
 * commits synchronously, so the value is stored when the call returns. A boolean write to the
 * flashlight key is also logged.
 */
package com.caltaro.whistlephonefinder;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    private SharedPreferences prefs;
    private static PrefsManager instance = null;

    private PrefsManager(Context context){
        prefs = context.getSharedPreferences("SHARED_WHISTLE_PHONE_FINDER", Context.MODE_PRIVATE);
    }

    /**
     * Only the context passed on the first call is used; once the instance exists, later contexts
     * are ignored.
     */
    public static PrefsManager getInstance(Context context){
        if(instance==null){
            instance = new PrefsManager(context);
        }
        return instance;
    }

    public void putString(String key, String value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public String getString(String key, String defValue){
        return prefs.getString(key, defValue);
    }
    public void putBoolean(String key, boolean value){

        if(key.compareTo("SHARED_WHISTLE_FLASHLIGHT")==0)
        WhistleLog.info("zmieniam flashlight na="+value);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    public boolean getBoolean(String key, boolean defValue){
        return prefs.getBoolean(key, defValue);
    }

    public void putLong(String key, long value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    public long getLong(String key, long defValue){
        return prefs.getLong(key, defValue);
    }
}
