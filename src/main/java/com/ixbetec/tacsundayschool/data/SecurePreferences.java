package com.ixbetec.tacsundayschool.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixbetec.tacsundayschool.apis.ListPreferenceMultiSelect;

import java.util.Calendar;

/**
 * App-wide store of the app's own values (tokens, flags, years), and reader of the values that
 * SettingsActivity writes to the default preferences. init must run before any read or write.
 */
public class SecurePreferences {
    private static final SecurePreferences instance = new SecurePreferences();
    private SharedPreferences store;
    private SharedPreferences settings;

    public static SecurePreferences getInstance() {
        return instance;
    }

    public void init(Context context) {
        store = context.getSharedPreferences("ssSettings", Context.MODE_PRIVATE);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        store.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        store.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        store.edit().putInt(key, value).apply();
    }

    public int getSavedTab() {
        return store.getInt("Tab", 0);
    }

    public boolean isFirstRun() {
        return store.getBoolean("newInstallation", true);
    }

    public boolean isDatabaseCopied() {
        return store.getBoolean("databaseCopied", false);
    }

    /** The year being served; SplashActivity writes it both as an int and as a string. */
    public int getCurrentYear() {
        Object year = store.getAll().get("current_year");
        if (year instanceof Integer) {
            return (Integer) year;
        }
        return year == null ? Calendar.getInstance().get(Calendar.YEAR) : Integer.parseInt(year.toString());
    }

    /** The year whose lessons are shown: the one picked in Settings, else the current year. */
    public int getYear() {
        return Integer.parseInt(settings.getString(IntentKeys.YEAR_PREF_KEY, String.valueOf(getCurrentYear())));
    }

    public String getAppName() {
        return "TAC Sunday School";
    }

    /** The church whose manual is downloaded; the manual server knows "TAC". */
    public String getChurchId() {
        return store.getString("church_id", "TAC");
    }

    /** The user whose study notes are kept on this device. */
    public String getUserId() {
        return store.getString("user_id", "local");
    }

    public boolean isAlarmEnabled() {
        return Boolean.parseBoolean(settings.getString(IntentKeys.REMINDER_PREF_KEY, "false"));
    }

    public boolean isVibrationEnabled() {
        return settings.getBoolean(IntentKeys.VIBRATE_PREF_KEY, true);
    }

    public int getAlarmHour() {
        return Integer.parseInt(getAlarmTime()[0]);
    }

    public int getAlarmMinute() {
        return Integer.parseInt(getAlarmTime()[1]);
    }

    private String[] getAlarmTime() {
        return settings.getString(IntentKeys.TIME_PREF_KEY, "07:00").split(":");
    }

    /** Full weekday names, as ListPreferenceMultiSelect stores them. */
    public String[] getAlarmDays() {
        return settings.getString(IntentKeys.MULTI_PREF_KEY, "Sunday").split(ListPreferenceMultiSelect.SEPARATOR);
    }
}
