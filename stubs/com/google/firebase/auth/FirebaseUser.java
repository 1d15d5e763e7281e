// Stand-in for FirebaseUser of Firebase Authentication (a signed-in user).
package com.google.firebase.auth;

/**
 * A signed-in user. The stand-in FirebaseAuth never signs anyone in, so none exists.
 */
public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract boolean isAnonymous();
}
