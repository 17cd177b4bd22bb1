// Stand-in for Cloud Firestore's client (in-memory, one store per process): markers for a field
// set to the commit time or removed.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public final class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();
    static final FieldValue DELETE = new FieldValue();

    private FieldValue() {
    }

    @NonNull
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    @NonNull
    public static FieldValue delete() {
        return DELETE;
    }
}
