// Stand-in for FirebaseFirestoreException of Cloud Firestore.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/**
 * A failed read, write or listen.
 */
public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
