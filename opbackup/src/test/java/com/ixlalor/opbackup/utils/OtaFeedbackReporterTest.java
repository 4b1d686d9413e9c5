/*
 * Routes http and https through a local UpdateServer and captures System.out, where the server and
 * the analytics sink print what they receive, so the test can check the printed lines. setUp
 * stores the from and to versions that reports carry. The test turns on the user-plan setting
 * partway through to show analytics appear only after that. tearDown restores stdout and prints
 * what was captured.
 */
package com.ixlalor.opbackup.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.ixlalor.stubs.server.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/** Download and upgrade results reach the server stand-in; analytics reach its sink only with the user plan on. */
@RunWith(RobolectricTestRunner.class)
public class OtaFeedbackReporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer(folder.getRoot(), null);
        server.start(0);
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
        }
        stdout = System.out;
        // Auto-flush, so each print is visible to the polling checks at once.
        System.setOut(new PrintStream(printed, true));
        AppPreferences prefs = new AppPreferences(app);
        // The reports read these two versions back as fromVersion and toVersion.
        prefs.putString("pref_upgrade_from_version", "M1_20");
        prefs.putString("pref_upgrade_to_version", "M1_21");
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        // Echoes the captured output so it still shows in the test log.
        stdout.print(printed);
        server.stop();
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    private String printed() {
        return printed.toString();
    }

    /**
     * Up to 500 rounds of a looper idle and a 20 ms sleep, about 10 s; the final assert fails the
     * test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void resultsReachTheServerAndAnalyticsOnlyWithTheUserPlan() throws Exception {
        OtaFeedbackReporter reporter = OtaFeedbackReporter.getInstance(app);
        // A successful download is sent as result "1" with errorType 0.
        reporter.reportDownloadState(OtaFeedbackReporter.STATE_SUCCESS);
        AppTrackerUtil.sendIntEvent(AppTrackerUtil.featureCheckEvent, 1);
        waitFor(() -> printed().contains("[server] Down_Feedback encrypted"));
        String log = printed();
        assertTrue(log, log.contains("\"fromVersion\":\"M1_20\"") && log.contains("\"toVersion\":\"M1_21\"")
                && log.contains("\"result\":\"1\"") && log.contains("\"errorType\":0"));
        // Before the user plan is on, no analytics line is printed, including for the
        // feature-check event.
        assertFalse(log.contains("[analytics]"));

        // Setting oem_join_user_plan_settings to 1 turns analytics on.
        Settings.System.putInt(app.getContentResolver(), "oem_join_user_plan_settings", 1);
        reporter.reportUpgradeState(OtaFeedbackReporter.STATE_FAILED);
        AppTrackerUtil.sendIntEvent(AppTrackerUtil.featureCheckEvent, 1);
        waitFor(() -> printed().contains("[server] Result_Feedback encrypted"));
        waitFor(() -> printed().contains("[analytics] event feature_check {feature_check=1}"));
        log = printed();
        // A failed upgrade is sent as result "0" with updateType "other", and also reaches
        // analytics as upgrade_state with state=0.
        assertTrue(log, log.contains("\"result\":\"0\"") && log.contains("\"updateType\":\"other\""));
        assertTrue(log, log.contains("[analytics] event upgrade_state {") && log.contains("state=0"));
    }
}
