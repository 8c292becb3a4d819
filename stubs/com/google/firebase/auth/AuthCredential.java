/*
 * Stand-in for Firebase Authentication's AuthCredential (not served here; needs a Google server):
 * holds the id token and the email and display name read from it (format in FirebaseAuth).
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;
    final String email;
    final String displayName;
    final String photoUrl;

    AuthCredential(String idToken) {
        this.idToken = idToken;
        String[] parts = idToken == null ? new String[0] : idToken.split("\\|", 3);
        this.email = part(parts, 0);
        this.displayName = part(parts, 1);
        this.photoUrl = part(parts, 2);
    }

    private static String part(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? parts[index] : null;
    }
}
