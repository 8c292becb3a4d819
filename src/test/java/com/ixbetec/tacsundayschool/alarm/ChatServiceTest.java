/*
 * Covers two paths that raise chat notifications. ChatService listens to the in-memory Firebase
 * "messages" node and notifies about new messages in lesson rooms of the stored year, titled
 * "Lesson" plus the number and opening HomeActivity. The service the manifest registers for
 * Firebase messaging turns push payloads into a notification with id 0 that opens ChatActivity.
 * TestHost.storeManual runs first in the ChatService tests, so that the year's lessons are stored
 * before the service starts. post writes messages the way the chat screen does, and idle delivers
 * the database callbacks queued on the main looper.
 */
package com.ixbetec.tacsundayschool.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixbetec.tacsundayschool.ChatActivity;
import com.ixbetec.tacsundayschool.HomeActivity;
import com.ixbetec.tacsundayschool.TestHost;
import com.ixbetec.tacsundayschool.apis.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The in-memory chat database lives as long as the JVM: these tests write only to lessons 2 and 5
 * of the stored year, which the other chat tests leave alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    /**
     * Created per test from the application Robolectric provides for that test.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void newMessageInALessonRoomRaisesANotification() throws Exception {
        TestHost.storeManual();
        // This message exists before the service starts, so it must not raise a notification.
        post("2", "Seen before the service started");
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class).create();
        idle();
        assertEquals(0, notifications.size());

        post("2", "Is memory verse for lesson 2 Psalm 1?");
        idle();
        // The notification id is the hash of the lesson number string, so each room keeps one
        // notification that later messages replace.
        Notification notification = notifications.getNotification("2".hashCode());
        assertEquals("Lesson2", shadowOf(notification).getContentTitle());
        assertEquals("Is memory verse for lesson 2 Psalm 1?", shadowOf(notification).getContentText());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Destroying the service runs its onDestroy, the counterpart of create above.
        service.destroy();
    }

    @Test
    public void inAnEmptyRoomOnlyMessagesAfterTheFirstSeenAreNotified() throws Exception {
        TestHost.storeManual();
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class).create();
        idle();

        // In a room that was empty at start, the first message is only recorded as seen. Room 99
        // is not a lesson of the stored year and is ignored.
        post("5", "First in the room");
        post("99", "Not a lesson of this year");
        idle();
        assertEquals(0, notifications.size());

        post("5", "Second in the room");
        idle();
        // Exactly one notification shows that neither the first room-5 message nor the room-99
        // message produced one.
        assertEquals(1, notifications.size());
        assertEquals("Second in the room", shadowOf(notifications.getNotification("5".hashCode())).getContentText());
        service.destroy();
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheChat() throws Exception {
        Bundle push = new Bundle();
        // This key gives RemoteMessage a notification payload, whose body becomes the notification
        // text.
        push.putString("gcm.notification.body", "New message in Lesson 3");
        // the service that the host hands a push to, as the manifest names it
        Context app = RuntimeEnvironment.getApplication();
        // The service class is looked up through the messaging action in the manifest, so the test
        // follows whatever class the manifest names.
        String name = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).serviceInfo.name;
        FirebaseMessagingService service = Robolectric.buildService(
                Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
        service.onMessageReceived(new RemoteMessage(push));

        // Push notifications use id 0 and a fixed title.
        Notification notification = notifications.getNotification(0);
        assertEquals("Firebase Push Notification", shadowOf(notification).getContentTitle());
        assertEquals("New message in Lesson 3", shadowOf(notification).getContentText());
        assertEquals(ChatActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Bundle dataOnly = new Bundle();
        dataOnly.putString("content", "Lesson 4 has a new message");
        // A data-only message with a "content" key still posts under id 0 and replaces the earlier
        // text.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertEquals("Lesson 4 has a new message", shadowOf(notifications.getNotification(0)).getContentText());
    }

    /** A message as ChatActivity writes it. */
    private static void post(String lesson, String text) {
        Message message = new Message();
        message.senderId = "uid-bob@example.org";
        message.senderName = "Bob";
        message.text = text;
        message.date = "2026-03-01 16:05:00";
        // The room key is the fixed prefix followed by the lesson number, which ChatService turns
        // back into "Lesson2".
        message.lessonNumber = "TAC Sunday School" + lesson;
        // push() creates a new child key for every call, so each post is a separate message.
        FirebaseDatabase.getInstance().getReference().child("messages").push().setValue(message);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
