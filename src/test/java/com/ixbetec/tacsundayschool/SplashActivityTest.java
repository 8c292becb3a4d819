package com.ixbetec.tacsundayschool;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void freshInstallOpensManualDownload() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity next = TestHost.startNext();
        assertEquals(ManualDownloadActivity.class, next.getClass());
    }
}
