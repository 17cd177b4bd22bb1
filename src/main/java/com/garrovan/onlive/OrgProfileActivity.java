/*
 * Editor for an organisation's name and image, kept in public/stories/<my domain>/<uid>. On open,
 * the stored name, image URL and count are loaded into the form. Tapping the image opens a picker,
 * and the chosen local URI is previewed and marked as new. Submitting validates the form and shows
 * a loading dialog. A new image is first uploaded to Cloud Storage and swapped for its download
 * URL, then the document is updated and the name is returned to the caller as the "orgName"
 * result.
 */
package com.garrovan.onlive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Map;

public class OrgProfileActivity extends AppCompatActivity {
    EditText orgName;
    ImageView orgImg;
    /**
     * Holds either the stored download URL or, after a pick, a local content URI; isNewImage tells
     * which one it is.
     */
    String ppurl;
    private static final int ADD_DOCUMENT_REQUEST_CODE = 100;
    boolean isNewImage = false;
    /**
     * Read from the document on load and written back unchanged on save, so the stored count
     * survives the update.
     */
    int count;
    LoadingDialog loadingDialog;
    Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_profile);
        handler = new Handler();
        orgName = findViewById(R.id.org_name);
        Button subButton = findViewById(R.id.submit);

        getData();

        // The button is disabled to block double submits. Only uploadFailed enables it again; a
        // successful save finishes the activity instead.
        subButton.setOnClickListener((v)->{
            String name =orgName.getText().toString();
            if (!checkData(name,ppurl))return;

            v.setEnabled(false);
            loadingDialog = new LoadingDialog(this,"Uploading","Please wait",false);
            loadingDialog.startLoadingDialog();
            if (isNewImage){
                uploadToFirebase(name);
            }
            else {
                saveDetailsToFirebase(name,ppurl);
            }
        });

        orgImg = findViewById(R.id.org_image);
        orgImg.setOnClickListener((v)-> addDocument());
    }

    private void getData() {
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.collection("public")
                .document("stories")
                .collection(PublicHelper.getMyDomain())
                .document(uid)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    String name = documentSnapshot.getString("name");
                    if (name!=null){
                      orgName.setText(name);
                    }
                    ppurl = documentSnapshot.getString("ppurl");
                    if (ppurl!=null){
                        setImage(ppurl);
                    }
                    Long countl = documentSnapshot.getLong("count");
                    // The stored number arrives as a Long and is converted to int through its
                    // decimal text; a missing field gives 0.
                    if (countl!=null)count = Integer.parseInt(String.valueOf(countl));
                    else count = 0;

                });

    }

    private void setImage(String ppurl) {
        Glide.with(orgImg).load(ppurl).centerCrop().into(orgImg);
    }


    private void dismissLoadingAfterDelay(final LoadingDialog loadingDialog, int ms ) {
        handler.postDelayed(loadingDialog::dismissDialog, ms);
    }

    /**
     * Firestore's update changes only an existing document and fails when it is missing. On
     * success the dialog closes and the name goes back as the "orgName" extra with RESULT_OK.
     */
    final void saveDetailsToFirebase(String name, String ppurl){

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        WriteBatch batch = db.batch();
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String,Object> data = new HashMap<>();
        data.put("name",name);
        data.put("ppurl",ppurl);
        data.put("count",count);
        batch.update(db.collection("public").document("stories").collection(PublicHelper.getMyDomain()).document(uid),data);
        batch.commit().addOnSuccessListener(command -> {
            loadingDialog.dismissDialog();
            Intent intent = new Intent();
            intent.putExtra("orgName",name);
            setResult(Activity.RESULT_OK,intent);
            finish();
        });
    }

    /**
     * A name must have at least 3 characters, so "ab" is rejected and "abc" passes. An image must
     * be set, either loaded from the document or newly picked.
     */
    private boolean checkData(String name, String ppurl) {
        if (name.length()<3){
            Toast.makeText(this, "min 3 chars in name", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ppurl == null || ppurl.isEmpty()){
            Toast.makeText(this, "upload image", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void uploadToFirebase(String name) {

        // The storage object is named after the picked file's display name, in the organisation's
        // own folder under "Organization Images".
        StorageReference reference = FirebaseStorage.getInstance().getReference().child("Organization Images")
                .child(FirebaseAuth.getInstance().getUid()).child(getFileNameFromUri(Uri.parse(ppurl)));

        // The upload runs in two chained steps: store the picked file, then fetch its download
        // URL. ppurl is replaced with that URL before saving, so the document stores a remote
        // address. A failure in either step goes to uploadFailed.
        reference.putFile(Uri.parse(ppurl)).addOnSuccessListener(taskSnapshot -> reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                ppurl = uri.toString();
                saveDetailsToFirebase(name,ppurl);
            }
        }).addOnFailureListener(this::uploadFailed)).addOnFailureListener(this::uploadFailed);
    }

    private void uploadFailed(Exception e) {
        // The failure message stays visible for 2000 ms before the dialog closes, and the
        // button can submit again.
        loadingDialog.changeValue("Sorry","Something Went Wrong");
        dismissLoadingAfterDelay(loadingDialog,2000);
        findViewById(R.id.submit).setEnabled(true);
    }

    private void addDocument() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, ADD_DOCUMENT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == ADD_DOCUMENT_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                // ppurl now holds a local URI, and the flag makes the next submit upload it before
                // saving.
                isNewImage = true;
                ppurl = resultData.getDataString();
                setImage(ppurl);
            }
        }
    }

    @SuppressLint("Range")
    private String getFileNameFromUri(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getApplicationContext().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
}
