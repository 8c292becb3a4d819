package com.ixbetec.tacsundayschool.alarm;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ixbetec.tacsundayschool.data.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Lessons and reminder settings for the alarm tests, stored as the app stores them. */
class VerseDays {
    /** The Sunday that starts the week of the given day. */
    static Calendar sundayOf(Calendar day) {
        Calendar sunday = (Calendar) day.clone();
        sunday.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
        return sunday;
    }

    /** A lesson dated on the given Sunday (with the year's theme), as the manual download stores days. */
    static void store(Context context, Calendar sunday, String verse, String reference) {
        int year = sunday.get(Calendar.YEAR), month = sunday.get(Calendar.MONTH) + 1, day = sunday.get(Calendar.DATE);
        DatabaseHelper db = new DatabaseHelper(context);
        db.beginWrite();
        db.insertManualInfo(Calendar.getInstance().get(Calendar.YEAR), "Theme", "1 John 1:5", "Akori", "1 Johanu 1:5");
        db.insertDay(year * 10000 + month * 100 + day, year, month, day, "1", "Title", "", "", "", "",
                verse, reference, "", "", "Akole", "", "", "", "", verse, reference, "", "");
        db.commit();
        db.close();
    }

    static void remind(Context context, boolean on, String time, String days) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_reminder", String.valueOf(on))
                .putString("pref_alarm_time", time).putString("pref_alarm_days", days).commit();
    }

    static String weekday(Calendar day) {
        return new SimpleDateFormat("EEEE", Locale.US).format(day.getTime());
    }

    static String audioPath(String fileName) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/TACSS/" + fileName;
    }
}
