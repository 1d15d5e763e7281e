// Stand-in for EventListener of Cloud Firestore: gets the snapshots of a listened document or query.
package com.google.firebase.firestore;

/**
 * Gets a snapshot, or the error that ended the listening.
 */
public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
