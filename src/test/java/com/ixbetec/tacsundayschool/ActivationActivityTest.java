/*
 * Drives the activation screen under Robolectric in two parts. The first covers PIN checks, the
 * phone-state permission request and a refusal from the lesson server. The second covers the trial
 * period, worked out from the record in the trial table. Trial tests write that record directly
 * with storeTrial, dated relative to today, and read the outcome from the trial info text of a
 * freshly built screen. Server-backed steps poll the screen's texts with TestHost.waitFor instead
 * of asserting at once.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.IntentKeys;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

import java.time.Duration;
import java.util.Calendar;

import lessonserver.LessonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app name is the key of the trial record that both storeTrial and getTrialRecord use.
     */
    private final String appName = SecurePreferences.getInstance().getAppName();

    private ActivationActivity open() {
        return Robolectric.buildActivity(ActivationActivity.class).setup().get();
    }

    private static String trialInfo(ActivationActivity a) {
        return ((TextView) a.findViewById(R.id.TrialInfoTextView)).getText().toString();
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        // Formatting with the IntentKeys formatter makes daysAgo(0) match the first_use_date the
        // screen stores, as the first-use test checks.
        return IntentKeys.DateFormatter.formatDate(day);
    }

    /** A trial record begun firstDaysAgo, last counted lastDaysAgo with the given count. */
    private void storeTrial(int firstDaysAgo, int lastDaysAgo, int count) {
        DatabaseHelper db = new DatabaseHelper(app);
        // Values go in column order: app name, first use date, last use date, days counted. OR
        // REPLACE lets a later call for the same key overwrite the record within one test.
        db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO trial VALUES (?, ?, ?, ?)",
                new Object[] {appName, daysAgo(firstDaysAgo), daysAgo(lastDaysAgo), count});
        db.close();
    }

    @Test
    public void activatingWithAPinChecksItAndReportsTheRefusal() throws Exception {
        LessonServer server = TestHost.startServer();
        try {
            ActivationActivity screen = open();
            EditText pin = screen.findViewById(R.id.txtPIN);
            Button activate = screen.findViewById(R.id.bttnActivate);

            activate.performClick();
            assertTrue(TestHost.waitFor(() -> TestHost.texts(screen).contains("Please Enter Activation PIN!"), 2000));
            // Advancing the main looper clock four seconds lets the message's timeout run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the message times out
            assertFalse(TestHost.texts(screen).contains("Please Enter Activation PIN!"));

            pin.setText("ab12");
            activate.performClick();
            // Four characters are rejected on the field itself.
            assertEquals(screen.getString(R.string.error_short_pin), String.valueOf(pin.getError()));

            pin.setText("abc123");
            activate.performClick();
            // Six characters pass the length check, and the screen then asks for READ_PHONE_STATE,
            // which is not yet granted.
            assertEquals(Manifest.permission.READ_PHONE_STATE,
                    shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            // Clearing recorded starts leaves only what this refused activation starts for the
            // final check.
            shadowOf(app).clearNextStartedActivities();
            activate.performClick();
            // Up to ten seconds are allowed for the server's refusal. After it the app must stay
            // unactivated and on this screen.
            assertTrue(TestHost.waitFor(() -> TestHost.texts(screen).contains("PIN not found"), 10000));
            assertFalse(new ActivationManager(app).isActivated());
            assertNull(shadowOf(app).peekNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void firstUseStartsA30DayTrialAndContinueOpensHome() throws Exception {
        TestHost.storeManual();
        ActivationActivity screen = open();
        // With no trial record, the screen creates one dated today and shows the full 30 days.
        assertEquals("Trial Remaining: 30 day(s)", trialInfo(screen));
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        Cursor trial = db.getTrialRecord(appName);
        db.close();
        assertEquals(daysAgo(0), trial.getString(trial.getColumnIndex("first_use_date")));

        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.ActivateTrialButton).performClick();
        HomeActivity home = (HomeActivity) TestHost.startNext();
        assertTrue(screen.isFinishing());

        // Settings ask for activation first
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // A trial user is stopped by a toast, and Settings never opens.
        assertEquals("You need to Activate your App", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void trialCountsTheDaysSinceLastUseOnce() {
        // The trial began 8 days ago and was last counted 5 days ago with 3 days used. That makes
        // 3 + 5 = 8 used, so 30 - 8 = 22 remain.
        storeTrial(8, 5, 3);
        assertEquals("Trial Remaining: 22 day(s)", trialInfo(open()));
        // A second open on the same day still shows 22, so the 5 days since last use are counted
        // only once.
        assertEquals("Trial Remaining: 22 day(s)", trialInfo(open()));
    }

    @Test
    public void trialExpiresAfter30DaysOrMoreThan30CountedDays() {
        // First use 31 days ago expires the trial by calendar with nothing counted, and the
        // continue button is disabled.
        storeTrial(31, 0, 0);
        ActivationActivity screen = open();
        assertTrue(trialInfo(screen).startsWith("Your Trial Period has expired"));
        assertFalse(screen.findViewById(R.id.ActivateTrialButton).isEnabled());

        // A count of 31 expires it even though it began today.
        storeTrial(0, 0, 31);
        screen = open();
        assertTrue(trialInfo(screen).startsWith("Your Trial Period has expired"));
        assertFalse(screen.findViewById(R.id.ActivateTrialButton).isEnabled());

        // Exactly 30 counted days still leaves it open, with 0 remaining.
        storeTrial(0, 0, 30);
        screen = open();
        assertEquals("Trial Remaining: 0 day(s)", trialInfo(screen));
        assertTrue(screen.findViewById(R.id.ActivateTrialButton).isEnabled());
    }
}
