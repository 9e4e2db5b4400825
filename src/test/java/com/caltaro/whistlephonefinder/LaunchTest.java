/*
 * Drives the launch chain through follow, which builds whatever activity an intent names, checks
 * that it finished and returns the intent it started. The tests cover the default locale, a German
 * locale whose country needs consent, resetting consent from the info dialog, and the notification
 * intent that stops WhistleService and offers a rating.
 */
package com.caltaro.whistlephonefinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;

import com.caltaro.whistlephonefinder.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import store.BillingStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, the ad-consent screen, and the notification's way back into the app. */
public class LaunchTest extends AppTest {

    @Test
    public void launcherOpensMainScreenWithItsExtrasWhereNoConsentIsNeeded() throws Exception {
        // No locale qualifier is set, so the country is outside the consent list and the launcher
        // goes straight to the main screen; extra 7 checks that the extras are passed along.
        Intent next = follow(launcherIntent().putExtra("extra", 7));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("extra", 0));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentIsAskedOnceStoredAndLeadsOnToTheMainScreen() throws Exception {
        // Under de-rDE the country is DE, which needs consent, and nothing is stored yet.
        Intent consent = follow(launcherIntent().putExtra("extra", 7));
        assertEquals(GDPRCheckActivity.class.getName(), consent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(GDPRCheckActivity.class, consent).setup().get();
        screen.findViewById(R.id.button_personalized).performClick();
        assertEquals("personalized", prefs().getString(GDPRCheckActivity.CONSENT, null));
        assertTrue(screen.isFinishing());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(7, main.getIntExtra("extra", 0));

        // With the answer now stored, the same launch skips the consent screen.
        assertEquals(MainActivity.class.getName(), follow(launcherIntent()).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void infoConsentButtonResetsTheAnswerAndRestartsUnlessAdsWereRemoved() throws Exception {
        // An answer is stored first so that the reset can be seen clearing it.
        prefs().putString(GDPRCheckActivity.CONSENT, "non_personalized");
        MainActivity main = launch();
        main.onClickInfo(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertNull(prefs().getString(GDPRCheckActivity.CONSENT, null));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        // The restart intent leads on to the consent screen, since the answer is now cleared.
        assertEquals(GDPRCheckActivity.class.getName(), follow(restart).getComponent().getClassName());

        // Owning remove-ads hides the reset button, even under a locale that needs consent.
        BillingStore.owned.add("com.just4funmobile.purchase.whistlephonefinder.removeads");
        launch().onClickInfo(null);
        assertEquals(View.GONE,
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void notificationTapStopsTheServiceAndOffersRatingNotTwiceInTwoMinutes() throws Exception {
        // The notification read next is the one the service posted as it went to the foreground.
        ServiceController<WhistleService> service =
                Robolectric.buildService(WhistleService.class, startIntent()).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_turn_off), shadowOf(notification).getContentText());
        // The saved intent is what a tap would send; follow runs it through the activity it names.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        Robolectric.buildActivity(MainActivity.class, follow(tap)).setup();
        assertEquals(WhistleService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_title), shadowOf(rate).getTitle());

        Robolectric.buildActivity(MainActivity.class, follow(tap)).setup();
        // An immediate second tap shows no new rate dialog.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
        // Ends the service's lifecycle inside the test.
        service.destroy();
    }

    private Intent launcherIntent() {
        // The intent is resolved from the manifest's launcher entry instead of naming
        // LoadingActivity, so the manifest is exercised too.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the activity that the intent names, which finishes, and gives the intent it starts. */
    private static Intent follow(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(
                intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }
}
