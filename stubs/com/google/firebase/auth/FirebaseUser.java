// Stand-in for FirebaseUser of Firebase Authentication (a signed-in user).
package com.google.firebase.auth;

/**
 * A signed-in user, as the stand-in FirebaseAuth makes it from a custom token.
 */
public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract boolean isAnonymous();
}
