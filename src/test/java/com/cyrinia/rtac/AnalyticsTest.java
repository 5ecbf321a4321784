/*
 * Checks that activity start and stop events are logged under the EasyTracker tag only while the
 * "enable_analytics" preference allows it. It also checks that the uncaught-exception reporter an
 * activity installs logs a description of each crash and then passes the throwable on to the
 * handler that was the default before it. Both tests read that tag through trackerLogs. The second
 * test swaps the process-wide default handler, so tearDown puts back the one captured when the
 * test instance was built.
 */
package com.cyrinia.rtac;

import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrinia.rtac.app.AboutPreferenceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Analytics (stand-in) follows the setting, and its exception reporter uses the app's parser. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Captured at construction, before any test installs its own handler, so tearDown can restore
     * it; otherwise the recording lambda would stay installed for later tests in the same JVM.
     */
    private final Thread.UncaughtExceptionHandler mOriginal = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mOriginal);
    }

    /**
     * Keeps only the message text of each entry, in logging order, so assertions compare plain
     * strings.
     */
    private static List<String> trackerLogs() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void screensAreTrackedOnlyWhileTheSettingAllowsIt() {
        // setup runs create, start and resume, which gives the first event; pause and stop give
        // the second. Exactly two messages are expected, start before stop, each with the full
        // class name.
        Robolectric.buildActivity(AboutPreferenceActivity.class).setup().pause().stop();
        assertEquals("[activityStart " + AboutPreferenceActivity.class.getName() + ", activityStop "
                + AboutPreferenceActivity.class.getName() + "]", trackerLogs().toString());

        ShadowLog.clear();
        // commit writes synchronously, so the disabled setting is already in place when the next
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_analytics", false).commit();
        Robolectric.buildActivity(DonateActivity.class).setup().pause().stop();
        assertTrue(trackerLogs().isEmpty());
    }

    @Test
    public void anUncaughtExceptionIsDescribedWithItsDirectCauseAndHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // Installed before the activity is set up, so the reporter that the activity installs
        // finds this recorder as the handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        Robolectric.buildActivity(DonateActivity.class).setup();

        // The cause chain is one level deep, so the description should carry exactly one "Caused
        // by" line, for the IOException.
        final IllegalStateException crash = new IllegalStateException("boom", new IOException("disk full"));
        Thread thread = new Thread(() -> {
            throw crash;
        }, "crash-thread");
        thread.start();
        // join waits until the handler has run on the crashing thread, so its log entry exists
        // before the logs are read.
        thread.join();
        Thread plain = new Thread(() -> {
            throw new IllegalArgumentException("plain");
        }, "plain-thread");
        plain.start();
        plain.join();

        List<String> logs = trackerLogs();
        // The two crashes are the last two entries, in the order the threads ran: the first crash
        // is second to last.
        String description = logs.get(logs.size() - 2);
        assertTrue(description, description.startsWith("API : " + Build.VERSION.SDK_INT + " - Thread : crash-thread\n"
                + "java.lang.IllegalStateException: boom\n"));
        assertTrue(description, description.contains("\nCaused by : java.io.IOException: disk full\n"));
        // The logged stack trace includes the lambda's frames, so the test class name appears in
        // it.
        assertTrue(description, description.contains("AnalyticsTest"));
        String plainDescription = logs.get(logs.size() - 1);
        assertTrue(plainDescription.startsWith("API : " + Build.VERSION.SDK_INT + " - Thread : plain-thread\n"));
        assertFalse(plainDescription.contains("Caused by"));
        // Both throwables reach the previous handler, and the first is the very instance that was
        // thrown.
        assertEquals(2, handedOn.size());
        assertSame(crash, handedOn.get(0));
    }
}
