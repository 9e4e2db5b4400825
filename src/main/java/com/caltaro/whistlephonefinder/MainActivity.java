/*
 * Main settings screen of the whistle finder. Each option checkbox reads its initial state from
 * PrefsManager and writes every change back under a fixed key. The start button checks the
 * record-audio permission on API 23+, copies those keys into extras of an intent that starts
 * WhistleService, and then closes the screen. A launch intent with the turnOff.whistle flag stops
 * the service instead and may queue the rate dialog, which onResume shows. Billing callbacks show
 * or hide the remove-ads button; callbacks that arrive while the screen is hidden set static
 * pending flags, which checkAdsOnResume applies on the next resume.
 */
package com.caltaro.whistlephonefinder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.caltaro.whistlephonefinder.billing.BillingListener;
import com.caltaro.whistlephonefinder.billing.BillingManager;
import com.caltaro.whistlephonefinder.util.RateHelper;
import com.caltaro.whistlephonefinder.util.StoreLinks;
import com.caltaro.whistlephonefinder.gdpr.GDPRCheckActivity;

import java.util.Random;

public class MainActivity extends Activity implements BillingListener {
    Messenger messenger = null;
    PrefsManager settings;

    CheckBox flashlightCheckBox;

    Resources resources;
    RateHelper rateHelper;
    /**
     * True between onResume and onPause. Billing callbacks and the shake runnable touch views only
     * while it is set; otherwise they defer or skip.
     */
    boolean isVisible = false;
    /**
     * Set by handleLaunchIntent during onCreate and cleared by the next onResume, so the rate
     * dialog opens only once the activity is in front.
     */
    boolean showRateDialog = false;
    /**
     * The eight other-apps view ids. StoreLinks.setupOtherApps receives them, and AnimationThread
     * picks one of them by a random index.
     */
    private final static int[] otherAppIds =
            {R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4,
                    R.id.otherapps_5, R.id.otherapps_6, R.id.otherapps_7, R.id.otherapps_8};
    AnimationThread animationThread;
    /**
     * Loop flag for AnimationThread: onDestroy clears it, and run sets it to true again when the
     * thread starts.
     */
    private boolean animating = true;
    /**
     * Created on the main thread together with the activity, so runnables that AnimationThread
     * posts through it can touch views.
     */
    Handler handler = new Handler();
    private BillingManager billingManager;
    private Button removeAdsButton;

    boolean turnOffWhistle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be assigned before handleLaunchIntent, which reads and writes the rate keys through
        // it.
        settings = PrefsManager.getInstance(this);

        rateHelper = RateHelper.getInstance(this);

        removeAdsButton = findViewById(R.id.button_removeAds);

        resources = getResources();
        handleLaunchIntent(getIntent());

        final CheckBox runOffScreenCheckBox =
                findViewById(R.id.checkbox_run_when_screen_off);
        // Each option checkbox uses the same pattern: the stored value, or the default given here,
        // sets the initial state, and the listener stores every change under the key that
        // startWhistleService later reads.
        runOffScreenCheckBox.
                setChecked(settings.getBoolean("SHARED_TURN_WHISTLE_WHEN_SCREEN_OFF",
                        false));
        runOffScreenCheckBox.
                setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 boolean b) {
                        settings.putBoolean("SHARED_TURN_WHISTLE_WHEN_SCREEN_OFF", b);
                    }
                });

        final CheckBox whistlePlaySoundCheckBox =
                findViewById(R.id.checkbox_whistle_detected_sound);
        whistlePlaySoundCheckBox.
                setChecked(settings.getBoolean("SHARED_WHISTLE_PLAY_SOUND", true));
        whistlePlaySoundCheckBox.
                setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        settings.putBoolean("SHARED_WHISTLE_PLAY_SOUND", b);
                    }
                });

        boolean hasFlashlight;

        // No flashlight result is cached yet. Below API 23 the hardware is probed now and the
        // result is cached. On API 23+ the probe waits for enableFlashlight after the camera
        // permission, so the box stays visible until then.
        if (!settings.getBoolean("SHARED_WHISTLE_FLASHLIGHT_CHECKED", false)) {

            if (Build.VERSION.SDK_INT >= 23) {
                // Android 6.0+ checks the flashlight after the camera permission is granted.
                hasFlashlight = true;
            } else {

                hasFlashlight = checkFlashlightAvailable();
            }

        } else {
            // A probe already ran on an earlier launch; its cached result decides whether the box
            // is shown.
            hasFlashlight =
                    settings.getBoolean("SHARED_WHISTLE_FLASHLIGHT_AVAILABLE", false);

        }
        flashlightCheckBox =
                findViewById(R.id.checkbox_whistle_detected_flashlight);
        flashlightCheckBox.
                setChecked(settings.getBoolean("SHARED_WHISTLE_FLASHLIGHT", false));
        flashlightCheckBox.
                setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // On API 23+, checking the box does not store true here: the permission
                        // flow ends in enableFlashlight, which stores the value. Unchecking, or
                        // any change below API 23, is stored directly.
                        if (Build.VERSION.SDK_INT >= 23 && b) {
                            requestCameraPermission();
                        } else {
                            settings.putBoolean("SHARED_WHISTLE_FLASHLIGHT", b);
                        }
                    }
                });

        if (!hasFlashlight) {
            flashlightCheckBox.setVisibility(View.GONE);

        }

        final CheckBox whistleVibrateCheckBox =
                findViewById(R.id.checkbox_whistle_detected_vibration);
        whistleVibrateCheckBox.
                setChecked(settings.getBoolean("SHARED_WHISTLE_VIBRATION", false));
        whistleVibrateCheckBox.
                setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        settings.putBoolean("SHARED_WHISTLE_VIBRATION", b);
                    }
                });

        final CheckBox whistleMaxVolumeCheckBox =
                findViewById(R.id.checkbox_max_sound);
        whistleMaxVolumeCheckBox.
                setChecked(settings.getBoolean("SHARED_WHISTLE_MAX_VOLUME", true));
        whistleMaxVolumeCheckBox.
                setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        settings.putBoolean("SHARED_WHISTLE_MAX_VOLUME", b);
                    }
                });

        StoreLinks.setupOtherApps(this, otherAppIds);

        // The flag is cleared before the dialog is shown, so the info dialog appears on the first
        // launch only.
        if (settings.getBoolean("SHARED_WHISTLE_FIRST_DIALOG", true)) {
            settings.putBoolean("SHARED_WHISTLE_FIRST_DIALOG", false);

            showDialog(1);

        }

        // connect leads to this activity's BillingListener callbacks. The stored purchase is also
        // checked right away; isVisible is still false during onCreate, so onAdsRemoved only sets
        // removeAdsOnResume, and checkAdsOnResume hides the button in onResume.
        billingManager = BillingManager.create(this, this);
        billingManager.connect();

        if (BillingManager.isAdsRemoved(this)) {
            onAdsRemoved();
        }
    }

    /**
     * Calls WhistleService.hasFlash and caches both the result and the fact that the check ran, so
     * later launches read the stored value instead of probing again.
     */
    private boolean checkFlashlightAvailable() {
        boolean hasFlashlightFeature = WhistleService.hasFlash();
        settings.putBoolean("SHARED_WHISTLE_FLASHLIGHT_AVAILABLE", hasFlashlightFeature);
        settings.putBoolean("SHARED_WHISTLE_FLASHLIGHT_CHECKED", true);
        return hasFlashlightFeature;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 1:
                builder.setMessage(R.string.info_msg).setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher_round)
                        .setPositiveButton("OK",
                                null
                        );
                dialog = builder.create();
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.rate_layout, null);

                builder.setTitle(R.string.rate_title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setView(view);
                builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing SHARED_RATE stops handleLaunchIntent from queuing the rate
                        // dialog again.
                        settings.putBoolean("SHARED_RATE", true);
                        rateHelper.openRatePage(MainActivity.this,
                                StoreLinks.getLink(StoreLinks.THIS_APP),
                                StoreLinks.getFallbackLink(StoreLinks.THIS_APP));
                    }
                });
                builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing later starts the service, which also finishes this activity.
                        // This happens whether the dialog came from a stop intent or from the rate
                        // button.
                        startWhistleService();
                    }
                });

                dialog = builder.create();
                break;
            case 3:
                builder.setTitle(R.string.permission_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.permission_msg);
                builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks again. A second denial returns through onRequestPermissionsResult
                        // and shows this same dialog.
                        requestAudioPermission();
                    }
                });
                builder.setNegativeButton(R.string.permission_cancel, null);
                dialog = builder.create();
                break;

            case 4:
                builder.setTitle(R.string.permission_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.permission_msg_camera);
                builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCameraPermission();
                    }
                });
                builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unchecking triggers the checkbox listener with false, which stores false
                        // for SHARED_WHISTLE_FLASHLIGHT, so the saved option matches the missing
                        // permission.
                        flashlightCheckBox.setChecked(false);
                    }
                });
                dialog = builder.create();
                break;
            case 5:
                // Info dialog with an option to change the ad consent.
                builder.setMessage(R.string.info_msg).setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher_round)
                        .setPositiveButton("OK", null)
                        .setNegativeButton(R.string.advertisements_consent, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After the consent is cleared, the activity finishes and starts
                                // the package's launch intent, so the app starts over through its
                                // launcher activity.
                                GDPRCheckActivity.resetConsent(MainActivity.this);
                                // Restart the app.
                                Intent intent = getBaseContext()
                                        .getPackageManager()
                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                finish();
                                startActivity(intent);

                            }

                        });
                dialog = builder.create();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    public void onClickInfo(View v) {

        // The consent option is offered only where it is needed and ads were not removed.
        if (GDPRCheckActivity.needsConsent(this)
                && !BillingManager.isAdsRemoved(this)) {
            showDialog(5);
        } else {
            showDialog(1);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set before the pending billing actions are replayed below, so showAds and onAdsRemoved
        // act on the button directly.
        isVisible = true;

        StoreLinks.update(this);
        if (showRateDialog) {
            showRateDialog = false;
            // Recording the time stops handleLaunchIntent from queuing the dialog again within the
            // next 120000 ms.
            settings.putLong("SHARED_RATE_LAST_TIME", System.currentTimeMillis());
            showDialog(2);
        }
        // One animation thread per activity instance: it is created on the first resume and kept
        // until onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && animationThread == null) {
            animationThread = new AnimationThread();
            animationThread.start();
        }
        // A connect error that arrived while the screen was hidden is applied now, but only if
        // billing is still not connected; the flag is cleared either way.
        if (hideAdsOnResume) {
            if (billingManager != null
                    && !billingManager.isConnected()) {
                removeAdsButton.setVisibility(View.GONE);
            }
        }
        hideAdsOnResume = false;
        checkAdsOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    public void onClickRate(View v) {
        showDialog(2);
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The interrupt wakes the thread from its sleep, the exception is swallowed, and the
            // loop then sees animating false and exits.
            animating = false;
            if (animationThread != null) {
                animationThread.interrupt();
                animationThread = null;
            }
        }
        super.onDestroy();
    }

    public void onClickSelectSound(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        // Request code 5 identifies this picker result in onActivityResult.
        startActivityForResult(intent, 5);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // A null picked URI stores the default notification sound, so the service always receives
        // some URI string.
        if (resultCode == RESULT_OK && requestCode == 5) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                WhistleLog.info("Saving soud id= " + uri.toString());
                settings.putString("SHARED_WHISTLE_PLAY_SOUND_URI", uri.toString());
            } else {
                settings.putString("SHARED_WHISTLE_PLAY_SOUND_URI",
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                WhistleLog.info("Saving soud default id= " + RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

            }


        }
    }

    public void onClickStart(View view) {
        // On API 23+ the record-audio permission must be granted first; requestAudioPermission
        // starts the service at once when it is already granted.
        if (Build.VERSION.SDK_INT >= 23) {
            requestAudioPermission();
        } else {
            startWhistleService();
        }
    }

    private void requestCameraPermission() {
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            enableFlashlight();
        } else {

            // 1025 routes the answer to the camera branch of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1025);
        }
    }


    private void enableFlashlight() {
        // When a probe ran on an earlier launch, enable stays true: a missing flash would already
        // have hidden the box in onCreate, so it could not be checked.
        boolean enable = true;
        // The flashlight is checked only once; if it is missing, the option is hidden.
        if (!settings.getBoolean("SHARED_WHISTLE_FLASHLIGHT_CHECKED", false)) {
            boolean hasFlashlight = checkFlashlightAvailable();
            if (!hasFlashlight) {
                enable = false;
                flashlightCheckBox.setVisibility(View.GONE);
                Toast.makeText(this, R.string.no_backlight, Toast.LENGTH_SHORT).show();


            }
        }

        settings.putBoolean("SHARED_WHISTLE_FLASHLIGHT", enable);
    }

    private void requestAudioPermission() {

        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            startWhistleService();
        } else {

            // 1024 routes the answer to the audio branch of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1024);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case 1024:

                // An empty grantResults array counts as denied and shows dialog 3, the same as an
                // explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startWhistleService();

                } else {
                    showDialog(3);
                }

                break;
            case 1025:

                // Granted leads to enableFlashlight, which probes the flash; denied shows dialog
                // 4, whose cancel button unchecks the box.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    enableFlashlight();
                } else {
                    showDialog(4);

                }

            default:
                break;
        }
    }


    /**
     * Reads the turnOff.whistle extra, stops the service, and queues the rate dialog if the user
     * has not rated and more than 120000 ms passed since it was last shown. Example: last shown at
     * 1,000,000 and now 1,150,000 gives 150,000 > 120,000, so it is queued; with no stored time
     * the default is 0, so the first stop queues it.
     */
    private void handleLaunchIntent(Intent intent) {
        turnOffWhistle = false;
        Bundle data = intent.getExtras();
        if (data != null) {
            turnOffWhistle = data.getBoolean("turnOff.whistle");
            if (turnOffWhistle) {
                intent.removeExtra("turnOff.whistle");
                stopWhistleService();

                if (!settings.getBoolean("SHARED_RATE", false)) {

                    if (System.currentTimeMillis() - settings.getLong("SHARED_RATE_LAST_TIME", 0) > 120000L) {
                        showRateDialog = true;
                    }


                }


            }
        }

    }

    private void startWhistleService() {
        settings.putBoolean("whistlephonefinder.buttonPressed", true);

        WhistleLog.info("Starting service from main menu");
        Intent intent = new Intent(this, WhistleService.class);

        // Every option goes to the service as an extra, using the same keys and defaults as the
        // checkboxes above.
        intent.putExtra("WHISTLE_DETECT_WHEN_SCREEN_OFF",
                settings.getBoolean("SHARED_TURN_WHISTLE_WHEN_SCREEN_OFF", false));
        intent.putExtra("WHISTLE_PLAY_SOUND",
                settings.getBoolean("SHARED_WHISTLE_PLAY_SOUND", true));
        intent.putExtra("WHISTLE_TURN_ON_FLASHLIGHT",
                settings.getBoolean("SHARED_WHISTLE_FLASHLIGHT", false));
        intent.putExtra("WHISTLE_VIBRATE",
                settings.getBoolean("SHARED_WHISTLE_VIBRATION", false));
        intent.putExtra("WHISTLE_SOUND_URI",
                settings.getString("SHARED_WHISTLE_PLAY_SOUND_URI",
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        intent.putExtra("WHISTLE_MAX_VOLUME",
                settings.getBoolean("SHARED_WHISTLE_MAX_VOLUME", true));
        startService(intent);
        // The screen closes as soon as detection is started.
        finish();
    }

    private void stopWhistleService() {
        WhistleLog.info("Stoping service from main menu");
        Intent intent = new Intent(this, WhistleService.class);
        stopService(intent);
    }

    @Override
    public void onBillingConnected() {

        WhistleLog.info("[Billing] MainMenu.onConnected");
        // The stored purchase state decides whether the button is hidden or shown once billing
        // connects.
        boolean hasRemovedAds = BillingManager.isAdsRemoved(this);
        if (hasRemovedAds) {
            onAdsRemoved();
        } else {
            showAds();
        }

    }

    @Override
    public void onBillingConnectError() {
        WhistleLog.info("[Billing] MainMenu.onConnectedError()");

        // When the screen is visible the button is hidden at once; otherwise the static flag
        // defers this to onResume.
        if (isVisible) {
            removeAdsButton.setVisibility(View.GONE);
        } else {
            hideAdsOnResume = true;
        }
    }

    @Override
    public void onPurchaseSuccess() {

        WhistleLog.info("[Billing] MainMenu.onPurchaseSuccess()");
        onAdsRemoved();
    }

    @Override
    public void onPurchaseFailed() {

        WhistleLog.info("[Billing] MainMenu.onPurchaseFailed()");
        showAds();

    }

    @Override
    public void onAlreadyBoughtRemoveAds() {

        WhistleLog.info("[Billing] MainMenu.onUserAlreadyBoughtRemoveAds()");

        onAdsRemoved();
    }

    @Override
    public void onNotBoughtRemoveAds() {
        WhistleLog.info("[Billing] MainMenu.onUserDidntBoughtRemoveAds()");
        showAds();

    }

    @Override
    public void onPrizeUpdate(String price) {

        WhistleLog.info("[Billing] MainMenu.onPrizeUpdate(" + price + ")");

    }


    public void onClickRemoveAds(View v) {
        // Does nothing while billing is not connected.
        if (billingManager.isConnected()) {
            billingManager.purchase("com.just4funmobile.purchase.whistlephonefinder.removeads");
        }
    }


    /**
     * Hides the remove-ads button while the screen is visible; otherwise records the request in
     * removeAdsOnResume for checkAdsOnResume to replay.
     */
    public void onAdsRemoved() {
        WhistleLog.info("[Billing] billingUserRemovedAds(). isVisable=" + isVisible);
        if (isVisible) {

            removeAdsOnResume = false;
            WhistleLog.info("[Billing] Trying to remove button... isNull? " + (removeAdsButton != null));
            if (removeAdsButton != null) {
                WhistleLog.info("[Billing] Trying to remove button... is visable=" + (removeAdsButton.getVisibility() != View.GONE));
                if (removeAdsButton.getVisibility() != View.GONE) {
                    removeAdsButton.setVisibility(View.GONE);
                }
            }
        } else {

            WhistleLog.info("[Billing] Cannot remove ads right now. Not visable.");

            removeAdsOnResume = true;
        }
    }


    /**
     * Counterpart of onAdsRemoved: shows the button now, or defers it through showAdsOnResume.
     */
    public void showAds() {
        WhistleLog.info("[Billing] billingShowAds()");
        if (isVisible) {

            showAdsOnResume = false;
            if (removeAdsButton != null && removeAdsButton.getVisibility() != View.VISIBLE) {
                removeAdsButton.setVisibility(View.VISIBLE);
            }
        } else {
            showAdsOnResume = true;
        }
    }

    /**
     * Pending billing actions from callbacks that arrived while the screen was hidden. As statics
     * they are shared by all instances of this activity and survive a recreated one.
     */
    static boolean hideAdsOnResume;
    static boolean showAdsOnResume;
    static boolean removeAdsOnResume;

    /**
     * Runs at the end of onResume with isVisible already true, so the replayed showAds or
     * onAdsRemoved acts on the button and clears its own pending flag.
     */
    private void checkAdsOnResume() {
        WhistleLog.info("[Billing] checkIfWeNeedToShowOrHideAds() _showAdsOnResume=" + showAdsOnResume + " _removeAdsOnResume=" + removeAdsOnResume);

        if (showAdsOnResume && removeAdsOnResume) {
            // Both are pending: the stored purchase state decides.
            if (BillingManager.isAdsRemoved(this)) {
                showAdsOnResume = false;
            } else {
                removeAdsOnResume = false;
            }
        }

        // After the conflict check above, at most one flag is still set, so only one action runs.
        if (showAdsOnResume) {
            showAds();
        } else if (removeAdsOnResume) {
            onAdsRemoved();
        }
    }


    /*
 Every few seconds shakes a random visible other-apps view.
 */

    public class AnimationThread extends Thread {

        @Override
        public void run() {
            animating = true;
            while (animating) {
                // An interrupt from onDestroy lands in the catch; the loop then checks animating
                // again.
                try {
                    Thread.sleep(5000);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible) {
                                int random = new Random().nextInt(otherAppIds.length);
                                View view = findViewById(otherAppIds[random]);
                                if (view != null &&
                                        view.getVisibility() == View.VISIBLE) {

                                    Animation shake =
                                            AnimationUtils.loadAnimation(
                                                    MainActivity.this,
                                                    R.anim.earthquake);
                                    view.startAnimation(shake);
                                }
                            }
                        }
                    });
                } catch (Exception ignored) {

                }

            }
        }
    }

}
