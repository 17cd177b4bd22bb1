// Stand-in for FirebaseUI Auth's sign-in result, read from the Intent that AccountPicker gives.
package com.firebase.ui.auth;

import android.content.Intent;

import androidx.annotation.Nullable;

public class IdpResponse {

    static final String EMAIL = "email", NEW_USER = "newUser", ERROR = "error";
    private final Intent data;

    private IdpResponse(Intent data) {
        this.data = data;
    }

    /**
     * Null when the user backed out of the sign-in screen.
     */
    @Nullable
    public static IdpResponse fromResultIntent(@Nullable Intent data) {
        if (data == null || !(data.hasExtra(EMAIL) || data.hasExtra(ERROR))) return null;
        return new IdpResponse(data);
    }

    public boolean isNewUser() {
        return data.getBooleanExtra(NEW_USER, false);
    }

    public String getEmail() {
        return data.getStringExtra(EMAIL);
    }

    @Nullable
    public Exception getError() {
        String message = data.getStringExtra(ERROR);
        return message == null ? null : new Exception(message);
    }
}
