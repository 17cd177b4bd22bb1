/*
 * Static helpers shared across the app. getDomain and getMyDomain turn the signed-in user's email
 * into the key used as a Firestore collection name, grouping common webmail providers under
 * "public_domain". setOnline writes the user's online flag, and getRandomImages builds a random
 * avatar URL.
 */
package com.garrovan.onlive;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PublicHelper {

    /**
     * Takes the text after the first '@' and checks it for an exact, case-sensitive match in the
     * set. gmail.com gives "public_domain", and any other domain is returned as is. Text without
     * '@' gives indexOf -1, so substring(0) returns the whole string.
     */
    public static String getDomain(String s){
        Set<String> publicSet = new HashSet<>();
        publicSet.add("gmail.com");
        publicSet.add("outlook.com");
        publicSet.add("hotmail.com");
        publicSet.add("rediffmail.com");
        publicSet.add("zohomail.com");
        publicSet.add("rocketmail.com");
        publicSet.add("live.com");
        publicSet.add("yahoo.com");
        publicSet.add("aol.com");
        publicSet.add("icloud.com");

        int a = s.indexOf("@");
        String mailId = s.substring(a+1);

        if(publicSet.contains(mailId))
            return "public_domain";
        else
            return mailId;


    }

    public static String getMyDomain() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        String email = firebaseUser.getEmail();
        return getDomain(email);
    }

    public static void setOnline(boolean online){
        Map map = new HashMap<>();
        map.put("online", online);
        String uid = FirebaseAuth.getInstance().getUid();
        // The write is skipped when no user is signed in.
        if(uid!=null)
            FirebaseFirestore.getInstance().collection("users").document(uid)
                    .collection("online").document("online")
                    .set(map);
    }

    public static String getRandomImages(){
        Random r = new Random();
        // The appended id is drawn uniformly from 0 up to one less than the fixed bound.
        return "https://avatars.githubusercontent.com/u/" + r.nextInt(82217760);
    }

}
