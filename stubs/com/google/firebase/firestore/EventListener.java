// Stand-in for Cloud Firestore's client (in-memory, one store per process): the callback that
// receives snapshots on the main thread.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
