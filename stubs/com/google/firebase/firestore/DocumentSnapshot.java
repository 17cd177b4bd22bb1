// Stand-in for Cloud Firestore's client (in-memory, one store per process): the fields of one
// document as read at one moment.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    private final Map<String, Object> data;

    // data is null for a missing document; the store never changes a map it has handed out.
    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    @NonNull
    public String getId() {
        return ref.getId();
    }

    @NonNull
    public DocumentReference getReference() {
        return ref;
    }

    boolean has(String field) {
        return data != null && data.containsKey(field);
    }

    Object raw(String field) {
        return data == null ? null : data.get(field);
    }

    @Nullable
    public String getString(@NonNull String field) {
        return (String) raw(field);
    }

    @Nullable
    public Long getLong(@NonNull String field) {
        Number n = (Number) raw(field);
        return n == null ? null : n.longValue();
    }

    @Nullable
    public Boolean getBoolean(@NonNull String field) {
        return (Boolean) raw(field);
    }

    @Nullable
    public Timestamp getTimestamp(@NonNull String field) {
        return (Timestamp) raw(field);
    }
}
