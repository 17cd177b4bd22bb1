/*
 * Drives the profile form under Robolectric against Firestore documents seeded through Support.
 * Each test signs in and seeds users/<uid> through open, which starts the activity and flushes the
 * main looper. It then types a nick and clicks save through save. One test picks the second avatar
 * from the dialog list and checks the user document, the shared preferences and the next started
 * activity. The other checks the two toasts that refuse a save, and that registration stays
 * unmarked.
 */
package com.garrovan.onlive;

import static com.garrovan.onlive.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * The user document must exist before the activity is built, because the form reads it on
     * start (the nick Mia shows at once). idle lets that read's callbacks fill the fields.
     */
    private ProfileActivity open(String uid, Object... fields) {
        write("users/" + uid, fields);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The nick is set on the field directly. Clicking save and then idling means any writes,
     * toasts or started activity have happened before the caller asserts.
     */
    private void save(ProfileActivity activity, String nick) {
        ((TextView) activity.findViewById(R.id.nick)).setText(nick);
        activity.findViewById(R.id.save).performClick();
        idle();
    }

    /** Prefilled form, an avatar picked from the list, then the profile saved and Home opened. */
    @Test
    public void picksAnAvatarAndSavesTheProfile() throws Exception {
        String uid = signIn();
        String a = image("prof0.png").toString(), b = image("prof1.png").toString();
        // The list document holds a count plus one key per index, here 0 and 1, which the dialog's
        // adapter should show as 2 items.
        write("public/images/profile/url", "count", 2L, "0", a, "1", b);
        ProfileActivity activity = open(uid, "uid", uid, "pid", "1", "nick", "Mia", "ppurl", a);
        assertEquals("Mia", ((TextView) activity.findViewById(R.id.nick)).getText().toString());
        ImageView img = activity.findViewById(R.id.img);
        // The avatar loads off the main thread, so wait for the picture before clicking it to open
        // the dialog.
        until(() -> img.getDrawable() != null);

        img.performClick();
        idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.avatarRV);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 holds b, so the saved ppurl must become b, while pid stays 1 from the seeded
        // document.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        save(activity, "Zoe");
        DocumentSnapshot user = read("users/" + uid);
        assertEquals("Zoe", user.getString("nick"));
        assertEquals(b, user.getString("ppurl"));
        assertEquals(await(FirebaseMessaging.getInstance().getToken()), user.getString("token"));
        assertEquals("1", user.getString("pid"));
        assertTrue(SharedPrefHelper.retrieveBoolData(activity, "REG_COMPLETED"));
        assertEquals("Zoe", activity.getSharedPreferences("onlive_prefs", 0).getString("nick", null));
        assertEquals(HomePage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Save refuses a nick under 3 characters, then a missing picture. */
    @Test
    public void saveRefusesShortNickAndMissingPicture() {
        String uid = signIn();
        // No ppurl is seeded, so once a 3-character nick passes the length check, save reaches the
        // picture check and stops there.
        ProfileActivity activity = open(uid, "uid", uid, "pid", "1");
        save(activity, "Zo");
        assertEquals("Nickname should be min 3 characters", ShadowToast.getTextOfLatestToast());
        save(activity, "Zoe");
        assertEquals("Please choose a profile pic", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPrefHelper.retrieveBoolData(activity, "REG_COMPLETED"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
