/*
 * Runs ABUpdateUtils.installUpdate against the shadowed UpdateEngine twice on one package: first
 * intact, then after OtaTestPackages.cutCentralDirectory. Each time it requires a SUCCESS
 * completion code and the package's version on the updated slot.
 */
package com.ixlalor.opbackup.abupdate;

import static org.junit.Assert.assertEquals;

import android.os.UpdateEngine;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngineCallback;

import com.ixlalor.opbackup.OtaTestPackages;
import com.ixlalor.stubs.server.PackageTool;
import com.ixlalor.stubs.vendor.BootControl;
import com.ixlalor.stubs.vendor.ShadowUpdateEngine;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ABUpdateUtilsTest {
    /**
     * Also used by ABUpdateManagerTest, which builds its packages with the same version.
     */
    static final String VERSION = "M1_11.C.21_x_201907010000";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void defaultPace() {
        System.clearProperty("device.profile.UPDATE_ENGINE_STEP_MS");
    }

    /** The engine applies the payload only when offset, size and the four headers fit payload.bin. */
    @Test
    public void engineGetsPayloadOffsetSizeAndHeadersFromThePackageAlsoThroughAStream() throws Exception {
        System.setProperty("device.profile.UPDATE_ENGINE_STEP_MS", "0");
        File file = tmp.newFile("update.zip");
        Files.write(file.toPath(), PackageTool.make(VERSION, null, 5000, true));
        for (int read = 0; read < 2; read++) {
            if (read == 1) {
                // Cuts the central directory in place, so the second install must find payload.bin
                // without it; the test name calls this the stream path.
                OtaTestPackages.cutCentralDirectory(file);
            }
            BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
            UpdateEngine engine = new UpdateEngine();
            // Only the completion code matters here; status updates are ignored.
            engine.bind(new UpdateEngineCallback() {
                @Override
                public void onStatusUpdate(int status, float percent) {
                }

                @Override
                public void onPayloadApplicationComplete(int errorCode) {
                    results.add(errorCode);
                }
            });
            ABUpdateUtils.installUpdate(engine, file);
            // poll gives null after 20 s, so a missing completion fails as a mismatch with
            // SUCCESS.
            assertEquals(Integer.valueOf(ErrorCodeConstants.SUCCESS), results.poll(20, TimeUnit.SECONDS));
            // The updated slot carries VERSION only when the payload was actually applied.
            assertEquals(VERSION, BootControl.updatedSlotVersion());
            // Clears the shadow engine's shared state, so the second pass starts clean and its
            // version check cannot pass on the first pass's result.
            ShadowUpdateEngine.reset();
        }
    }
}
