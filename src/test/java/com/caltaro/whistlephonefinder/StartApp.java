/*
 * Walks the app's start-up chain of activities under Robolectric, from the launch intent to
 * MainActivity, then prints the visible text of its window and of any dialog still showing.
 */
package com.caltaro.whistlephonefinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, with Robolectric as the phone, and prints what the main
 * screen shows. Not part of the test run: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The package manager resolves the manifest's launcher activity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.caltaro.whistlephonefinder");
        Activity activity;
        // Each activity before MainActivity must start the next one; if one starts none, intent
        // becomes null and the next pass fails on it.
        do {
            System.out.println("Started " + intent.getComponent().getShortClassName());
            // setup() carries the activity through create, start and resume, so whatever it starts
            // on launch is already queued.
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!(activity instanceof MainActivity));
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView());
    }

    /**
     * An invisible view hides its whole subtree. CheckBox is tested before TextView because it is
     * one, and would otherwise print without its mark.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof CheckBox) {
            System.out.println((((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
