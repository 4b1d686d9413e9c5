/*
 * Drives a local A/B install through ABUpdateManager while ABUpdateNotificationService runs,
 * idling the main looper until the manager reports success. The test then checks three things: a
 * progress notification appeared on the way, one notification is left with the reboot action, and
 * firing that action through ABUpdateNotificationReceiver records a reboot with the success
 * reason.
 */
package com.ixlalor.localupdate.abupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.ixlalor.localupdate.LocalPackages;
import com.ixlalor.localupdate.LocalUpdateTestRunner;
import com.ixlalor.opbackup.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The install notification follows a local A/B install, and its restart action reboots.
 */
@RunWith(LocalUpdateTestRunner.class)
public class ABUpdateNotificationServiceTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @BeforeClass
    public static void setProfile() {
        // These device.profile properties turn on A/B updates and set the update engine step to 10
        // ms, so the install ends well within the polling loop.
        System.setProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB", "true");
        System.setProperty("device.profile.UPDATE_ENGINE_STEP_MS", "10");
    }

    @AfterClass
    public static void clearProfile() {
        System.clearProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB");
        System.clearProperty("device.profile.UPDATE_ENGINE_STEP_MS");
    }

    @After
    public void tearDown() {
        // ABUpdateManager keeps one instance in a static field; clearing it lets the next test
        // build a manager on its own application.
        ReflectionHelpers.setStaticField(ABUpdateManager.class, "instance", null);
    }

    @Test
    public void theNotificationShowsProgressThenARestartActionThatReboots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ABUpdateNotificationService.class).create();
        ABUpdateManager manager = ABUpdateManager.getInstance(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        manager.installUpdate(LocalPackages.write(storage.getRoot(), "M1_11.C.21_x_201907010000", false));
        boolean sawProgress = false;
        // Up to 1000 rounds of an idle plus a 2 ms sleep; the OR-assignment keeps sawProgress true
        // once any notification with a progress maximum of 100 has been seen, even if later ones
        // drop it.
        for (int i = 0; i < 1000 && !manager.isUpdateSuccess(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                sawProgress |= n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100;
            }
            Thread.sleep(2);
        }
        // One more idle runs messages posted after the loop's last check, so the final
        // notification is in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(sawProgress);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.str_abupdate_reboot), done.actions[0].title.toString());
        // getSavedIntent gives back the intent wrapped in the action's PendingIntent, which is
        // handed straight to the receiver instead of being broadcast.
        Intent restart = shadowOf(done.actions[0].actionIntent).getSavedIntent();
        new ABUpdateNotificationReceiver().onReceive(app, restart);
        PowerManager power = app.getSystemService(PowerManager.class);
        // The reboot reason may be recorded after onReceive returns, so the test polls up to 100
        // times 5 ms before reading it.
        for (int i = 0; i < 100 && shadowOf(power).getRebootReasons().isEmpty(); i++) {
            Thread.sleep(5);
        }
        assertEquals("System update success", shadowOf(power).getRebootReasons().get(0));
    }
}
