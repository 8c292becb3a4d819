/*
 * Signs the user in with a Google account, then with Firebase, then opens the chat screen.
 * onCreate must run first: it builds the GoogleApiClient with options that request an ID token and
 * email, and wires the button. A tap calls signIn, which launches the Google picker with request
 * code 9001. onActivityResult matches that code and hands a successful account to
 * firebaseAuthWithGoogle, which exchanges its ID token for a Firebase credential. On success
 * ChatActivity starts with the room id copied from this activity's intent and this activity
 * finishes; each failure shows a message anchored on the sign-in button.
 */
package com.ixbetec.tacsundayschool;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixbetec.tacsundayschool.data.IntentKeys;
import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SignInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient googleClient;
    private FirebaseAuth firebaseAuth;
    private Button signInButton;

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        IntentKeys.log("firebaseAuthWithGooogle:" + acct.getEmail());
        // The second argument is the access token; the Google credential needs only the ID token
        // requested in onCreate.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(SignInActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        IntentKeys.log("signInWithCredential:onComplete:" + task.isSuccessful());

                        // The callback is bound to this activity, so it is dropped if the activity
                        // stops before sign-in completes.
                        if (!task.isSuccessful()) {
                            Log.w("TACSS", "signInWithCredential", task.getException());
                            ActivationManager.showMessage(signInButton, "Authentication failed.");
                        } else {
                            // proceed
                            Intent intent = new Intent(SignInActivity.this, ChatActivity.class);
                            Log.e("tacss", getIntent().getStringExtra(IntentKeys.EXTRA_ROOM_ID));
                            // The room id is passed through unchanged, so ChatActivity sees
                            // whatever extra this screen was started with.
                            intent.putExtra(IntentKeys.EXTRA_ROOM_ID, getIntent().getStringExtra(IntentKeys.EXTRA_ROOM_ID));
                            startActivity(intent);
                            // Finishing removes the sign-in screen, so Back from the chat does not
                            // return here.
                            SignInActivity.this.finish();
                        }
                    }
                });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the Google button is handled; clicks from any other view fall through.
            switch (view.getId()) {
                case R.id.GoogleSignInButton:
                    signIn();
                    break;
            }
        }
    };

    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
        // 9001 is matched in onActivityResult, so changing one requires changing the other.
        startActivityForResult(signInIntent, 9001);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // connection error method

        IntentKeys.log("onConnectionFailed:" + connectionResult);
        // Called by the auto-managed client when Google Play services cannot connect; the user
        // only gets a short toast, and the button stays active.
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed or cancelled picker takes the else branch with a short message and no
            // Firebase call.
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                IntentKeys.log("Sign in error: " + result.toString());
                ActivationManager.showMessage(signInButton, "Google Sign In failed.");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // authentication manager
        firebaseAuth = FirebaseAuth.getInstance();

        // bind views
        signInButton = (Button) findViewById(R.id.GoogleSignInButton);
        signInButton.setOnClickListener(clickListener);


        // google sign in options
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();


        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        // enableAutoManage connects and disconnects the client with this activity's lifecycle and
        // reports unresolved connection failures to onConnectionFailed.
        builder.enableAutoManage(this, this);
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        googleClient = builder.build();
    }
}
