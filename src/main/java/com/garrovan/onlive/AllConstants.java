/*
 * Holds the channel id, the messaging OAuth scope and the FCM send URL, which the onlive.fcm.url
 * system property overrides.
 */
package com.garrovan.onlive;

public interface AllConstants {

    String CHANNEL_ID = "1000";

    String[] SCOPES = {"https://www.googleapis.com/auth/firebase.messaging"};
    String MESSAGING_SCOPE = "https://www.googleapis.com/auth/firebase.messaging";
    String NOTIFICATION_URL = System.getProperty("onlive.fcm.url", "https://fcm.googleapis.com/v1/projects/YOUR_PROJECT_ID/messages:send");

}
