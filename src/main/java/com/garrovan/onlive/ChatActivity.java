/*
 * Runs one two-person conversation on top of Firestore. Intent extras name the chat and the other
 * user; onCreate starts two snapshot listeners, one on the message subcollection
 * chats/{chatid}/{chatid} that refills the list behind ChatAdapter and one on her online flag,
 * which onStop removes and onRestart recreates. Sending writes the message and both users' chat
 * entries in one batch, then posts an FCM message using the token cached from her user document.
 * The options menu toggles a two-sided block, deletes the conversation, or reports her.
 */
package com.garrovan.onlive;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.WriteBatch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    String chatid;
    String heruid;
    String hernick;
    String herpp;
    String blockedBy;
    String myuid;
    RecyclerView chatRV;
    ChatAdapter chatAdapter;
    /**
     * Handles for the two live listeners; onStop removes both, so they must be assigned before the
     * activity first stops, which onCreate does.
     */
    ListenerRegistration registration;
    ListenerRegistration onlineRegistration;
    List<ChatModel> chatModelList = new ArrayList<>();
    TextView onlinetv;
    Menu top_menu;
    ImageView send_button;
    /**
     * Her FCM registration token, filled in asynchronously by setChangesInHerData; while it is
     * still null no notification is sent.
     */
    String token = null;
    // One queue for the whole app, so each message doesn't start its own dispatcher threads.
    private static RequestQueue requestQueue;
    private boolean blocked;
    /**
     * Starts true so onStop reports offline; onBackPressed clears it, and then onStop leaves the
     * online flag alone.
     */
    private boolean isOffline = true;
    /**
     * True until the first message snapshot arrives; only that snapshot can set markForDel, even
     * after onRestart re-registers the listener.
     */
    boolean firstTime = true;
    /**
     * Number of messages, counted at first load, that onDestroy deletes oldest first; stays 0
     * unless the newest message then came from her.
     */
    int markForDel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        myuid = FirebaseAuth.getInstance().getUid();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            chatid = bundle.getString("chatid");
            heruid = bundle.getString("heruid");
            hernick = bundle.getString("hernick");
            herpp = bundle.getString("ppurl");
            blocked = bundle.getBoolean("blk");
            blockedBy = bundle.getString("blkby");
        }
        // Opening the chat clears the unread flag on my entry for her.
        setChatRead(myuid,heruid);

        // Also caches her token and refreshes my stored copy of her nick and picture if they
        // changed.
        setChangesInHerData(myuid, heruid, hernick, herpp);

        //chat action bar code
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.chat_action_bar);

        View actionBarView = actionBar.getCustomView();

        TextView actionBarName = actionBarView.findViewById(R.id.hername);
        actionBarName.setText(hernick);
        onlinetv = actionBarView.findViewById(R.id.online);

        ImageView actionBarPP = actionBarView.findViewById(R.id.pp);
        setPP(herpp, actionBarPP);

        chatRV = findViewById(R.id.chatRV);
        chatAdapter = new ChatAdapter(chatModelList, myuid, hernick);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // The list is kept newest first, so reversing the layout puts index 0, the newest message,
        // at the bottom, and stacking from the end keeps short chats anchored there.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        chatRV.setLayoutManager(linearLayoutManager);
        chatRV.setHasFixedSize(true);
        chatRV.setAdapter(chatAdapter);

        // Starts the live listener that fills chatModelList, which the adapter above already
        // holds.
        getChats(chatid);
        send_button = findViewById(R.id.sendButton);

        send_button.setOnClickListener(v -> {
            // The local block state, from the extras or the last toggle, gates sending; nothing is
            // written while it is true.
            if (blocked) {
                Toast.makeText(ChatActivity.this, "This User is Blocked , Unblock to sent message", Toast.LENGTH_SHORT).show();
            } else {
                EditText editText = findViewById(R.id.editText);
                String chattxt = editText.getText().toString().trim();
                if (!chattxt.isEmpty()) {
                    // The notification goes out right away, without waiting for the batch in
                    // updateChatModel to commit.
                    updateChatModel(chattxt);
                    getTokenForNotification();
                    editText.setText("");
                }
            }
        });

        chatAdapter.notifyDataSetChanged();
        getOnlineStatus(heruid);

        PublicHelper.setOnline(true);
    }

    private void setPP(String herpp, ImageView actionBarPP) {
        Glide.with(actionBarPP).load(herpp).into(actionBarPP);
    }

    /**
     * Listens to users/{heruid}/online/online and shows the online label only while its online
     * field is true; a missing field counts as offline, and a null snapshot changes nothing.
     */
    private void getOnlineStatus(String heruid) {
        onlineRegistration = FirebaseFirestore.getInstance().collection("users").document(heruid)
                .collection("online").document("online").addSnapshotListener((value, error) -> {
                    if (value == null) return;
                    boolean online = value.getBoolean("online") != null ? value.getBoolean("online") : false;
                    if (online) {
                        onlinetv.setVisibility(View.VISIBLE);
                        return;
                    }
                    onlinetv.setVisibility(View.GONE);
                });
    }

    /**
     * Reads her users document once. The token is cached whatever else it holds; my chat entry for
     * her is updated only when both nick and ppurl exist and at least one differs from the passed
     * values, e.g. a new nick with the same picture still rewrites both fields.
     */
    private void setChangesInHerData(String myuid, String heruid, String hernick, String herpp) {
        FirebaseFirestore.getInstance().collection("users").document(heruid).get().addOnSuccessListener(documentSnapshot -> {
            if (documentSnapshot.exists()) {
                String fbNick = documentSnapshot.getString("nick");
                String fbPP = documentSnapshot.getString("ppurl");
                token = documentSnapshot.getString("token");
                if (fbPP != null && fbNick != null) {
                    if (!fbNick.equals(hernick) || !fbPP.equals(herpp)) {
                        Map<String, Object> updateMap = new HashMap<>();
                        updateMap.put("nick", fbNick);
                        updateMap.put("ppurl", fbPP);

                        FirebaseFirestore.getInstance().collection("users").document(myuid).collection("chats").document(heruid)
                                .update(updateMap);
                    }
                }
            }
        });

    }

    /**
     * Listens to every message ordered newest first; each snapshot carries the full ordered set,
     * so the list is cleared and rebuilt rather than patched.
     */
    private void getChats(String chatid) {
        registration = FirebaseFirestore.getInstance().collection("chats").document(chatid).collection(chatid).orderBy("time", Query.Direction.DESCENDING).addSnapshotListener((value, error) -> {
            if (value != null) {
                chatModelList.clear();
                if(firstTime){
                    firstTime = false;
                    // Index 0 is the newest message. If her message is newest when the chat first
                    // loads, every message loaded then is marked for deletion: e.g. 3 messages
                    // with her last one gives markForDel 3.
                    if(value.getDocuments().size()>0) {
                        String senderUid = value.getDocuments().get(0).getString("suid");
                        if(!senderUid.equals(myuid)){
                            markForDel = value.getDocuments().size();
                        }
                    }
                }
                for (DocumentSnapshot documentSnapshot : value.getDocuments()) {
                    String senderUid = documentSnapshot.getString("suid");
                    String message = documentSnapshot.getString("chat");
                    Timestamp timestamp = documentSnapshot.getTimestamp("time");

                    chatModelList.add(new ChatModel(senderUid, message, timestamp));
                }

                // Position 0 is the newest message at the bottom, so each update scrolls to it.
                chatRV.smoothScrollToPosition(0);
                chatAdapter.notifyDataSetChanged();
            }
        });

    }

    private void setChatRead(String myuid,String heruid) {
        Map<String,Object> msgFMap = new HashMap<>();
        msgFMap.put("msg",false);
        FirebaseFirestore.getInstance().collection("users").document(myuid).collection("chats").document(heruid)
                .update(msgFMap);
    }

    /**
     * Writes one atomic batch: the message under an auto id with a server time, lastsession on my
     * entry, and lastsession plus msg true on her entry. If either entry document is missing the
     * update fails, the whole batch is dropped and the error is shown as a toast.
     */
    private void updateChatModel(String chat) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        WriteBatch batch = firestore.batch();

        Map<String, Object> chatMap = new HashMap<>();
        chatMap.put("suid", myuid);
        chatMap.put("chat", chat);
        chatMap.put("time", FieldValue.serverTimestamp());
        //doc refrence for new chat
        DocumentReference oneMessageDR = firestore.collection("chats").document(chatid).collection(chatid).document();
        batch.set(oneMessageDR,chatMap);

        Map<String, Object> lastSessionMap = new HashMap<>();

        lastSessionMap.put("lastsession", FieldValue.serverTimestamp());
        DocumentReference myLastSessionDR = firestore.collection("users").document(myuid).collection("chats").document(heruid);
        batch.update(myLastSessionDR,lastSessionMap);

        Map<String, Object> herMSGMap = new HashMap<>();
        herMSGMap.put("lastsession", FieldValue.serverTimestamp());
        herMSGMap.put("msg",true);
        DocumentReference herLastSessionDR = firestore.collection("users").document(heruid).collection("chats").document(myuid);
        batch.update(herLastSessionDR,herMSGMap);

        batch.commit()
                .addOnSuccessListener(v -> {
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(ChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                });

    }

    /**
     * Removing both listeners stops snapshots while the activity is hidden; onRestart registers
     * fresh ones. Offline is reported only when isOffline is still true, i.e. not after a back
     * press.
     */
    @Override
    protected void onStop() {
        super.onStop();
        registration.remove();
        onlineRegistration.remove();
        if(isOffline()) {
            PublicHelper.setOnline(false );
        }
    }

    /**
     * Re-registers what onStop removed; firstTime is already false, so markForDel keeps its first
     * value.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getChats(chatid);
        getOnlineStatus(heruid);
        PublicHelper.setOnline(true);
    }

    /**
     * Marks the chat read again, then deletes the oldest markForDel messages; ordering ascending
     * with that limit targets those present at first load, e.g. with markForDel 3 and two newer
     * messages since, only the 3 older ones go.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        setChatRead(myuid, heruid);
        if(markForDel>0){
            deleteAll(FirebaseFirestore.getInstance().collection("chats").document(chatid).collection(chatid).orderBy("time", Query.Direction.ASCENDING)
                    .limit(markForDel));
        }
    }

    /**
     * Fetches the query's documents once and deletes them in a single batch; an empty result
     * commits an empty batch.
     */
    private void deleteAll(Query query) {
        query.get().addOnSuccessListener(queryDocumentSnapshots -> {
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            for(DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()){
                batch.delete(documentSnapshot.getReference());
            }
            batch.commit();
        });
    }

    /**
     * Clears isOffline before the activity stops, so a back press leaves the online flag set.
     */
    @Override
    public void onBackPressed() {
        setOffline(false);
        super.onBackPressed();
    }


    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    //menu for block users
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_options, menu);
        // Kept so updateBlockUi can retitle the block item later; updateBlockUi reads it on every
        // call.
        top_menu = menu;
        updateBlockUi(blocked, blockedBy);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.block:
                blockHer(myuid, heruid);
                break;
            case R.id.delete:
                deleteHer(myuid, heruid, chatid);
                break;
            case R.id.report:
                // blockHer toggles, so it runs only when she is not blocked yet.
                if (!blocked) blockHer(myuid, heruid);
                // Reporting runs in both cases; the block request is only started, so the report
                // does not wait for it.
                reportHer(myuid, heruid);
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds an auto-id document naming reporter and reported under public/reports, in a
     * subcollection named by PublicHelper.getMyDomain().
     */
    private void reportHer(String myuid, String heruid) {
        Map<String,String> reportMap = new HashMap<>();
        reportMap.put("reporter", myuid);
        reportMap.put("reported", heruid);
        FirebaseFirestore.getInstance().collection("public").document("reports").collection(PublicHelper.getMyDomain())
                .document().set(reportMap).addOnSuccessListener(unused -> {
                    Toast.makeText(ChatActivity.this,"Reported Successfully",Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * One batch removes both users' entries for this chat and the chat document; deleteAll clears
     * the messages as a separate operation, and the activity finishes only once the batch commits.
     */
    private void deleteHer(String myuid, String heruid, String chatid) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        WriteBatch writeBatch = firestore.batch();
        //delete her
        writeBatch.delete(firestore.collection("users").document(myuid).collection("chats").document(heruid));
        writeBatch.delete(firestore.collection("users").document(heruid).collection("chats").document(myuid));
        writeBatch.delete(firestore.collection("chats").document(chatid));
        // The messages live in the subcollection, which deleting the parent document leaves.
        deleteAll(firestore.collection("chats").document(chatid).collection(chatid));

        writeBatch.commit().addOnSuccessListener(unused -> {
            finish();
        });

    }

    /**
     * Toggles the block using my chat entry for her, which must hold blk and, when true, blkby.
     * Not blocked: both entries get blk true and blkby set to me. Blocked by her: only a toast.
     * Blocked by me: both entries get blk false and blkby removed. Local state and the menu title
     * change only after the batch commits.
     */
    private void blockHer(String myuid, String heruid) {

        FirebaseFirestore.getInstance().collection("users").document(myuid).collection("chats").document(heruid)
                .get().addOnSuccessListener(documentSnapshot -> {
                    if (!documentSnapshot.getBoolean("blk")) {
                        //her is not blocked so block her
                        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                        WriteBatch writeBatch = firestore.batch();

                        Map<String, Object> blkMap = new HashMap<>();
                        blkMap.put("blk", true);
                        blkMap.put("blkby", myuid);

                        writeBatch.update(firestore.collection("users").document(myuid).collection("chats").document(heruid), blkMap);
                        writeBatch.update(firestore.collection("users").document(heruid).collection("chats").document(myuid), blkMap);

                        writeBatch.commit().addOnSuccessListener(unused -> {
                            blocked = true;
                            blockedBy = myuid;
                            updateBlockUi(true, myuid);

                        });

                    } else {
                        if (documentSnapshot.getString("blkby").equals(heruid)) {
                            Toast.makeText(ChatActivity.this, "you are already blocked", Toast.LENGTH_SHORT).show();
                        } else if (documentSnapshot.getString("blkby").equals(myuid)) {
                            FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                            WriteBatch writeBatch = firestore.batch();

                            Map<String, Object> blkMap = new HashMap<>();
                            blkMap.put("blk", false);
                            blkMap.put("blkby", FieldValue.delete());

                            writeBatch.update(firestore.collection("users").document(myuid).collection("chats").document(heruid), blkMap);
                            writeBatch.update(firestore.collection("users").document(heruid).collection("chats").document(myuid), blkMap);

                            writeBatch.commit().addOnSuccessListener(unused -> {
                                blocked = false;
                                blockedBy = null;
                                updateBlockUi(false, myuid);
                            });
                        }
                    }
                });
    }

    private void updateBlockUi(boolean blocked, String blockedBy) {

        top_menu.findItem(R.id.block).setTitle("Block");

        if (blocked) {
            if (blockedBy.equals(myuid)) {
                top_menu.findItem(R.id.block).setTitle("Unblock");
            }
        }

    }

    /**
     * Builds an FCM v1 body of the form {message:{token, data:{title, body}}} with fixed text and
     * sends it only once her token has been loaded.
     */
    private void getTokenForNotification() {
        JSONObject jPayload = new JSONObject();
        JSONObject jMessage = new JSONObject();
        JSONObject jData = new JSONObject();

        try {
            jData.put("title","Onlive");
            jData.put("body","you have 1 new message");

            jMessage.put("token",token);
            jMessage.put("data",jData);

            jPayload.put("message",jMessage);
            if(token != null){
                sendNotification(jPayload);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the payload to NOTIFICATION_URL with a bearer token from getAccessToken, fetched when
     * Volley asks for headers; if that fetch throws, the request goes out without Authorization.
     */
    private void sendNotification(JSONObject jPayload) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AllConstants.NOTIFICATION_URL, jPayload,
                response -> {
                }, error -> {
                    error.printStackTrace();
                }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                try {
                    header.put("Authorization", "Bearer " + getAccessToken());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                header.put("Content-Type", "application/json");
                return header;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Created lazily from the application context, so the static queue does not keep this
        // activity alive.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Raises the per-attempt timeout to 30000 ms while keeping Volley's default retry count
        // and backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Reads the service account JSON from the raw resource on every call, scopes it to the
     * messaging scope and refreshes it, which makes a blocking token request; try-with-resources
     * closes the stream.
     */
    private String getAccessToken() throws IOException {
        try (InputStream serviceAccount = getResources().openRawResource(R.raw.service_account)) {
            GoogleCredentials googleCredentials = GoogleCredentials.fromStream(serviceAccount)
                    .createScoped(Arrays.asList(AllConstants.SCOPES));

            googleCredentials.refresh();
            return googleCredentials.getAccessToken().getTokenValue();
        }
    }
}
