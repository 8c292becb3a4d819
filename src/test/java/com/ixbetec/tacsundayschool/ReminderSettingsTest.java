/*
 * Sets the reminder as a user would in the settings screen, clicking preference rows and answering
 * the dialogs they open. It then reads the choices back through SecurePreferences, the store the
 * alarm code reads. Every click is followed by idling the main looper, so dialogs appear and
 * results are saved before the next step.
 */
package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.ixbetec.tacsundayschool.data.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderSettingsTest {
    @Test
    public void reminderChosenInSettingsIsReadBackByTheAlarm() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tap(settings, "pref_reminder");
        pick(list(ShadowDialog.getLatestDialog()), 0); // "On"

        tap(settings, "pref_alarm_time");
        TimePicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class);
        picker.setHour(6);
        picker.setMinute(45);
        ok(ShadowDialog.getLatestDialog());

        tap(settings, "pref_alarm_days");
        ListView days = list(ShadowDialog.getLatestDialog());
        pick(days, 0); // unticks the default Sunday
        pick(days, 1);
        pick(days, 3);
        ok(ShadowDialog.getLatestDialog());

        tap(settings, "pref_vibrate");

        SecurePreferences prefs = SecurePreferences.getInstance();
        // Initialised with the settings activity before reading, so the values come from the store
        // the screen wrote to.
        prefs.init(settings);
        assertTrue(prefs.isAlarmEnabled());
        assertEquals("On", settings.findPreference("pref_reminder").getSummary());
        assertEquals(6, prefs.getAlarmHour());
        assertEquals(45, prefs.getAlarmMinute());
        // Positions 1 and 3 give Monday and Wednesday, and these are the only days stored.
        assertArrayEquals(new String[]{"Monday", "Wednesday"}, prefs.getAlarmDays());
        // One tap on the vibrate row leaves vibration off.
        assertFalse(prefs.isVibrationEnabled());
    }

    /** Clicks the preference's row in the settings list. */
    private static void tap(SettingsActivity settings, String key) {
        // Rows are matched by identity with the Preference object, so headers and other
        // preferences in the list are passed over.
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Idling lets the preference's dialog show before the caller fetches it through
                // ShadowDialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test if the key has no row in the list.
        throw new AssertionError("no row for " + key);
    }

    private static ListView list(Dialog dialog) {
        return ((AlertDialog) dialog).getListView();
    }

    private static void pick(ListView list, int position) {
        // The row position doubles as its item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first view of the given type, or null
     * if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
