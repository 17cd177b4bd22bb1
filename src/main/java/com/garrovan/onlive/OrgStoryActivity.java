/*
 * Manages the signed-in organisation's story under public/stories/<domain>/<uid>. On start it
 * reads the organisation name, opening OrgProfileActivity when the name is absent, and loads the
 * stories subcollection into the shared stories list shown by StoryAddAdapter. A new story needs a
 * known name and an empty list. Submit checks the picked image and link, uploads the image to
 * Firebase Storage, gets its download URL, then commits one batch that creates the story and
 * updates count and lastsession. Removing a story drops it locally, then batch-deletes it and
 * rewrites count, and newStory goes back to the caller on back.
 */
package com.garrovan.onlive;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgStoryActivity extends AppCompatActivity implements StoryAddAdapter.OnRemoveStoryClickListen {
    StoryAddAdapter storyAdapter;
    /**
     * The same list instance is handed to the adapter, so clearing, adding or removing in place
     * and then calling notifyDataSetChanged refreshes the view. Its size also sets the count
     * written to Firestore and enforces the one-story limit.
     */
    List<SingleStoryModel> stories = new ArrayList<>();
    /**
     * ppurl is null until an image is picked and holds the picked content URI as a string, which
     * checkData requires. orgNameFinal is null until getOrgName or the profile result fills it.
     */
    String ppurl, orgNameFinal;
    ImageView storyImage;
    Button submitStory;
    LoadingDialog loadingDialog;
    Handler handler;
    /**
     * Set only after a successful commit and reported by onBackPressed.
     */
    boolean newStory = false;

    /**
     * Both request codes let onActivityResult tell the image picker's result from the profile
     * screen's result.
     */
    private static final int ADD_DOCUMENT_REQUEST_CODE = 101;
    private static final int ADD_PROFILE_REQUEST_CODE = 105;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_story);

        handler = new Handler();


        Button add_story = findViewById(R.id.add_story);
        add_story.setOnClickListener(v -> {
            // The name arrives asynchronously, so a tap before getOrgName returns, or with an
            // empty name, opens the profile screen instead of the form.
            if(orgNameFinal==null || orgNameFinal.isEmpty()){
                gotoProfile();
            }else{
                showOrHideAddStory();
            }

        });

        Button org_profile = findViewById(R.id.org_profile);
        org_profile.setOnClickListener(v -> gotoProfile());

        getOrgName();

        RecyclerView recyclerView = findViewById(R.id.storiesAddRV);
        storyAdapter = new StoryAddAdapter(stories, this);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(storyAdapter);

        // Called after the adapter exists, because the fetch callback calls notifyDataSetChanged
        // on storyAdapter.
        getData();

        EditText heading_addDoc = findViewById(R.id.heading);
        EditText link_addDoc = findViewById(R.id.link_url);


        storyImage = findViewById(R.id.story_image);
        storyImage.setOnClickListener(v -> addDocument());

        submitStory = findViewById(R.id.submit_story);
        submitStory.setOnClickListener(v -> {
            // Disabled at once so a second tap cannot start a parallel upload. A refusal or a
            // failure enables it again, and so does showOrHideAddStory when the form is reopened.
            v.setEnabled(false);
            String heading =heading_addDoc.getText().toString();
            String link =link_addDoc.getText().toString();
            // The heading is not checked and may be empty. Only the image and a non-empty link are
            // validated.
            if(checkData(ppurl, link)){
                // A new dialog is made for each submit and kept in the field, because the commit
                // callback and saveFailed both dismiss this instance.
                loadingDialog = new LoadingDialog(this, "Uploading", "Please Wait", false);
                loadingDialog.startLoadingDialog();
                uploadToFirebase(heading, link);
            } else {
                v.setEnabled(true);
            }
        });


    }

    private void getOrgName() {
            // Nothing happens when the document does not exist, so orgNameFinal stays null and the
            // add button keeps opening the profile.
            FirebaseFirestore.getInstance().collection("public").document("stories")
                    .collection(PublicHelper.getMyDomain()).document(FirebaseAuth.getInstance().getUid())
                    .get().addOnSuccessListener(snp -> {
                        if(snp.exists()){
                            String orgName = snp.getString("name");
                            orgNameFinal = orgName;
                            if(orgName==null || orgName.isEmpty()){
                                gotoProfile();
                            }else{
                                setOrgNameInActionBar(orgName);
                            }
                        }
                    });
    }

    private void setOrgNameInActionBar(String orgName) {
        getSupportActionBar().setTitle(String.format("Onlive %s", orgName));
    }

    private void gotoProfile() {
        // The result is read in onActivityResult, which takes the new name from the "orgName"
        // extra.
        startActivityForResult(new Intent(this, OrgProfileActivity.class), ADD_PROFILE_REQUEST_CODE);
    }

    private boolean checkData(String ppurl, String url) {
        if(ppurl==null){
            Toast.makeText(this, "Image is required", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The link is optional: an empty string passes, and any other text must pass isValidURL.
        if(!url.isEmpty() && !isValidURL(url)){
            Toast.makeText(this, "Not valid url", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * new URL rejects text without a known protocol, such as plain words, and toURI also rejects
     * strings that are not valid URIs, such as one with a space in the path.
     */
    public boolean isValidURL(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }
    /**
     * Here ppurl is the Storage download URL handed over by uploadToFirebase. Because both writes
     * are in one batch, the story and the count change are committed together or not at all.
     */
    private void submitThisStory(String heading, String ppurl, String url) {

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        WriteBatch batch = firestore.batch();
        String uid =  FirebaseAuth.getInstance().getUid();

        //create map
        Map<String, Object> story_map = new HashMap<>();
        story_map.put("heading", heading);
        story_map.put("ppurl", ppurl);
        story_map.put("link", url);
        story_map.put("time", FieldValue.serverTimestamp());

        batch.set(firestore.collection("public").document("stories").collection(PublicHelper.getMyDomain())
            .document(uid).collection("stories")
                .document(), story_map);

        Map<String, Object> update_count = new HashMap<>();
        // The local list is used as the current count. With the one-story limit it is normally
        // empty here, giving 0 + 1 = 1.
        update_count.put("count", stories.size()+1);
        update_count.put("lastsession", FieldValue.serverTimestamp());

        // A Firestore update needs the document to exist, so if the organisation document is
        // missing the whole batch fails and saveFailed runs.
        batch.update(firestore.collection("public").document("stories").collection(PublicHelper.getMyDomain())
            .document(uid), update_count);


        // The form is visible at this point, so showOrHideAddStory hides it, and getData reloads
        // the list with the new document.
        batch.commit().addOnSuccessListener(unused -> {
            newStory = true;
            loadingDialog.dismissDialog();
            getData();
            showOrHideAddStory();
        }).addOnFailureListener(this::saveFailed);



    }

    private void showOrHideAddStory() {
        LinearLayout l = findViewById(R.id.add_story_layout);
        // Hiding is always allowed. Opening checks the local list first.
        if(l.getVisibility()==View.VISIBLE){
            l.setVisibility(View.GONE);
        }else{
            if(stories.size()>=1){
                Toast.makeText(this, "You can only have 1 story at a time.", Toast.LENGTH_SHORT).show();
            }else{
                // Re-enables submit, which may still be disabled from the previous successful
                // submit.
                submitStory.setEnabled(true);
                l.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Replaces the whole list only on success. On failure the list and view stay as they were.
     */
    private void getData() {
            FirebaseFirestore.getInstance().collection("public").document("stories")
                    .collection(PublicHelper.getMyDomain()).document(FirebaseAuth.getInstance().getUid())
                    .collection("stories")
                    .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                            stories.clear();
                            for(DocumentSnapshot snp: queryDocumentSnapshots.getDocuments()){
                             // The document id is kept so deleteStory can address the exact
                             // document.
                             SingleStoryModel s = new SingleStoryModel(snp.getId(), snp.getString("heading"),
                                     snp.getString("ppurl"), snp.getString("link"));
                                stories.add(s);
                            }
                            storyAdapter.notifyDataSetChanged();
                        }
                    });
    }

    @Override
    public void onRemoveStoryClick(int position) {
        // The story is removed before deleteStory runs, so stories.size() there is already the
        // remaining count. For example, 1 story leaves a count of 0.
        SingleStoryModel s = stories.remove(position);
        deleteStory(s);
        storyAdapter.notifyDataSetChanged();
    }

    private void deleteStory(SingleStoryModel s) {

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        WriteBatch batch = firestore.batch();
        String uid = FirebaseAuth.getInstance().getUid();
        // remaining stories count
        Map<String, Object> story_count = new HashMap<>();
        story_count.put("count", stories.size());
        //Delete reference at one location
            batch.delete(firestore.collection("public")
                    .document("stories").collection(PublicHelper.getMyDomain())
                    .document(uid).collection("stories").document(s.getId()));

        batch.update(firestore.collection("public")
                .document("stories").collection(PublicHelper.getMyDomain())
                .document(uid), story_count);

        // The local list has already dropped the story. If the commit fails, the refetch brings it
        // back.
        batch.commit().addOnFailureListener(e -> getData());
    }

    @Override
    public void onLinkStoryClick(int position) {
        // An empty link, stored when the link field was left blank, does nothing on tap.
        if(!stories.get(position).getLinkurl().isEmpty()){
            loadRelevantApp(stories.get(position).getLinkurl());
        }
    }

    private void loadRelevantApp(String link) {

        try{
            // ACTION_VIEW lets the system choose an app by the link's scheme. When none matches,
            // the catch shows a toast.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(i);
        }catch (ActivityNotFoundException anfe){
            Toast.makeText(this, "No application can handle this request", Toast.LENGTH_LONG).show();
            anfe.printStackTrace();
        }

    }

    /**
     * ppurl still holds the picked content URI here. The file is stored under "Organization
     * Stories/<uid>" by its display name, so each organisation's files have their own paths.
     */
    private void uploadToFirebase(String tHeading, String tLink) {


            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("Organization Stories")
                    .child(FirebaseAuth.getInstance().getUid());
            // The Storage object is named after the picked file's display name, so the same name
            // under one uid writes to the same path.
            StorageReference sRef = storageRef.child(getFileNameFromUri(Uri.parse(ppurl)));

            // putFile reads the bytes through the content URI picked earlier.
            UploadTask uploadTask = sRef.putFile(Uri.parse(ppurl));

            uploadTask.addOnSuccessListener(taskSnapshot -> {
                // The download URL exists only after the upload finishes, so it is requested
                // inside the upload's success callback.
                sRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The story saves the download URL. ppurl keeps the local URI, which a
                        // later submit uploads.
                        submitThisStory(tHeading, uri.toString(), tLink);
                    }
                }).addOnFailureListener(this::saveFailed);
            }).addOnFailureListener(e -> {
                Toast.makeText(this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
                saveFailed(e);
            });


    }

    /**
     * The error shows for 2000 ms, and the form can submit again.
     */
    private void saveFailed(Exception e) {
        // The same dialog shows the error text before it is dismissed, instead of closing at once.
        loadingDialog.changeValue("Sorry", "Something Went Wrong");
        dismissLoadingAfterDelay(loadingDialog, 2000);
        submitStory.setEnabled(true);
    }
    private void dismissLoadingAfterDelay(LoadingDialog loadingDialog, int i) {
        // The Handler was made in onCreate on the main thread, so the dismissal runs there after
        // the given milliseconds.
        handler.postDelayed(loadingDialog::dismissDialog,i);
    }
    private void addDocument() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, ADD_DOCUMENT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data, leaves ppurl and the preview unchanged.
        if (requestCode == ADD_DOCUMENT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // Kept as a string and parsed back with Uri.parse for both the file name and the
            // upload.
            ppurl = data.getDataString();
            setImage(ppurl);
        }
        if (requestCode == ADD_PROFILE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
                orgNameFinal = data.getStringExtra("orgName");
                setOrgNameInActionBar(orgNameFinal);
        }
    }

    private void setImage(String ppurl) {
        Glide.with(storyImage)
                .load(ppurl)
                .into(storyImage);
    }
    /**
     * getColumnIndex can return -1 when a column is absent, and this annotation silences the lint
     * check for that.
     */
    @SuppressLint("Range")
    private String getFileNameFromUri(Uri uri) {
        String result = null;
        // For content URIs the provider's DISPLAY_NAME, such as "photo.jpg", is used when the
        // query returns a row.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } catch (Throwable e) {
                    cursor.close();
                    throw e;
                }
                cursor.close();
            }
        }
        // When there is no display name, the last path segment is used: a path ending
        // "/images/pic.png" gives "pic.png", and a path with no '/' is kept whole.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
    @Override
    public void onBackPressed() {

        // The result is set only when a story was added. Otherwise the caller gets the default
        // cancelled result.
        if(newStory){
            Intent intent =new Intent();
            intent.putExtra("newStory", newStory);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }
}
