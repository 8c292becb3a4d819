/*
 * Tests the lesson details screen under Robolectric with the manual stored by TestHost. It covers
 * opening from a Home row, stepping with the next and previous menu items, up navigation,
 * switching between the English and Yoruba versions, and opening the study note. Helpers read the
 * lesson number and title, the HTML last loaded into the body WebView, and the version radio
 * buttons. Those buttons sit inside the toolbar menu's action view, not the layout.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    /**
     * Sharing HomeActivityTest's year keeps indexes and expected dates in step with the Home list.
     */
    static final int YEAR = HomeActivityTest.YEAR;

    static DetailsActivity open(int lesson, String version) {
        // The index is the year with the lesson number appended: 2026 and 4 give 20264.
        Intent intent = new Intent().putExtra("index", Integer.parseInt(YEAR + "" + lesson)).putExtra("version", version);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /** "Lesson N" (or its Yoruba form) and the title. */
    static String shown(Activity details) {
        return ((TextView) details.findViewById(R.id.txtLessonNo)).getText() + " / "
                + ((TextView) details.findViewById(R.id.txtTitle)).getText();
    }

    static String body(Activity details) {
        // The body is loaded as data into a WebView, so its HTML comes from the shadow's last
        // loadDataWithBaseURL call.
        return shadowOf((WebView) details.findViewById(R.id.txtBody)).getLastLoadDataWithBaseURL().data;
    }

    static void menu(Activity details, int id) {
        // The test fails if no menu item handled the click.
        assertTrue(shadowOf(details).clickMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RadioButton radio(Activity details, int id) {
        // The radio group is the action view of the version item, so it exists only once the
        // toolbar menu is built.
        View group = ((Toolbar) details.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_version_radio).getActionView();
        return group.findViewById(id);
    }

    @Test
    public void rowOpensLessonThatStepsSwitchesLanguageAndOpensItsStudyNote() throws Exception {
        TestHost.storeManual();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 of the Yoruba list is lesson 2, so the details screen opens in Yoruba.
        HomeActivityTest.list(home.yoFragment).findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity details = TestHost.startNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DetailsActivity.class, details.getClass());
        assertEquals("Ẹ̀kọ́ 2 / Àdúrà Tí Ó Wu Ọlọ́run", shown(details));
        // Lesson 2 falls on the second Sunday, the first Sunday on or after 1 January plus a week.
        // In 2026, 4 Jan becomes Sunday, 11 Jan 2026.
        java.time.LocalDate second = java.time.LocalDate.of(YEAR, 1, 1)
                .with(java.time.temporal.TemporalAdjusters.nextOrSame(java.time.DayOfWeek.SUNDAY)).plusWeeks(1);
        assertEquals(second.format(java.time.format.DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", java.util.Locale.UK)),
                ((TextView) details.findViewById(R.id.txtDate)).getText().toString());
        assertTrue(body(details).contains("Jésù kọ́ àwọn ọmọ ẹ̀yìn rẹ̀"));

        menu(details, R.id.action_next);
        assertEquals("Ẹ̀kọ́ 3 / Ẹ Fẹ́ràn Ara Yín", shown(details));
        menu(details, R.id.action_previous);
        // Two steps back from lesson 3 land on lesson 1.
        menu(details, R.id.action_previous);
        assertEquals("Ẹ̀kọ́ 1 / Ọ̀rọ̀ Ọlọ́run Jẹ́ Fìtílà", shown(details));

        // Switching to English keeps lesson 1 and reloads both the title and the body.
        radio(details, R.id.radio_button_english).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lesson 1 / The Word of God Is a Lamp", shown(details));
        assertTrue(body(details).contains("A lamp shows the next step on a dark road."));

        details.findViewById(R.id.nav_study_note).performClick();
        Activity note = TestHost.startNext();
        assertEquals(StudyNoteActivity.class, note.getClass());
        assertEquals("Lesson 1 Study Note", note.getTitle().toString());
    }

    @Test
    public void nextAndPreviousWalkTheYearAndStopAtItsEnds() throws Exception {
        TestHost.storeManual();
        DetailsActivity details = open(1, "ENGLISH");
        menu(details, R.id.action_previous);
        // At lesson 1, previous only toasts and leaves the lesson unchanged.
        assertEquals("You are already on First Lesson", ShadowToast.getTextOfLatestToast());
        assertEquals("Lesson 1 / The Word of God Is a Lamp", shown(details));
        for (int lesson = 2; lesson <= 6; lesson++) {
            menu(details, R.id.action_next);
            assertTrue(shown(details), shown(details).startsWith("Lesson " + lesson + " / "));
        }
        // The stored manual has six lessons, so six is the last.
        assertEquals("Lesson 6 / Serving God in Youth", shown(details));
        // Resetting means the next assertion sees only the toast from this click.
        ShadowToast.reset();
        menu(details, R.id.action_next);
        assertEquals("You are already on Last Lesson", ShadowToast.getTextOfLatestToast());
        assertEquals("Lesson 6 / Serving God in Youth", shown(details));
        for (int lesson = 5; lesson >= 1; lesson--) {
            menu(details, R.id.action_previous);
            assertTrue(shown(details), shown(details).startsWith("Lesson " + lesson + " / "));
        }
        ShadowToast.reset();
        menu(details, R.id.action_previous);
        assertEquals("You are already on First Lesson", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = TestHost.UpNavigation.class)
    public void upAsksForHome() throws Exception {
        TestHost.storeManual();
        DetailsActivity details = open(1, "ENGLISH");
        menu(details, android.R.id.home);
        assertEquals(HomeActivity.class, TestHost.startNext().getClass());
        assertTrue(details.isFinishing());
    }

    @Test
    public void languageSwitchKeepsTheLessonAndHoldsWhileStepping() throws Exception {
        TestHost.storeManual();
        DetailsActivity details = open(4, "YORUBA");
        // Opened with version YORUBA, the Yoruba radio starts checked.
        assertTrue(radio(details, R.id.radio_button_yoruba).isChecked());
        assertTrue(!radio(details, R.id.radio_button_english).isChecked());
        assertEquals("Ẹ̀kọ́ 4 / Olóòótọ́ Nínú Ohun Kékeré", shown(details));

        radio(details, R.id.radio_button_english).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lesson 4 / Faithful in Little Things", shown(details));
        menu(details, R.id.action_next);
        // Next keeps the English version chosen a step earlier.
        assertEquals("Lesson 5 / Forgiving Others", shown(details));
        // preparing the menu again keeps the chosen language
        details.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(radio(details, R.id.radio_button_english).isChecked());
        assertEquals("Lesson 5 / Forgiving Others", shown(details));

        radio(details, R.id.radio_button_yoruba).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ẹ̀kọ́ 5 / Dídáríjì Àwọn Ẹlòmíràn", shown(details));
        // Switching back to Yoruba reloads the body in Yoruba too, and stepping back below keeps
        // it.
        assertTrue(body(details).contains("Pétérù béèrè"));
        menu(details, R.id.action_previous);
        assertEquals("Ẹ̀kọ́ 4 / Olóòótọ́ Nínú Ohun Kékeré", shown(details));
    }
}
