package com.ixbetec.tacsundayschool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbetec.tacsundayschool.app.AppConfig;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lessonserver.LessonServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** What Android and the network would do for the tests and the launcher. */
public class TestHost {
    public static LessonServer startServer() throws Exception {
        LessonServer server = LessonServer.start(0);
        AppConfig.BASE_URL = server.url();
        return server;
    }

    /** Stores this year's manual as the app does: ManualDownloadActivity against the server. */
    public static void storeManual() throws Exception {
        LessonServer server = startServer();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Robolectric.buildActivity(ManualDownloadActivity.class).setup();
        waitForNext(10000);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        server.stop();
    }

    /** Runs the main thread until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the app to ask for another activity. */
    public static boolean waitForNext(long millis) throws InterruptedException {
        return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, millis);
    }

    /**
     * Starts the activity that the app asked for last, as Android would; null when none. All pending
     * requests are taken: the earlier ones are dropped. A request for ProcessPhoenix restarts the
     * process: the intents it carries start instead (the ProcessPhoenix activity itself would end
     * the JVM).
     */
    public static Activity startNext() {
        List<Intent> requests = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            requests.add(0, next);
        }
        for (Intent request : requests) {
            if (ProcessPhoenix.class.getName().equals(request.getComponent().getClassName())) {
                requests = request.getParcelableArrayListExtra("phoenix_restart_intents");
                break;
            }
        }
        if (requests.isEmpty()) {
            return null;
        }
        Intent intent = requests.get(requests.size() - 1);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Up as the device answers it (Robolectric's answers false): start the parent, finish this one. */
    @Implements(Activity.class)
    public static class UpNavigation extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        public boolean navigateUpTo(Intent upIntent) {
            activity.startActivity(upIntent);
            activity.finish();
            return true;
        }
    }

    /** The texts the screen shows, one a line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
