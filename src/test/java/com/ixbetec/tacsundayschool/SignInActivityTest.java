/*
 * Checks that the sign-in screen stays open when Google sign-in is cancelled or returns an account
 * without a token. Each case shows its own message, no Firebase user is signed in, and no other
 * activity is started.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.ixbetec.tacsundayschool.data.IntentKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    @Test
    public void aCancelledOrTokenlessSignInStaysOnTheSignInScreen() {
        // Signs out first so that no user from an earlier test is present.
        FirebaseAuth.getInstance().signOut();
        Intent lesson = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra(IntentKeys.EXTRA_LESSON, "2");
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, lesson).setup().get();

        answer(signIn, Activity.RESULT_CANCELED, new Intent());
        assertTrue(TestHost.texts(signIn).contains("Google Sign In failed."));

        // The returned account carries only an email and no token.
        answer(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInAccount.EXTRA_EMAIL, "ada@example.org"));
        assertTrue(TestHost.texts(signIn).contains("Authentication failed."));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static void answer(Activity signIn, int resultCode, Intent account) {
        signIn.findViewById(R.id.GoogleSignInButton).performClick();
        // The sign-in button starts an activity for result, and its intent is reused to send the
        // chosen result back.
        ShadowActivity.IntentForResult asked = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the account chooser
        // Delivers the result, then idles so the screen's handling and messages finish before the
        // caller checks them.
        shadowOf(signIn).receiveResult(asked.intent, resultCode, account);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
