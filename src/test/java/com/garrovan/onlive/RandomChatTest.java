/*
 * Exercises the shuffle button on HomePage, which draws someone from the domain's randomizer and
 * opens a chat with them. home gives each test a fresh domain with the signed-in user at entry 1,
 * another uid at entry 2, and a domain count, then starts HomePage. shuffle clicks the button and
 * returns the dialog it shows, and settle runs the main looper until nothing is due. The tests
 * cover a match (chat documents, messages and the started intent), the out-of-luck dialog, and a
 * failed read with the network off.
 */
package com.garrovan.onlive;

import static com.garrovan.onlive.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RandomChatTest {
    /**
     * her has a nanoTime suffix, so chats written for her in one run are not found in another.
     */
    private String domain, me, her = "her" + System.nanoTime();

    private HomePage home(long count) {
        domain = newDomain();
        me = signIn("me@" + domain);
        write("users/" + me, "uid", me, "pid", "1", "nick", "Mia", "ppurl", "p/mia");
        // count is how many people the domain holds. home(1) leaves the user alone in it, while
        // home(2) lets her be drawn.
        write("domain/" + domain, "count", count);
        write("public/randomizer/" + domain + "/1", "uid", me, "pid", "1");
        write("public/randomizer/" + domain + "/2", "uid", her, "pid", "2");
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        idle();
        return home;
    }

    private AlertDialog shuffle(HomePage home) {
        home.findViewById(R.id.randomizer).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs main-looper tasks one at a time, since each shuffle step posts more work. The 1000-step
     * cap turns an endless chain into a failed assert instead of a hang.
     */
    private static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue(looper.isIdle());
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The other person in the domain is found and the chat is written and opened. */
    @Test
    public void shuffleStartsAChatWithTheOtherPerson() {
        HomePage home = home(2);
        // Her profile is written only for this test; her nick, Ann, is what the chat entry on my
        // side should carry.
        write("users/" + her, "uid", her, "nick", "Ann", "ppurl", "p/ann");
        AlertDialog dialog = shuffle(home);
        assertEquals("Loading", text(dialog, R.id.dialogHeading));
        settle();
        assertFalse(dialog.isShowing());

        DocumentSnapshot mine = read("users/" + me + "/chats/" + her);
        DocumentSnapshot hers = read("users/" + her + "/chats/" + me);
        String chatId = mine.getString("chatid");
        assertEquals("Ann", mine.getString("nick"));
        // msg is false on the drawer's entry and true on hers.
        assertFalse(mine.getBoolean("msg"));
        assertEquals("Mia", hers.getString("nick"));
        assertEquals(chatId, hers.getString("chatid"));
        assertTrue(hers.getBoolean("msg"));
        Map<String, String> messages = new HashMap<>();
        // Messages live in a subcollection named after the chat id inside chats/<chatId>. Keyed by
        // sender uid, the map should hold my greeting and a notice sent under Revolt.
        for (DocumentSnapshot m : await(doc("chats/" + chatId).collection(chatId).get()).getDocuments())
            messages.put(m.getString("suid"), m.getString("chat"));
        assertEquals(2, messages.size());
        assertEquals("hey..", messages.get(me));
        assertTrue(messages.get("Revolt").startsWith("Onlive takes no responsibility"));

        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(chatId, chat.getStringExtra("chatid"));
        assertEquals(her, chat.getStringExtra("heruid"));
    }

    /** Alone in the domain, or only self and a known person to draw: out of luck for 2 s. */
    @Test
    public void outOfLuckWhenOnlySelfOrKnownPeopleCanBeDrawn() {
        HomePage home = home(1);
        AlertDialog dialog = shuffle(home);
        settle();
        assertEquals("Sorry", text(dialog, R.id.dialogHeading));
        assertEquals("You're out of luck", text(dialog, R.id.dialogBody));
        // The failure dialog stays exactly 2000 ms: it is still up after 1999 and gone after one
        // more.
        idleFor(1999);
        assertTrue(dialog.isShowing());
        idleFor(1);
        assertFalse(dialog.isShowing());

        // Two people now, but a chat with her already exists, so the only other person to draw is
        // known and the draw still fails.
        write("domain/" + domain, "count", 2L);
        write("users/" + me + "/chats/" + her, "uid", her);
        dialog = shuffle(home);
        settle();
        assertEquals("You're out of luck", text(dialog, R.id.dialogBody));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A read that fails, as offline, ends the search: the failure for 2 s, the button free. */
    @Test
    public void failedReadEndsTheSearch() {
        HomePage home = home(2);
        // Reads fail while offline. The finally block turns the network back on so the shared
        // Firestore instance is not left offline for later tests.
        FirebaseFirestore.getInstance().disableNetwork();
        try {
            AlertDialog dialog = shuffle(home);
            settle();
            assertEquals("Something Went Wrong", text(dialog, R.id.dialogBody));
            // The button is clickable again as soon as the failure shows, before the dialog
            // closes.
            assertTrue(home.findViewById(R.id.randomizer).isClickable());
            idleFor(2000);
            assertFalse(dialog.isShowing());
        } finally {
            FirebaseFirestore.getInstance().enableNetwork();
        }
    }
}
