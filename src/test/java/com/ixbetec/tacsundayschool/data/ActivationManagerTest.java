package com.ixbetec.tacsundayschool.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ActivationManager manager = new ActivationManager(app);
    private final SecurePreferences prefs = SecurePreferences.getInstance();
    private final int year = prefs.getCurrentYear();

    private void assertOnlyThisYear() {
        assertTrue(manager.isActivated());
        assertTrue(manager.isYearActivated(year));
        assertFalse(manager.isYearActivated(year - 1));
        assertFalse(manager.isYearActivated(year + 1));
    }

    @Test
    public void licenceFromActivationCountsForTheCurrentYearOnly() {
        assertFalse(manager.isActivated());
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        db.saveLicence(prefs.getAppName(), "ABC123", "");
        db.close();
        assertOnlyThisYear();
    }

    @Test
    public void licenceFromPaymentCountsForTheCurrentYearOnly() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        db.insertLicence(prefs.getYear(), "20151", "T_abc");
        db.close();
        assertOnlyThisYear();
    }
}
