/* Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served here; needs a Google server): just the members this app calls. */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }
}
