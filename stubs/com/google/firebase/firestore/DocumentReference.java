// Stand-in for Cloud Firestore's client (in-memory, one store per process): a reference to one
// document, which reads, writes and watches it.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    final String coll;
    private final String id;

    DocumentReference(String coll, String id) {
        if (id == null) {
            throw new NullPointerException("Provided document path must not be null.");
        }
        this.coll = coll;
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }

    String path() {
        return coll + "/" + id;
    }

    @NonNull
    public CollectionReference collection(@NonNull String path) {
        return new CollectionReference(path() + "/" + path);
    }

    DocumentSnapshot snapshot() {
        synchronized (FirebaseFirestore.LOCK) {
            return new DocumentSnapshot(this, FirebaseFirestore.read(coll, id));
        }
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.fetch(this::snapshot);
    }

    @NonNull
    public Task<Void> set(@NonNull Map<String, ?> data) {
        return new WriteBatch().set(this, data).commit();
    }

    @NonNull
    public Task<Void> set(@NonNull Map<String, ?> data, @NonNull SetOptions options) {
        // The options argument is ignored and every call merges, whereas the real client applies
        // the given SetOptions, such as mergeFields.
        return new WriteBatch().add(this, data, WriteBatch.MERGE).commit();
    }

    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        return new WriteBatch().update(this, data).commit();
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.listen(coll, id, this::snapshot, listener);
    }
}
