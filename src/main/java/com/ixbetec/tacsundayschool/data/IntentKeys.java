package com.ixbetec.tacsundayschool.data;

import android.content.Context;
import android.content.res.Configuration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Intent extras, argument and preference keys shared by the screens, with the reload flags and
 * the date formats of the stored records.
 */
public class IntentKeys {
    // One key carries the lesson number, under the names the screens use for it.
    public static final String EXTRA_LESSON = "lesson_no";
    public static final String EXTRA_LESSON_NO = EXTRA_LESSON;
    public static final String EXTRA_ROOM_ID = EXTRA_LESSON;
    public static final String ARG_LESSON_ID = "lesson_id";

    public static final String YEAR_PREF_KEY = "pref_year";
    public static final String REMINDER_PREF_KEY = "pref_reminder";
    public static final String TIME_PREF_KEY = "pref_alarm_time";
    public static final String MULTI_PREF_KEY = "pref_alarm_days";
    public static final String VIBRATE_PREF_KEY = "pref_vibrate";

    /** Set when the lesson year changes; each lesson list reloads once and clears its flag. */
    public static boolean reloadEnglish = false;
    public static boolean reloadYoruba = false;

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void log(String message) {
        ActivationManager.log(message);
    }

    public static void logError(String message) {
        ActivationManager.logError(message);
    }

    /**
     * Stored dates are "yyyy-MM-dd" (trial records) and "yyyy-MM-dd HH:mm:ss" (notes and chat
     * messages).
     */
    public static class DateFormatter {
        static final String DATE = "yyyy-MM-dd";
        static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

        /** Null when the text is not a stored date. */
        public static Date parse(String date) {
            try {
                return new SimpleDateFormat(DATE, Locale.US).parse(date);
            } catch (ParseException e) {
                return null;
            }
        }

        /** Whole units (see ActivationManager.DateHelper) from the date up to now. */
        public static int daysBetween(Date date, int unit) {
            return -ActivationManager.DateHelper.remainingUnits(date, unit);
        }

        public static String formatDate(Calendar calendar) {
            return new SimpleDateFormat(DATE, Locale.US).format(calendar.getTime());
        }

        public static String formatCalendar(Calendar calendar) {
            return new SimpleDateFormat(TIMESTAMP, Locale.US).format(calendar.getTime());
        }

        /** A stored timestamp as "Wednesday, 16 Dec 2026", with the time when withTime is set. */
        public static String formatDate(String timestamp, boolean withTime) {
            return reformat(timestamp, withTime ? "EEEE, d MMM yyyy h:mm a" : "EEEE, d MMM yyyy");
        }

        /** The time of a stored timestamp, "4:05 PM" in 12-hour form, else "16:05". */
        public static String formatTime(String timestamp, boolean twelveHour) {
            return reformat(timestamp, twelveHour ? "h:mm a" : "HH:mm");
        }

        private static String reformat(String timestamp, String pattern) {
            try {
                Date date = new SimpleDateFormat(TIMESTAMP, Locale.US).parse(timestamp);
                return new SimpleDateFormat(pattern, Locale.UK).format(date);
            } catch (ParseException e) {
                return timestamp;
            }
        }
    }
}
