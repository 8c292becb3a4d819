/*
 * Stores the lesson manual, the licences, the trial record and the study notes in one SQLite file.
 * Callers call open(), which sets the shared database field that every query and insert here uses,
 * and close() afterwards; beginWrite and commit wrap bulk inserts in one transaction. Every read
 * passes through query or detach, which copy the rows into an in-memory cursor positioned on its
 * first row, so results stay readable after the connection is closed.
 */
package com.ixbetec.tacsundayschool.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * SundaySchoolAndroid.db: the manual (lessons and yearly themes), the licences, the trial record
 * and the study notes. Queries return cursors already on their first row that stay readable after
 * close().
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;
    private SQLiteDatabase database;
    /**
     * True between beginWrite and commit; it stops a second beginWrite from starting a nested
     * transaction.
     */
    private boolean writing = false;

    public DatabaseHelper(Context context) {
        super(context, "SundaySchoolAndroid.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The field is set here because createSchema and upgradeSchema work on the field, not on
        // the argument.
        database = db;
        createSchema();
        upgradeSchema();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        database = db;
        // An upgrade only adds the tables of upgradeSchema. Every statement uses IF NOT EXISTS, so
        // running them on a file that already has those tables changes nothing.
        upgradeSchema();
    }

    public void open() {
        // This sets the field used by all other methods, so it has to run before any of them
        // except queryIds and beginWrite, which fetch the database themselves.
        database = getWritableDatabase();
    }

    /** The manual's tables. */
    public void createSchema() {
        database.execSQL("CREATE TABLE IF NOT EXISTS lessons (_id INTEGER PRIMARY KEY, intyear INTEGER,"
                + " intmonth INTEGER, intday INTEGER, strlesson_no TEXT, strtitle TEXT, objective TEXT,"
                + " strbible_text TEXT, strbible_reading TEXT, strhymns TEXT, strmemory_verse TEXT,"
                + " strmemory_text TEXT, strbody TEXT, strpersonal_question TEXT, strytitle TEXT,"
                + " yobjective TEXT, strybible_text TEXT, strybible_reading TEXT, stryhymns TEXT,"
                + " strymemory_verse TEXT, strymemory_text TEXT, strybody TEXT, strypersonal_question TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS manual_info (intyear INTEGER PRIMARY KEY, strtheme TEXT,"
                + " strbible_text TEXT, strytheme TEXT, strybible_text TEXT)");
    }

    /** The tables a copied manual database may lack: licences, trial and notes. */
    public void upgradeSchema() {
        database.execSQL("CREATE TABLE IF NOT EXISTS licence (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " strapp_name TEXT, intyear INTEGER, strlicence_key TEXT, strpayment_reference TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS trial (strapp_name TEXT PRIMARY KEY,"
                + " first_use_date TEXT, last_use_date TEXT, trial_count INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS study_note (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " struser_id TEXT, strlesson_id TEXT, strbody TEXT, last_use_date TEXT)");
    }

    /** Shows the given year's lessons (the year list in Settings reads the same preference). */
    public void setYearFilter(int year, String firstDate, String lastDate) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(IntentKeys.YEAR_PREF_KEY, String.valueOf(year)).apply();
    }

    /** The lesson numbers of the selected lessons; opens and closes the database itself. */
    public ArrayList<String> queryIds(String selection, String orderBy) {
        open();
        Cursor cursor = database.query("lessons", new String[]{"strlesson_no"}, selection, null, null, null, orderBy);
        ArrayList<String> ids = new ArrayList<>();
        // A fresh query cursor sits before its first row, so moveToNext starts reading at the
        // first row; an empty result gives an empty list.
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        // This closes the helper's connection, so a caller that opened the helper before this call
        // needs open() again.
        close();
        return ids;
    }

    public Cursor getThemeCursor(int year) {
        return query("manual_info", "intyear=?", year);
    }

    public Cursor getEnglishLessons(String selection, String orderBy) {
        return detach(database.query("lessons", null, selection, null, null, null, orderBy));
    }

    public Cursor getYorubaLessons(String selection, String orderBy) {
        // Both languages come from the same rows of the lessons table, so this returns exactly
        // what getEnglishLessons returns.
        return getEnglishLessons(selection, orderBy);
    }

    public Cursor getEnglishLesson(int id, int year) {
        return query("lessons", "_id=? AND intyear=?", id, year);
    }

    public Cursor getYorubaLesson(int id, int year) {
        return getEnglishLesson(id, year);
    }

    /** The year's first lesson id, as stored (year prefix included); 0 when there is none. */
    public int getFirstLessonIndex(int year) {
        // MIN over no rows is NULL, which IFNULL turns into 0; isManualDatabaseReady takes that 0
        // to mean the year isn't stored.
        return (int) DatabaseUtils.longForQuery(database,
                "SELECT IFNULL(MIN(_id), 0) FROM lessons WHERE intyear=?", new String[]{String.valueOf(year)});
    }

    /** The year's last lesson number: the last id without its year prefix. */
    public int getLastLessonIndex(int year) {
        String last = DatabaseUtils.stringForQuery(database,
                "SELECT IFNULL(MAX(_id), 0) FROM lessons WHERE intyear=?", new String[]{String.valueOf(year)});
        // The id is read as text so the prefix can be cut by characters. An id of 20250052 gives
        // "0052", parsed as 52. A value of four characters or fewer, such as the "0" for a year
        // without lessons, is parsed whole.
        return Integer.parseInt(last.length() > 4 ? last.substring(4) : last);
    }

    public Cursor getTrialRecord(String appName) {
        return query("trial", "strapp_name=?", appName);
    }

    /** Starts the trial record on first save; later saves keep first_use_date. */
    public void saveTrial(String appName, String date, int trialCount) {
        ContentValues values = new ContentValues();
        values.put("last_use_date", date);
        values.put("trial_count", trialCount);
        // update returns how many rows it changed, so 0 means no record exists for this app name;
        // the row is then inserted with first_use_date set to the same date. A first save sets
        // both dates to that day, and a later save moves only last_use_date and trial_count.
        if (database.update("trial", values, "strapp_name=?", new String[]{appName}) == 0) {
            values.put("strapp_name", appName);
            values.put("first_use_date", date);
            database.insert("trial", null, values);
        }
    }

    /** A licence from activation, for the current year. */
    public void saveLicence(String appName, String licenceKey, String reference) {
        // The year comes from SecurePreferences rather than from the caller, and the row is stored
        // through insertLicence in the same way as a payment licence.
        insertLicence(SecurePreferences.getInstance().getCurrentYear(), licenceKey, reference);
    }

    /** A licence from payment, for the given year. */
    public void insertLicence(int year, String licenceKey, String reference) {
        ContentValues values = new ContentValues();
        values.put("strapp_name", SecurePreferences.getInstance().getAppName());
        values.put("intyear", year);
        values.put("strlicence_key", licenceKey);
        values.put("strpayment_reference", reference);
        // Each call adds a new row, so one year can hold several licences; hasLicence only asks
        // whether at least one exists.
        database.insert("licence", null, values);
    }

    public boolean hasLicence(int year) {
        // This counts the licence rows of that year; the app name stored with them is not part of
        // the test.
        return DatabaseUtils.queryNumEntries(database, "licence", "intyear=?", new String[]{String.valueOf(year)}) > 0;
    }

    /** Opens a transaction; a call while one is open joins it, and commit ends it. */
    public void beginWrite() {
        if (!writing) {
            // The transaction runs on a freshly fetched writable handle that replaces the field,
            // so every write made between beginWrite and commit goes into it.
            database = getWritableDatabase();
            database.beginTransaction();
            writing = true;
        }
    }

    public void commit() {
        if (writing) {
            // Marking success before endTransaction is what makes endTransaction commit; a commit
            // call without an open beginWrite does nothing.
            database.setTransactionSuccessful();
            database.endTransaction();
            writing = false;
        }
    }

    public void insertDay(int id, int year, int month, int day, String lessonNo,
                          String title, String objective, String bibleText, String bibleReading,
                          String hymns, String memoryVerse, String memoryText, String body,
                          String personalQuestion, String yTitle, String yObjective, String yBibleText,
                          String yBibleReading, String yHymns, String yMemoryVerse, String yMemoryText,
                          String yBody, String yPersonalQuestion) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("intyear", year);
        values.put("intmonth", month);
        values.put("intday", day);
        values.put("strlesson_no", lessonNo);
        values.put("strtitle", title);
        values.put("objective", objective);
        values.put("strbible_text", bibleText);
        values.put("strbible_reading", bibleReading);
        values.put("strhymns", hymns);
        values.put("strmemory_verse", memoryVerse);
        values.put("strmemory_text", memoryText);
        values.put("strbody", body);
        values.put("strpersonal_question", personalQuestion);
        values.put("strytitle", yTitle);
        values.put("yobjective", yObjective);
        values.put("strybible_text", yBibleText);
        values.put("strybible_reading", yBibleReading);
        values.put("stryhymns", yHymns);
        values.put("strymemory_verse", yMemoryVerse);
        values.put("strymemory_text", yMemoryText);
        values.put("strybody", yBody);
        values.put("strypersonal_question", yPersonalQuestion);
        // CONFLICT_REPLACE deletes any row with the same _id first, so loading a manual again
        // overwrites its lessons instead of failing on the key.
        database.insertWithOnConflict("lessons", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertManualInfo(int year, String theme, String bibleText, String yTheme, String yBibleText) {
        ContentValues values = new ContentValues();
        values.put("intyear", year);
        values.put("strtheme", theme);
        values.put("strbible_text", bibleText);
        values.put("strytheme", yTheme);
        values.put("strybible_text", yBibleText);
        // The table is keyed by intyear, so a second call for the same year replaces that year's
        // theme row.
        database.insertWithOnConflict("manual_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor queryMemoryVerse(int day, int month, int year) {
        // This matches only a lesson dated exactly on the given day; any other day gives an empty
        // cursor.
        return query("lessons", "intday=? AND intmonth=? AND intyear=?", day, month, year);
    }

    public Cursor getNote(String lessonId, String userId) {
        return query("study_note", "strlesson_id=? AND struser_id=?", lessonId, userId);
    }

    public void insertNote(String userId, String lessonId, String body, String date) {
        ContentValues values = new ContentValues();
        values.put("struser_id", userId);
        values.put("strlesson_id", lessonId);
        values.put("strbody", body);
        values.put("last_use_date", date);
        // No key joins lesson and user in study_note, so each call adds a row even when a note
        // already exists; getNote then returns all of those rows, positioned on the first.
        database.insert("study_note", null, values);
    }

    public void updateNote(String userId, String lessonId, String body, String date) {
        ContentValues values = new ContentValues();
        values.put("strbody", body);
        values.put("last_use_date", date);
        // This changes every note of that lesson and user; when there is none, nothing is written.
        database.update("study_note", values, "strlesson_id=? AND struser_id=?", new String[]{lessonId, userId});
    }

    private Cursor query(String table, String selection, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Each argument becomes its String.valueOf text, because selection arguments are
            // strings: the int 2025 becomes "2025".
            values[i] = String.valueOf(args[i]);
        }
        return detach(database.query(table, null, selection, values, null, null, null));
    }

    /** A copy of the rows, on its first row, that outlives the database connection. */
    private Cursor detach(Cursor cursor) {
        MatrixCursor copy = new MatrixCursor(cursor.getColumnNames());
        while (cursor.moveToNext()) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                // Integer columns are copied as Long and every other type through getString, so
                // numbers in the copy stay numeric for getInt and getLong.
                row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER ? cursor.getLong(i) : cursor.getString(i);
            }
            copy.addRow(row);
        }
        // The source cursor is closed here, so only the copy holds the rows from now on.
        cursor.close();
        // The copy is left on its first row so callers can read it without moving first; on an
        // empty result it stays before the first row with a count of 0.
        copy.moveToFirst();
        return copy;
    }
}
