/* Stand-in for Google Play services' ConnectionResult (Play services are not available here): just the members this app calls. */
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;
    private final String message;

    public ConnectionResult(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + ", message=" + message + "}";
    }
}
