package com.ixbetec.tacsundayschool.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.ixbetec.tacsundayschool.alarm.MemoryAlarmReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Network, device, licence, trial and manual checks of the app, with its messages and logs.
 */
public class ActivationManager {
    private final Context context;
    private final SecurePreferences prefs = SecurePreferences.getInstance();

    /** Registered by the screens: a new lesson year makes both lesson lists reload. */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (IntentKeys.YEAR_PREF_KEY.equals(key)) {
                        IntentKeys.reloadEnglish = true;
                        IntentKeys.reloadYoruba = true;
                    }
                }
            };

    public ActivationManager(Context context) {
        this.context = context;
        prefs.init(context.getApplicationContext());
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The SIM's number, or "" without READ_PHONE_STATE or a SIM. */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String getPhoneNumber() {
        try {
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** A licence for the current year, from activation or from payment. */
    public boolean isActivated() {
        return isYearActivated(prefs.getCurrentYear());
    }

    public boolean isYearActivated(int year) {
        DatabaseHelper database = new DatabaseHelper(context);
        database.open();
        boolean activated = database.hasLicence(year);
        database.close();
        return activated;
    }

    /** Starts the trial record on first use; true once the trial has been started. */
    public boolean isTrialPeriod() {
        DatabaseHelper database = new DatabaseHelper(context);
        database.open();
        Cursor record = database.getTrialRecord(prefs.getAppName());
        if (record.getCount() == 0) {
            database.saveTrial(prefs.getAppName(), IntentKeys.DateFormatter.formatDate(Calendar.getInstance()), 0);
        }
        database.close();
        return true;
    }

    /** True once the current year's manual is stored. */
    public boolean isManualDatabaseReady() {
        DatabaseHelper database = new DatabaseHelper(context);
        database.open();
        int first = database.getFirstLessonIndex(prefs.getCurrentYear());
        database.close();
        return first > 0;
    }

    /** The memory verse of the week that holds the given day. */
    public ContentValues getVerseValues(Calendar calendar) {
        MemoryAlarmReceiver receiver = new MemoryAlarmReceiver();
        receiver.database = new DatabaseHelper(context);
        return receiver.getMemoryVerse(calendar);
    }

    public static void showMessage(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void log(String message) {
        Log.d("TACSS", String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e("TACSS", String.valueOf(message));
    }

    /**
     * Server times. Units: 1 days, 2 hours, 3 minutes, 4 seconds.
     */
    public static class DateHelper {
        private static final long[] UNIT_MILLIS = {86400000L, 3600000L, 60000L, 1000L};

        /** The text read as UTC; null when it does not match the pattern. */
        public static Date parseDate(String text, String pattern) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text);
            } catch (ParseException e) {
                return null;
            }
        }

        /** Whole units from now until the date: positive while it is ahead. */
        public static int remainingUnits(Date date, int unit) {
            return (int) ((date.getTime() - System.currentTimeMillis()) / UNIT_MILLIS[unit - 1]);
        }
    }
}
