/*
 * Drives the memory-verse alarm from start to finish under Robolectric. VerseDays stores this
 * week's and next week's lesson and turns the reminder on for today's weekday, and the verse audio
 * gets a fake media entry so the player can start. MemoryAlarmReceiver is then scheduled and fired
 * by hand. The posted notification's content intent is sent, and TestHost.startNext turns that
 * request into a running AlarmActivity. The test checks the texts that activity shows, the file
 * its text-to-speech writes, and that its OK button stops the receiver's static mediaPlayer and
 * cancels the scheduled alarm.
 */
package com.ixbetec.tacsundayschool.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixbetec.tacsundayschool.AlarmActivity;
import com.ixbetec.tacsundayschool.R;
import com.ixbetec.tacsundayschool.TestHost;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmScreenShowsTheVerseSpeaksTomorrowsAndOkStopsTheAlarm() throws Exception {
        Calendar today = Calendar.getInstance();
        // sundayOf moves back to the Sunday that starts the week, and adding 7 gives the following
        // Sunday. For example, on a Wednesday (DAY_OF_WEEK 4) it steps back 3 days, then forward 7
        // to the coming Sunday.
        Calendar nextSunday = VerseDays.sundayOf(today);
        nextSunday.add(Calendar.DATE, 7);
        VerseDays.store(app, VerseDays.sundayOf(today), "<p>For God so loved the world</p>", "John 3:16-18");
        VerseDays.store(app, nextSunday, "<p>The Lord is my shepherd</p>", "Psalm 23:1-3");
        // Only today's weekday is chosen, so the receiver treats today as an alarm day and plays
        // the verse.
        VerseDays.remind(app, true, "07:00", VerseDays.weekday(today));
        // The shadow player only prepares data sources that have registered info: 5000 ms long
        // with no preparation delay, at the path the receiver plays for this week's reference.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VerseDays.audioPath("John 3 verse 16 to 18.wav")),
                new MediaInfo(5000, 0));
        MemoryAlarmReceiver receiver = new MemoryAlarmReceiver();
        // Scheduling first gives the OK button a real alarm to cancel, which the empty
        // scheduled-alarm list at the end checks.
        receiver.scheduleDailyAlarm(app);
        // onReceive is called directly, so the test does not depend on the hour the alarm is set
        // for.
        receiver.onReceive(app, new Intent(app, MemoryAlarmReceiver.class));
        assertTrue(MemoryAlarmReceiver.mediaPlayer.isPlaying());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent of notification 123 only queues an activity request.
        // startNext then builds the activity from the last queued request.
        shadowOf(manager).getNotification(123).contentIntent.send();
        Activity screen = TestHost.startNext();
        assertEquals(AlarmActivity.class, screen.getClass());

        String shown = TestHost.texts(screen);
        assertTrue(shown, shown.contains("For God so loved the world"));
        assertTrue(shown, shown.contains("John 3:16-18"));
        // the week that holds tomorrow: next week's verse on a Saturday
        String spoken = today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                ? "Psalm 23 verse 1 to 3.wav" : "John 3 verse 16 to 18.wav";
        // The activity creates its own TextToSpeech, so the last shadow instance belongs to the
        // alarm screen.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(new File(VerseDays.audioPath(spoken)), tts.getLastSynthesizeToFile());

        screen.findViewById(R.id.OKButton).performClick();
        // Idling runs the work posted by the click before the player, alarm and toast are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MemoryAlarmReceiver.mediaPlayer.isPlaying());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("Alarm Cancelled", ShadowToast.getTextOfLatestToast());
    }
}
