// Stand-in for FirebaseAuth of Firebase Authentication (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

/**
 * There is no sign-in service in this build: no user is ever signed in, and a sign-in request
 * completes as failed.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * @return the signed-in user; always null, since nobody can sign in here
     */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /**
     * @return a task that has failed, as no service can check the token
     */
    public Task<FirebaseUser> signInWithCustomToken(String token) {
        return Tasks.forException(new FirebaseException("Firebase Auth is not available in this build"));
    }
}
