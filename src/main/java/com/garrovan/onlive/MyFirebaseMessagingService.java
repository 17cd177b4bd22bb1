/*
 * Firebase Cloud Messaging service with two jobs. It turns incoming data messages into a system
 * notification that opens MainActivity when tapped. It also merges each refreshed token into the
 * signed-in user's "users" document. On Android 8.0 and later the notification channel is
 * registered before each post; older versions use a compat builder with the same channel ID.
 */
package com.garrovan.onlive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data payloads with at least one key produce a notification. The title and text come
        // from the "title" and "body" keys and are null when those keys are absent.
        if (remoteMessage.getData().size() > 0) {
            Map<String,String> map= remoteMessage.getData();

            String title = map.get("title");
            String message = map.get("body");
            // From Android 8.0 (API 26) a notification must name an existing channel, so that path
            // registers the channel before posting.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                //notification for oreo
                createOreoNotification(title,message);
            }else {
                createNotification(title,message);
            }
        }

        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        saveTokenToFirestore(s);
        super.onNewToken(s);
    }

    /**
     * The token is merged into users/<uid>, which leaves the uid and pid fields written at sign-up
     * in place. When no one is signed in, the token is not stored anywhere by this method.
     */
    private void saveTokenToFirestore(String s) {
        Map<String,Object> map = new HashMap<>();
        map.put("token",s);
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid!=null){
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .set(map,SetOptions.merge());
        }
    }

    private void createNotification(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,AllConstants.CHANNEL_ID);
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher_foreground);
        Intent intent=new Intent(this,MainActivity.class);
        // FLAG_ONE_SHOT lets the pending intent fire once. Both paths post with notification id 1,
        // so each new message replaces the one shown before.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0,intent ,PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pIntent);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1,builder.build());
    }

    public void createOreoNotification(String title, String message) {

        // Registering a channel whose ID already exists creates no duplicate, so doing this for
        // every message is allowed. IMPORTANCE_HIGH lets the notification appear as a heads-up.
        NotificationChannel notificationChannel=new NotificationChannel(AllConstants.CHANNEL_ID,"Message",NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setShowBadge(true);
        notificationChannel.enableLights(true);
        notificationChannel.setDescription("Message Description");
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        m.createNotificationChannel(notificationChannel);

        //Now we will show the notification

        Intent intent=new Intent(this,MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT);

        Notification notification=new Notification.Builder(this,AllConstants.CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .build();

        m.notify(1,notification);
    }
}
