/*
 * Watches the Firebase Realtime Database messages node for each lesson of the current year and
 * notifies about new messages. onCreate reads the lesson ids for the stored year from the local
 * database. For each id it builds a query matching lessonNumber against the app name plus the id,
 * limited to the last child, and attaches a ChildEventListener. The first callback per lesson only
 * marks it as seen; later ones post a notification whose id derives from the lesson. The maps
 * keyed by lesson id are shared by onCreate, the listeners and onDestroy, which detaches the
 * listeners of every lesson in activeLessons.
 */
package com.ixbetec.tacsundayschool.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixbetec.tacsundayschool.HomeActivity;
import com.ixbetec.tacsundayschool.R;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.SecurePreferences;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatService extends Service {
    private static String TAG = "FriendChatService";
    /**
     * LocalBinder declares no members, so a bound client gets no accessor to the service through
     * it.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * An absent or false entry means the lesson's first callback, the message already stored, has
     * not arrived yet.
     */
    public Map<String, Boolean> firstMessageSeen;
    public Map<String, Query> queries;
    public Map<String, ChildEventListener> listeners;
    public Map<String, Bitmap> icons;
    public ArrayList<String> lessonIds;
    /**
     * Lesson ids that already have a query and listener in the maps; onDestroy detaches exactly
     * these.
     */
    public ArrayList<String> activeLessons;
    public CountDownTimer timer;

    public void showLessonNotification(final String title, final String message, int lesson, final Bitmap icon, boolean bringToTop) {
        Uri notificationSoundURI = Settings.System.DEFAULT_NOTIFICATION_URI;
        Intent resultIntent = new Intent(this, HomeActivity.class);
        PendingIntent pResultIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationFriendBuilder = new NotificationCompat.Builder(this);
        notificationFriendBuilder.setLargeIcon(icon);
        notificationFriendBuilder.setContentTitle(title);
        notificationFriendBuilder.setContentText(message);
        notificationFriendBuilder.setContentIntent(pResultIntent);
        // The first value is a delay, so this waits 1000 ms and then vibrates for 1000 ms.
        notificationFriendBuilder.setVibrate(new long[]{1000, 1000});
        notificationFriendBuilder.setSound(notificationSoundURI);
        notificationFriendBuilder.setAutoCancel(true);
        notificationFriendBuilder.setSmallIcon(R.drawable.ic_tab_person);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the lesson id's hashCode, so each lesson has one notification slot, and its
        // earlier notification is cancelled before the new one is posted.
        mNotificationManager.cancel(lesson);
        mNotificationManager.notify(lesson, notificationFriendBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "OnBindService");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        firstMessageSeen = new HashMap<>();
        queries = new HashMap<>();
        listeners = new HashMap<>();
        final DatabaseHelper helper = new DatabaseHelper(this);
        final SecurePreferences settings = SecurePreferences.getInstance();
        settings.init(getApplicationContext());
        // With a current year N, the selection string is "intyear=N".
        lessonIds = helper.queryIds("intyear=" + settings.getCurrentYear(), "_id");
        activeLessons = new ArrayList<>();
        icons = new HashMap<>();
        for (final String lessonId : lessonIds) {
            // A repeated lesson id skips building a second query and listener.
            if (!activeLessons.contains(lessonId)) {
                // Children of messages whose lessonNumber equals the app name followed by the
                // lesson id; with app name A and lesson 7 the match is "A7". limitToLast(1) keeps
                // only the newest one.
                queries.put(lessonId, FirebaseDatabase.getInstance().getReference().child("messages").orderByChild("lessonNumber").equalTo(settings.getAppName() + lessonId).limitToLast(1));
                listeners.put(lessonId, new ChildEventListener() {
                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {

                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String s) {

                    }

                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String s) {
                        // The first callback only marks the lesson as seen; later ones raise a notification
                        if (firstMessageSeen.get(lessonId) != null && firstMessageSeen.get(lessonId)) {
                            // The group icon is decoded once per lesson and cached in icons.
                            if (icons.get(lessonId) == null) {
                                icons.put(lessonId, BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_group));
                            }
                            // Each message must be a map node with a text child. The title has no
                            // space, as in "Lesson7".
                            showLessonNotification("Lesson" + lessonId, ((HashMap<String, String>) snapshot.getValue()).get("text"), lessonId.hashCode(), icons.get(lessonId), true);
                        } else {
                            // With limitToLast(1), the first onChildAdded delivers the newest
                            // stored message, which is not new to the user.
                            firstMessageSeen.put(lessonId, true);
                        }
                    }
                });
                activeLessons.add(lessonId);
            }
            // Attaching the listener makes Firebase deliver the query's current child and every
            // later addition to onChildAdded.
            queries.get(lessonId).addChildEventListener(listeners.get(lessonId));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only lessons in activeLessons got a query and listener, so only those are detached.
        for (final String lessonId : activeLessons) {
            queries.get(lessonId).removeEventListener(listeners.get(lessonId));
        }
        queries.clear();
        listeners.clear();
        icons.clear();
        if (timer != null) {
            timer.cancel();
        }
        Log.d(TAG, "OnDestroyService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "OnStartService");
        // keep it running until automatically stop by the system
        return Service.START_STICKY;
    }

    public class LocalBinder extends Binder {
    }
}
