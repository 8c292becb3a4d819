/*
 * Logs each new Firebase Cloud Messaging registration token handed to onNewToken under the
 * ChatIIDService tag.
 */
package com.ixbetec.tacsundayschool.alarm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class ChatInstanceIdService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        Log.d("ChatIIDService", "FCM Token: " + s);
        FirebaseMessaging.getInstance();
    }
}
