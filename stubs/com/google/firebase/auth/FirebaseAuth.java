// Stand-in for FirebaseAuth of Firebase Authentication (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Signs the app's user in with a custom token, a JWT whose claims name the user's uid, as the
 * traveller's token answer gives it; the signature is not checked, as no service holds the key. A
 * token without a uid fails the sign-in. The signed-in user stays until the process ends.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * @return the signed-in user, or null before a sign-in succeeded
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * @return a completed task: the signed-in user, or the failure for a token that names none
     */
    public Task<FirebaseUser> signInWithCustomToken(String token) {
        final String uid;
        try {
            uid = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getString("uid");
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException("The custom token format is incorrect"));
        }
        currentUser = new FirebaseUser() {
            @Override
            public String getUid() {
                return uid;
            }

            @Override
            public boolean isAnonymous() {
                return false;
            }
        };
        return Tasks.forResult(currentUser);
    }
}
