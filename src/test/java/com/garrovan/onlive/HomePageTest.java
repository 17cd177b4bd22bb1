/*
 * Exercises HomePage by seeding chat entries under users/<uid>/chats and stories under
 * public/stories, then building and idling the activity. The helpers read three things back: what
 * the chat and story lists render, which activity was started next, and the user's online flag.
 * From these the tests check paging and live updates, the order and labels of stories, the menu
 * actions, and presence across the lifecycle.
 */
package com.garrovan.onlive;

import static com.garrovan.onlive.Support.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    private ActivityController<HomePage> home() {
        ActivityController<HomePage> c = Robolectric.buildActivity(HomePage.class).setup();
        idle();
        return c;
    }

    /**
     * For chat i, lastsession is 100 - i minutes ago, so a higher i is newer. msg is true for odd
     * i, blk for multiples of 3, and blkby is "b" + i. For i = 24 that gives 76 minutes ago, msg
     * false, blk true, blkby "b24".
     */
    private void chat(String uid, int i) {
        write("users/" + uid + "/chats/u" + i, "uid", "u" + i, "nick", "n" + i, "ppurl", "p" + i, "chatid", "c" + i,
                "lastsession", minutesAgo(100 - i), "msg", i % 2 == 1, "blk", i % 3 == 0, "blkby", "b" + i);
    }

    /**
     * coll is either "all" or the user's domain. count and verified drive which stories show and
     * which get a badge.
     */
    private void story(String coll, String id, String name, long count, long minutes, boolean verified) {
        write("public/stories/" + coll + "/" + id, "name", name, "ppurl", "p", "count", count,
                "lastsession", minutesAgo(minutes), "verified", verified);
    }

    private String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private boolean online(String uid) {
        return read("users/" + uid + "/online/online").getBoolean("online");
    }

    /** Leaves Home, for a chat or not, and tells whether the user is still online. */
    private boolean stop(ActivityController<HomePage> c, boolean toChat) {
        if (toChat) ((RecyclerView) c.get().findViewById(R.id.peopleRV)).getChildAt(0).performClick();
        c.pause().stop();
        return online(FirebaseAuth.getInstance().getUid());
    }

    /** The names shown for this run's stories, "+" marking a badge. */
    private List<String> row(HomePage a, String uid) {
        RecyclerView rv = a.findViewById(R.id.storiesRV);
        List<String> row = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.name);
            if (a.stories.get(rv.getChildAdapterPosition(rv.getChildAt(i))).getId().startsWith(uid))
                row.add(t.getText() + (t.getCompoundDrawables()[2] == null ? "" : "+"));
        }
        return row;
    }

    private void bottom(HomePage a) {
        // 1 << 20 is 1048576 px, far below any content, so the scroll view always reports its
        // bottom.
        a.findViewById(R.id.nsv).scrollTo(0, 1 << 20);
        idle();
    }

    /** Newest first, 15 at a time, live, dots for msg, 10 more at the bottom of a full page, a tap opens the chat. */
    @Test
    public void chatsListPagesLiveAndOpensChats() {
        String uid = signIn();
        // Sixteen chats are seeded and the first page should hold 15. Row 0 is u15, odd, so its
        // dot is VISIBLE; row 1 is u14, even, so its dot is INVISIBLE.
        for (int i = 0; i < 16; i++) chat(uid, i);
        HomePage a = home().get();
        RecyclerView rv = a.findViewById(R.id.peopleRV);
        assertEquals(15, rv.getAdapter().getItemCount());
        assertEquals("n15", ((TextView) rv.getChildAt(0).findViewById(R.id.name)).getText());
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.dot).getVisibility());
        assertEquals(View.INVISIBLE, rv.getChildAt(1).findViewById(R.id.dot).getVisibility());
        // The user has no org story of their own here, so the add-story button stays GONE.
        assertEquals(View.GONE, a.findViewById(R.id.add_story).getVisibility());
        // The first bottom load finds the one remaining chat, giving 16. A second bottom on that
        // short page should request nothing more.
        bottom(a);
        assertEquals(16, rv.getAdapter().getItemCount());
        bottom(a);
        // Ten newer chats arrive live, but the count is expected to be 25, not 26: the first 15
        // plus one further page of 10. Row 0 is then u25 and row 1 is u24.
        for (int i = 16; i < 26; i++) chat(uid, i);
        idle();
        assertEquals(25, rv.getAdapter().getItemCount());
        rv.getChildAt(1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c24", open.getStringExtra("chatid"));
        assertEquals("u24", open.getStringExtra("heruid"));
        assertEquals("n24", open.getStringExtra("hernick"));
        assertEquals("p24", open.getStringExtra("ppurl"));
        // u24 is a multiple of 3, so the intent carries blk true and blkby "b24".
        assertTrue(open.getBooleanExtra("blk", false));
        assertEquals("b24", open.getStringExtra("blkby"));
    }

    /** Fresh stories only, verified first with badge, short names, org title, add-story button, reload, viewer. */
    @Test
    public void storiesRowShowsFreshStoriesVerifiedFirstAndReloads() {
        // Of the stories seeded below, "Old" is 1441 minutes old, just past a day, and "Zero" has
        // count 0, so both are expected to be left out. The verified story at 1439 minutes still
        // shows. The expected labels are lower case; names longer than 7 characters are cut to 6
        // plus "..", so "Seven77" stays whole. Verified stories come first and carry the "+"
        // badge.
        String uid = signIn(), d = PublicHelper.getMyDomain();
        // The domain document's name gives the title "Onlive Acme".
        write("domain/" + d, "name", "Acme", "count", 1L);
        story("all", uid + "u", "Seven77", 2, 1, false);
        story("all", uid + "v", "VerifiedOrg", 1, 1439, true);
        story("all", uid + "x", "Old", 1, 1441, true);
        story("all", uid + "z", "Zero", 0, 1, true);
        story(d, uid, "ab", 1, 2, false);
        story(d, uid + "dv", "AbcdEfgh", 1, 3, true);
        story(d, uid + "x", "Old", 1, 1441, true);
        story(d, uid + "z", "Zero", 0, 1, true);
        HomePage a = home().get();
        assertEquals("Onlive Acme", a.getSupportActionBar().getTitle());
        assertEquals(asList("verifi..+", "abcdef..+", "seven77", "ab"), row(a, uid));
        // A story at public/stories/<domain>/<uid> belongs to this user, which is what makes the
        // add-story button VISIBLE.
        View add = a.findViewById(R.id.add_story);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent org = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(OrgStoryActivity.class.getName(), org.getComponent().getClassName());
        story(d, uid + "n", "New", 1, 5, false);
        // A result without newStory must not reload, so the story added just before stays hidden
        // at 4 rows. With newStory true the row reloads and "new" appears fifth.
        shadowOf(a).receiveResult(org, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(4, row(a, uid).size());
        shadowOf(a).receiveResult(org, Activity.RESULT_OK, new Intent().putExtra("newStory", true));
        idle();
        assertEquals("new", row(a, uid).get(4));
        RecyclerView rv = a.findViewById(R.id.storiesRV);
        // The viewer receives the tapped adapter position together with the whole parcelled story
        // list, so the same index finds the same story.
        int pos = rv.getChildAdapterPosition(rv.getChildAt(1));
        rv.getChildAt(1).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(StoryViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(pos, view.getIntExtra("position", -1));
        assertEquals(a.stories.get(pos).getId(), view.<StoryModel>getParcelableArrayListExtra("stories").get(pos).getId());
    }

    /** Help, profile, and logout (offline, token deleted, signed out, back to MainActivity). */
    @Test
    public void menuOpensHelpAndProfileAndLogsOut() {
        String uid = signIn();
        HomePage a = home().get();
        String token = await(FirebaseMessaging.getInstance().getToken());
        // Help and profile only start their screens. Logout is expected to set the user offline,
        // delete the messaging token so a new one differs, sign out, and return to MainActivity.
        shadowOf(a).clickMenuItem(R.id.help);
        assertEquals(HelpActivity.class.getName(), next(a));
        shadowOf(a).clickMenuItem(R.id.profile);
        assertEquals(ProfileActivity.class.getName(), next(a));
        assertTrue(online(uid));
        shadowOf(a).clickMenuItem(R.id.logout);
        idle();
        assertFalse(online(uid));
        assertNull(FirebaseAuth.getInstance().getUid());
        assertNotEquals(token, await(FirebaseMessaging.getInstance().getToken()));
        assertEquals(MainActivity.class.getName(), next(a));
    }

    /** Online on Home, offline on stop unless going to a chat, offline on destroy; notifications cleared. */
    @Test
    public void presenceFollowsHomeLifecycleAndNotificationsAreCleared() {
        // A notification is posted before Home opens, and opening Home is expected to cancel it.
        // Stopping on the way to a chat keeps the user online, a plain stop sets them offline, and
        // resuming sets them online again. Destroy sets them offline even after a chat-bound stop
        // and clears the notification posted meanwhile.
        String uid = signIn();
        chat(uid, 1);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "1000")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        nm.notify(1, n);
        ActivityController<HomePage> c = home();
        assertTrue(online(uid));
        assertEquals(0, shadowOf(nm).size());
        assertTrue(stop(c, true));
        c.restart().resume();
        assertFalse(stop(c, false));
        c.restart().resume();
        assertTrue(online(uid));
        assertTrue(stop(c, true));
        nm.notify(1, n);
        c.destroy();
        assertFalse(online(uid));
        assertEquals(0, shadowOf(nm).size());
    }
}
