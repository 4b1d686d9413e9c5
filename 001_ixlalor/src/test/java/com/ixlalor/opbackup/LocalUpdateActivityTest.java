package com.ixlalor.opbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.ListView;

import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.stubs.server.PackageTool;
import com.ixlalor.stubs.vendor.BootControl;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalUpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void nonAbDevice() {
        System.clearProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB");
        System.clearProperty("device.profile.UPDATE_ENGINE_STEP_MS");
    }

    @Test
    public void tappingAListedPackageStartsALocalAbInstallAndOpensTheMainScreen() throws Exception {
        System.setProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB", "true");
        System.setProperty("device.profile.UPDATE_ENGINE_STEP_MS", "0");
        Context context = RuntimeEnvironment.getApplication();
        File volume = tmp.newFolder("sdcard");
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", volume, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        ShadowSystemProperties.override("ro.build.version.ota", "OnePlus8Oxygen_11.C.20_0200_202102010000");
        String version = "OnePlus8Oxygen_11.C.21_0210_202103010000";
        Files.write(new File(volume, "update.zip").toPath(), PackageTool.make(version, null, 5000, true));

        LocalUpdateActivity activity = Robolectric.buildActivity(LocalUpdateActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.local_package_list);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        // the engine applied that package to the other slot
        for (int i = 0; i < 500 && BootControl.updatedSlotVersion() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(version, BootControl.updatedSlotVersion());
        ABUpdateManager manager = ABUpdateManager.getInstance(context);
        assertTrue(manager.isLocalUpdate());
        assertEquals(version, manager.getOtaId());
        assertEquals(CheckUpdateActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
