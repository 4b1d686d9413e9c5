/*
 * Tests the screen that lists update zips found on the primary storage volume and installs the one
 * the user taps. Setup places two packages built by PackageTool on a temporary mounted volume. tap
 * waits for the asynchronous scan to list both, then clicks a row by file name. One test turns on
 * the A/B feature through device.profile system properties and follows the install into
 * ABUpdateManager and the BootControl stub. The other, without A/B, follows the copy handed to
 * recovery.
 */
package com.ixlalor.opbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.update.LocalScanner.PackageInfo;
import com.ixlalor.stubs.server.PackageTool;
import com.ixlalor.stubs.vendor.BootControl;
import com.ixlalor.stubs.vendor.ShadowUpdateEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocalUpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Version of update.zip; other.zip differs only in its device prefix, and the tests expect it
     * to be refused as incompatible.
     */
    private static final String VERSION = "OnePlus8Oxygen_11.C.21_0210_202103010000";
    private File zip;
    private LocalUpdateActivity activity;
    private ListView list;

    /** One package for this device and one for another machine, at the top of the storage. */
    @Before
    public void twoPackagesOnTheStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The temporary folder is registered as the primary, mounted storage volume, so the
        // activity's scan finds both zips at its root.
        File volume = tmp.newFolder("sdcard");
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", volume, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        // The device version is set older than VERSION, so update.zip is an upgrade.
        ShadowSystemProperties.override("ro.build.version.ota", "OnePlus8Oxygen_11.C.20_0200_202102010000");
        zip = new File(volume, "update.zip");
        Files.write(zip.toPath(), PackageTool.make(VERSION, null, 1000, true));
        Files.write(new File(volume, "other.zip").toPath(),
                PackageTool.make("OnePlus9Oxygen_11.C.21_0210_202103010000", null, 1000, true));
    }

    @After
    public void nonAbDevice() {
        System.clearProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB");
        System.clearProperty("device.profile." + ShadowUpdateEngine.STEP_KEY);
    }

    /**
     * Up to 200 rounds of 20 ms, about 4 seconds; each round sleeps, then runs what is queued on
     * the main looper, and the test fails on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen, waits for both packages and taps the one with this file name. */
    private void tap(String name) throws Exception {
        // The activity is built once and reused, so a second tap in the same test clicks the same
        // list. The scan fills the adapter asynchronously, hence the wait for both items.
        if (activity == null) {
            activity = Robolectric.buildActivity(LocalUpdateActivity.class).setup().get();
            list = activity.findViewById(R.id.local_package_list);
            await(() -> list.getAdapter().getCount() == 2);
        }
        for (int i = 0; i < 2; i++) {
            // Rows are matched by their path's file name, and the row's view must show that same
            // name before it is clicked.
            if (new File(((PackageInfo) list.getAdapter().getItem(i)).path).getName().equals(name)) {
                TextView shown = list.getAdapter().getView(i, null, list).findViewById(R.id.display_name);
                assertEquals(name, shown.getText().toString());
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Reached only when neither row carries the name.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void tappingTheCompatiblePackageInstallsItAsALocalAbUpdateToTheReboot() throws Exception {
        // Both A/B properties are set before the manager singleton is reset, so the instance
        // created afterwards sees them.
        System.setProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB", "true");
        System.setProperty("device.profile." + ShadowUpdateEngine.STEP_KEY, "1");
        // a manager bound to this test's engine
        Field instance = ABUpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static instance keeps ABUpdateManager.getInstance from returning one created
        // before these properties were set.
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        // Checks that the manifest maps the LocalUpdate action to this screen.
        assertEquals(LocalUpdateActivity.class.getName(), context.getPackageManager().resolveActivity(
                new Intent("oneplus.intent.action.LocalUpdate"), 0).activityInfo.name);

        tap("other.zip");
        // other.zip is refused with a toast and starts nothing.
        assertEquals(activity.getString(R.string.str_local_upgrade_incompatible), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap("update.zip");
        assertEquals(CheckUpdateActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The tap hands the package to the manager as a local update under its own version and
        // opens the main screen. The install then runs on until the manager waits for reboot and
        // the stub slot holds VERSION.
        ABUpdateManager manager = ABUpdateManager.getInstance(context);
        assertTrue(manager.isLocalUpdate());
        assertEquals(VERSION, manager.getOtaId());
        await(manager::isWaitingReboot);
        assertEquals(VERSION, BootControl.updatedSlotVersion());
    }

    @Test
    public void withoutAbThePackageGoesToRecoveryMarkedAsALocalUpgrade() throws Exception {
        // Without the A/B properties the same tap takes the recovery path.
        tap("update.zip");
        await(() -> PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("pref_boot_from_local_upgrade", false));
        // The package is copied byte for byte into .OTA_Backup on external storage under a fixed
        // name.
        File handed = new File(Environment.getExternalStorageDirectory(), ".OTA_Backup/__Oneplus_Update.zip");
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(handed.toPath()));
        await(() -> BootControl.recoveryCommand() != null);
        // The recovery command's first line names the copy by its canonical path.
        assertTrue(BootControl.recoveryCommand().startsWith("--update_package=" + handed.getCanonicalPath() + "\n"));
    }
}
