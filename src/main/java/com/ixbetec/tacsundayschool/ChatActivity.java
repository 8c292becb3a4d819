/*
 * Runs a per-lesson chat room on Firebase Realtime Database. It needs a signed-in Firebase user;
 * without one it opens SignInActivity with the same lesson number and closes. Messages live under
 * "messages" and are filtered by a room key built from the app name and the lesson extra. A child
 * listener appends each matching message to the list and adapter. Sending pushes a Message with
 * the same key, so the new message reaches the screen through that same listener. The listener is
 * removed in onDestroy.
 */
package com.ixbetec.tacsundayschool;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tacsundayschool.alarm.ChatService;
import com.ixbetec.tacsundayschool.apis.Message;
import com.ixbetec.tacsundayschool.apis.MessageAdapter;
import com.ixbetec.tacsundayschool.data.IntentKeys;
import com.ixbetec.tacsundayschool.data.SecurePreferences;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{
    private GoogleApiClient googleApiClient;
    FirebaseUser currentUser;
    private FirebaseAuth auth;

    ImageView sendIcon;
    private List<Message> messages;
    private MessageAdapter messageAdapter;
    private RecyclerView messageList;

    private DatabaseReference database;
    private String roomKey;
    private String userPhotoUrl;
    private Query query;
    private ChildEventListener roomListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Configure sign-in to request an ID token and the user's email address
        // on top of DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        // enableAutoManage ties the client to this activity's lifecycle and sends connection
        // failures to onConnectionFailed.
        builder.enableAutoManage(this, this);
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        googleApiClient = builder.build();

        SecurePreferences prefs = SecurePreferences.getInstance();
        prefs.init(getApplicationContext());

        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        // For lesson 12, the key is the app name followed by 12; it both filters the query and
        // tags outgoing messages.
        roomKey = prefs.getAppName() + getIntent().getStringExtra(IntentKeys.EXTRA_LESSON);

        if (currentUser == null) {
            Intent i = new Intent(this, SignInActivity.class);
            i.putExtra(IntentKeys.EXTRA_LESSON, getIntent().getStringExtra(IntentKeys.EXTRA_LESSON));
            startActivity(i);
            finish();
            // Returning here leaves query null, so onDestroy skips removing a listener that was
            // never added.
            return;
        }

        if (currentUser.getPhotoUrl() != null) {
            userPhotoUrl = currentUser.getPhotoUrl().toString();
        }

        startService(new Intent(this, ChatService.class));
        messages = new ArrayList<>();
        messageList = (RecyclerView) findViewById(R.id.messageList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // We add the following to make the item scroll from the bottom
        llm.setStackFromEnd(true);

        setTitle("Lesson " + getIntent().getStringExtra(IntentKeys.EXTRA_LESSON));
        database = FirebaseDatabase.getInstance().getReference();
        // Only messages whose lessonNumber equals this room's key are delivered.
        query = database.child("messages").orderByChild("lessonNumber").equalTo(roomKey);

        messageAdapter = new MessageAdapter(messages, currentUser.getUid());
        messageList.setLayoutManager(llm);
        messageList.setAdapter(messageAdapter);

        // Called once for each message already stored when the listener attaches, then for each
        // new one. The remaining callbacks are empty, so edits and deletions do not change the
        // list.
        query.addChildEventListener(roomListener = new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot snapshot, String previousChildName) {
                if (snapshot != null){
                    if (snapshot.getValue() != null){
                        try{
                            Message messageObject = snapshot.getValue(Message.class);
                            messages.add(messageObject);
                            messageList.scrollToPosition(messages.size() - 1);
                            // The index passed is that of the message just appended, which keeps
                            // the adapter in step with the list.
                            messageAdapter.notifyItemInserted(messages.size() - 1);
                        } catch (Exception e) {
                            IntentKeys.logError(e.getMessage());
                        }

                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });

        final EditText editor = (EditText) findViewById(R.id.editorView);
        sendIcon = (ImageView) findViewById(R.id.sendIcon);
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is skipped; TextUtils.isEmpty checks length, so text made
                // only of spaces is still sent.
                if (!TextUtils.isEmpty(editor.getText())){
                    String currentDate = IntentKeys.DateFormatter.formatCalendar(Calendar.getInstance());
                    Message messageObject = new Message();
                    String messageText = editor.getText().toString();
                    String sender = currentUser.getDisplayName();
                    String sID = currentUser.getUid();

                    messageObject.senderName = sender; messageObject.senderId = sID;
                    messageObject.text = messageText; messageObject.date = currentDate;
                    messageObject.lessonNumber = roomKey;

                    // push() creates a new unique child. The message is not added to the list
                    // here; it appears when the listener reports it.
                    database.child("messages").push().setValue(messageObject);
                    editor.setText("");
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The room stops updating this screen once it is closed or recreated.
        if (query != null) {
            query.removeEventListener(roomListener);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("TACSS", "onConnectionFailed:" + connectionResult);
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sign_out:
                // Signs out of both Firebase and Google Sign-In before opening the sign-in screen
                // for the same lesson; this activity is not finished here.
                auth.signOut();
                Auth.GoogleSignInApi.signOut(googleApiClient);
                Intent i = new Intent(this, SignInActivity.class);
                i.putExtra(IntentKeys.EXTRA_LESSON, getIntent().getStringExtra(IntentKeys.EXTRA_LESSON));
                startActivity(i);

                return true;
            case android.R.id.home:
                finish();
                return  true;
        }

        return super.onOptionsItemSelected(item);
    }
}
