/*
 * Runs UpdatePresenterImpl against a recording view, with a temporary folder registered in
 * StorageManager as a mounted SD card volume. Each test writes a package there (or not), calls
 * resume, and then idles the main looper until the view has recorded a given state. RecordingView
 * turns the view callbacks into a list of state words and a list of progress values that the
 * assertions inspect. Profile properties are set once per class; after each test the presenter is
 * destroyed and the ABUpdateManager singleton is cleared.
 */
package com.ixlalor.localupdate.ui.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.ixlalor.localupdate.LocalPackages;
import com.ixlalor.localupdate.LocalUpdateTestRunner;
import com.ixlalor.localupdate.OTApplication;
import com.ixlalor.localupdate.abupdate.ABUpdateManager;
import com.ixlalor.localupdate.utils.SDCardReceiver;
import com.ixlalor.opbackup.utils.ReleaseNoteParser.ReleaseNoteSection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The localupdate presenter on an A/B device: it finds the package on storage, installs it through
 * the app's ABUpdateManager and the update_engine stand-in, and shows the states it reports.
 */
@RunWith(LocalUpdateTestRunner.class)
public class UpdatePresenterImplTest {
    /**
     * Key-value pairs, read two at a time by setProfile and clearProfile, each key prefixed with
     * device.profile.; the 1 ms step keeps installs short.
     */
    private static final String[] PROFILE = {
            "OP_FEATURE_SYSTEM_UPDATE_BY_AB", "true",
            "ro.build.version.ota", "M1_11.C.11_x_201905010000",
            "UPDATE_ENGINE_STEP_MS", "1"};
    private static final String NEW_VERSION = "M1_11.C.21_x_201907010000";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File sdcard;
    /**
     * JUnit makes a new test instance for each test method, so both recorded lists start empty
     * every time.
     */
    private final RecordingView view = new RecordingView();
    private UpdatePresenterImpl presenter;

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

    @Before
    public void setUp() throws Exception {
        sdcard = storage.newFolder("sdcard");
        StorageManager storageManager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // Registers the folder as a mounted volume named sdcard; this is the place where each test
        // puts its package.
        shadowOf(storageManager).addStorageVolume(
                new StorageVolumeBuilder("sdcard", sdcard, "SD card", Process.myUserHandle(), "mounted").build());
        // The application is cast to OTApplication, the type the presenter's constructor takes.
        presenter = new UpdatePresenterImpl((OTApplication) RuntimeEnvironment.getApplication(), view);
    }

    @After
    public void tearDown() {
        // The presenter is destroyed before the singleton is cleared, so it is not left attached
        // to a manager that the next test no longer sees.
        presenter.destroy();
        // the manager is one per process; the next test starts a new app
        ReflectionHelpers.setStaticField(ABUpdateManager.class, "instance", null);
    }

    @Test
    public void installsTheFoundPackageWithGrowingProgressUntilCompleted() throws Exception {
        LocalPackages.write(sdcard, NEW_VERSION, false);

        presenter.resume();
        waitFor("completed");

        assertEquals("installing", view.states.get(0));
        // the payload is written up to 100%; verifying and finalizing then hold 99 until the end
        List<Integer> progress = view.progress;
        // top is the first index of 100, and it must be above 2, so at least three lower values
        // came first; for example, [0, 5, 40, 100, 99] gives top 3 and passes. Every value up to
        // top must then be at least the one before it.
        int top = progress.indexOf(100);
        assertTrue(progress.toString(), top > 2);
        for (int i = 1; i <= top; i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(99, (int) progress.get(progress.size() - 1));
        assertEquals("completed", view.states.get(view.states.size() - 1));
        ABUpdateManager manager = ABUpdateManager.getInstance(RuntimeEnvironment.getApplication());
        // The manager is fetched from the same application, so getInstance returns the instance
        // that the presenter installed through.
        assertTrue(manager.isUpdateSuccess());
        assertTrue(manager.isLocalUpdate());
    }

    @Test
    public void aCorruptPackageEndsInInstallFailedWithoutRetry() throws Exception {
        LocalPackages.write(sdcard, NEW_VERSION, true);

        presenter.resume();
        waitFor("failed");
        // A retry after a failed install must not start another one: after 100 ms the count of
        // "installing" must still be 1. Because showInstalling skips repeats only when
        // "installing" is the last entry, a second install after "failed" would have added a new
        // one.
        presenter.retry();
        idleFor(100);

        assertFalse(view.states.contains("completed"));
        assertEquals("failed", view.states.get(view.states.size() - 1));
        assertEquals(1, view.states.stream().filter("installing"::equals).count());
        assertTrue(ABUpdateManager.getInstance(RuntimeEnvironment.getApplication()).isUpdateFailed());
    }

    @Test
    public void aMountedCardIsScannedAgain() throws Exception {
        // With no package on the card, 200 ms of idling must leave the view untouched.
        presenter.resume();
        idleFor(200);
        assertTrue(view.states.isEmpty());

        LocalPackages.write(sdcard, NEW_VERSION, false);
        // The mount intent names the card folder by file URI; delivering it to SDCardReceiver
        // directly must lead to a scan that finds the package written after resume.
        new SDCardReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sdcard)));
        waitFor("installing");
    }

    private void waitFor(String state) throws InterruptedException {
        // Up to 1000 rounds of idleFor(10), at least 10 s in total, before the assertion lists the
        // states that were seen.
        for (int i = 0; i < 1000 && !view.states.contains(state); i++) {
            idleFor(10);
        }
        assertTrue("no " + state + " in " + view.states, view.states.contains(state));
    }

    private static void idleFor(long millis) throws InterruptedException {
        // Idling before and after the sleep runs messages already queued, then those posted by
        // background work during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class RecordingView implements UpdateContract.UpdateView {
        final List<String> states = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();

        @Override
        public void showInstalling() {
            // Back-to-back showInstalling calls collapse into one entry, so repeated progress
            // ticks do not inflate the count of installs.
            if (states.isEmpty() || !"installing".equals(states.get(states.size() - 1))) {
                states.add("installing");
            }
        }

        @Override
        public void updateInstallProgressView(int value, String text) {
            // Every progress text must be the value followed by a percent sign; for example, 42
            // must come with "42%".
            assertEquals(value + "%", text);
            progress.add(value);
        }

        @Override
        public void showInstallCompleted(List<ReleaseNoteSection> logItems) {
            states.add("completed");
        }

        @Override
        public void showInstallFailed() {
            states.add("failed");
        }

        @Override
        public void showRetryFailed() {
            states.add("retry failed");
        }

        @Override
        public void showUpdateLogs(List<ReleaseNoteSection> logItems) {
        }

        @Override
        public void showErrorDialog(String errorMsg) {
            // The message is kept in the state word, so a failing waitFor shows which error the
            // presenter raised.
            states.add("error " + errorMsg);
        }
    }
}
