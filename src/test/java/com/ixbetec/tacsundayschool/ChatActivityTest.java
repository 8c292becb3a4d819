/*
 * Tests the lesson chat screen against Firebase Auth and Realtime Database under Robolectric:
 * sign-in through SignInActivity, which room a lesson maps to, how rows are shown, rooms kept
 * apart, a destroyed screen no longer listening, and sign-out. Helpers either sign in directly
 * with a Google credential or answer the sign-in screen's request as the chooser would. post
 * writes a message straight into the messages list. open builds a chat for a room and idles before
 * anything is asserted.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.ixbetec.tacsundayschool.apis.Message;
import com.ixbetec.tacsundayschool.data.IntentKeys;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The in-memory chat database lives as long as the JVM: each test uses rooms of its own. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Before
    public void signedOut() {
        // Each test starts signed out, so any test needing a user signs in itself, and a chat
        // opened without one goes to SignInActivity.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void chatFromALessonSignsInThenOpensThatLessonsRoomAndSends() throws Exception {
        TestHost.storeManual();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The index extra is the year followed by the lesson number, so in 2026 it is 20263 and
        // the room is lesson 3.
        Intent lesson = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("index", Integer.parseInt(year + "3")).putExtra("version", "ENGLISH");
        Activity details = Robolectric.buildActivity(DetailsActivity.class, lesson).setup().get();
        details.findViewById(R.id.nav_chat).performClick();
        assertEquals(ChatActivity.class, TestHost.startNext().getClass());
        // Signed out, the chat screen at once starts SignInActivity.
        Activity signIn = TestHost.startNext();
        assertEquals(SignInActivity.class, signIn.getClass());

        answerSignIn(signIn, "ada@example.org", "ada@example.org|Ada");
        Activity chat = TestHost.startNext();
        // After sign-in the chat for the same lesson returns, titled from the lesson number.
        assertEquals("Lesson 3", chat.getTitle().toString());

        EditText editor = chat.findViewById(R.id.editorView);
        editor.setText("Who wrote Psalm 119?");
        chat.findViewById(R.id.sendIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", editor.getText().toString());
        String shown = TestHost.texts(chat);
        // A send clears the editor, and the sender's own row is labelled Me rather than by name.
        assertTrue(shown, shown.contains("Me\nWho wrote Psalm 119?"));
    }

    @Test
    public void roomShowsOthersAndOwnMessagesInOrderWithTheirTimes() {
        signIn("me@example.org|Me Person");
        // The nanoTime suffix gives each run a room no earlier test has posted to.
        String room = "rows" + System.nanoTime();
        post(room, "uid-bob@example.org", "Bob", "Welcome, class", "2026-03-01 16:05:00");
        // This message is posted after Bob's but carries an earlier time of day, so the expected
        // order below follows posting, not the date field.
        post(room, "uid-me@example.org", "Me Person", "Thank you", "2026-03-01 09:07:00");

        Activity chat = open(room);

        String shown = TestHost.texts(chat);
        // The title line is dropped, leaving three rows per message: name, text and time.
        String[] rows = shown.substring(shown.indexOf('\n') + 1).split("\n"); // after the title
        assertEquals(Arrays.asList("Bob", "Welcome, class", "Me", "Thank you"), Arrays.asList(rows[0], rows[1], rows[3], rows[4]));
        // 16:05:00 must show as 4:05 pm and 09:07:00 as 9:07 am; case is ignored.
        assertTrue(rows[2] + " " + rows[5], rows[2].equalsIgnoreCase("4:05 pm") && rows[5].equalsIgnoreCase("9:07 am"));
        assertEquals(6, rows.length);
        RecyclerView list = chat.findViewById(R.id.messageList);
        assertEquals(2, list.getChildViewHolder(list.getChildAt(0)).getItemViewType()); // others' layout
        assertEquals(1, list.getChildViewHolder(list.getChildAt(1)).getItemViewType()); // own layout
    }

    @Test
    public void aMessageReachesOnlyItsOwnRoomAndAnEmptyEditorSendsNothing() {
        signIn("me@example.org|Me Person");
        String room = "send" + System.nanoTime();
        Activity chat = open(room);
        Activity other = open("other" + room);

        // Sending from an empty editor must add nothing, so only the next send counts.
        chat.findViewById(R.id.sendIcon).performClick();
        ((EditText) chat.findViewById(R.id.editorView)).setText("Hello class");
        chat.findViewById(R.id.sendIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.messageList)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) other.findViewById(R.id.messageList)).getAdapter().getItemCount());
    }

    @Test
    public void aClosedRoomNoLongerReceivesMessages() {
        signIn("me@example.org|Me Person");
        String room = "closed" + System.nanoTime();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra(IntentKeys.EXTRA_LESSON, room)).setup();
        // The screen is destroyed before anything is posted, and a message arriving afterwards
        // must not reach its list.
        chat.pause().stop().destroy();

        post(room, "uid-bob@example.org", "Bob", "Anyone here?", "2026-03-01 16:05:00");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) chat.get().findViewById(R.id.messageList)).getAdapter().getItemCount());
    }

    @Test
    public void signOutSignsOutAndSigningInAgainReturnsToTheLesson() {
        signIn("me@example.org|Me Person");
        Activity chat = open("4");

        shadowOf(chat).clickMenuItem(R.id.action_sign_out);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Activity signIn = TestHost.startNext();
        assertEquals(SignInActivity.class, signIn.getClass());

        answerSignIn(signIn, "me@example.org", "me@example.org|Me Person");
        // Signing in again reopens room 4, titled Lesson 4.
        assertEquals("Lesson 4", TestHost.startNext().getTitle().toString());
    }

    /** Taps the Google button and answers the sign-in request as the account chooser would. */
    private static void answerSignIn(Activity signIn, String email, String idToken) {
        signIn.findViewById(R.id.GoogleSignInButton).performClick();
        // The click starts a Google sign-in request for a result, whose action and request code
        // are checked before it is answered.
        ShadowActivity.IntentForResult asked = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, asked.intent.getAction());
        assertEquals(9001, asked.requestCode);
        // Taking the chooser's start off the application's queue keeps it from being taken for the
        // next app screen.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the chooser itself
        shadowOf(signIn).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, idToken));
        // Idling lets sign-in complete and the next screen start before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signIn(String idToken) {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
    }

    private static void post(String lesson, String senderId, String senderName, String text, String date) {
        Message message = new Message();
        message.senderId = senderId;
        message.senderName = senderName;
        message.text = text;
        message.date = date;
        // The stored room key is the app name followed by the room, so open("4") reads messages
        // stored under TAC Sunday School4.
        message.lessonNumber = "TAC Sunday School" + lesson;
        // push gives each message its own generated key, so posts never overwrite one another.
        FirebaseDatabase.getInstance().getReference().child("messages").push().setValue(message);
    }

    private static Activity open(String lesson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(IntentKeys.EXTRA_LESSON, lesson);
        Activity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Idling delivers the room's existing messages before the caller reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }
}
