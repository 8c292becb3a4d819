/*
 * Stand-in for Google Sign-In's GoogleSignInApi (Play services are not available here): just the
 * members this app calls. getSignInIntent gives an Intent with ACTION_SIGN_IN; whoever answers it
 * (a test or a launcher) returns a result Intent with the GoogleSignInAccount.EXTRA_* extras.
 * The result is a success when that Intent is non-null and has a non-empty EXTRA_EMAIL.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || TextUtils.isEmpty(data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL))) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(
                data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL),
                data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME),
                data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN)));
    }

    public void signOut(GoogleApiClient client) {
    }
}
