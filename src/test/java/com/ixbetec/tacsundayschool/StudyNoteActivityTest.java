/*
 * Covers the study note screen for a lesson: opening it from a lesson's details, writing and
 * formatting a note in the rich-text editor, saving it, and viewing it as HTML in a WebView. Notes
 * live in study_note with one row per user and lesson, inserted on the first save and updated
 * after that. Closing the editor without saving keeps the stored note. Helpers open the screen,
 * drive the edit, done and close menu items, and read back both the HTML shown and the rows
 * stored.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.webkit.WebView;

import com.ixbetec.tacsundayschool.data.DatabaseHelper;
import com.ixbetec.tacsundayschool.data.IntentKeys;
import com.ixbetec.tacsundayschool.data.SecurePreferences;

import io.github.mthli.knife.KnifeText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudyNoteActivityTest {
    @Before
    public void session() {
        // as every screen before the notes does
        SecurePreferences.getInstance().init(RuntimeEnvironment.getApplication());
    }

    static Activity notes(String lesson) {
        // The lesson is passed as EXTRA_LESSON text.
        Activity notes = Robolectric.buildActivity(StudyNoteActivity.class,
                new Intent().putExtra(IntentKeys.EXTRA_LESSON, lesson)).setup().get();
        // Idling after setup lets the note load and show before the caller reads the view.
        shadowOf(Looper.getMainLooper()).idle();
        return notes;
    }

    static String view(Activity notes) {
        // The page is loaded with a base URL, so the last such load is the HTML on screen.
        return shadowOf((WebView) notes.findViewById(R.id.studyNoteView)).getLastLoadDataWithBaseURL().data;
    }

    static void menu(Activity notes, int id) {
        shadowOf(notes).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static KnifeText edit(Activity notes) {
        menu(notes, R.id.action_edit);
        // Opening the editor through the menu shows the KnifeText, which is returned for typing.
        return notes.findViewById(R.id.knife);
    }

    /**
     * Replaces the editor's whole text and then saves it.
     */
    static void save(Activity notes, String text) {
        edit(notes).setText(text);
        menu(notes, R.id.action_done);
    }

    /** The stored notes of a user for a lesson, bodies joined. */
    static String stored(String lesson, String user) {
        DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
        database.open();
        Cursor note = database.getNote(lesson, user);
        StringBuilder bodies = new StringBuilder();
        // Each row's body is wrapped in brackets, so one note reads as "[body]" and the number of
        // bodies returned can be seen.
        for (boolean row = note.moveToFirst(); row; row = note.moveToNext()) {
            bodies.append('[').append(note.getString(note.getColumnIndex("strbody"))).append(']');
        }
        database.close();
        return bodies.toString();
    }

    static long rows() {
        // Counts every row in study_note across all users and lessons.
        return DatabaseUtils.queryNumEntries(new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "study_note");
    }

    @Test
    public void writeSaveReopenAndEditAgain() throws Exception {
        TestHost.storeManual();
        // Opened from the details of lesson 2 in English, which sets the note's title and lesson.
        DetailsActivity details = DetailsActivityTest.open(2, "ENGLISH");
        details.findViewById(R.id.nav_study_note).performClick();
        Activity notes = TestHost.startNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lesson 2 Study Note", notes.getTitle().toString());
        assertTrue(view(notes).contains("No Study Note for this lesson"));

        KnifeText editor = edit(notes);
        editor.setText("Pray every day");
        // Selects the first four characters, "Pray", so that only that word is made bold.
        editor.setSelection(0, 4);
        notes.findViewById(R.id.bold).performClick();
        menu(notes, R.id.action_done);
        // The save date uses the full weekday, the day, the short month and the year in UK style,
        // and is expected just before a closing paragraph tag.
        String today = new SimpleDateFormat("EEEE, d MMM yyyy", Locale.UK).format(new Date());
        assertTrue(view(notes), view(notes).contains(today + "</p>"));
        assertTrue(view(notes), view(notes).contains("<b>Pray</b> every day"));
        // Close outside the editor finishes the screen.
        menu(notes, R.id.action_close);
        assertTrue(notes.isFinishing());

        details.findViewById(R.id.nav_study_note).performClick();
        notes = TestHost.startNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(notes), view(notes).contains("<b>Pray</b> every day"));
        editor = edit(notes);
        // Reopening the editor shows the saved note as plain text, while the view keeps the bold
        // markup.
        assertEquals("Pray every day", editor.getText().toString());
        editor.getText().append(" and night");
        menu(notes, R.id.action_done);
        assertTrue(view(notes), view(notes).contains("<b>Pray</b> every day and night"));
    }

    @Test
    public void oneNotePerUserAndLessonInsertedFirstThenUpdated() {
        Activity notes = notes("3");
        save(notes, "First");
        save(notes, "Second");
        // Two saves for the same user and lesson leave one row, updated to the second text.
        assertEquals(1, rows());
        assertTrue(view(notes).contains("Second"));

        // A different user_id gets a separate note, while the first note stays stored under
        // "local".
        SecurePreferences.getInstance().putString("user_id", "other");
        notes = notes("3");
        assertTrue(view(notes).contains("No Study Note for this lesson"));
        save(notes, "Theirs");
        assertEquals(2, rows());
        // Each pattern accepts exactly one bracketed body containing the word, so a duplicate row
        // for that user would fail.
        assertTrue(stored("3", "local"), stored("3", "local").matches("\\[[^\\]]*Second[^\\]]*\\]"));
        assertTrue(stored("3", "other"), stored("3", "other").matches("\\[[^\\]]*Theirs[^\\]]*\\]"));
        // Lesson 4 has no note for either user.
        assertTrue(view(notes("4")).contains("No Study Note for this lesson"));
    }

    @Test
    public void closeInTheEditorKeepsTheSavedNote() {
        Activity notes = notes("5");
        // Close inside the editor discards the unsaved text and adds no row.
        edit(notes).setText("Never saved");
        menu(notes, R.id.action_close);
        assertTrue(view(notes).contains("No Study Note for this lesson"));
        assertEquals(0, rows());

        save(notes, "Kept");
        edit(notes).setText("Thrown away");
        menu(notes, R.id.action_close);
        // Close from the editor only leaves the editor: the screen stays open and still shows the
        // saved note.
        assertFalse(notes.isFinishing());
        assertTrue(view(notes).contains("Kept"));
        assertFalse(view(notes).contains("Thrown away"));
        assertTrue(stored("5", "local").contains("Kept"));
        assertEquals(1, rows());
    }

    @Test
    public void eachFormatButtonTogglesItsFormatAndShowsItsHint() {
        Activity notes = notes("6");
        KnifeText editor = edit(notes);
        editor.setText("Hello world");
        // Buttons and hints are listed in the same order, and the checks below expect button i to
        // toggle format i + 1.
        int[] buttons = {R.id.bold, R.id.italic, R.id.underline, R.id.strikethrough, R.id.bullet, R.id.quote};
        int[] hints = {R.string.toast_bold, R.string.toast_italic, R.string.toast_underline,
                R.string.toast_strikethrough, R.string.toast_bullet, R.string.toast_quote};
        for (int i = 0; i < buttons.length; i++) {
            editor.setSelection(0, 5);
            notes.findViewById(buttons[i]).performClick();
            for (int format = 1; format <= 6; format++) {
                // Only the format of the button just pressed may be on over the selection.
                assertEquals("button " + i + " format " + format, format == i + 1, editor.contains(format));
            }
            // A second click turns the same format off again.
            notes.findViewById(buttons[i]).performClick();
            assertFalse("button " + i + " off", editor.contains(i + 1));

            // A long click shows the button's hint as a toast and leaves the format unchanged.
            assertTrue(notes.findViewById(buttons[i]).performLongClick());
            assertEquals(notes.getString(hints[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(editor.contains(i + 1));
        }

        editor.setSelection(0, 5);
        for (int button : buttons) {
            notes.findViewById(button).performClick();
        }
        // With all six formats applied, clear removes every one of them from the selection.
        notes.findViewById(R.id.clear).performClick();
        for (int format = 1; format <= 6; format++) {
            assertFalse("cleared " + format, editor.contains(format));
        }
        assertTrue(notes.findViewById(R.id.clear).performLongClick());
        assertEquals(notes.getString(R.string.toast_format_clear), ShadowToast.getTextOfLatestToast());
    }
}
