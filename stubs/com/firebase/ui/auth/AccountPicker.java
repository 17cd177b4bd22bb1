// Stand-in for the sign-in screen's account picker (Google sign-in can't be reached here). A run
// plays the user with it: the picked account is signed into the stand-in FirebaseAuth, and the
// Intent it gives is the screen's result data. Backing out gives no data at all.
package com.firebase.ui.auth;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AccountPicker {

    /**
     * The same email always gets the same uid, so a returning account is recognised. An account
     * with no profile photo has a null photoUrl.
     */
    public static Intent signIn(String email, String displayName, String photoUrl, boolean newUser) {
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid, email, displayName,
                photoUrl == null ? null : Uri.parse(photoUrl)));
        return new Intent().putExtra(IdpResponse.EMAIL, email).putExtra(IdpResponse.NEW_USER, newUser);
    }

    /**
     * The result of a sign-in that failed, e.g. with no network.
     */
    public static Intent failure(String message) {
        return new Intent().putExtra(IdpResponse.ERROR, message);
    }
}
