// Stand-in for Cloud Firestore's client (in-memory, one store per process): the option that
// makes set merge fields into the document instead of replacing it.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    @NonNull
    public static SetOptions merge() {
        return MERGE;
    }
}
