/*
 * Handles incoming Firebase Cloud Messaging messages. onMessageReceived logs the message id
 * together with its notification and data parts. It then hands one text to showNotification, which
 * posts a notification with the default sound; tapping it opens ChatActivity. The text is the
 * notification payload's body when there is one, otherwise the data payload's content value.
 */
package com.ixbetec.tacsundayschool.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixbetec.tacsundayschool.ChatActivity;
import com.ixbetec.tacsundayschool.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ChatMessagingService extends FirebaseMessagingService {

    //This method is only generating push notification
    private void showNotification(String message) {
        Intent intent = new Intent(this, ChatActivity.class);
        // With CLEAR_TOP, if ChatActivity is already in the task, the activities above it are
        // closed instead of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle("Firebase Push Notification");
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message uses notification id 0, so a new message replaces the previous
        // notification instead of adding another one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("ChatService", "FCM Message Id: " + remoteMessage.getMessageId());
        Log.e("ChatService", "FCM Notification Message: " + remoteMessage.getNotification());
        Log.e("ChatService", "FCM Data Message: " + remoteMessage.getData());
        // The shown text comes from the notification payload, or from the data payload's content
        // when there is none.
        Map<String, String> data = remoteMessage.getData();
        // Null when the data payload has no content key.
        String msg = data.get("content");
        // For a data-only message, getNotification() returns null.
        showNotification(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : msg);
    }
}
