package com.ixbetec.tacsundayschool;

import android.app.Activity;

import lessonserver.LessonServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would: the manual server stand-in on 127.0.0.1, then SplashActivity,
 * then each screen that a screen starts, printing each screen's class and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        LessonServer server = TestHost.startServer();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (screen != null) {
            TestHost.waitForNext(5000);
            System.out.println("== " + screen.getClass().getSimpleName());
            System.out.print(TestHost.texts(screen));
            screen = TestHost.startNext();
        }
        server.stop();
    }
}
