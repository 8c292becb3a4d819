/*
 * Checks the settings year list and its effect on the home screen. It covers the years offered,
 * the summary kept across reopenings, and the static reload flags that make home's English and
 * Yoruba lists rebuild. Home is stopped while settings is open and restarted afterwards, as when a
 * user returns, so the tests see whether the lists were rebuilt on resume. The flags are static,
 * so they are cleared before every test.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tacsundayschool.data.IntentKeys;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Shared with HomeActivityTest so both classes treat the same year as the current one.
     */
    static final int YEAR = HomeActivityTest.YEAR;

    @Before
    public void clearFlags() {
        // Static fields outlive a single test, so they are cleared to keep one test's choices from
        // setting another's starting state.
        IntentKeys.reloadEnglish = false;
        IntentKeys.reloadYoruba = false;
    }

    /** Clicks the preference in the settings list, then the dialog's entry with this text. */
    static void choose(SettingsActivity settings, String key, String entry) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        // Every row holding the same Preference object is clicked, with no stop after the first
        // match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Idling shows the preference's list dialog before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Entries are compared by their text; if none matches, nothing is clicked and no error
            // is raised.
            if (entry.equals(options.getAdapter().getItem(i).toString())) {
                shadowOf(options).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingAnotherYearReloadsBothHomeLists() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The manual is stored after the splash has run, so home has lessons to list.
        TestHost.storeManual();
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        // Home is paused and stopped but not destroyed, so the same fragments can be inspected
        // after it returns.
        homeController.pause().stop();

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        choose(controller.get(), IntentKeys.YEAR_PREF_KEY, "2020");
        assertEquals("2020", controller.get().findPreference(IntentKeys.YEAR_PREF_KEY).getSummary().toString());
        controller.pause().stop().destroy();

        // Restarting home after settings has closed reloads both lists for 2020: the theme, four
        // lessons, and the first row's number, title and date in each language.
        homeController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2020 THEME: 2020 Theme", HomeActivityTest.theme(home.enFragment));
        assertEquals("2020 THEME: Àkòrí ọdún 2020", HomeActivityTest.theme(home.yoFragment));
        assertEquals(4, HomeActivityTest.list(home.enFragment).getAdapter().getItemCount());
        assertEquals(4, HomeActivityTest.list(home.yoFragment).getAdapter().getItemCount());
        assertEquals("1\nLesson 1 of 2020\nSunday, 5 Jan 2020", HomeActivityTest.row(HomeActivityTest.list(home.enFragment), 0));
        assertEquals("1\nẸ̀kọ́ 1 ti ọdún 2020\nSunday, 5 Jan 2020", HomeActivityTest.row(HomeActivityTest.list(home.yoFragment), 0));
    }

    @Test
    public void yearListRunsFrom2016ToThisYearWithTheChosenYearAsSummary() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference years = (ListPreference) settings.findPreference(IntentKeys.YEAR_PREF_KEY);
        List<String> expected = new ArrayList<>();
        for (int year = 2016; year <= YEAR; year++) {
            expected.add(String.valueOf(year));
        }
        // Entries and values are both the year strings from 2016 through YEAR inclusive.
        assertArrayEquals(expected.toArray(), toStrings(years.getEntries()));
        assertArrayEquals(expected.toArray(), toStrings(years.getEntryValues()));

        // a year chosen before is the summary when Settings opens again
        choose(settings, IntentKeys.YEAR_PREF_KEY, "2019");
        // A new settings activity shows the earlier choice as its summary, so the value comes from
        // storage and not from the first screen.
        Preference again = Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findPreference(IntentKeys.YEAR_PREF_KEY);
        assertEquals("2019", again.getSummary().toString());
    }

    /**
     * Converts entries to String, because another CharSequence type need not equal a String with
     * the same characters.
     */
    private static Object[] toStrings(CharSequence[] values) {
        Object[] out = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i].toString();
        }
        return out;
    }

    @Test
    public void onlyTheYearSetsTheReloadFlagsAndEachListClearsItsOwn() throws Exception {
        TestHost.storeManual();
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        // The adapters in place before settings opens; later checks compare against these exact
        // instances.
        RecyclerView.Adapter<?> english = HomeActivityTest.list(home.enFragment).getAdapter();
        RecyclerView.Adapter<?> yoruba = HomeActivityTest.list(home.yoFragment).getAdapter();
        homeController.pause().stop();

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Changing the reminder, even several times, sets neither flag, and home keeps its
        // adapters on return.
        choose(controller.get(), IntentKeys.REMINDER_PREF_KEY, "Off");
        choose(controller.get(), IntentKeys.REMINDER_PREF_KEY, "On");
        choose(controller.get(), IntentKeys.REMINDER_PREF_KEY, "Off");
        assertFalse(IntentKeys.reloadEnglish || IntentKeys.reloadYoruba);
        homeController.restart().resume().pause().stop();
        assertSame(english, HomeActivityTest.list(home.enFragment).getAdapter());
        assertSame(yoruba, HomeActivityTest.list(home.yoFragment).getAdapter());

        // Choosing a year sets both flags, even though the year chosen here is YEAR.
        choose(controller.get(), IntentKeys.YEAR_PREF_KEY, String.valueOf(YEAR));
        assertTrue(IntentKeys.reloadEnglish && IntentKeys.reloadYoruba);
        homeController.restart().resume();
        // Resuming home clears both flags and gives each list a new adapter.
        assertFalse(IntentKeys.reloadEnglish || IntentKeys.reloadYoruba);
        assertNotSame(english, HomeActivityTest.list(home.enFragment).getAdapter());
        assertNotSame(yoruba, HomeActivityTest.list(home.yoFragment).getAdapter());
    }
}
