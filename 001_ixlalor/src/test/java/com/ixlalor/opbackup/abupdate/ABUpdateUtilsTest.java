package com.ixlalor.opbackup.abupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.UpdateEngine;

import com.ixlalor.opbackup.OtaTestPackages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ABUpdateUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void engineGetsPayloadOffsetSizeAndHeadersFromThePackageAlsoThroughAStream() throws Exception {
        String payload = "CrAU-payload-bytes";
        String properties = "FILE_HASH=aGFzaA==\nFILE_SIZE=18\nMETADATA_HASH=bWV0YQ==\nMETADATA_SIZE=4\n";
        File file = tmp.newFile("update.zip");
        long offset = 0;
        // payload.bin comes first, so the second pass writes the offset the first one measured
        for (int pass = 0; pass < 2; pass++) {
            OtaTestPackages.zip(file, "payload.bin", payload, "payload_properties.txt", properties,
                    "META-INF/com/android/metadata",
                    "ota-streaming-property-files=payload.bin:" + offset + ":18,payload_properties.txt:90:60\n"
                            + "ota_version=OnePlus8Oxygen_11.C.21_0210_202103010000\n"
                            + "ota_version=second\n");
            offset = OtaTestPackages.firstEntryDataOffset(file);
        }
        for (int read = 0; read < 2; read++) {
            if (read == 1) {
                OtaTestPackages.cutCentralDirectory(file);
            }
            FakeUpdateEngineService engine = FakeUpdateEngineService.install();
            ABUpdateUtils.installUpdate(new UpdateEngine(), file);
            assertEquals("file://" + file.getPath(), engine.url);
            assertEquals(offset, engine.offset);
            assertEquals(payload.length(), engine.size);
            assertArrayEquals(new String[] {"FILE_HASH=aGFzaA==", "FILE_SIZE=18", "METADATA_HASH=bWV0YQ==",
                    "METADATA_SIZE=4", "ota_version=OnePlus8Oxygen_11.C.21_0210_202103010000"}, engine.headers);
        }
    }
}
