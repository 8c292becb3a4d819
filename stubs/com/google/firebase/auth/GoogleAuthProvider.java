/* Stand-in for Firebase Authentication's GoogleAuthProvider (not served here; needs a Google server): just the members this app calls. */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
