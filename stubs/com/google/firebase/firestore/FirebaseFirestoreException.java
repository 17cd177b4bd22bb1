// Stand-in for Cloud Firestore's client (in-memory, one store per process): the error a failed
// read or write reports.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(@NonNull String message) {
        super(message);
    }
}
