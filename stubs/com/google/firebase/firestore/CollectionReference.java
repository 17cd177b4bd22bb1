// Stand-in for Cloud Firestore's client (in-memory, one store per process): a collection,
// queryable as a whole, that hands out references to its documents.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.security.SecureRandom;

public class CollectionReference extends Query {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(String path) {
        super(path, null, null, -1);
    }

    // A reference with a new random 20-character id.
    @NonNull
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return new DocumentReference(coll, id.toString());
    }

    @NonNull
    public DocumentReference document(@NonNull String id) {
        return new DocumentReference(coll, id);
    }
}
