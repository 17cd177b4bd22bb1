/*
 * Tests MainActivity's launch routing and its handling of the sign-in result. launch builds the
 * activity and advances 2000 ms so the splash delay passes. openSignIn checks the intro dialog and
 * confirms that Continue closes it and starts sign-in for result with code 123.
 * signInThroughScreen chains these steps and feeds back an AccountPicker result as if an account
 * had been picked, then idles so the registration writes finish.
 */
package com.garrovan.onlive;

import static com.garrovan.onlive.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.firebase.ui.auth.AccountPicker;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 2000 ms is the splash delay; the routing test checks the dialog is absent at 1900 and
        // present at 2000.
        idleFor(2000);
        return activity;
    }

    private Intent openSignIn(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.continue_button).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result is matched by this request code, so receiveResult must reuse the same intent.
        assertEquals(123, started.requestCode);
        return started.intent;
    }

    /** Plays the sign-in screen: the launch, the intro dialog, then the picked account. */
    private MainActivity signInThroughScreen(String email, boolean newUser, String photo) {
        // Signing out first makes the launch show the intro dialog instead of routing straight on.
        FirebaseAuth.getInstance().signOut();
        MainActivity activity = launch();
        Intent request = openSignIn(activity);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                AccountPicker.signIn(email, "Mia", photo, newUser));
        idle();
        return activity;
    }

    /** Signed out, the intro dialog after 2 s; signed in, HomePage or ProfileActivity. */
    @Test
    public void launchRoutesByAccountAndRegistration() {
        FirebaseAuth.getInstance().signOut();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1900);
        assertNull(ShadowDialog.getLatestDialog());
        idleFor(100);
        Intent signIn = openSignIn(activity);
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());
        assertEquals(R.style.LoginTheme, signIn.getIntExtra("theme", 0));

        // Signed in without REG_COMPLETED, launch goes to ProfileActivity and finishes. After
        // REG_COMPLETED is stored as true, launch goes to HomePage.
        signIn();
        activity = launch();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        SharedPrefHelper.insertBoolData(RuntimeEnvironment.getApplication(), "REG_COMPLETED", true);
        activity = launch();
        assertEquals(HomePage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The domain's counter gives each new user the next pid, also with no photo; a returning user writes nothing. */
    @Test
    public void newUsersGetPidsInTheirDomainAndReturningUsersWriteNothing() {
        // Each new user takes the next value of the domain's count. Ann gets 1: count 1,
        // randomizer slot 1 holding her uid, and pid "1". Her private document stores email,
        // domain and photo url. REG_COMPLETED stays false, so she goes on to ProfileActivity.
        String domain = newDomain();
        MainActivity activity = signInThroughScreen("ann@" + domain, true, "https://example.test/mia.png");
        String ann = FirebaseAuth.getInstance().getUid();
        assertEquals(1L, (long) read("domain/" + domain).getLong("count"));
        assertEquals(ann, read("public/randomizer/" + domain + "/1").getString("uid"));
        assertEquals("1", read("users/" + ann).getString("pid"));
        assertEquals("ann@" + domain, read("private/" + ann).getString("email"));
        assertEquals(domain, read("private/" + ann).getString("domain"));
        assertEquals("https://example.test/mia.png", read("private/" + ann).getString("ppurl"));
        assertFalse(SharedPrefHelper.retrieveBoolData(activity, "REG_COMPLETED"));
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Bob has no photo, so ppurl is stored as null, and he gets count 2, slot 2 and pid "2".
        signInThroughScreen("bob@" + domain, true, null);
        String bob = FirebaseAuth.getInstance().getUid();
        assertNull(read("private/" + bob).getString("ppurl"));
        assertEquals(2L, (long) read("domain/" + domain).getLong("count"));
        assertEquals(bob, read("public/randomizer/" + domain + "/2").getString("uid"));
        assertEquals("2", read("users/" + bob).getString("pid"));

        // Ann signs in again as a returning user, so the count stays 2 and slot 3 is never
        // created.
        signInThroughScreen("ann@" + domain, false, null);
        assertEquals(2L, (long) read("domain/" + domain).getLong("count"));
        assertFalse(read("public/randomizer/" + domain + "/3").exists());
    }

    /** A failed sign-in shows its message; backing out closes the screen after 500 ms. */
    @Test
    public void signInErrorShowsItsMessageAndBackingOutCloses() {
        FirebaseAuth.getInstance().signOut();
        MainActivity activity = launch();
        Intent request = openSignIn(activity);
        // A failed result carrying an error toasts its message and keeps the screen open.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, AccountPicker.failure("No network"));
        assertEquals("No network", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A cancelled result with no data means the user backed out, and the activity should
        // finish 500 ms later: still open at 400 ms, finishing by 500.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        idleFor(400);
        assertFalse(activity.isFinishing());
        idleFor(100);
        assertTrue(activity.isFinishing());
    }
}
