package com.ixbetec.tacsundayschool;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.ixbetec.tacsundayschool.apis.ListPreferenceMultiSelect;
import com.ixbetec.tacsundayschool.apis.TimePreferenceCustom;
import com.ixbetec.tacsundayschool.data.ActivationManager;
import com.ixbetec.tacsundayschool.data.IntentKeys;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Preferences screen. Phones get one list built in initPreferences; tablets get headers that open
 * the two fragments below. The preference fields are static, so the fragments and the activity
 * share them.
 */
public class SettingsActivity extends PreferenceActivity {
    public static TimePreferenceCustom timePreference;
    public static ListPreferenceMultiSelect multiSelectPreference;
    public static ListPreference yearPreference;
    static ActivationManager settingsHelper;
    SharedPreferences sharedPrefs;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.  */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value may be a String or another type; only its text form is used.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up index of selected value
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for an unknown value, which clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set summary to be the user-description for the selected value
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            }

            // Returning true lets the new value be saved.
            return true;
        }
    };

    /**
     * Lists every year from 2016 up to the current year, so in 2019 the entries are 2016, 2017,
     * 2018 and 2019. Up to 2016 the list holds 2016 alone.
     */
    static protected void populateYears(ListPreference listPreference) {
        // earliest selectable year
        int earliestYear = 2016;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        if (currentYear <= earliestYear) {
            String[] years = {earliestYear + ""};

            listPreference.setEntries(years);
            listPreference.setDefaultValue(earliestYear);
            listPreference.setEntryValues(years);
        } else {
            List<String> years = new ArrayList<String>();

            for (int i = earliestYear; i <= currentYear; i ++) {
                String year = "" + i;
                years.add(year);
            }

            CharSequence[] yearSequnce = years.toArray(new CharSequence[years.size()]);
            listPreference.setEntries(yearSequnce);
            listPreference.setDefaultValue(earliestYear + "");
            listPreference.setEntryValues(yearSequnce);
        }

    }

    /**
     * Whether the settings are shown as a single list instead of headers.
     */
    private static boolean isSinglePane(Context context) {
        // Phones, meaning anything that is not a tablet, use the single list.
        return !IntentKeys.isTablet(context);
    }

    /** Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdater
     */
    private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdater);

        // Trigger the listener immediately with the preference's current value.
        summaryUpdater.onPreferenceChange(
                preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }


    /**
     * This method stops fragment injection in malicious applications. Make sure
     * to deny any unknown fragments here.
     */
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment classes may be loaded by name. A new fragment must be added
        // here, or it is refused.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Loads the preference headers when the multi-pane UI is used.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // On tablets sharedPrefs is set here; on phones initPreferences sets it. onPause and
        // onResume need one of the two to have run.
        if (!isSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
            // initialize helper class
            settingsHelper = new ActivationManager(this);

            sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);

            // register listener
            sharedPrefs.registerOnSharedPreferenceChangeListener(settingsHelper.preferenceListener);
        }
    }



    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            // The year list is filled before bindSummary so that the stored value can be matched
            // to an entry.
            yearPreference = (ListPreference) findPreference(IntentKeys.YEAR_PREF_KEY);
            populateYears(yearPreference);
            bindSummary(findPreference(IntentKeys.YEAR_PREF_KEY));
            bindSummary(findPreference(IntentKeys.REMINDER_PREF_KEY));

            // The list is rebuilt on each click so a new calendar year appears without reopening
            // settings. Returning false lets the usual dialog still open.
            yearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference pref) {
                    populateYears(yearPreference);
                    return false;
                }
            });
        }
    }


    /**
     * This fragment shows memory verse reminder preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_memory_notification);
            timePreference = (TimePreferenceCustom) findPreference(IntentKeys.TIME_PREF_KEY);
            multiSelectPreference = (ListPreferenceMultiSelect) findPreference(IntentKeys.MULTI_PREF_KEY);
            settingsHelper = new ActivationManager(getActivity());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(settingsHelper.preferenceListener);

    }

    private void initPreferences() {
        // Tablets get these preferences from the fragments instead.
        if (!isSinglePane(this)) {
            return;
        }

        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_general);
        // The empty resource is added first because getPreferenceScreen() returns null until some
        // resource has been added.
        addPreferencesFromResource(R.xml.pref_dummy);

        // Each category is added just before its preferences so they appear under it.
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_general);


        // create new headers
        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_notifications);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_memory_notification);

        // bind notification preference
        timePreference = (TimePreferenceCustom) findPreference(IntentKeys.TIME_PREF_KEY);
        multiSelectPreference = (ListPreferenceMultiSelect) findPreference(IntentKeys.MULTI_PREF_KEY);
        sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);


        yearPreference = (ListPreference) findPreference(IntentKeys.YEAR_PREF_KEY);
        populateYears(yearPreference);
        bindSummary(findPreference(IntentKeys.YEAR_PREF_KEY));
        bindSummary(findPreference(IntentKeys.REMINDER_PREF_KEY));

        yearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                populateYears(yearPreference);
                return false;
            }
        });
    }
    /**
     * Builds the single-pane preferences and registers the preference listener.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initPreferences();
        // Created after initPreferences, so sharedPrefs is already set on phones before
        // registering.
        settingsHelper = new ActivationManager(this);

        // register listener
        sharedPrefs.registerOnSharedPreferenceChangeListener(settingsHelper.preferenceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register listener
        sharedPrefs.registerOnSharedPreferenceChangeListener(settingsHelper.preferenceListener);
    }

    @Override
    public boolean onIsMultiPane() {
        // Equivalent to isTablet alone, since isSinglePane is its negation.
        return IntentKeys.isTablet(this) && !isSinglePane(this);
    }
}
