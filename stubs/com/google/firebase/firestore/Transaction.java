// Stand-in for Cloud Firestore's client (in-memory, one store per process): reads the current
// state and buffers updates, applied together when the transaction function returns.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Collections;

public class Transaction {
    final WriteBatch batch = new WriteBatch();

    Transaction() {
    }

    public interface Function<TResult> {
        TResult apply(@NonNull Transaction transaction) throws FirebaseFirestoreException;
    }

    @NonNull
    public DocumentSnapshot get(@NonNull DocumentReference ref) throws FirebaseFirestoreException {
        return ref.snapshot();
    }

    @NonNull
    public Transaction update(@NonNull DocumentReference ref, @NonNull String field, Object value) {
        batch.update(ref, Collections.singletonMap(field, value));
        return this;
    }
}
