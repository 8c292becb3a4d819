/*
 * Exercises the manual download screen against a local lesson server that is started before each
 * test and stopped after it. It covers a fresh install going from splash through the download to
 * activation, reuse and replacement of a stored access token, a church with no manual, and the
 * offline path with Retry and Cancel. It also covers the static parser that turns the server's
 * JSON into lesson rows. Credentials and the church id are written to SecurePreferences before the
 * screen opens, because the screen reads them as it starts.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lessonserver.LessonServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManualDownloadActivityTest {
    /**
     * Exact status text shown when the server has no manual for the church and year; two checks in
     * one test compare against it.
     */
    private static final String NOT_YET = "Sunday School Manual is not yet available for this year";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The current calendar year, used to build the expected first lesson index and the manualYear
     * in the faked server answer.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    private LessonServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // Initialised before each test so that storeToken and the church id writes go to the same
        // store the activity reads.
        SecurePreferences.getInstance().init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ManualDownloadActivity open() {
        // setup() runs create, start and resume, so any download the screen begins on launch is
        // already under way when this returns.
        return Robolectric.buildActivity(ManualDownloadActivity.class).setup().get();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.progressStatus)).getText().toString();
    }

    /**
     * Saves a token with an expiry offsetMillis from now, written in UTC with a literal Z. A
     * positive offset such as 3600000 leaves the token good for one more hour, and a negative one
     * makes it expired an hour ago.
     */
    private void storeToken(String token, long offsetMillis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        SecurePreferences.getInstance().putString("access_token", token);
        SecurePreferences.getInstance().putString("valid_to", f.format(new Date(System.currentTimeMillis() + offsetMillis)));
    }

    @Test
    public void freshInstallDownloadsTheManualAndOpensActivation() throws Exception {
        // the bundled database is copied on the first launch alone, followed by a restart
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The first splash launch starts itself once more before handing over to the download
        // screen, so two started activities are checked in order.
        assertTrue(TestHost.startNext() instanceof SplashActivity);
        assertTrue(TestHost.startNext() instanceof ManualDownloadActivity);
        // Allows up to ten seconds for the download to finish and start the next screen.
        assertTrue(TestHost.waitForNext(10000));
        assertTrue(TestHost.startNext() instanceof ActivationActivity);

        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        // The first lesson index is the year with a 1 appended, read as a number, so a year YYYY
        // gives YYYY1. The last index is the lesson count for the year, 6 here.
        assertEquals(Integer.parseInt(year + "1"), db.getFirstLessonIndex(year));
        assertEquals(6, db.getLastLessonIndex(year));
        Cursor theme = db.getThemeCursor(year);
        db.close();
        assertEquals("Walking in the Light", theme.getString(theme.getColumnIndex("strtheme")));
        // Readiness of the manual is recorded, and the second splash launch below depends on it.
        assertTrue(new ActivationManager(app).isManualDatabaseReady());

        // A later launch finds the manual ready and goes straight to activation, with no download
        // screen in between.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(ActivationActivity.class, TestHost.startNext().getClass());
        assertTrue(new ActivationManager(app).isManualDatabaseReady());
    }

    @Test
    public void storedTokenIsReusedWhileValidAndRetryFetchesANewOne() throws Exception {
        // The token is still valid for an hour but unknown to the server, so the screen uses it as
        // it is and the download fails.
        storeToken("unknown", 3600000L);
        ManualDownloadActivity screen = open();
        assertTrue(TestHost.waitFor(() -> shown(screen, R.id.RetryButton), 10000));
        assertEquals("An Error Occur", status(screen));
        // The failed download leaves the stored token unchanged and starts no next screen.
        assertEquals("unknown", SecurePreferences.getInstance().getString("access_token", ""));
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Retry obtains a fresh token, so the download completes and the manual becomes ready.
        screen.findViewById(R.id.RetryButton).performClick();
        assertTrue(TestHost.waitForNext(10000));
        assertFalse("unknown".equals(SecurePreferences.getInstance().getString("access_token", "")));
        assertTrue(new ActivationManager(app).isManualDatabaseReady());
    }

    @Test
    public void expiredTokenIsReplacedBeforeTheDownload() throws Exception {
        // Expired an hour ago, so a new token is expected before the download, which then succeeds
        // without any retry.
        storeToken("unknown", -3600000L);
        open();
        assertTrue(TestHost.waitForNext(10000));
        assertEquals(ActivationActivity.class, TestHost.startNext().getClass());
        assertFalse("unknown".equals(SecurePreferences.getInstance().getString("access_token", "")));
    }

    @Test
    public void unknownChurchAndEmptyManualShowNotYetAvailable() throws Exception {
        // A church id the server does not know leads to the not-yet-available message, with Retry
        // and Cancel offered and no manual stored.
        SecurePreferences.getInstance().putString("church_id", "NOWHERE");
        ManualDownloadActivity screen = open();
        assertTrue(TestHost.waitFor(() -> NOT_YET.equals(status(screen)), 10000));
        assertTrue(shown(screen, R.id.RetryButton));
        assertTrue(shown(screen, R.id.CancelButton));
        assertFalse(new ActivationManager(app).isManualDatabaseReady());

        // the server's answer for a church without lessons this year
        screen.successListener.onResponse("{\"manualYear\":" + year + ",\"details\":[]}");
        // Feeding the listener an empty details array directly still shows the same message,
        // stores no theme row and starts nothing.
        assertEquals(NOT_YET, status(screen));
        assertTrue(shown(screen, R.id.RetryButton));
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        assertEquals(0, db.getThemeCursor(year).getCount());
        db.close();
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void offlineShowsNoInternetThenRetryDownloadsAndCancelCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info in place before the test is kept so that it can be restored before
        // Retry.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With a null active network the screen reports no internet during setup, so the message
        // is checked without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        ManualDownloadActivity screen = open();
        assertEquals(app.getString(R.string.error_no_internet), status(screen));
        assertTrue(shown(screen, R.id.RetryButton));
        assertTrue(shown(screen, R.id.CancelButton));
        assertFalse(shown(screen, R.id.downloadProgressBar));
        assertNull(shadowOf(app).peekNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        screen.findViewById(R.id.RetryButton).performClick();
        // With the network back, Retry downloads the manual and starts the next screen.
        assertTrue(TestHost.waitForNext(10000));

        screen.findViewById(R.id.CancelButton).performClick();
        // Cancel finishes the download screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parseManualStoresEachPairUnderYearAndPairCount() throws Exception {
        // Builds the array shape parseManual reads: each lesson is an English object followed by a
        // Yoruba object that carries only a title.
        JSONArray items = new JSONArray();
        for (int pair = 1; pair <= 12; pair++) {
            items.put(new JSONObject().put("year", 2031).put("month", 3).put("day", pair)
                    .put("number", String.valueOf(pair)).put("part", pair == 12 ? "b" : "")
                    .put("title", "English " + pair));
            items.put(new JSONObject().put("title", "Yoruba " + pair));
        }
        DatabaseHelper db = new DatabaseHelper(app);
        // parseManual is static and takes the helper, so it is exercised here without opening the
        // screen.
        ManualDownloadActivity.parseManual(items.toString(), db);
        db.open();
        // Lesson indexes join the year and the pair number as text: 2031 with pair 1 gives 20311,
        // and 2031 with pair 12 gives 203112.
        Cursor first = db.getEnglishLesson(20311, 2031);
        Cursor last = db.getEnglishLesson(203112, 2031);
        assertEquals(12, db.getLastLessonIndex(2031));
        db.close();
        assertEquals("English 1", first.getString(first.getColumnIndex("strtitle")));
        assertEquals("Yoruba 1", first.getString(first.getColumnIndex("strytitle")));
        assertEquals("English 12", last.getString(last.getColumnIndex("strtitle")));
        assertEquals("Yoruba 12", last.getString(last.getColumnIndex("strytitle")));
        // The number and part are joined, so "12" with "b" becomes "12b", and the day value is
        // stored in intday.
        assertEquals("12b", last.getString(last.getColumnIndex("strlesson_no")));
        assertEquals(12, last.getInt(last.getColumnIndex("intday")));
    }
}
