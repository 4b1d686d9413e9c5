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
import com.ixlalor.opbackup.abupdate.FakeUpdateEngineService;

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

@RunWith(RobolectricTestRunner.class)
public class LocalUpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void nonAbDevice() {
        System.clearProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB");
    }

    @Test
    public void tappingAListedPackageStartsALocalAbInstallAndOpensTheMainScreen() throws Exception {
        System.setProperty("device.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB", "true");
        Context context = RuntimeEnvironment.getApplication();
        File volume = tmp.newFolder("sdcard");
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", volume, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        ShadowSystemProperties.override("ro.build.version.ota", "OnePlus8Oxygen_11.C.20_0200_202102010000");
        File zip = OtaTestPackages.zip(new File(volume, "update.zip"), "payload.bin", "p",
                "payload_properties.txt", "FILE_SIZE=1\n", "META-INF/com/android/metadata",
                "ota-streaming-property-files=payload.bin:41:1,payload_properties.txt:0:0\n"
                        + "ota-id=OnePlus8Oxygen_11.C.21_0210_202103010000\n");
        FakeUpdateEngineService engine = FakeUpdateEngineService.install();

        LocalUpdateActivity activity = Robolectric.buildActivity(LocalUpdateActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.local_package_list);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        for (int i = 0; i < 200 && engine.url() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("file://" + zip.getPath(), engine.url());
        ABUpdateManager manager = ABUpdateManager.getInstance(context);
        assertTrue(manager.isLocalUpdate());
        assertEquals("OnePlus8Oxygen_11.C.21_0210_202103010000", manager.getOtaId());
        assertEquals(CheckUpdateActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
