// Stand-in for ListenerRegistration of Cloud Firestore.
package com.google.firebase.firestore;

/**
 * A snapshot listener as registered.
 */
public interface ListenerRegistration {

    /** Stops the listener; no snapshot reaches it afterwards. */
    void remove();
}
