/*
 * Splash and sign-in gate. After a short delay, a signed-in user is sent to HomePage or
 * ProfileActivity based on a stored REG_COMPLETED flag. Anyone else sees an intro dialog and then
 * the FirebaseUI Google sign-in screen. For a first-time account, a per-email-domain counter in
 * the "domain" collection is read and raised. That number becomes the user's pid, and it is
 * written with the profile into the randomizer, private and users collections. Every successful
 * sign-in clears the flag and opens ProfileActivity.
 */
package com.garrovan.onlive;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "Taggg";
    // choose authentication providers
    List<AuthUI.IdpConfig> providers;

    // request code for login method
    private static final int GOOGLE_SIGN_IN_REQUEST = 123;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        // The routing check runs 2000 ms after the layout is shown, so the splash layout stays on
        // screen for that time. The no-argument Handler uses the main thread's looper here, so the
        // check and the UI it starts run on the main thread.
        new Handler().postDelayed(this::checkUserAndShowUi,2000);
    }

    /**
     * A signed-in user skips sign-in: a true REG_COMPLETED flag picks HomePage, anything else
     * picks ProfileActivity, and this activity finishes. The Google provider list that
     * showSignInOptions needs is built only when nobody is signed in, and it is built before the
     * dialog can lead there.
     */
    private void checkUserAndShowUi() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user!=null){
            boolean b = SharedPrefHelper.retrieveBoolData(this,"REG_COMPLETED");
            Intent i ;
            if (b){
                i = new Intent(this,HomePage.class);
            }else {
                i = new Intent(this,ProfileActivity.class);
            }
            startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return;
        }

        // create object of list and the objects inside it
        providers = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().setSignInOptions(
                        new GoogleSignInOptions.Builder().requestProfile().build()
                ).build());
        showDialogBox();
    }

    /**
     * The dialog is not cancelable, so back presses and outside touches do nothing; the continue
     * button is the only way on to the sign-in screen.
     */
    private void showDialogBox() {
        final Dialog dialog =new Dialog(this, android.R.style.ThemeOverlay);
        dialog.setContentView(R.layout.first_page_alert);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.continue_button).setOnClickListener((v)->{
            dialog.dismiss();
            showSignInOptions();
        });
        dialog.show();
    }

    // create method for showing authentication screen
    private void showSignInOptions() {
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        // show multiple buttons for login
                        .setAlwaysShowSignInMethodScreen(true)
                        .setIsSmartLockEnabled(false)
                        .setAvailableProviders(providers)
                        .setTheme(R.style.LoginTheme)
                        .setLogo(R.mipmap.ic_logo)
                        .setTosAndPrivacyPolicyUrls("https://app.example/tos","https://app.example/privacy")
                        .build(), GOOGLE_SIGN_IN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            // check login success or not
            if (resultCode == RESULT_OK) {
                // Only first-time accounts get Firestore records. Those writes run in the
                // background, and the activity does not wait for them before moving to
                // ProfileActivity.
                if (response.isNewUser()){
                    saveToFirebase(response);
                }
                FirebaseMessaging.getInstance().getToken();
                // The flag is set to false after every successful sign-in, so a later launch
                // routes to ProfileActivity until the flag is set to true again.
                SharedPrefHelper.insertBoolData(this,"REG_COMPLETED",false);
                startActivity(new Intent(this,ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();

            } else {
                // FirebaseUI returns a null response when the user backs out of the sign-in
                // screen. A non-null response here carries an error, whose message is shown.
                if (response != null){

                Toast.makeText(this, "" + response.getError().getMessage(), Toast.LENGTH_LONG).show();

                }
                // After a back-out the activity closes after 500 ms instead of showing a toast.
                if (response==null){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                },500);
                }
            }
        }
    }

    /**
     * The new user's email domain names a document in "domain" that holds a running count. If it
     * exists, a transaction reads the count and writes count+1, so two sign-ups from the same
     * domain get distinct numbers; for example, a stored 4 becomes 5 and pid "5" is passed on. If
     * it is absent, the document is created with count 1, and pid "1" is passed on without waiting
     * for that write. A failed transaction shows a toast and no user records are written.
     */
    private void saveToFirebase(IdpResponse response) {
        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.collection("domain").document(PublicHelper.getDomain(response.getEmail())).get().addOnSuccessListener((snapshot)->{
            final DocumentReference reference;
            if (snapshot.exists()){
                reference = firestore.collection("domain").document(PublicHelper.getDomain(response.getEmail()));
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                db.runTransaction(new Transaction.Function<String>() {
                    @Override
                    public String apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                        DocumentSnapshot snapshot = transaction.get(reference);
                        long count = snapshot.getLong("count") + 1;
                        transaction.update(reference, "count", count);
                        return String.valueOf(count);
                    }
                }).addOnSuccessListener(pid -> saveToRandomizer(response,pid))
                        .addOnFailureListener(e -> Toast.makeText(this, "err", Toast.LENGTH_SHORT).show());
            }
            else {
                Map<String,Object> data = new HashMap<>();
                data.put("count",1);
                data.put("domain",PublicHelper.getDomain(response.getEmail()));
                FirebaseFirestore.getInstance().collection("domain").document(PublicHelper.getDomain(response.getEmail())).set(data);
                saveToRandomizer(response,"1");
            }
        });

    }

    /**
     * Three documents go into one batch, so they commit together. The randomizer entry is keyed by
     * pid under the current user's domain collection. The private profile (email, name, photo URL,
     * uid, domain) and the uid-to-pid record in "users" are both keyed by uid. The commit's
     * outcome is not observed.
     */
    private void saveToRandomizer(IdpResponse response,String myPid) {

            final String uid = FirebaseAuth.getInstance().getUid();
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            WriteBatch batch = firestore.batch();
            Map<String,Object> data = new HashMap<>();
            data.put("uid",uid);
            data.put("pid",myPid);
            Map<String,Object> userData = new HashMap<>();
            userData.put("email",response.getEmail());
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            userData.put("name",user.getDisplayName());
            // An account with no profile photo has no photo URL.
            userData.put("ppurl",user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : null);
            userData.put("uid",uid);
            userData.put("domain",PublicHelper.getDomain(response.getEmail()));
            Map<String,Object> pubData = new HashMap<>();
            pubData.put("uid",uid);
            pubData.put("pid",myPid);
            batch.set(firestore.collection("public").document("randomizer").collection(PublicHelper.getMyDomain()).document(myPid),data);

            batch.set(firestore.collection("private").document(uid),userData);
            batch.set(firestore.collection("users").document(uid),pubData);
            batch.commit();
    }
}
