/*
 * Holds one chat message and turns its Firestore timestamp into display strings once, at
 * construction: a 12-hour time such as 09:05 PM and a day-month-year date.
 */
package com.garrovan.onlive;

import android.annotation.SuppressLint;

import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatModel {

    private String senderUid;
    private String message;
    private String time;
    private String date;

    public ChatModel(String senderUid, String message, Timestamp timestamp) {
        this.senderUid = senderUid;
        this.message = message;
        setDateAndTime(timestamp);

    }

    private void setDateAndTime(Timestamp timestamp) {
        // A message written with a server timestamp has none yet in its local snapshot, so the
        // current device time is shown until the server value arrives.
        if(timestamp==null)timestamp=Timestamp.now();
        Date mdate = timestamp.toDate();

        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm a");
        this.time = simpleTimeFormat.format(mdate);

        // formate the date accordingly
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        this.date = simpleDateFormat.format(mdate);

    }

    public String getSenderUid() {
        return senderUid;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }
}
