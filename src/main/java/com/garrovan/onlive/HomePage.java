/*
 * Home screen that lists the signed-in user's chats, shows a horizontal strip of stories, and
 * pairs the user with a random person from their domain. Chats come from a Firestore snapshot
 * listener on users/{uid}/chats, and its limit grows by ten each time a full page is scrolled to
 * the end. Stories are read once from the shared "all" collection and then from the domain's
 * collection, with verified stories placed ahead of the rest. A random match runs selectAtRandom,
 * pickAPerson, adStuffs, showAds and startChatWith in turn, each continuing from the previous
 * step's asynchronous callback, while a LoadingDialog and the randomizer's clickability show
 * progress. The isOffline flag lets onStop tell leaving for a chat apart from leaving the app.
 */
package com.garrovan.onlive;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class  HomePage extends AppCompatActivity implements PeopleAdapter.OnPersonClickListen, StoryAdapter.OnStoryClickListen{

    /**
     * Backing list for peopleAdapter; the listener rebuilds it in place so the adapter keeps the
     * same list reference.
     */
    List<PeopleModel> people = new ArrayList<>();
    /**
     * Backing list for storyAdapter; getStories clears it and getOrgStories then adds to it, so
     * the second must run after the first.
     */
    List<StoryModel> stories = new ArrayList<>();
    PeopleAdapter peopleAdapter;
    StoryAdapter storyAdapter;
    /**
     * Handle to the current chats listener; it is replaced on each page growth and removed in
     * onStop, so one listener at a time feeds the people list.
     */
    ListenerRegistration registration;
    /**
     * True unless a chat was just opened; onStop reads it to decide whether to mark the user
     * offline.
     */
    private boolean isOffline = true;
    ActionBar actionBar;
    /**
     * Limit for the chats query; it starts at 15 and rises by 10 each time a full page is scrolled
     * to its end.
     */
    long pagingCount=15;
    FloatingActionButton randomizer;

    /**
     * A new dialog is created for each randomizer run and shared by that run's asynchronous
     * callbacks.
     */
    LoadingDialog loadingDialog;
    private static final int ADD_STORY_REQUEST_CODE = 103;
    /**
     * Used to close the loading dialog after a delay on the main thread.
     */
    Handler handler;
    private final String TAG = "TAGggg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        // The title starts as the app name and is extended with the organization name once
        // getOrganizationName's read returns.
        actionBar = getSupportActionBar();
        actionBar.setTitle("Onlive");
        handler = new Handler();

        RecyclerView peopleRV = findViewById(R.id.peopleRV);
        peopleAdapter = new PeopleAdapter(people,this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        peopleRV.setLayoutManager(linearLayoutManager);
        peopleRV.setHasFixedSize(true);
        peopleRV.setAdapter(peopleAdapter);

        // Starts the chats listener; it only needs peopleAdapter, which is set above.
        getPeopleData();

        getOrganizationName();

        addStoryButtonForOrgAdmins();

        RecyclerView storiesRV = findViewById(R.id.storiesRV);
        storyAdapter = new StoryAdapter(stories,this);
        LinearLayoutManager storiesLM = new LinearLayoutManager(this);
        storiesLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        storiesRV.setLayoutManager(storiesLM);
        storiesRV.setHasFixedSize(true);
        storiesRV.setAdapter(storyAdapter);

        getStories();

        randomizer = findViewById(R.id.randomizer);
        randomizer.setOnClickListener(v-> selectAtRandom());

        // Marks the user online on creation; onStop, onRestart and onDestroy keep this status in
        // step with whether the screen is in use.
        PublicHelper.setOnline(true);

        TouchDetectableScrollView nsv = findViewById(R.id.nsv);
        nsv.setMyScrollChangeListener(new TouchDetectableScrollView.OnMyScrollChangeListener() {
            @Override
            public void onBottomReached() {
                // Load more chats only when the current page is full
                if(linearLayoutManager.getItemCount()==pagingCount) {
                    // Equality means the last query filled its limit, so more chats may exist. For
                    // example, 15 rows with a limit of 15 raises the limit to 25 and re-registers
                    // the listener, while 12 rows does nothing.
                    pagingCount+=10;
                    getPeopleData();
                }
            }

            @Override
            public void onScrollDown() {

            }

            @Override
            public void onScrollUp() {

            }

        });
        // The button stays hidden until addStoryButtonForOrgAdmins finds a story document for this
        // user in the domain.
        findViewById(R.id.add_story).setOnClickListener(v-> openOrganizationHomePage());
    }

    /**
     * Clears all of this app's notifications; it runs on start and on destroy so stale chat alerts
     * don't remain.
     */
    private void removeAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void addStoryButtonForOrgAdmins(){
        // A document at public/stories/{domain}/{uid} allows the user to post stories for the
        // domain; if there is no document, the button stays hidden.
        FirebaseFirestore.getInstance().collection("public").document("stories").collection(PublicHelper.getMyDomain()).document(FirebaseAuth.getInstance().getUid()).get().addOnSuccessListener(documentSnapshot -> {
            if(documentSnapshot.exists()){
                findViewById(R.id.add_story).setVisibility(View.VISIBLE);
            }
        });
    }

    private void openOrganizationHomePage(){
        // The request code lets onActivityResult recognise the return from OrgStoryActivity.
        startActivityForResult(new Intent(this, OrgStoryActivity.class),ADD_STORY_REQUEST_CODE);
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==ADD_STORY_REQUEST_CODE && resultCode== Activity.RESULT_OK ){
            // The strip is reloaded only when OrgStoryActivity reports a new story through the
            // "newStory" extra; a result without it leaves the strip unchanged.
            if(data.getBooleanExtra("newStory", false))
                getStories();
        }
    }

    private void getStories(){

        // Reads every shared story, newest session first; getOrgStories adds the domain's stories
        // afterwards.
        FirebaseFirestore.getInstance().collection("public").document("stories").collection("all").orderBy("lastsession", Query.Direction.DESCENDING).get().addOnSuccessListener(queryDocumentSnapshots -> {
            stories.clear();
            int verifiedCount = 0;
            for(DocumentSnapshot doc: queryDocumentSnapshots.getDocuments()){
                Boolean verified = doc.getBoolean("verified");
                Long count = doc.getLong("count");
                // A missing count is treated as zero, which keeps the story out of the strip.
                if(count==null) count = 0L;
                long lastDate = doc.getTimestamp("lastsession").toDate().getTime();
                // 86400000 ms is 24 hours, so a story whose last session was at 10:00 stays
                // visible until 10:00 the next day.
                long oneDayAfter = lastDate + 86400000L;
                // Stories are shown for one day after the last session
                if(count>0 && System.currentTimeMillis()<oneDayAfter) {
                    if(verified==null) verified=false;
                    if (verified) {
                        verifiedCount++;
                        // Each verified story is inserted at index 0, so verified stories end up
                        // in reverse query order ahead of the unverified ones, which keep query
                        // order at the end.
                        stories.add(0, new StoryModel(doc.getId(), "all", doc.getString("name"), doc.getString("ppurl"), doc.getLong("count"), verified));
                    }
                    else
                        stories.add(new StoryModel(doc.getId(), "all", doc.getString("name"), doc.getString("ppurl"), doc.getLong("count"), verified));
                }
            }
            storyAdapter.notifyDataSetChanged();
            // The count of shared verified stories tells getOrgStories where to insert the
            // domain's verified stories.
            getOrgStories(verifiedCount);
        });
    }

    /**
     * Adds the domain's current stories to the list built by getStories, tagging each with the
     * domain instead of "all".
     */
    private void getOrgStories(int verCount){
        FirebaseFirestore.getInstance().collection("public").document("stories").collection(PublicHelper.getMyDomain()).orderBy("lastsession", Query.Direction.DESCENDING).get().addOnSuccessListener(queryDocumentSnapshots -> {
            for(DocumentSnapshot doc: queryDocumentSnapshots.getDocuments()){
                Boolean verified = doc.getBoolean("verified");
                Long cnt = doc.getLong("count");
                if(cnt==null) cnt = 0L;
                if(verified==null) verified=false;

                long lastDate = doc.getTimestamp("lastsession").toDate().getTime();
                long oneDayAfter = lastDate + 86400000L;
                if(cnt>0 && System.currentTimeMillis()<oneDayAfter) {
                    if (verified){
                        // Each verified domain story is inserted at the fixed index verCount. With
                        // verCount 2, domain stories A and then B both land at index 2, giving
                        // shared, shared, B, A, followed by the unverified stories.
                        stories.add(verCount,new StoryModel(doc.getId(), PublicHelper.getMyDomain(), doc.getString("name"), doc.getString("ppurl"), doc.getLong("count"), verified));}
                    else
                        stories.add(new StoryModel(doc.getId(), PublicHelper.getMyDomain(), doc.getString("name"), doc.getString("ppurl"), doc.getLong("count"), verified));
                }
            }
            storyAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Loads an interstitial ad before the matched chat is created. On success the ad is shown and
     * the chat starts when the user closes it; on failure the chat starts at once. Both paths
     * close the loading dialog.
     */
    private void adStuffs(String herUid, String num, String myPid){
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        loadingDialog.dismissDialog();
                        showAds(herUid, num, myPid);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        Log.i(TAG, "onAdFailedToLoad: ");
                        // The randomizer is made clickable again before the chat starts, since no
                        // ad will be shown.
                        setRandomizerVisibility(true);
                        startChatWith(herUid, num, myPid);
                        loadingDialog.dismissDialog();
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Adds the domain's display name to the action bar title; if the name is missing, the title
     * stays "Onlive".
     */
    private void getOrganizationName(){
        FirebaseFirestore.getInstance().collection("domain").document(PublicHelper.getMyDomain()).get().addOnSuccessListener(documentSnapshot -> {
            String domainName = documentSnapshot.getString("name");
            if(domainName!=null){
                if(actionBar!=null){
                    actionBar.setTitle(String.format("Onlive %s", domainName));
                }
            }
        });
    }

    /**
     * Starts a random match. It reads the domain's count and the user's own pid, then hands off to
     * pickAPerson with the attempt counter at zero.
     */
    private void selectAtRandom() {
        loadingDialog = new LoadingDialog(this, "Loading", "", false);
        loadingDialog.startLoadingDialog();

        // The button is made unclickable rather than hidden, so a second tap can't start a
        // parallel search; the ending paths below make it clickable again.
        setRandomizerVisibility(false);
        String myDomain = PublicHelper.getMyDomain();

        FirebaseFirestore.getInstance().collection("domain").document(myDomain).get().addOnSuccessListener(documentSnapshot -> {
            // The domain's count sets the upper bound of the random pick.
            long count = documentSnapshot.getLong("count");
            String uid = FirebaseAuth.getInstance().getUid();
            FirebaseFirestore.getInstance().collection("users").document(uid).get().addOnSuccessListener(myDocumentSnapshot -> {
                String myPid = myDocumentSnapshot.getString("pid");
                Random rand = new Random();
                loadingDialog.changeValue("Searching...", "Please wait");
                // The long count is narrowed to int for Random.nextInt.
                pickAPerson(rand, uid, myPid, (int) count, 0);
            }).addOnFailureListener(this::searchFailed);
        }).addOnFailureListener(this::searchFailed);
    }

    /**
     * A failed read, e.g. offline, ends the search like running out of tries, with its own message.
     */
    private void searchFailed(Exception e){
        // Restores the button and shows the message for two seconds before the dialog closes.
        setRandomizerVisibility(true);
        loadingDialog.changeValue("Sorry","Something Went Wrong");
        dismissLoadingAfterDelay(loadingDialog,2000);
    }

    private void setRandomizerVisibility(boolean b){
        // Only clickability changes; the button stays visible throughout a search.
        randomizer.setClickable(b);
    }

    // Picks a random pid in the domain, skipping self and people already chatted with, up to 10 attempts
    private void pickAPerson(Random rand, String uid, String myPid, int count, int i){
        // nextInt(count) returns 0..count-1, so num ranges over 1..count; a count of 40 gives 1 to
        // 40.
        int num = rand.nextInt(count)+1;

        // A count of 1 ends the search at once. Otherwise the search continues until i reaches 10.
        if(i<10 && count!= 1) {
            if (myPid.equals(String.valueOf(num))) {
                // Drawing the user's own pid retries without raising i, so it doesn't use up one
                // of the ten attempts.
                pickAPerson(rand,uid, myPid,count,i);
            } else {
                // public/randomizer/{domain}/{pid} holds the uid for that pid.
                FirebaseFirestore.getInstance().collection("public").document("randomizer").collection(PublicHelper.getMyDomain()).document(String.valueOf(num)).get().addOnSuccessListener(documentSnapshot -> {
                    String herUid = documentSnapshot.getString("uid");
                    FirebaseFirestore.getInstance().collection("users")
                            .document(uid).collection("chats").document(herUid).get().addOnSuccessListener(chatDocumentSnapshot -> {
                        if (chatDocumentSnapshot.exists()) {
                            // An existing chat document means the two users already have a chat,
                            // so another pick is made with i raised by one.
                            pickAPerson(rand,uid,myPid, count, i+1);
                        } else {
                            loadingDialog.changeValue("Searching...", "Please Wait..");
                            // num travels on as the partner's pid string.
                            adStuffs(herUid, String.valueOf(num), myPid);
                        }
                    }).addOnFailureListener(this::searchFailed);
                }).addOnFailureListener(this::searchFailed);
            }
        }else{
            setRandomizerVisibility(true);
            // Reached after ten picks that all hit existing chats, or when the count is 1.
            loadingDialog.changeValue("Sorry","You're out of luck");
            dismissLoadingAfterDelay(loadingDialog,2000);
        }
    }

    private void dismissLoadingAfterDelay(LoadingDialog loadingDialog,int sTime){
        // The dismissal is posted to the handler, so the dialog closes sTime ms later while the
        // caller returns at once.
        handler.postDelayed(loadingDialog::dismissDialog,sTime);
    }

    /**
     * adStuffs sets this on a successful load, and it is cleared once the ad is shown.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * The ad is expected to be set here, because adStuffs assigns it just before calling this
     * method.
     */
    private void showAds(String herUid, String herPid, String myPid) {
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    setRandomizerVisibility(true);
                    // The chat is created only after the user closes the ad.
                    startChatWith(herUid, herPid, myPid);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    setRandomizerVisibility(true);
                    // On this path only the button is restored, and no chat is created.
                    Log.d(TAG, "The ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The reference is dropped once the ad is shown; the dismissal callback still
                    // runs because it is attached to the ad object itself.
                    mInterstitialAd = null;
                }
            });
            mInterstitialAd.show(this);
        } else {
            setRandomizerVisibility(true);
            Toast.makeText(this, "ad not ready", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads both users' profiles, writes each side's chat entry and two opening messages in one
     * batch, and opens the chat only after the commit succeeds.
     */
    private void startChatWith(String herUid, String herPid, String myPid){

        FirebaseFirestore.getInstance().collection("users").document(herUid).get().addOnSuccessListener(herDocumentSnapshot -> {

            String uid = FirebaseAuth.getInstance().getUid();
            FirebaseFirestore.getInstance().collection("users").document(uid).get().addOnSuccessListener(myDocumentSnapshot -> {

                FirebaseFirestore firestoreInstance = FirebaseFirestore.getInstance();
                WriteBatch batch = firestoreInstance.batch();

                // document() with no path creates a new id locally, so the chat id is known before
                // anything is written.
                DocumentReference chatRef = firestoreInstance.collection("chats").document();
                String chatId = chatRef.getId();

                String herNick = herDocumentSnapshot.getString("nick");
                String herPhotoUrl = herDocumentSnapshot.getString("ppurl");

                Map<String, Object> myChat = new HashMap<>();
                myChat.put("uid",herUid);
                myChat.put("nick",herNick);
                myChat.put("ppurl",herPhotoUrl);
                myChat.put("chatid",chatId);
                myChat.put("lastsession", FieldValue.serverTimestamp());
                // The initiator's entry gets msg false and the partner's gets true; otherwise the
                // two entries differ only in whose identity they hold.
                myChat.put("msg",false);
                myChat.put("blk", false);


                String myNick = myDocumentSnapshot.getString("nick");
                String myPhotoUrl = myDocumentSnapshot.getString("ppurl");

                Map<String, Object> herChat = new HashMap<>();
                herChat.put("uid",uid);
                herChat.put("nick",myNick);
                herChat.put("ppurl",myPhotoUrl);
                herChat.put("chatid",chatId);
                herChat.put("lastsession", FieldValue.serverTimestamp());
                herChat.put("msg",true);
                herChat.put("blk", false);

                Map<String,Object> herPidDocument = new HashMap<>();
                herPidDocument.put("uid",herUid);
                herPidDocument.put("pid",herPid);

                Map<String,Object> myPidDocument = new HashMap<>();
                myPidDocument.put("uid",uid);
                myPidDocument.put("pid",myPid);

                Map<String,Object> revoltMessage = new HashMap<>();
                revoltMessage.put("suid","Revolt");
                revoltMessage.put("chat","Onlive takes no responsibility of the opinions posted here. The user has the sole responsibility of the opinions/contents shared/chated. Use of abusive words/language, derogatory accusations against any person, community, religion or country is a punishable offence under the IT Act of India.  Legal action will be sought against such activities if the chat is reported.");
                revoltMessage.put("time",FieldValue.serverTimestamp());

                Map<String,Object> helloMessage = new HashMap<>();
                helloMessage.put("suid",uid);
                helloMessage.put("chat","hey..");
                helloMessage.put("time",FieldValue.serverTimestamp());

                // Each side's entry is keyed by the other user's uid, which is the document
                // pickAPerson checks to skip existing partners.
                batch.set(firestoreInstance.collection("users").document(uid).collection("chats").document(herUid),myChat);
                batch.set(firestoreInstance.collection("users").document(herUid).collection("chats").document(uid),herChat);
                // Both messages go into the subcollection chats/{chatId}/{chatId}, each with its
                // own generated id and the server timestamp.
                batch.set(chatRef.collection(chatId).document(),revoltMessage);
                batch.set(chatRef.collection(chatId).document(),helloMessage);
                batch.commit().addOnSuccessListener(unused -> {
                    // The chat is new, so it opens unblocked with no blkby.
                    openChatActivity(chatId,herUid,herNick,herPhotoUrl,false,null);
                });
            });
        });
    }

    /**
     * Registers the chats listener with the current pagingCount, first removing the old
     * registration so two listeners never write into the people list.
     */
    private void getPeopleData(){
        String uid = FirebaseAuth.getInstance().getUid();
        if(registration!=null) registration.remove();
        registration = FirebaseFirestore.getInstance().collection("users").document(uid).collection("chats").orderBy("lastsession", Query.Direction.DESCENDING).limit(pagingCount).addSnapshotListener((value, error) -> {
            // value is null when the listener reports an error, and the list is then left as it
            // was.
            if(value!=null) {
                // Each snapshot holds the whole page, so the list is rebuilt rather than patched.
                people.clear();
                for (DocumentSnapshot doc : value.getDocuments()) {
                    PeopleModel peopleModel = new PeopleModel(doc.getString("uid"), doc.getString("nick"), doc.getString("ppurl"), doc.getString("chatid"), doc.getBoolean("msg"), doc.getBoolean("blk"), doc.getString("blkby"));
                    people.add(peopleModel);
                }
                peopleAdapter.notifyDataSetChanged();
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Help and profile open their screens. Logout marks the user offline, deletes the
        // messaging token, signs out, and then returns to MainActivity.
        switch (item.getItemId()){
            case R.id.help:
                startActivity(new Intent(HomePage.this, HelpActivity.class));
                break;
            case R.id.logout:
                PublicHelper.setOnline(false);
                FirebaseMessaging.getInstance().deleteToken();
                AuthUI.getInstance()
                        .signOut(HomePage.this)
                        .addOnSuccessListener(aVoid -> {
                            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                            // MainActivity in the back stack.
                            startActivity(new Intent(HomePage.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        });
                break;
            case R.id.profile:
                startActivity(new Intent(this, ProfileActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPersonClick(int position) {
        // position indexes the same people list that the adapter displays.
        openChatActivity(people.get(position).getChatId(), people.get(position).getUid(), people.get(position).getName(), people.get(position).getPhotoUrl(), people.get(position).isBlk(), people.get(position).getBlkby());
    }


    private void openChatActivity(String chatId, String heruid, String hernick, String herphotoUrl, boolean blk, String blkby){
        // Clearing the flag tells the next onStop that the user is still in the app, so online
        // status is kept.
        setOffline(false);
        startActivity(new Intent(this, ChatActivity.class).putExtra("chatid",chatId).putExtra("heruid",heruid).putExtra("hernick",hernick).putExtra("ppurl",herphotoUrl).putExtra("blk",blk).putExtra("blkby",blkby));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is dropped while the screen is hidden and is re-created in onRestart.
        registration.remove();
        // Leaving for anything other than a chat marks the user offline; after a chat, the flag is
        // reset so the next stop is handled normally.
        if(isOffline()) {
            PublicHelper.setOnline(false);
        }else {
            setOffline(true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes the chats listener with the page size reached before the screen stopped.
        getPeopleData();
        PublicHelper.setOnline(true);
    }

    public boolean isOffline(){ return isOffline; }

    public void setOffline(boolean isOffline) { this.isOffline = isOffline; }

    @Override
    protected void onDestroy() {
        PublicHelper.setOnline(false);
        removeAllNotifications();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Notifications are cleared each time the screen becomes visible.
        removeAllNotifications();
        super.onStart();
    }

    @Override
    public void onStoryClick(int position) {
        // The whole story list is passed with the tapped index; the cast depends on stories being
        // the ArrayList created above, holding Parcelable items.
        startActivity(new Intent(this,StoryViewActivity.class).putParcelableArrayListExtra("stories", (ArrayList<? extends Parcelable>) stories).putExtra("position",position));
    }
}
