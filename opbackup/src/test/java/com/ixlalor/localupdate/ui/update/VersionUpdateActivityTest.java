/*
 * Runs VersionUpdateActivity through Robolectric with a package on a registered SD card volume and
 * watches its state text, progress bar and action button while the A/B install runs. It then
 * presses the button and waits for the reboot reason. A second test turns on a system feature and
 * follows the detour through ShowPermissionActivity and back, checking that the grant is stored in
 * OtaPreferences.
 */
package com.ixlalor.localupdate.ui.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.lib.app.AlertDialog;
import com.ixlalor.localupdate.LocalPackages;
import com.ixlalor.localupdate.LocalUpdateTestRunner;
import com.ixlalor.localupdate.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.utils.OtaPreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The localupdate app's screens as a person sees them on an A/B device.
 */
@RunWith(LocalUpdateTestRunner.class)
public class VersionUpdateActivityTest {
    /**
     * Key-value pairs set under device.profile.; the 50 ms step is longer than in the presenter
     * test, so more polls of the screen fall within the installing state.
     */
    private static final String[] PROFILE = {
            "OP_FEATURE_SYSTEM_UPDATE_BY_AB", "true",
            "ro.build.version.ota", "M1_11.C.11_x_201905010000",
            "UPDATE_ENGINE_STEP_MS", "50"};

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @BeforeClass
    public static void setProfile() {
        for (int i = 0; i < PROFILE.length; i += 2) {
            System.setProperty("device.profile." + PROFILE[i], PROFILE[i + 1]);
        }
    }

    @AfterClass
    public static void clearProfile() {
        for (int i = 0; i < PROFILE.length; i += 2) {
            System.clearProperty("device.profile." + PROFILE[i]);
        }
    }

    @After
    public void tearDown() {
        // Each test must get a new ABUpdateManager bound to its own application, not the one left
        // by an earlier test.
        ReflectionHelpers.setStaticField(ABUpdateManager.class, "instance", null);
    }

    @Test
    public void showsTheLocalInstallUntilTheRestartButtonReboots() throws Exception {
        File sdcard = storage.newFolder("sdcard");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sdcard", sdcard, "SD card", Process.myUserHandle(), "mounted").build());
        LocalPackages.write(sdcard, "M1_11.C.21_x_201907010000", false);

        // setup() takes the activity through create, start, resume and visible, so its scan of the
        // card begins before the loop.
        ActivityController<VersionUpdateActivity> controller =
                Robolectric.buildActivity(VersionUpdateActivity.class).setup();
        VersionUpdateActivity activity = controller.get();
        TextView state = activity.findViewById(R.id.tv_current_state);
        ProgressBar bar = activity.findViewById(R.id.download_progressBar);
        Button action = activity.findViewById(R.id.btn_ab_update_action);
        List<Integer> installing = new ArrayList<>();
        // The loop stops once the action button is visible or after 1000 rounds. Bar values are
        // recorded only while the state text equals the installing string, so readings from other
        // phases are left out.
        for (int i = 0; i < 1000 && action.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.getString(R.string.str_abupdate_installing).contentEquals(state.getText())) {
                installing.add(bar.getProgress());
            }
            Thread.sleep(5);
        }

        // The last recorded value must exceed the first; for example, [3, 20, 57] passes while
        // [40, 40] fails. If no poll saw the installing text, get(0) throws instead.
        assertTrue(installing.toString(), installing.get(installing.size() - 1) > installing.get(0));
        assertEquals(activity.getString(R.string.str_abupdate_install_completed), state.getText().toString());
        assertEquals(activity.getString(R.string.str_abupdate_reboot), action.getText().toString());
        action.performClick();
        PowerManager powerManager = activity.getSystemService(PowerManager.class);
        // The reboot reason may be recorded after the click returns, so the test polls up to 100
        // times 5 ms.
        for (int i = 0; i < 100 && shadowOf(powerManager).getRebootReasons().isEmpty(); i++) {
            Thread.sleep(5);
        }
        assertEquals("System update success", shadowOf(powerManager).getRebootReasons().get(0));
        // Taking the activity through pause, stop and destroy ends it before tearDown clears the
        // manager singleton.
        controller.pause().stop().destroy();
    }

    @Test
    public void withTheCtaFeatureThePermissionScreenComesFirst() {
        // The shadow package manager now reports this feature for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("oem.ctaSwitch.support", true);

        ActivityController<VersionUpdateActivity> controller =
                Robolectric.buildActivity(VersionUpdateActivity.class).create();
        VersionUpdateActivity activity = controller.get();

        // With only create() run, the activity must already be finishing and must have asked for
        // ShowPermissionActivity.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowPermissionActivity.class.getName(), next.getComponent().getClassName());

        // The permission screen is started with the exact intent that VersionUpdateActivity sent,
        // so any extras it carries reach it.
        ShowPermissionActivity permission = Robolectric.buildActivity(ShowPermissionActivity.class, next).setup().get();
        // The latest dialog is the one ShowPermissionActivity showed; it is cast to the library
        // AlertDialog to reach its positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the click, so the return intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent back = shadowOf(permission).getNextStartedActivity();
        assertEquals(VersionUpdateActivity.class.getName(), back.getComponent().getClassName());
        // Accepting both sends allowPermission as true back to VersionUpdateActivity and stores
        // cta_permission_granted in the app's preferences.
        assertTrue(back.getBooleanExtra("allowPermission", false));
        assertTrue(OtaPreferences.getOtaBoolean(permission, "cta_permission_granted", false));
        controller.destroy();
    }
}
