/*
 * Exercises MainActivity through its click handlers, permission results, activity results and
 * dialogs, with Robolectric shadows in place of the system. Each test starts from AppTest's reset
 * state: nothing stored, neither microphone nor camera granted, a camera without a torch, no store
 * app, and a billing fake that connects but does not sell. The helpers at the end click a dialog
 * button and run the posted work, or grant a permission and deliver its result.
 */
package com.caltaro.whistlephonefinder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.caltaro.whistlephonefinder.billing.BillingManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import store.BillingStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: dialogs, options, sound, start, rate, remove ads and other apps. */
public class MainActivityTest extends AppTest {

    @Test
    public void introShowsOnFirstLaunchOnlyAndInfoShowsItAgain() {
        launch();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.info_msg), shadowOf(intro).getMessage());
        MainActivity again = launch();
        // Robolectric keeps the latest dialog, so an unchanged reference after the second launch
        // proves that no new dialog appeared.
        assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());
        again.onClickInfo(null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(intro, info);
        assertEquals(app.getString(R.string.info_msg), shadowOf(info).getMessage());
        // The negative button, which resets consent, stays hidden here because the default locale
        // needs no consent.
        assertEquals(View.GONE, info.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void checkBoxesStoreTheirSettingsAndLoadThem() {
        // The flashlight box is left out because it needs the camera permission and has its own
        // tests.
        int[] boxes = {R.id.checkbox_run_when_screen_off, R.id.checkbox_whistle_detected_sound,
                R.id.checkbox_whistle_detected_vibration, R.id.checkbox_max_sound};
        String[] keys = {"SHARED_TURN_WHISTLE_WHEN_SCREEN_OFF", "SHARED_WHISTLE_PLAY_SOUND",
                "SHARED_WHISTLE_VIBRATION", "SHARED_WHISTLE_MAX_VOLUME"};
        boolean[] defaults = {false, true, false, true};
        MainActivity activity = launch();
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = activity.findViewById(boxes[i]);
            assertEquals(defaults[i], box.isChecked());
            box.performClick();
            // The value is read with its default as the fallback, so only a value actually written
            // can turn the result into its opposite.
            assertEquals(!defaults[i], prefs().getBoolean(keys[i], defaults[i]));
        }
        // A fresh activity must load the flipped values from preferences.
        activity = launch();
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(!defaults[i], ((CheckBox) activity.findViewById(boxes[i])).isChecked());
        }
    }

    @Test
    public void flashlightAsksForCameraThenProbesOnceAndHidesWhereNoFlash() {
        MainActivity activity = launch();
        CheckBox flashlight = activity.findViewById(R.id.checkbox_whistle_detected_flashlight);
        flashlight.performClick();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The click alone asks for the camera and stores nothing, because the permission is still
        // missing.
        assertFalse(prefs().getBoolean("SHARED_WHISTLE_FLASHLIGHT", false));

        // 1025 is the camera request code; the shadow camera has no torch here, so the probe
        // fails.
        grant(activity, 1025, Manifest.permission.CAMERA);
        assertEquals(View.GONE, flashlight.getVisibility());
        assertEquals(app.getString(R.string.no_backlight), ShadowToast.getTextOfLatestToast());
        // Read with true as the fallback, so false here was written by the failed probe.
        assertFalse(prefs().getBoolean("SHARED_WHISTLE_FLASHLIGHT", true));

        // The probe's answer is kept: a flash found later is not looked for.
        giveFlash();
        CheckBox again = launch().findViewById(R.id.checkbox_whistle_detected_flashlight);
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void cameraDenialShowsDialogWhoseRetryAsksAgainAndCancelUnchecks() {
        // A torch is given first so that the grant after the retry can enable the option.
        giveFlash();
        MainActivity activity = launch();
        CheckBox flashlight = activity.findViewById(R.id.checkbox_whistle_detected_flashlight);
        flashlight.performClick();
        activity.onRequestPermissionsResult(1025, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_msg_camera), shadowOf(dialog).getMessage());

        // Retry asks again; after the grant the probe finds the torch, enables the option and
        // keeps the box visible.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(activity, 1025, Manifest.permission.CAMERA);
        assertTrue(prefs().getBoolean("SHARED_WHISTLE_FLASHLIGHT", false));
        assertEquals(View.VISIBLE, flashlight.getVisibility());

        // The same dialog's cancel button unchecks the box and writes false.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(flashlight.isChecked());
        assertFalse(prefs().getBoolean("SHARED_WHISTLE_FLASHLIGHT", true));
    }

    @Test
    public void pickedSoundIsStoredOrTheDefaultWhenNoneIsPicked() {
        MainActivity activity = launch();
        activity.onClickSelectSound(null);
        // onClickSelectSound starts the ringtone picker for a result rather than as a plain
        // activity.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // receiveResult calls onActivityResult with the picker intent's request code, as if a
        // sound had been chosen.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), prefs().getString("SHARED_WHISTLE_PLAY_SOUND_URI", null));
        // An OK result without a picked URI stores the default notification sound instead.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(),
                prefs().getString("SHARED_WHISTLE_PLAY_SOUND_URI", null));
    }

    @Test
    public void startStartsServiceWithTheOptionsAndCloses() {
        // Vibration is switched on and a sound stored; play sound is on by default and the
        // flashlight off, as the service extras then show.
        prefs().putBoolean("SHARED_WHISTLE_VIBRATION", true);
        prefs().putString("SHARED_WHISTLE_PLAY_SOUND_URI", "content://media/internal/audio/media/7");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch();
        activity.onClickStart(null);
        // The permission was granted beforehand, so start goes straight to the service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WhistleService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("WHISTLE_VIBRATE", false));
        assertTrue(service.getBooleanExtra("WHISTLE_PLAY_SOUND", false));
        assertFalse(service.getBooleanExtra("WHISTLE_TURN_ON_FLASHLIGHT", true));
        assertEquals("content://media/internal/audio/media/7", service.getStringExtra("WHISTLE_SOUND_URI"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void microphoneDenialShowsDialogWhoseRetryAsksAgain() {
        MainActivity activity = launch();
        // Without the microphone permission, start only asks for it.
        activity.onClickStart(null);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 1024 is the microphone request code; a denial shows the explanation and starts nothing.
        activity.onRequestPermissionsResult(1024, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_msg), shadowOf(dialog).getMessage());
        assertSame(null, shadowOf(app).getNextStartedService());

        // Retry asks again, and the grant then starts the service it was waiting for.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        grant(activity, 1024, Manifest.permission.RECORD_AUDIO);
        assertEquals(WhistleService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rateNowOpensStorePageOrWebPageAndIsNotOfferedAgain() {
        MainActivity activity = launch();
        activity.onClickRate(null);
        // No app handles the market link yet, so the rate button opens the web page.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.caltaro.whistlephonefinder",
                shadowOf(app).getNextStartedActivity().getDataString());

        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.caltaro.whistlephonefinder"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new android.content.pm.ActivityInfo();
        storeApp.activityInfo.packageName = "store.app";
        storeApp.activityInfo.name = "store.app.Details";
        // Registering a handler for the exact market intent lets resolveActivity find it, so the
        // market link is opened.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        activity.onClickRate(null);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(store.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Once the user has rated, a screen opened with the turnOff.whistle extra offers no
        // rating.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("turnOff.whistle", true)).setup();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateLaterStartsTheService() {
        MainActivity activity = launch();
        activity.onClickRate(null);
        // The later button still starts detection and closes the screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(WhistleService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeAdsShowsUntilBoughtAndAFailedPurchaseKeepsIt() {
        MainActivity activity = launch();
        View removeAds = activity.findViewById(R.id.button_removeAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        // Idling lets the purchase answer be handled; with sells false the purchase fails and the
        // button stays.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertFalse(BillingManager.isAdsRemoved(app));

        BillingStore.sells = true;
        // With sells true the purchase succeeds, the button hides and the flag is stored.
        removeAds.performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.GONE, removeAds.getVisibility());
        assertTrue(BillingManager.isAdsRemoved(app));
    }

    @Test
    public void purchaseAnsweredWhilePausedHidesRemoveAdsOnResume() {
        BillingStore.sells = true;
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        View removeAds = controller.get().findViewById(R.id.button_removeAds);
        removeAds.performClick();
        controller.pause();
        // The answer arrives while the screen is paused: the flag is stored at once, but the
        // button waits for resume.
        shadowOf(app.getMainLooper()).idle();
        assertTrue(BillingManager.isAdsRemoved(app));
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        controller.resume();
        assertEquals(View.GONE, removeAds.getVisibility());
        // Owned from now on: a new main screen hides it too.
        assertEquals(View.GONE, launch().findViewById(R.id.button_removeAds).getVisibility());
    }

    @Test
    public void refusedBillingConnectionHidesRemoveAds() {
        // A refused connection alone is enough to hide the button.
        BillingStore.refusesConnection = true;
        assertEquals(View.GONE, launch().findViewById(R.id.button_removeAds).getVisibility());
    }

    @Test
    public void otherAppTilesOpenTheirPagesHideWhenInstalledAndShake() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String[] apps = app.getResources().getStringArray(R.array.other_apps);
        // Tile three maps to index 2 of other_apps; no store app is installed, so its web page
        // opens.
        activity.findViewById(R.id.otherapps_3).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + apps[2],
                shadowOf(app).getNextStartedActivity().getDataString());

        final int[] tiles = {R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4,
                R.id.otherapps_5, R.id.otherapps_6, R.id.otherapps_7, R.id.otherapps_8};
        // Some tile starts a shake animation on its own after launch; idleUntil waits up to ten
        // seconds for it.
        idleUntil(() -> {
            for (int tile : tiles) {
                if (!shadowOf((View) activity.findViewById(tile)).getAnimations().isEmpty()) return true;
            }
            return false;
        });

        PackageInfo installed = new PackageInfo();
        installed.packageName = apps[4];
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Pause and resume make the screen recheck installed apps; apps[4] belongs to the fifth
        // tile, which is the one that hides.
        controller.pause().resume();
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(i == 4 ? View.GONE : View.VISIBLE, activity.findViewById(tiles[i]).getVisibility());
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted, such as a service start or a new permission
        // request.
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    private static void grant(Activity activity, int requestCode, String permission) {
        // The grant goes to the shadow application first, so any check made while handling the
        // result also sees it.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }
}
