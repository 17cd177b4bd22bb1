/*
 * Drives ChatActivity under Robolectric against seeded Firestore documents. open seeds her user
 * document, one chat entry under each user pointing at the same chat id, and three messages, then
 * start launches the activity with the extras that name the chat and the other user. The helpers
 * then read state back in several ways: the message collection, each user's chat entry, the
 * rendered rows and the menu title. This lets each test act through the UI and check both the
 * screen and what was stored. Every action helper idles afterwards, so pending writes and
 * listeners have run before the assertions.
 */
package com.garrovan.onlive;

import static com.garrovan.onlive.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FcmServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * The nanoTime suffixes and a fresh domain give each test its own user, chat and report paths,
     * so documents from different tests do not mix.
     */
    private final String domain = newDomain(), her = "her" + System.nanoTime(), chat = "chat" + System.nanoTime();
    /**
     * Set only inside open, so entry, assertBlock and the message paths need open to have run
     * first.
     */
    private String me;
    /**
     * Kept so tests can drive the lifecycle, for example closing; start replaces it whenever the
     * activity is launched again.
     */
    private ActivityController<ChatActivity> controller;

    /**
     * herDoc is a flat key, value, key, value list for users/<her>. blk and blkby are written the
     * same way into both entries, because the block state is expected to match on each side.
     */
    private ChatActivity open(boolean blk, String blkby, Object... herDoc) {
        me = signIn("me@" + domain);
        write("users/" + her, herDoc);
        // My entry starts with msg true and hers with msg false. The three messages are 3, 2 and 1
        // minutes old, so c, sent by her, is the newest and should be row 0.
        write("users/" + me + "/chats/" + her, "uid", her, "nick", "Zoe", "ppurl", "z.png", "chatid", chat,
                "lastsession", minutesAgo(1), "msg", true, "blk", blk, "blkby", blkby);
        write("users/" + her + "/chats/" + me, "uid", me, "nick", "Mia", "ppurl", "m.png", "chatid", chat,
                "lastsession", minutesAgo(1), "msg", false, "blk", blk, "blkby", blkby);
        // The sender id "Revolt" is neither user, and the test expects it shown as its own label
        // at row 2.
        write("chats/" + chat + "/" + chat + "/a", "suid", "Revolt", "chat", "notice", "time", minutesAgo(3));
        write("chats/" + chat + "/" + chat + "/b", "suid", me, "chat", "hey..", "time", minutesAgo(2));
        write("chats/" + chat + "/" + chat + "/c", "suid", her, "chat", "hi", "time", minutesAgo(1));
        return start(blk, blkby);
    }

    /**
     * Can be called again without reseeding to reopen the chat. It reuses the chat, her uid and
     * the nick "Zoe", and takes the block state as given.
     */
    private ChatActivity start(boolean blk, String blkby) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chatid", chat)
                .putExtra("heruid", her).putExtra("hernick", "Zoe").putExtra("ppurl", "z.png")
                .putExtra("blk", blk).putExtra("blkby", blkby);
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Queries chats/<chat>/<chat> directly, so message counts do not depend on what the list
     * shows.
     */
    private List<DocumentSnapshot> messages() {
        return await(FirebaseFirestore.getInstance().collection("chats").document(chat).collection(chat).get()).getDocuments();
    }

    private void send(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        idle();
    }

    /**
     * Positions count from the newest message. findViewHolderForAdapterPosition gives null for a
     * row that is not laid out, so only rows on screen can be read.
     */
    private String row(ChatActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.chatRV);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Reads the block item's title from the menu as it is currently shown, which is what flips
     * between Block and Unblock.
     */
    private String title(ChatActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.block).getTitle().toString();
    }

    private DocumentSnapshot entry(String owner, String other) {
        return read("users/" + owner + "/chats/" + other);
    }

    /**
     * Block state must agree on both sides: the same blk flag and the same blkby uid in my entry
     * and in hers.
     */
    private void assertBlock(boolean blk, String by) {
        for (DocumentSnapshot d : new DocumentSnapshot[] {entry(me, her), entry(her, me)}) {
            assertEquals(blk, d.getBoolean("blk"));
            assertEquals(by, d.getString("blkby"));
        }
    }

    private void click(ChatActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    /** Newest first with labels and times, her changes copied, online shown, empty text ignored, send in one batch. */
    @Test
    public void showsMessagesAndSendsOne() {
        // Her user document carries a newer nick and photo than the seeded entry. Opening the chat
        // is expected to copy both into my entry and clear my msg flag. The row label still reads
        // "Zoe", which comes from the intent extra.
        ChatActivity activity = open(false, null, "nick", "Zoey", "ppurl", "zoey.png");
        assertFalse(entry(me, her).getBoolean("msg"));
        assertEquals("Zoey", entry(me, her).getString("nick"));
        assertEquals("zoey.png", entry(me, her).getString("ppurl"));
        assertEquals("Zoe", row(activity, 0, R.id.senderName));
        assertEquals("hi", row(activity, 0, R.id.message));
        Date hi = read("chats/" + chat + "/" + chat + "/c").getTimestamp("time").toDate();
        // The time uses the default locale's 12-hour format, so a message sent at 14:05 shows as
        // "02:05 PM".
        assertEquals(new SimpleDateFormat("hh:mm a").format(hi), row(activity, 0, R.id.time));
        assertEquals("me", row(activity, 1, R.id.senderName));
        assertEquals("Revolt", row(activity, 2, R.id.senderName));
        TextView online = activity.getSupportActionBar().getCustomView().findViewById(R.id.online);
        // There is no online document yet, so the indicator starts GONE. Writing online true makes
        // it VISIBLE without reopening, which shows the activity listens to that document.
        assertEquals(View.GONE, online.getVisibility());
        write("users/" + her + "/online/online", "online", true);
        assertEquals(View.VISIBLE, online.getVisibility());

        // Text that is only spaces must not be stored; the count stays at the three seeded
        // messages.
        send(activity, "  ");
        assertEquals(3, messages().size());
        send(activity, "how are you");
        assertEquals(4, messages().size());
        assertEquals("how are you", row(activity, 0, R.id.message));
        assertEquals("me", row(activity, 0, R.id.senderName));
        // The new message's timestamp must equal lastsession in both entries, and her msg flag
        // must be set. All three writes are checked against the same time value.
        Timestamp time = messages().stream().filter(d -> d.getString("chat").equals("how are you")).findFirst().get().getTimestamp("time");
        assertEquals(time, entry(me, her).getTimestamp("lastsession"));
        assertEquals(time, entry(her, me).getTimestamp("lastsession"));
        assertTrue(entry(her, me).getBoolean("msg"));
    }

    /** On close msg is cleared and the messages there on opening, newest hers, are deleted; none when newest is mine. */
    @Test
    public void closingClearsFlagAndDeletesReadMessages() {
        ChatActivity activity = open(false, null);
        send(activity, "bye");
        // msg is set back to true after sending, so closing has to clear it again.
        await(doc("users/" + me + "/chats/" + her).update(map("msg", true)));
        // Closing deletes the messages present at opening (a, b, c, newest c is hers) but keeps
        // "bye", sent later. Reopening and closing with "bye", mine, as newest deletes nothing, so
        // the count stays 1.
        controller.pause().stop().destroy();
        idle();
        assertFalse(entry(me, her).getBoolean("msg"));
        assertEquals(1, messages().size());
        assertEquals("bye", messages().get(0).getString("chat"));
        start(false, null);
        controller.pause().stop().destroy();
        idle();
        assertEquals(1, messages().size());
    }

    /** Sending to her with a token posts the FCM v1 message with a bearer token, all through one queue. */
    @Test
    public void sendingPushesToHerToken() throws Exception {
        // Receives the FCM posts on port 8765. The finally block stops it even when an assertion
        // fails.
        FcmServer.start(8765);
        try {
            // Her token "tok-1" is what makes a send also push a notification to her.
            ChatActivity activity = open(false, null, "nick", "Zoe", "ppurl", "z.png", "token", "tok-1");
            send(activity, "hello");
            send(activity, "again");
            // The posts go out on network threads, so the test polls until both have arrived
            // instead of idling.
            until(() -> FcmServer.received().size() == 2);
            // Volley starts four NetworkDispatcher threads for each started RequestQueue. Two
            // sends still giving four shows one queue was reused; two queues would give eight.
            assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
            JSONObject message = new JSONObject(FcmServer.received().get(0)).getJSONObject("message");
            assertEquals("tok-1", message.getString("token"));
            assertEquals("Onlive", message.getJSONObject("data").getString("title"));
            assertEquals("you have 1 new message", message.getJSONObject("data").getString("body"));
        } finally {
            FcmServer.stop();
        }
    }

    /** Block marks both entries, reads Unblock (also on reopening) and refuses sending; blocking again unblocks. */
    @Test
    public void blockThenUnblock() {
        // Blocking flips the title and marks both entries with me as blocker. Sending while
        // blocked toasts instead of writing, so the count stays 3. A fresh launch with blk true
        // and blkby me also reads Unblock.
        ChatActivity activity = open(false, null);
        assertEquals("Block", title(activity));
        click(activity, R.id.block);
        assertEquals("Unblock", title(activity));
        assertBlock(true, me);
        send(activity, "hello");
        assertEquals("This User is Blocked , Unblock to sent message", ShadowToast.getTextOfLatestToast());
        assertEquals(3, messages().size());
        assertEquals("Unblock", title(start(true, me)));
        // Clicks the first activity again; unblocking is expected to clear blk and set blkby to
        // null in both entries.
        click(activity, R.id.block);
        assertEquals("Block", title(activity));
        assertBlock(false, null);
    }

    /** When she blocked me, the item reads Block and blocking toasts instead of writing. */
    @Test
    public void blockedByHerCannotUnblock() {
        // She is the blocker, so the item reads Block. Clicking it only toasts, and both entries
        // keep blk true with blkby her.
        ChatActivity activity = open(true, her);
        assertEquals("Block", title(activity));
        click(activity, R.id.block);
        assertEquals("you are already blocked", ShadowToast.getTextOfLatestToast());
        assertBlock(true, her);
    }

    /** Delete removes both entries and the messages, and closes. */
    @Test
    public void deleteRemovesBothEntries() {
        ChatActivity activity = open(false, null);
        // Delete is expected to empty the message collection, remove both entries and finish the
        // activity.
        click(activity, R.id.delete);
        assertEquals(0, messages().size());
        assertFalse(entry(me, her).exists());
        assertFalse(entry(her, me).exists());
        assertTrue(activity.isFinishing());
    }

    /** Report blocks her, also when she is blocked already, and files a report in my domain. */
    @Test
    public void reportBlocksAndFiles() {
        ChatActivity activity = open(false, null);
        // The report is expected to block her, toast, and add one document under
        // public/reports/<my domain> naming reporter and reported. A second report while she is
        // already blocked must leave her blocked, not toggle the block off.
        click(activity, R.id.report);
        assertBlock(true, me);
        assertEquals("Reported Successfully", ShadowToast.getTextOfLatestToast());
        List<DocumentSnapshot> reports = await(FirebaseFirestore.getInstance().collection("public").document("reports").collection(domain).get()).getDocuments();
        assertEquals(1, reports.size());
        assertEquals(me, reports.get(0).getString("reporter"));
        assertEquals(her, reports.get(0).getString("reported"));
        click(activity, R.id.report);
        assertBlock(true, me);
    }
}
