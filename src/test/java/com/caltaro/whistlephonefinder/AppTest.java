/*
 * Shared base for the Robolectric tests. resetProcess runs before every test and clears
 * PrefsManager's static instance field, the MainActivity resume flags and the switches of the
 * BillingStore fake, so no answer, purchase or stored preference leaks from one test into the
 * next. The helpers launch the main screen, capture the service start intent, give the camera a
 * torch and wait on the main looper.
 */
package com.caltaro.whistlephonefinder;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import store.BillingStore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps static state from one test to the next: each test starts with it reset. Also
 * holds the steps that several tests take.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The field is private, so reflection is needed to clear it.
        Field prefs = PrefsManager.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        MainActivity.hideAdsOnResume = false;
        MainActivity.showAdsOnResume = false;
        MainActivity.removeAdsOnResume = false;
        // These defaults mean the store connects, a purchase fails, no price is known and nothing
        // is owned.
        BillingStore.refusesConnection = false;
        BillingStore.sells = false;
        BillingStore.price = null;
        BillingStore.owned.clear();
    }

    PrefsManager prefs() {
        return PrefsManager.getInstance(app);
    }

    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The intent with which the main screen's start button starts WhistleService. */
    Intent startIntent() {
        // Without the microphone permission the start button asks for it instead of starting the
        // service, and getNextStartedService would then return null.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch().onClickStart(null);
        return shadowOf(app).getNextStartedService();
    }

    /** Gives the phone's camera a torch. */
    static void giveFlash() {
        Camera camera = Camera.open();
        shadowOf(camera.getParameters()).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
        camera.release();
    }

    static boolean detecting() {
        try {
            Field detector = WhistleService.class.getDeclaredField("detector");
            detector.setAccessible(true);
            // A non-null static detector counts as detection running; a missing field fails the
            // test as an AssertionError.
            return detector.get(null) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread's tasks until the condition holds; fails after ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds; sleeping between rounds lets background
        // threads post their work to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
