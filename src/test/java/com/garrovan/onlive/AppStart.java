package com.garrovan.onlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its launcher does, under Robolectric with the stand-ins, and prints what the
 * screen shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Onlive started: " + activity.getClass().getSimpleName() + " shows its splash");
        Support.idleFor(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("After 2 s: intro dialog " + (dialog != null && dialog.isShowing() ? "shown" : "not shown"));
        dialog.findViewById(R.id.continue_button).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Continue opens the sign-in screen: " + signIn.getAction());
    }
}
