// Stand-in for Cloud Firestore's client (in-memory, one store per process): the handle that
// stops a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
