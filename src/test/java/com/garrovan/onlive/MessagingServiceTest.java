/*
 * Calls MyFirebaseMessagingService's callbacks directly on a service built with Robolectric. The
 * tests check what reaches the notification manager and what is merged into the signed-in user's
 * document.
 */
package com.garrovan.onlive;

import static com.garrovan.onlive.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /** A data message posts notification 1 on channel "1000" that opens MainActivity. */
    @Test
    public void dataMessagePostsNotification() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // A message with no data fields is expected to post nothing.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(0, shadowOf(manager).size());
        Bundle data = new Bundle();
        data.putString("title", "Onlive");
        data.putString("body", "you have 1 new message");
        service.onMessageReceived(new RemoteMessage(data));
        // The notification uses id 1 on channel "1000", and the channel itself must exist after
        // the first post.
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("1000", n.getChannelId());
        assertNotNull(manager.getNotificationChannel("1000"));
        assertEquals("Onlive", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("you have 1 new message", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A new token is merged into users/<uid> when signed in, and ignored when signed out. */
    @Test
    public void newTokenIsMergedIntoTheUserWhenSignedIn() {
        String uid = signIn();
        // pid is seeded so the test can show the token is merged in and existing fields survive.
        // Once signed out, "t2" must leave "t1" in place.
        write("users/" + uid, "uid", uid, "pid", "4");
        service.onNewToken("t1");
        assertEquals("t1", read("users/" + uid).getString("token"));
        assertEquals("4", read("users/" + uid).getString("pid"));
        FirebaseAuth.getInstance().signOut();
        service.onNewToken("t2");
        assertEquals("t1", read("users/" + uid).getString("token"));
    }
}
