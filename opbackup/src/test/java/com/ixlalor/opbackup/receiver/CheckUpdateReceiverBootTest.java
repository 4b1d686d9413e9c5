/*
 * Drives CheckUpdateReceiver with a boot-completed intent after an upgrade was recorded in
 * preferences, then checks the result notification, the preferences and the leftover package file.
 * The boot helper writes the pending-upgrade preferences, reports the running version through the
 * OTA property and Build.DISPLAY, and waits for the receiver's work. The first test runs the
 * failure path and then the success path on the same package file, and opens UpdateLogActivity
 * from the success notification. Build.DISPLAY and the reporter's static instance outlive a test,
 * so both are reset after each one.
 */
package com.ixlalor.opbackup.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.UpdateLogActivity;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.OtaFeedbackReporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateReceiverBootTest {
    /**
     * OLD and NEW differ in the version part. boot always records NEW as the target, so a boot
     * still running OLD means the install did not take.
     */
    private static final String OLD = "M1_11.C.11_x_201905010000";
    private static final String NEW = "M1_11.C.21_x_201907010000";
    /**
     * Read at construction, so restore can put back the real value after the tests overwrite the
     * static field.
     */
    private final String display = Build.DISPLAY;

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        // the reporter keeps the first context it is given: this test's, whose queue is stopped
        ReflectionHelpers.setStaticField(OtaFeedbackReporter.class, "instance", null);
    }

    /** The first boot after an install: the running version decides success or failure. */
    @Test
    public void bootAfterAnUpgradeReportsFailureOrSuccessKeepsTheNotesAndDeletesThePackages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the result report stays queued: no update server runs in this test
        ((OTApplication) app).getRequestQueue().stop();
        // The package sits in the .Ota folder on external storage; the success path is expected to
        // delete it.
        File ota = new File(Environment.getExternalStorageDirectory(), ".Ota");
        ota.mkdirs();
        File pkg = new File(ota, "M1_21.zip");

        // still the old version: failure, the notification opens the main screen
        String title = boot(app, OLD, pkg);
        // On failure, pref_upgrade_state becomes false, read with a true default so a missing key
        // would fail, and the content intent carries the CheckUpdate action.
        assertEquals(app.getString(R.string.system_update_messages_failed_title), title);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_upgrade_state", true));
        assertEquals("oneplus.intent.action.CheckUpdate", contentIntent(app).getAction());

        // the new version runs: success, the notes stay under it and the notification opens them
        title = boot(app, NEW, pkg);
        assertEquals(app.getString(R.string.system_update_messages_success_title), title);
        // On success the state is true, read with a false default for the same reason.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_upgrade_state", false));
        Intent open = contentIntent(app);
        // The content intent names NEW as versionName and resolves to UpdateLogActivity through
        // the package manager.
        assertEquals(NEW, open.getStringExtra("versionName"));
        assertEquals(UpdateLogActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        assertFalse(pkg.exists());

        // Launched with the notification's intent. After the looper idles, the last row under
        // R.id.parent holds the stored log's bullet line with the marker removed and its leading
        // space kept.
        UpdateLogActivity log = Robolectric.buildActivity(UpdateLogActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup parent = log.findViewById(R.id.parent);
        assertEquals(" Fixed the install bug", ((TextView) parent.getChildAt(parent.getChildCount() - 1)
                .findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aOneLineUpdateLogIsShown() {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", NEW);
        // The log is stored directly under the key NEW, and Build.DISPLAY is set to that key. The
        // activity is started without an intent, and with a one-line log the last child of
        // R.id.parent is itself the TextView.
        new AppPreferences(RuntimeEnvironment.getApplication()).putString(NEW, "Fixed the install bug");
        UpdateLogActivity log = Robolectric.buildActivity(UpdateLogActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup parent = log.findViewById(R.id.parent);
        assertEquals("Fixed the install bug", ((TextView) parent.getChildAt(parent.getChildCount() - 1)).getText().toString());
    }

    /** Installs toward NEW, then boots running the given version; returns the posted title. */
    private static String boot(Application app, String running, File pkg) throws Exception {
        // Created again on every call because the success path deletes it; createNewFile leaves an
        // existing file in place.
        pkg.createNewFile();
        // commit writes synchronously, so the receiver reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_boot_from_upgrade", true)
                .putString("pref_upgrade_to_version", NEW)
                .putString("pref_upgrade_log", "## System\n* Fixed the install bug\n").commit();
        // The OTA version property and Build.DISPLAY both report the running version.
        ShadowSystemProperties.override("ro.build.version.ota", running);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", running);
        // Clearing earlier notifications makes index 0 below this boot's notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        // no update-check scheduling here: only the upgrade report
        Settings.Global.putInt(app.getContentResolver(), "oneplus_permission_agree", 0);

        // onReceive is called directly, not through a broadcast, with the boot action the receiver
        // handles.
        new CheckUpdateReceiver().onReceive(app, new Intent("com.oem.intent.action.BOOT_COMPLETED"));
        // Waits up to 100 times 20 ms for the package to be deleted and goes on either way, so a
        // package left on the failure path does not stop the helper.
        for (int i = 0; i < 100 && pkg.exists(); i++) {
            Thread.sleep(20);
        }
        // Idling the main looper lets queued work post the notification; by then the boot flag
        // must be cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_boot_from_upgrade", true));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static Intent contentIntent(Application app) {
        // Returns the saved intent of the first notification's content PendingIntent.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return shadowOf(n.contentIntent).getSavedIntent();
    }
}
