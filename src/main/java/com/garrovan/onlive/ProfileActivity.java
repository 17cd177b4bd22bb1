/*
 * Lets the user set a nickname and avatar stored in users/<uid>. It loads the current nick and
 * ppurl, and tapping the image opens a two-column dialog of avatar URLs read from
 * public/images/profile/url. Save checks the input, records registration in shared preferences,
 * updates the user document, stores the messaging token, and on commit success opens HomePage. The
 * field pp carries the avatar URL between loading, picking and saving.
 */
package com.garrovan.onlive;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends AppCompatActivity implements AvatarAdapter.OnAvatarClickListen {
    /**
     * pp is null until loadFromFirebase finds a ppurl or the user picks an avatar, and checkNick
     * refuses to save while it is null.
     */
    String pp;
    TextView tv;
    ImageView img;
    List<String> avatarUrls = new ArrayList<>();
    AvatarAdapter avatarAdapter;
    Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);


        tv = findViewById(R.id.nick);
        Button btn = findViewById(R.id.save);
        img = findViewById(R.id.img);
        img.setOnClickListener(v -> showDialogBox());

        // The load is asynchronous. Typing before it returns can be overwritten by the loaded
        // nick.
        loadFromFirebase();

        btn.setOnClickListener(v -> {
            String nick = tv.getText().toString();
            if(checkNick(nick, pp)){
                // The preferences are written at once, whether or not the Firestore commit below
                // succeeds.
                SharedPrefHelper.insertBoolData(this, "REG_COMPLETED", true);
                SharedPrefHelper.insertData(this, "nick", nick);
                Toast.makeText(this, "Uploading...", Toast.LENGTH_SHORT).show();
                saveToFirebase(nick, pp);
                // Runs alongside saveToFirebase as a separate update of the same user document.
                saveToken();

            }
        });
    }

    private void showDialogBox() {

        // Each tap builds a new dialog and adapter. The adapter reads avatarUrls, which outlives
        // the dialogs.
        dialog = new Dialog(this, android.R.style.ThemeOverlay);
        dialog.setContentView(R.layout.selct_avatar_alert);
        dialog.setCancelable(true);
        avatarAdapter = new AvatarAdapter(avatarUrls, this, this);

        RecyclerView avatarRV = dialog.findViewById(R.id.avatarRV);
        avatarRV.setLayoutManager(new GridLayoutManager(this, 2));
        avatarRV.setHasFixedSize(true);
        avatarRV.setAdapter(avatarAdapter);

        // Until the fetch returns, the grid shows whatever avatarUrls held from an earlier
        // opening. The callback then clears and refills it.
        getImages();

        dialog.show();
    }

    private void getImages() {
            FirebaseFirestore.getInstance().collection("public").document("images")
                    .collection("profile").document("url")
                    .get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // count gives how many numbered fields to read: a count of 3 reads
                            // fields "0", "1" and "2" in order.
                            int count  = documentSnapshot.getLong("count").intValue();
                            avatarUrls.clear();
                            for(int i=0;i<count;i++){
                                avatarUrls.add(documentSnapshot.getString(String.valueOf(i)));
                            }
                            avatarAdapter.notifyDataSetChanged();
                        }
                    });
    }

    private void saveToken() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            Map<String, Object> token_map = new HashMap<>();
            token_map.put("token", token);
            // update, not set, so the user document must already exist for the token to be stored.
            FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getUid())
                    .update(token_map);
        });
    }

    private boolean checkNick(String nick, String pp) {
        // The length is counted in characters: "ab" is refused and "abc" passes.
        if(nick.length()<3){
            Toast.makeText(this, "Nickname should be min 3 characters", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(pp==null){
            Toast.makeText(this, "Please choose a profile pic", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void loadFromFirebase() {
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseFirestore.getInstance().collection("users").document(uid)
                .get().addOnSuccessListener(ds -> {
                    String nick, ppurl;
                    nick = ds.getString("nick");
                    ppurl = ds.getString("ppurl");

                    // The fetched values replace the form's values. pp is overwritten even when
                    // ppurl is null.
                    tv.setText(nick);
                    pp = ppurl;
                    if(ppurl!=null)
                        setImg(ppurl);
                });
    }

    private void setImg(String ppurl){
        Glide.with(this)
                .load(ppurl)
                .centerCrop()
                .into(img);
    }

    private void saveToFirebase(String nick, String pp) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        WriteBatch batch = firestore.batch();
        String uid = FirebaseAuth.getInstance().getUid();


        Map<String, Object> map = new HashMap<>();
        map.put("nick", nick);
        map.put("ppurl", pp);

        batch.update(firestore.collection("users").document(uid), map);

        batch.commit().addOnSuccessListener(unused ->  {
        Toast.makeText(this, "Profile Updated", Toast.LENGTH_SHORT).show();
        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing HomePage, and finish removes
        // this screen.
        startActivity(new Intent(this, HomePage.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        });
    }

    @Override
    public void onAvatarClick(int position) {
        // Picking only changes pp and the preview. Nothing is written until Save.
        pp = avatarUrls.get(position);
        setImg(pp);
        dialog.dismiss();
    }
}
