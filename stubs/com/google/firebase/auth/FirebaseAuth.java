/*
 * Stand-in for Firebase Authentication (not served here; needs a Google server): just the members
 * this app calls. There is no token check: the id token itself carries the identity, in the form
 *     "email|Display Name"   or   "email|Display Name|photoUrl"
 * (display name and photo URL optional). signInWithCredential succeeds for any non-empty token and
 * signs in a user with uid "uid-" + email (the text before the first '|'; the whole token if that is
 * empty); an empty or null token gives a failed task. signOut() signs the current user out.
 */
package com.google.firebase.auth;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || TextUtils.isEmpty(credential.idToken)) {
            return new Task<>(null, new IllegalArgumentException("The supplied auth credential has no id token."));
        }
        FirebaseUser user = new FirebaseUser("uid-" + (credential.email != null ? credential.email : credential.idToken),
                credential.displayName, credential.email, credential.photoUrl);
        currentUser = user;
        return new Task<>(new AuthResult(user), null);
    }
}
