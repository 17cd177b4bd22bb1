// Stand-in for Cloud Storage for Firebase (its server can't be reached here): objects are files
// under a local folder, <java.io.tmpdir>/onlive-storage.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private final File root = new File(System.getProperty("java.io.tmpdir"), "onlive-storage");

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
