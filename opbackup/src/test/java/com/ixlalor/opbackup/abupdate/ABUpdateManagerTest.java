/*
 * Drives ABUpdateManager through the Robolectric update engine, first with a corrupted PackageTool
 * package and then with the sound one. It checks how engine outcomes become listener calls,
 * manager state, the retry allowance, the order of progress values, a preference and a broadcast.
 * Listener callbacks arrive through the main looper, so next() keeps idling it while polling a
 * queue of end events. A system property sets the engine step time to zero, and it is cleared
 * after each test.
 */
package com.ixlalor.opbackup.abupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.preference.PreferenceManager;

import com.ixlalor.opbackup.OtaTestPackages;
import com.ixlalor.stubs.server.PackageTool;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ABUpdateManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void defaultPace() {
        // Cleared so that later tests in the same JVM run the engine at its default pace.
        System.clearProperty("device.profile.UPDATE_ENGINE_STEP_MS");
    }

    @Test
    public void engineStatusesBecomeInstallStatesProgressAndListenerCalls() throws Exception {
        System.setProperty("device.profile.UPDATE_ENGINE_STEP_MS", "0");
        Application app = RuntimeEnvironment.getApplication();
        ABUpdateManager manager = new ABUpdateManager(app);
        // Copy-on-write lets the test read progress while callbacks may still be adding to it.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Each end of an install adds exactly one string, so every installUpdate is matched by one
        // next() call.
        BlockingQueue<String> ends = new LinkedBlockingQueue<>();
        manager.addUpdateStateListener(new ABUpdateManager.UpdateStateListener() {
            @Override
            public void onProgressUpdated(int percent) {
                progress.add(percent);
            }

            @Override
            public void onUpdateSuccess() {
                ends.add("success");
            }

            @Override
            public void onEndWithError(int errorCode) {
                ends.add("error " + errorCode);
            }

            @Override
            public void onUndefinedState(int status, int percent) {
                ends.add("undefined " + status);
            }
        });
        byte[] good = PackageTool.make(ABUpdateUtilsTest.VERSION, null, 20000, true);
        File file = tmp.newFile("update.zip");
        // The sound bytes are written first because firstEntryDataOffset reads the entry offset
        // from the file itself.
        Files.write(file.toPath(), good);
        byte[] corrupt = good.clone();
        // Flips the lowest bit of one byte, 10000 bytes into the first zip entry's data. The zip
        // layout stays intact, but the payload hash no longer matches.
        corrupt[(int) OtaTestPackages.firstEntryDataOffset(file) + 10000] ^= 1;
        Files.write(file.toPath(), corrupt);

        // a corrupt payload: the engine goes idle and reports the hash mismatch; a retry remains
        assertTrue(manager.installUpdate(file));
        assertEquals("error " + ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR, next(ends));
        assertTrue(manager.isUpdateFailed());
        assertEquals(ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR, manager.getErrorCode());
        // Progress falls back to 0 after a failed install.
        assertEquals(0, manager.getProgress());
        assertTrue(manager.canRetry());
        // one retry: the second failure of the same package leaves none
        assertTrue(manager.installUpdate(file));
        assertEquals("error " + ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR, next(ends));
        // After the second failure of the same file, no retry is left.
        assertFalse(manager.canRetry());
        // reset clears the failure and retry state so the next install starts fresh.
        manager.reset();

        // the sound package: progress grows while DOWNLOADING, then VERIFYING and FINALIZING hold 99
        progress.clear();
        Files.write(file.toPath(), good);
        assertTrue(manager.installUpdate(file));
        assertEquals("success", next(ends));
        // There is a single end event: no error or undefined state came along with the success.
        assertTrue(ends.isEmpty());
        // The first 100 marks the end of DOWNLOADING. top > 10 requires at least eleven reports
        // before it, and indexOf's -1, when 100 never arrives, also fails here.
        int top = progress.indexOf(100);
        assertTrue(progress.toString(), top > 10);
        for (int i = 1; i < progress.size(); i++) {
            // For example, 0, 7, 40, 100, 99, 99 passes this loop. Any drop before the 100, or any
            // value other than 99 after it, fails.
            assertTrue(progress.toString(), i > top ? progress.get(i) == 99 : progress.get(i) >= progress.get(i - 1));
        }
        // More than ten 99s after the 100 show that VERIFYING and FINALIZING both reported
        // progress.
        assertTrue(progress.size() > top + 10);
        assertTrue(manager.isWaitingReboot());
        assertFalse(manager.isUpdateFailed());
        assertEquals(100, manager.getProgress());
        // a non-local install marks the next boot as the upgrade boot and tells other apps
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().toString(),
                PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_boot_from_upgrade", false));
        boolean sent = false;
        // Polls for about two seconds (100 × 20 ms), idling the main looper each time so that a
        // broadcast posted from the engine's thread is delivered and recorded.
        for (int i = 0; i < 100 && !sent; i++) {
            // sent on the engine's thread after the listeners heard of the success
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(b -> "com.ixlalor.intent.action.OTA_INSTALL_COMPLETE".equals(b.getAction()));
        }
        assertTrue(sent);
    }

    /** Waits for the next end of an install, letting the main looper run the task's callbacks. */
    private static String next(BlockingQueue<String> ends) throws InterruptedException {
        // Makes up to 1000 polls of 20 ms, about 20 seconds in all. On timeout it returns null,
        // which then fails the caller's assertEquals.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String end = ends.poll(20, TimeUnit.MILLISECONDS);
            if (end != null) {
                return end;
            }
        }
        return null;
    }
}
