/*
 * Checks how HomeActivity and ActivationActivity set up the daily memory-verse alarm, read through
 * Robolectric's shadow alarm manager. With a verse stored for the current week and the reminder
 * on, HomeActivity schedules a daily repeating MemoryAlarmReceiver alarm at the chosen minute and
 * synthesizes the week's verse to its audio file. Without such a verse, or with the reminder off,
 * it leaves no alarm scheduled. The first ActivationActivity launch starts AlarmService, which
 * goes to the foreground and schedules the alarm. Settings and lessons come through VerseDays,
 * which writes the preferences and database the app reads.
 */
package com.ixbetec.tacsundayschool.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ixbetec.tacsundayschool.ActivationActivity;
import com.ixbetec.tacsundayschool.HomeActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulingTest {
    /**
     * One hour in milliseconds, the unit of the time windows asserted below.
     */
    private static final long HOUR = 3600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void homeSetsTheDailyAlarmAndRecordsTheWeeksVerse() {
        Calendar now = Calendar.getInstance();
        VerseDays.store(app, VerseDays.sundayOf(now), "<p>For God so loved the world</p>", "John 3:16-18");
        // The only chosen day is Sunday, yet an alarm is expected whatever today is, so scheduling
        // ignores the day list.
        VerseDays.remind(app, true, timeFromNow(now, 1), "Sunday");

        Robolectric.buildActivity(HomeActivity.class).setup();

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Worked case: if now is 10:15:40.250 and the reminder is 11:15, the trigger is
        // 11:15:00.250 and ahead is 3,560,000 ms. That sits inside the bound, which allows for a
        // clock read at exactly 10:15:00.000.
        long ahead = alarm.triggerAtTime - now.getTimeInMillis();
        // the chosen minute (the clock's milliseconds are kept)
        assertTrue("fires in about an hour: " + ahead, ahead > 0 && ahead < HOUR + 1000);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(MemoryAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The file name comes from the reference: "John 3:16-18" becomes "John 3 verse 16 to
        // 18.wav" under the TACSS folder.
        assertEquals(new File(VerseDays.audioPath("John 3 verse 16 to 18.wav")), tts.getLastSynthesizeToFile());
        // The stored verse is wrapped in paragraph tags, but the spoken text must begin with the
        // words themselves.
        assertTrue(tts.getLastSynthesizeToFileText().startsWith("For God so loved the world"));
    }

    @Test
    public void aTimeAlreadyPassedTodayFiresTomorrow() {
        Calendar now = Calendar.getInstance();
        VerseDays.store(app, VerseDays.sundayOf(now), "<p>For God so loved the world</p>", "John 3:16-18");
        // An hour before now has already passed today. If now is 10:15, the reminder is 09:15 and
        // the alarm lands on tomorrow's 09:15, about 23 hours ahead.
        VerseDays.remind(app, true, timeFromNow(now, -1), "Sunday");

        Robolectric.buildActivity(HomeActivity.class).setup();

        long ahead = alarms.getNextScheduledAlarm().triggerAtTime - now.getTimeInMillis();
        assertTrue("fires in about 23 hours: " + ahead, ahead > 22 * HOUR && ahead <= 24 * HOUR);
    }

    @Test
    public void homeCancelsTheAlarmWithoutAVerseThisWeekOrWithTheReminderOff() {
        // Only next week's Sunday gets a lesson, so the current week has no verse.
        Calendar nextSunday = VerseDays.sundayOf(Calendar.getInstance());
        nextSunday.add(Calendar.DATE, 7);
        VerseDays.store(app, nextSunday, "<p>Blessed is the man</p>", "Psalm 1:1-2");
        VerseDays.remind(app, true, "07:00", "Sunday");
        // An alarm is scheduled beforehand so that HomeActivity has one to cancel.
        new MemoryAlarmReceiver().scheduleDailyAlarm(app);

        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // With no verse for this week, nothing is synthesized either.
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFile());

        // Now the week has a verse but the reminder is off. The alarm is scheduled again so that
        // cancelling it can be seen.
        VerseDays.store(app, VerseDays.sundayOf(Calendar.getInstance()), "<p>For God so loved the world</p>", "John 3:16-18");
        VerseDays.remind(app, false, "07:00", "Sunday");
        new MemoryAlarmReceiver().scheduleDailyAlarm(app);

        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firstRunStartsTheAlarmServiceInTheForeground() {
        VerseDays.remind(app, true, "07:00", "Sunday");
        Robolectric.buildActivity(ActivationActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());

        // Flags 0 and start id 1 stand in for the single start request that the activity queued.
        AlarmService service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        // The foreground notification uses id 123, the same id MemoryAlarmReceiver posts its alarm
        // notification under.
        assertEquals(123, shadow.getLastForegroundNotificationId());
        assertEquals("Memory Verse Alarm", shadowOf(shadow.getLastForegroundNotification()).getContentTitle());
        assertNotNull(alarms.getNextScheduledAlarm());

        Robolectric.buildActivity(ActivationActivity.class).setup(); // not the first run any more
        // The first launch is remembered, so a second launch queues no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Formats now shifted by whole hours as HH:mm, dropping seconds, with US digits. The clone
     * keeps the caller's calendar unchanged. The hour wraps at midnight: 23:30 plus 1 gives
     * "00:30".
     */
    private static String timeFromNow(Calendar now, int hours) {
        Calendar at = (Calendar) now.clone();
        at.add(Calendar.HOUR_OF_DAY, hours);
        return String.format(Locale.US, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }
}
