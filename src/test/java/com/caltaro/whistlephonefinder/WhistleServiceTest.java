/*
 * Runs WhistleService against a fake microphone whose samples come from whichever sound function
 * the test has selected, paced in real time on the recording thread. Tests switch that sound, idle
 * the main looper so posted work runs, and then read the alert player, volumes, vibrator, torch
 * and detection state. Broadcasts for calls and the screen go through the app and are processed
 * before each check.
 */
package com.caltaro.whistlephonefinder;

import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;
import java.util.function.LongToIntFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Detection on the microphone, the alert, calls, screen-off mode and stopping. */
public class WhistleServiceTest extends AppTest {
    /**
     * Samples per second for every sound below; t is a sample index.
     */
    private static final int RATE = 44100;
    private static final LongToIntFunction SILENCE = t -> 0;
    /**
     * A pure 2000 Hz tone of amplitude 8000.
     */
    private static final LongToIntFunction WHISTLE = t -> (int) (8000 * Math.sin(2 * Math.PI * 2000 * t / RATE));
    /**
     * Seed 1 makes the noise the same in every run.
     */
    private static final Random RANDOM = new Random(1);
    /**
     * Gaussian noise with standard deviation 3000, spread over the whole spectrum.
     */
    private static final LongToIntFunction NOISE = t -> (int) (3000 * RANDOM.nextGaussian());
    /** Voiced sound: the harmonics of 150 Hz, in syllables four times a second. */
    private static final LongToIntFunction SPEECH = t -> {
        double sum = 0;
        // The phase offset k keeps the 20 harmonics from all peaking at t = 0; their sum stays
        // within plus or minus 20, so with 1000 and an envelope of at most 1.0 a sample stays
        // under 20000, inside the short range.
        for (int k = 1; k <= 20; k++) sum += Math.sin(2 * Math.PI * 150 * k * t / RATE + k);
        return (int) (1000 * sum * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t / RATE)));
    };

    /**
     * Written by the test thread and read by the recording thread inside readInShortArray, so it
     * is volatile.
     */
    private volatile LongToIntFunction sound = SILENCE;
    private AudioManager audio;

    @Before
    public void feedMicrophone() {
        // A microphone that records the current sound as fast as a real one.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Keeps counting across reads, so each waveform runs on without a jump at buffer
            // edges.
            long t = 0;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) sound.applyAsInt(t++);
                try {
                    // A read of 4410 samples sleeps 100 ms, so the test's sleeps match seconds of
                    // audio the detector has heard.
                    Thread.sleep(size * 1000L / RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Gives the shadow player a 60-second duration for the default notification sound's URI,
        // the sound playing() looks for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = app.getSystemService(AudioManager.class);
        // Known starting volumes of 4 and 6 let the tests see the music stream raised to its
        // maximum and then put back to 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
    }

    @Test
    public void whistleIsDetectedButSpeechNoiseAndSilenceAreNot() throws Exception {
        ServiceController<WhistleService> service = start();
        // Each sound plays for 700 ms, then the main looper runs any posted detection before the
        // check.
        for (LongToIntFunction other : new LongToIntFunction[]{SILENCE, NOISE, SPEECH}) {
            sound = other;
            Thread.sleep(700);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(playing(service));
        }
        sound = WHISTLE;
        idleUntil(() -> playing(service));
        service.destroy();
    }

    @Test
    public void whistleRingsAtMaxVolumeVibratesAndLightsTorchUntilStopped() throws Exception {
        giveFlash();
        prefs().putBoolean("SHARED_WHISTLE_VIBRATION", true);
        prefs().putBoolean("SHARED_WHISTLE_FLASHLIGHT", true);
        ServiceController<WhistleService> service = start();
        sound = WHISTLE;
        idleUntil(() -> playing(service));
        // The alert has raised the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        Camera torch = WhistleService.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch.getParameters().getFlashMode());
        assertTrue(shadowOf(torch).isPreviewing());

        // Destroying must undo every effect: music volume back to 4, vibration stopped, torch off
        // and camera released.
        service.destroy();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch.getParameters().getFlashMode());
        assertTrue(shadowOf(torch).isReleased());
        assertFalse(detecting());
    }

    @Test
    public void alertOnlyPlaysWithoutMaxVolumeVibrationOrTorch() throws Exception {
        giveFlash();
        // With max volume off and vibration and flashlight left unset, only the sound must play.
        prefs().putBoolean("SHARED_WHISTLE_MAX_VOLUME", false);
        ServiceController<WhistleService> service = start();
        sound = WHISTLE;
        idleUntil(() -> playing(service));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNull(WhistleService.camera);
        service.destroy();
    }

    @Test
    public void ringingPausesDetectionUntilTheCallEnds() {
        ServiceController<WhistleService> service = start();
        assertTrue(detecting());
        // This is the phone-state broadcast, with "state" as its extra key.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(detecting());
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(detecting());
        service.destroy();
    }

    @Test
    public void screenOffModeDetectsOnlyWhileTheScreenIsOff() {
        // In this mode the service starts idle and listens only between screen-off and screen-on.
        prefs().putBoolean("SHARED_TURN_WHISTLE_WHEN_SCREEN_OFF", true);
        ServiceController<WhistleService> service = start();
        assertFalse(detecting());
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(detecting());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(detecting());

        // Started again, in this mode and then out of it: once stopped, no screen receiver is left.
        Intent again = service.getIntent();
        service.startCommand(0, 2);
        service.withIntent(again.putExtra("WHISTLE_DETECT_WHEN_SCREEN_OFF", false)).startCommand(0, 3);
        service.destroy();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(detecting());
    }

    @Test
    public void whistleBeforeMarshmallowAfterARestartWithoutIntentDoesNotCrash() {
        // Built without an intent and started with null, as a restarted sticky service is.
        ServiceController<WhistleService> service = Robolectric.buildService(WhistleService.class).create();
        service.get().onStartCommand(null, 0, 1);
        // SDK_INT is static and shared by the tests that follow, so it is set back in finally even
        // when the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            service.get().onWhistleDetected();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        service.destroy();
    }

    private ServiceController<WhistleService> start() {
        return Robolectric.buildService(WhistleService.class, startIntent()).create().startCommand(0, 1);
    }

    private static boolean playing(ServiceController<WhistleService> service) {
        // mediaPlayer stays null until an alert starts, hence the null check.
        return service.get().mediaPlayer != null && service.get().mediaPlayer.isPlaying();
    }

    private void callState(String state) {
        broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
