/*
 * Exercises MemoryAlarmReceiver's daily decision and the week lookup behind it. When the alarm
 * fires on a weekday listed in pref_alarm_days and the reminder is on, the receiver plays the
 * week's verse audio through its static mediaPlayer. It also posts notification 123, showing the
 * reference and opening AlarmActivity. On unlisted days, or with the reminder off, it posts
 * nothing. The last test checks that ActivationManager.getVerseValues finds the lesson of the
 * Sunday that starts a day's week, even when that Sunday falls in an earlier month or year.
 */
package com.ixbetec.tacsundayschool.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixbetec.tacsundayschool.AlarmActivity;
import com.ixbetec.tacsundayschool.data.ActivationManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MemoryAlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void alarmOnAChosenDayPlaysTheWeeksVerseAndPostsTheNotification() {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);
        VerseDays.store(app, VerseDays.sundayOf(today), "<p>For God so loved the world</p>", "John 3:16-18");
        // The days are comma-separated names with today placed second, so a match anywhere in the
        // list must count.
        VerseDays.remind(app, true, "07:00", VerseDays.weekday(tomorrow) + "," + VerseDays.weekday(today));
        String audio = VerseDays.audioPath("John 3 verse 16 to 18.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new MediaInfo(5000, 0));

        new MemoryAlarmReceiver().scheduleDailyAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the scheduled alarm runs the receiver through the alarm's saved intent, unlike a
        // direct onReceive call. Idling lets any posted work finish.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MemoryAlarmReceiver.mediaPlayer.isPlaying());
        // The player is playing the file named from this week's reference.
        assertEquals(DataSource.toDataSource(audio), shadowOf(MemoryAlarmReceiver.mediaPlayer).getDataSource());
        Notification notification = notifications.getNotification(123);
        assertEquals("Memory Verse Alarm", shadowOf(notification).getContentTitle());
        // The notification text is the reference, not the verse.
        assertEquals("John 3:16-18", shadowOf(notification).getContentText());
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nothingHappensOnADayNotChosenOrWithTheReminderOff() {
        Calendar today = Calendar.getInstance();
        VerseDays.store(app, VerseDays.sundayOf(today), "<p>For God so loved the world</p>", "John 3:16-18");
        // Joins the six other weekday names, with a comma before each name after the first.
        // Starting on a Wednesday this gives "Thursday,Friday,Saturday,Sunday,Monday,Tuesday".
        StringBuilder otherDays = new StringBuilder();
        Calendar day = (Calendar) today.clone();
        for (int i = 1; i < 7; i++) {
            day.add(Calendar.DATE, 1);
            otherDays.append(i > 1 ? "," : "").append(VerseDays.weekday(day));
        }
        VerseDays.remind(app, true, "07:00", otherDays.toString());
        new MemoryAlarmReceiver().onReceive(app, new Intent(app, MemoryAlarmReceiver.class));
        assertEquals(0, notifications.size());
        assertFalse(MemoryAlarmReceiver.mediaPlayer.isPlaying());

        // Today is chosen this time, but with the reminder off nothing is posted.
        VerseDays.remind(app, false, "07:00", VerseDays.weekday(today));
        new MemoryAlarmReceiver().onReceive(app, new Intent(app, MemoryAlarmReceiver.class));
        assertEquals(0, notifications.size());
    }

    @Test
    public void theWeeksSundayIsFoundAcrossMonthAndYearEnds() {
        // The stored Sundays are a year's last Sunday, the first Sunday of the next year, and the
        // Sunday just before a leap day.
        VerseDays.store(app, new GregorianCalendar(2023, Calendar.DECEMBER, 31), "<p>Year end</p>", "Ps 90:12");
        VerseDays.store(app, new GregorianCalendar(2024, Calendar.JANUARY, 7), "<p>New week</p>", "Ps 91:1");
        VerseDays.store(app, new GregorianCalendar(2016, Calendar.FEBRUARY, 28), "<p>Leap year</p>", "Ps 92:1");
        ActivationManager manager = new ActivationManager(app);

        assertEquals("Ps 90:12", reference(manager, 2024, Calendar.JANUARY, 2)); // Tuesday
        assertEquals("Ps 90:12", reference(manager, 2024, Calendar.JANUARY, 6)); // Saturday
        assertEquals("Ps 91:1", reference(manager, 2024, Calendar.JANUARY, 7)); // Sunday itself
        assertEquals("Ps 92:1", reference(manager, 2016, Calendar.MARCH, 1)); // Tuesday after 29 Feb
        // No Sunday is stored for this day's week, so the verse field comes back as an empty
        // string.
        ContentValues none = manager.getVerseValues(new GregorianCalendar(2024, Calendar.JANUARY, 15));
        assertEquals("", none.getAsString("memory_verse"));
    }

    /**
     * Reads memory_text, which holds the reference that VerseDays.store wrote.
     */
    private static String reference(ActivationManager manager, int year, int month, int day) {
        return manager.getVerseValues(new GregorianCalendar(year, month, day)).getAsString("memory_text");
    }
}
