/* Stand-in for Firebase Realtime Database's DatabaseError (part of the in-memory replacement, see FirebaseDatabase; it never raises one). */
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message + " (" + code + ")";
    }
}
