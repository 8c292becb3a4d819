package com.ixbetec.tacsundayschool.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixbetec.tacsundayschool.data.SecurePreferences;

public class AlarmService extends Service {
    Boolean alarmEnabled;
    MemoryAlarmReceiver memoryAlarmReceiver = new MemoryAlarmReceiver();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, the service must go to the foreground every time.
        // It uses MemoryAlarmReceiver's alarmNotificationId, so both post to one notification slot.
        startForeground(memoryAlarmReceiver.alarmNotificationId, memoryAlarmReceiver.buildNotification(this));
        // alarmEnabled is read once in onCreate, which runs before any onStartCommand. A later
        // change to the preference only takes effect when the service is recreated.
        if (alarmEnabled) {
            memoryAlarmReceiver.scheduleDailyAlarm(this);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        SecurePreferences settings = SecurePreferences.getInstance();
        settings.init(this);
        alarmEnabled = settings.isAlarmEnabled();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
