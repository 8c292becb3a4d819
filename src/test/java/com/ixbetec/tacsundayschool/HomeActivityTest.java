/*
 * Tests Home under Robolectric with the stored manual. It covers the English and Yoruba tabs, each
 * page's theme and lesson rows, tabs and pager moving together, the tab kept for a new Home, and
 * the About page. It also covers the update-database and message pages. Helpers take a page's
 * theme and list from its fragment view and read a row as three lines. firstSunday computes lesson
 * 1's expected date for the current year.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The current year feeds the theme heading, lesson indexes and dates, so expectations follow
     * the year the tests run in.
     */
    static final int YEAR = LocalDate.now().getYear();

    /** "Sunday, 4 Jan 2026" for the first Sunday of this year. */
    static String firstSunday() {
        LocalDate day = LocalDate.of(YEAR, 1, 1).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        // Taking the start of that day in the system zone makes the Date format as the same
        // calendar day.
        Date date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Formatting uses English day and month names whatever the device locale, as the rows show
        // them.
        return new SimpleDateFormat("EEEE, d MMM yyyy", Locale.ENGLISH).format(date);
    }

    /** Lesson number, title and date of a list row, one a line. */
    static String row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, so callers ask
        // only for rows on screen.
        android.view.View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.LessonNoView)).getText() + "\n"
                + ((TextView) item.findViewById(R.id.LessonTitleView)).getText() + "\n"
                + ((TextView) item.findViewById(R.id.LessonDateView)).getText();
    }

    static String theme(androidx.fragment.app.Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.themeView)).getText().toString();
    }

    static RecyclerView list(androidx.fragment.app.Fragment page) {
        return page.getView().findViewById(R.id.lesson_view);
    }

    @Test
    public void homeListsBothVersionsKeepsTheTabAndOpensAbout() throws Exception {
        TestHost.storeManual();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Idling lets both fragments build their views and lists before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = home.findViewById(R.id.tabs);
        ViewPager pager = home.findViewById(R.id.viewpager);
        assertEquals("English Version", tabs.getTabAt(0).getText());
        assertEquals("Yoruba Version", tabs.getTabAt(1).getText());

        // The theme line is the year, then THEME, then that version's theme.
        assertEquals(YEAR + " THEME: Walking in the Light", theme(home.enFragment));
        assertEquals(6, list(home.enFragment).getAdapter().getItemCount());
        // The lesson 1 row shows its number, its title and the first Sunday of the year.
        assertEquals("1\nThe Word of God Is a Lamp\n" + firstSunday(), row(list(home.enFragment), 0));
        assertEquals(YEAR + " THEME: Rírìn Nínú Ìmọ́lẹ̀", theme(home.yoFragment));
        assertEquals(6, list(home.yoFragment).getAdapter().getItemCount());
        assertEquals("1\nỌ̀rọ̀ Ọlọ́run Jẹ́ Fìtílà\n" + firstSunday(), row(list(home.yoFragment), 0));

        // tabs and pager in step, both ways
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting a tab moves the pager to it.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the pager selects the matching tab.
        assertEquals(0, tabs.getSelectedTabPosition());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.getSelectedTabPosition());

        // leaving on the Yoruba tab: a new Home opens on it again
        controller.pause().stop().destroy();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The last pager position was 1, which the new Home must restore in both pager and tabs.
        assertEquals(1, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(1, ((TabLayout) again.findViewById(R.id.tabs)).getSelectedTabPosition());

        assertTrue(shadowOf(again).clickMenuItem(R.id.action_about));
        Activity about = TestHost.startNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackHomeActivity.class, about.getClass());
        // About opens as a BackHomeActivity page titled About.
        assertEquals("About", about.getTitle().toString());
        assertTrue(TestHost.texts(about), TestHost.texts(about).contains("The Sunday School manual of The Apostolic Church"));
    }

    @Test
    public void updateDatabaseAndMessagePagesShow() {
        ActivityController<BackHomeActivity> controller = Robolectric.buildActivity(BackHomeActivity.class,
                new Intent().putExtra("fragment", "updatedb")).setup();
        BackHomeActivity page = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Update Database", page.getTitle().toString());
        assertTrue(TestHost.texts(page).contains(page.getString(R.string.msg_update_database)));
        // The home item is handled here by finishing the page.
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());

        // MessageActivity is built with no manual stored and no extras, and still shows its
        // message.
        Activity message = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertTrue(TestHost.texts(message).contains(message.getString(R.string.msg_message)));
    }
}
