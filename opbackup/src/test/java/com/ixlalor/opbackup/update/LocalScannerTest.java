/*
 * Checks which OTA zip files LocalScanner lists from a temporary primary storage volume. Each zip
 * holds a payload entry and a metadata entry. Its metadata lines decide whether the package is
 * listed and whether it fits the running version set in ro.build.version.ota, and sys.ota.test
 * switches on a looser test mode. scan runs the scanner, waits for its finish callback and keys
 * the results by file name for the assertions.
 */
package com.ixlalor.opbackup.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.ixlalor.opbackup.OtaTestPackages;
import com.ixlalor.opbackup.update.LocalScanner.PackageInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalScannerTest {
    private static final String DEVICE_VERSION = "OnePlus8Oxygen_11.C.20_0200_202102010000";
    /**
     * Same device part as DEVICE_VERSION but a higher version part, so packages carrying this line
     * count as newer than the device.
     */
    private static final String NEWER = "ota-id=OnePlus8Oxygen_11.C.21_0210_202101300000\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File volume;

    @Before
    public void storageWithPackages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        volume = tmp.newFolder("sdcard");
        // Registers the temporary folder as the mounted primary volume, so the scanner walks it.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", volume, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        ShadowSystemProperties.override("ro.build.version.ota", DEVICE_VERSION);
        ShadowSystemProperties.override("sys.ota.test", "0");

        // Each file tests one rule: matching device and base, no device line, another device,
        // another base, a downgrade flag, a hidden name, no id line, and a zip with its central
        // directory cut off.
        put("compatible.zip", "pre-device=" + Build.DEVICE + "\n" + NEWER + "from_version=" + DEVICE_VERSION + "\n");
        put("any-device.zip", "ota-id=OnePlus9Oxygen_11.C.21_0210_202103010000\npost-timestamp=1614556800\n");
        put("other-device.zip", "pre-device=another\n" + NEWER);
        put("other-base.zip", NEWER + "from_version=OnePlus8Oxygen_11.C.19_0190_202101010000\n");
        put("wipe.zip", NEWER + "ota-downgrade=yes\n");
        put(".hidden.zip", NEWER);
        put("no-id.zip", "pre-device=" + Build.DEVICE + "\n");
        // cutCentralDirectory leaves only the local entries, so the metadata must be read while
        // streaming through the file.
        OtaTestPackages.cutCentralDirectory(put("stream-only.zip", "pre-device=" + Build.DEVICE + "\n" + NEWER));
    }

    private File put(String name, String metadata) throws Exception {
        return OtaTestPackages.zip(new File(volume, name), "payload.bin", "p", "META-INF/com/android/metadata", metadata);
    }

    /** Scans the storage and returns what was listed, by file name. */
    private static Map<String, PackageInfo> scan() throws Exception {
        // Released by onScanFinished. The 20-second wait turns a scan that never ends into a
        // failed assertion.
        CountDownLatch finished = new CountDownLatch(1);
        LocalScanner scanner = new LocalScanner(new LocalScanner.ScanListener() {
            @Override
            public void onScanStarted() {
            }

            @Override
            public void onResultsUpdated(List<PackageInfo> results) {
            }

            @Override
            public void onScanFinished() {
                finished.countDown();
            }
        }, RuntimeEnvironment.getApplication());
        scanner.startScan();
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        // A TreeMap sorts by file name, so the key set's string has a fixed order whatever order
        // the scan used.
        Map<String, PackageInfo> listed = new TreeMap<>();
        for (PackageInfo info : scanner.getResults()) {
            listed.put(new File(info.path).getName(), info);
        }
        return listed;
    }

    @Test
    public void listsPackagesForThisDeviceAndVersionAndMarksTheOnesItFits() throws Exception {
        Map<String, PackageInfo> listed = scan();
        // other-device and other-base are dropped for their device and base lines, .hidden.zip for
        // its leading dot, and wipe and no-id because test mode is off.
        assertEquals("[any-device.zip, compatible.zip, stream-only.zip]", listed.keySet().toString());
        assertTrue(listed.get("compatible.zip").compatible);
        // any-device has no pre-device line, so it is listed but not marked fitting, and its
        // post-timestamp is kept as text.
        assertFalse(listed.get("any-device.zip").compatible);
        assertEquals("1614556800", listed.get("any-device.zip").timestamp);
        PackageInfo streamed = listed.get("stream-only.zip");
        // The streamed zip fits, and its ota-id value is read even without a central directory.
        assertTrue(streamed.compatible);
        assertEquals("OnePlus8Oxygen_11.C.21_0210_202101300000", streamed.otaIdLine);
        // the id line's date keeps its month and day
        assertTrue(streamed.toString(), streamed.toString().contains("_0130_"));

        // the OTA test mode also lists wipe or downgrade packages and zips without an id line
        ShadowSystemProperties.override("sys.ota.test", "1");
        listed = scan();
        assertEquals("[any-device.zip, compatible.zip, no-id.zip, stream-only.zip, wipe.zip]",
                listed.keySet().toString());
        assertTrue(listed.get("wipe.zip").wipe);
    }

    @Test
    public void aDeviceVersionItCannotReadStillEndsTheScanWithNothingMarkedFitting() throws Exception {
        // A device version the scanner cannot read: the scan must still finish, and the otherwise
        // fitting zip is not marked fitting.
        ShadowSystemProperties.override("ro.build.version.ota", "M1_11_0200_202102010000");
        assertFalse(scan().get("stream-only.zip").compatible);
    }
}
