/*
 * Drives the weekly memory verse alarm. scheduleDailyAlarm sets a daily RTC_WAKEUP alarm at the
 * stored hour and minute that broadcasts to this receiver with request code 1; cancelAlarm cancels
 * that same PendingIntent. On each broadcast, onReceive reloads the settings and replaces the
 * static MediaPlayer. It then acts only if the alarm is enabled and today's weekday is one of the
 * alarm days. In that case it looks up the memory verse for the Sunday starting this week, loops
 * its WAV file and posts the notification from buildNotification. AlarmService also calls
 * buildNotification on a fresh instance, where the fields onReceive sets are still null.
 */
package com.ixbetec.tacsundayschool.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.ixbetec.tacsundayschool.AlarmActivity;
import com.ixbetec.tacsundayschool.R;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MemoryAlarmReceiver extends BroadcastReceiver {
    /**
     * Static, and replaced on every onReceive after the previous player is stopped, so stopAudio
     * acts on the player from the most recent broadcast.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * onReceive posts the alarm notification under this id, the same id AlarmService passes to
     * startForeground.
     */
    int alarmNotificationId = 123;
    /**
     * Boxed so that null means onReceive has not run on this instance yet; buildNotification
     * checks for null before reading them.
     */
    Boolean alarmEnabled, vibrationEnabled, ledEnabled;
    SecurePreferences settings;
    public DatabaseHelper database;
    /**
     * Null until onReceive looks up a verse; buildNotification then shows "No Memory Verse".
     */
    ContentValues memoryVerse;
    /**
     * Takes a 1-based month and converts it to Calendar's 0-based month; February of a leap year
     * gives 29.
     */
    private int daysInMonth(int month, int year) {
        Calendar calendar = new GregorianCalendar(year, month - 1, 1);
        return calendar.getActualMaximum(calendar.DAY_OF_MONTH);
    }

    public ContentValues getMemoryVerse(Calendar calendar) {
        int todayDate = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        // Date of the Sunday that starts the current week
        int day = todayDate - (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        // DAY_OF_WEEK counts Sunday as 1. Wednesday the 10th gives 10 - 3 = 7. Tuesday the 2nd
        // gives 0, so the month steps back, and after a 31-day month the day becomes 0 + 31 = 31.
        // January steps back to December of the previous year.
        if (day <= 0) {
            month = month - 1;
            if (month == 0) {
                month = 12;
                year = year - 1;
            }
            day = day + daysInMonth(month, year);
        }
        // The lookup uses the Sunday's day, a 1-based month and the year.
        database.open();
        Cursor cursor = database.queryMemoryVerse(day, month, year);
        database.close();
        ContentValues record = new ContentValues();
        String memVerse = "";
        // With no row for that Sunday, memory_text and memory_verse both come back as empty
        // strings.
        if (cursor.getCount() > 0) {
            record.put("memory_text", cursor.getString(cursor.getColumnIndex("strmemory_text")).trim());
            memVerse = cursor.getString(cursor.getColumnIndex("strmemory_verse")).trim();
        } else {
            record.put("memory_text", "");
        }
        cursor.close();

        record.put("memory_verse", memVerse);
        return record;
    }

    /**
     * Uses the same mapping as AudioSynthesizer.speakVerse: "John 3:16" gives "John 3 verse
     * 16.wav".
     */
    public String toAudioFileName(String verse) {
        return verse.replace(":", " verse ").replace("-", " to ") + ".wav";
    }

    /**
     * Only a playing player is stopped and released. Any exception, including the one from a
     * player not yet created, is caught and printed.
     */
    public void stopAudio() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same component and request code 1 as in scheduleDailyAlarm make this PendingIntent match
     * the scheduled one, which is what lets AlarmManager cancel it.
     */
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, MemoryAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void scheduleDailyAlarm(Context context) {
        Calendar calNow = Calendar.getInstance();
        Calendar calSet = (Calendar) calNow.clone();
        SecurePreferences settings = SecurePreferences.getInstance();
        settings.init(context);
        calSet.set(Calendar.HOUR_OF_DAY, settings.getAlarmHour());
        calSet.set(Calendar.MINUTE, settings.getAlarmMinute());
        calSet.set(Calendar.SECOND, 0);
        // With the alarm at 06:30, a call at 08:00 schedules tomorrow 06:30 and a call at 05:00
        // schedules today 06:30.
        if (Calendar.getInstance().after(calSet)) {
            calSet.add(Calendar.DAY_OF_YEAR, 1);
        }
        Intent intent = new Intent(context, MemoryAlarmReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first removes any alarm set earlier with this PendingIntent before the new
        // time is set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        // From API 20 on, the repeat is inexact and the system may deliver it later than set to
        // batch alarms; older versions repeat at the exact time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * The player must be freshly created, as onReceive does, because setDataSource needs an idle
     * player. It loops until stopAudio; a missing file is caught here and leaves the alarm silent.
     */
    public void playAudio(String path) {
        if (path == null) {
            return;
        }
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android O the channel is created on every call, but recreating an existing channel id
     * does not change its lights or vibration. The settings from the first creation therefore stay
     * in effect.
     */
    public Notification buildNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        String CHANNEL_ID = "com.ixbetec.tacsundayschool";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "TACSS Service",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("TAC Sunday School");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // On a fresh instance ledEnabled is null, so the channel gets no lights.
            if (ledEnabled != null && ledEnabled) {
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
            }
            if (vibrationEnabled != null && vibrationEnabled) {
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
        builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setAutoCancel(true);
        builder.setColor(Color.WHITE);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.mipmap.ic_launcher);
        Intent intent = new Intent(context, AlarmActivity.class);
        // FLAG_ONE_SHOT lets a tap open AlarmActivity only once per PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, 12345,
                intent, PendingIntent.FLAG_ONE_SHOT));
        builder.setTicker("TAC Sunday School");
        builder.setContentTitle("Memory Verse Alarm");
        builder.setContentText(memoryVerse==null?"No Memory Verse":memoryVerse.getAsString("memory_text"));
        builder.setContentInfo("Info");
        builder.setOngoing(false);
        return builder.build();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        settings = SecurePreferences.getInstance();
        settings.init(context);
        // The player from the previous broadcast is stopped before the static field is replaced,
        // since stopAudio only reaches the current one.
        stopAudio();
        mediaPlayer = new MediaPlayer();
        database = new DatabaseHelper(context);
        alarmEnabled = settings.isAlarmEnabled();
        vibrationEnabled = settings.isVibrationEnabled();
        // Lights are always enabled for alarm notifications, whatever the settings say.
        ledEnabled = true;
        if (alarmEnabled) {
            String weekDay;
            // "EEEE" gives the full weekday name in the default locale, so the stored alarm days
            // must use that same form, for example "Monday" under an English locale.
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
            Calendar calendar = Calendar.getInstance();

            weekDay = dayFormat.format(calendar.getTime());
            ArrayList<String> weekDays = new ArrayList<>(Arrays.asList(settings.getAlarmDays()));
            if (weekDays.contains(weekDay)) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // The partial wake lock keeps the CPU running while the verse is looked up,
                // playback starts and the notification is posted, and is released right after.
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MemoryAlarmReceiver:wakeLockTag");
                wakeLock.acquire();
                memoryVerse = getMemoryVerse(Calendar.getInstance());
                // The path is the TACSS folder on external storage plus the file name
                // toAudioFileName builds from the memory_text value.
                playAudio(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TACSS/" + toAudioFileName(memoryVerse.getAsString("memory_text")));
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = buildNotification(context);
                // The notification reads memoryVerse, so it must be built after the lookup above.
                notificationManager.notify(alarmNotificationId, notification);
                wakeLock.release();
            }
        }
    }
}
