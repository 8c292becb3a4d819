/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (Play services are not available here): just the
 * members this app calls. The account chooser is the host's part: it answers the sign-in intent with
 * a result Intent carrying the EXTRA_* strings below.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    /** Result extra: the account's email address (required for a successful sign-in). */
    public static final String EXTRA_EMAIL = "email";
    /** Result extra: the account's display name (optional). */
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    /** Result extra: the id token (optional here; Firebase sign-in needs it, see FirebaseAuth). */
    public static final String EXTRA_ID_TOKEN = "idToken";

    private final String email;
    private final String displayName;
    private final String idToken;

    GoogleSignInAccount(String email, String displayName, String idToken) {
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }
}
