// Stand-in for FirebaseUI Auth (it needs Firebase Authentication, which can't be had here): it
// builds the sign-in screen's Intent and signs out. The screen's part is played by AccountPicker.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * This returns an already completed task after only the FirebaseAuth sign-out, whereas
     * FirebaseUI also signs out of the identity providers and completes asynchronously.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        final GoogleSignInOptions signInOptions;

        IdpConfig(GoogleSignInOptions signInOptions) {
            this.signInOptions = signInOptions;
        }

        public static class GoogleBuilder {
            private GoogleSignInOptions signInOptions;

            public GoogleBuilder setSignInOptions(GoogleSignInOptions options) {
                signInOptions = options;
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig(signInOptions);
            }
        }
    }

    public class SignInIntentBuilder {
        private final Intent intent = new Intent(ACTION_SIGN_IN);

        public SignInIntentBuilder setAlwaysShowSignInMethodScreen(boolean always) {
            intent.putExtra("alwaysShowSignInMethodScreen", always);
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            intent.putExtra("smartLockEnabled", enabled);
            return this;
        }

        /**
         * Only the provider count is kept; FirebaseUI keeps the providers themselves.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            intent.putExtra("providerCount", providers.size());
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            intent.putExtra("theme", theme);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            intent.putExtra("logo", logo);
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            intent.putExtra("tosUrl", tosUrl).putExtra("privacyPolicyUrl", privacyPolicyUrl);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
