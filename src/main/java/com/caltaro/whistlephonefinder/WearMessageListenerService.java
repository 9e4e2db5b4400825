/*
 * Listens for messages from a Wear device. On the /find_phone path, matched without regard to
 * case, it starts WhistleService with the same settings extras as MainActivity plus
 * WHISTLE_RUN_ONE set to true; messages on any other path go to the base WearableListenerService
 * handler.
 */
package com.caltaro.whistlephonefinder;

import android.content.Intent;
import android.media.RingtoneManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equalsIgnoreCase("/find_phone")) {
            startWhistleFromWear();
        } else {
            super.onMessageReceived(messageEvent);

        }

    }

    /**
     * Reads each option with the same keys and defaults as MainActivity.startWhistleService, so a
     * run started from the watch uses the phone's saved settings.
     */
    private void startWhistleFromWear(){
        PrefsManager prefsManager=PrefsManager.getInstance(this);
        Intent wearServiceIntent = new Intent(this, WhistleService.class);
        wearServiceIntent.putExtra("WHISTLE_DETECT_WHEN_SCREEN_OFF",
                prefsManager.getBoolean("SHARED_TURN_WHISTLE_WHEN_SCREEN_OFF", false));
        wearServiceIntent.putExtra("WHISTLE_PLAY_SOUND",
                prefsManager.getBoolean("SHARED_WHISTLE_PLAY_SOUND", true));
        wearServiceIntent.putExtra("WHISTLE_TURN_ON_FLASHLIGHT",
                prefsManager.getBoolean("SHARED_WHISTLE_FLASHLIGHT", false));
        wearServiceIntent.putExtra("WHISTLE_VIBRATE",
                prefsManager.getBoolean("SHARED_WHISTLE_VIBRATION", false));
        wearServiceIntent.putExtra("WHISTLE_SOUND_URI",
                prefsManager.getString("SHARED_WHISTLE_PLAY_SOUND_URI",
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        wearServiceIntent.putExtra("WHISTLE_MAX_VOLUME",
                prefsManager.getBoolean("SHARED_WHISTLE_MAX_VOLUME", true));
        // Only this watch path sets WHISTLE_RUN_ONE; the phone's start button never sends it.
        wearServiceIntent.putExtra("WHISTLE_RUN_ONE",
                true);
        startService(wearServiceIntent);
    }
}
