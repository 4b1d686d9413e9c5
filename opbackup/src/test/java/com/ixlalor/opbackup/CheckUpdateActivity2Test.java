/*
 * Tests the update app's main screen, CheckUpdateActivity2, against a local UpdateServer that
 * serves a folder under a temporary directory. The server's proxy flags are copied into system
 * properties so the app's requests reach it. setUp binds KillNotificationsService by hand and
 * fixes the ROM and OTA versions. tearDown stops the server, clears the proxy and profile
 * properties, and resets the OtaFeedbackReporter singleton. The tests cover an offline start, the
 * menu with an upgrader app installed, both request forms, no update, error and stopped-server
 * answers, and a full download that checks the signature. Screen state is read from view texts
 * while await advances the main looper's clock.
 */
package com.ixlalor.opbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.opbackup.service.DownloadWizardService;
import com.ixlalor.opbackup.service.KillNotificationsService;
import com.ixlalor.opbackup.utils.OtaFeedbackReporter;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.stubs.server.PackageTool;
import com.ixlalor.stubs.server.ServerKeys;
import com.ixlalor.stubs.server.UpdateServer;
import com.ixlalor.stubs.vendor.DeviceProfile;
import com.ixlalor.stubs.vendor.ShadowRecoverySystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The update app starts from its manifest and shows the main screen; the check asks the update
 * server stand-in and shows its answer; the download button fetches and verifies the package.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateActivity2Test {
    /**
     * These are the only system properties copied from the server's flags, and all four are
     * cleared after each test so the next one starts with no proxy.
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    /**
     * bothRequestFormsShowTheNewVersion sets this property to false and then true, one request
     * form each time; tearDown clears it.
     */
    private static final String ENCRYPTED = "device.profile.OP_FEATURE_HIDE_NAVBAR";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    /**
     * This is the package written by startServer(true); its length is compared with the size shown
     * on screen.
     */
    private File zip;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host does not create bound services; hand the presenter the service's own binder
        KillNotificationsService service = Robolectric.buildService(KillNotificationsService.class).create().get();
        // Any bindService call for this component now gets this binder, so the presenter talks to
        // a service that was really created.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, KillNotificationsService.class), service.onBind(new Intent()));
        ShadowSystemProperties.override("ro.rom.version", "11.0.1");
        // The ROM version is what tv_os_version must show; the OTA version is the one sent to the
        // server, and one test later blanks it.
        ShadowSystemProperties.override("ro.build.version.ota", "M1_11.C.20_x_201906010000");
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        for (String key : PROXY) {
            System.clearProperty(key);
        }
        System.clearProperty(ENCRYPTED);
        // This clears the certificate setting that the download test points at its own
        // otacerts.zip.
        System.clearProperty(DeviceProfile.KEY_PREFIX + ShadowRecoverySystem.CERTS_KEY);
        // the reporter keeps the first context it is given: this test's, whose queue is stopped
        ReflectionHelpers.setStaticField(OtaFeedbackReporter.class, "instance", null);
    }

    /** The server on a folder holding one package M1_11.C.21 with release notes. */
    private void startServer(boolean newerPackage) throws Exception {
        // The server is given the root folder, and packages live in its packages subfolder; with
        // newerPackage false that subfolder stays empty.
        File packages = new File(folder.getRoot(), "packages");
        packages.mkdirs();
        if (newerPackage) {
            // The package holds a single entry, payload.bin, whose content is 5000 zero
            // characters.
            zip = OtaTestPackages.zip(new File(packages, "M1_21.zip"), "payload.bin", new String(new char[5000]));
            // The notes give the version and version name first; after the --- line come the
            // heading and item lines that the screen lists, which
            // bothRequestFormsShowTheNewVersion checks.
            Files.write(new File(packages, "M1_21.notes").toPath(), ("version=M1_11.C.21_x_201907010000\n"
                    + "version_name=11.0.2\n---\n#System 11.0.2\n##Camera\n• Sharper photos\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        server = new UpdateServer(folder.getRoot(), null);
        server.start(0);
        // the proxy flags; the test JVM already trusts the servers' shared certificate (pom argLine)
        for (String flag : server.deviceFlags().split(" ")) {
            String[] kv = flag.substring(2).split("=", 2);
            if (kv[0].endsWith(".proxyHost") || kv[0].endsWith(".proxyPort")) {
                System.setProperty(kv[0], kv[1]);
            }
        }
    }

    private static CheckUpdateActivity2 open() {
        CheckUpdateActivity2 activity = Robolectric.buildActivity(CheckUpdateActivity2.class).setup().get();
        // setup() takes the activity to visible, and the extra idle runs what its start posted
        // before any test looks at the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the check has an answer (the checking text is gone). */
    private static void awaitAnswer(CheckUpdateActivity2 activity) throws InterruptedException {
        String checking = activity.getString(R.string.system_update_checking);
        // The check has an answer when the download layout shows or the state text no longer reads
        // as checking.
        await(() -> activity.findViewById(R.id.layout_download).getVisibility() == View.VISIBLE
                || !checking.equals(text(activity, R.id.tv_check_state)));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each of up to 500 rounds sleeps 20 ms of real time for background threads, then moves
        // the main looper's clock one second ahead to fire delayed messages: about 10 s real and
        // 500 s of looper time in all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue("no answer to the check", done.getAsBoolean());
    }

    @Test
    public void startsFromTheManifestAndChecksWhenTheNetworkReturns() throws Exception {
        startServer(false);
        Application app = RuntimeEnvironment.getApplication();
        // An OTApplication here shows that the application class was taken from the manifest.
        assertTrue(app instanceof OTApplication);
        // offline, so the start does not query the update server
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        CheckUpdateActivity2 activity = open();

        assertEquals("11.0.1", text(activity, R.id.tv_os_version));
        assertEquals(activity.getString(R.string.system_update_no_network), text(activity, R.id.tv_check_state));
        View check = activity.findViewById(R.id.btn_check_update);
        assertEquals(activity.getString(R.string.btn_check_update_text), ((TextView) check).getText().toString());

        check.performClick();
        // While offline, a click on the check button shows a dialog with the no-network text
        // instead of starting a check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.system_update_no_network),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // back online (a device without A/B update): the presenter checks by itself
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Once the connectivity broadcast is sent with wifi connected, the no-update text can only
        // appear after a check against the server, whose folder holds no package.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        String noUpdate = activity.getString(R.string.ota_no_update);
        await(() -> noUpdate.equals(text(activity, R.id.tv_check_state)));
    }

    @Test
    public void upgraderWithoutAnAppNameKeepsTheMenuTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device is offline, so opening the screen sends no check and no server is started.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PackageInfo upgrader = new PackageInfo();
        upgrader.packageName = "com.ixlalor.appupgrader";
        // The upgrader package is installed with no application info or label, and it gets an
        // activity that resolves its action intent.
        shadowOf(app.getPackageManager()).installPackage(upgrader);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = upgrader.packageName;
        handler.activityInfo.name = "Upgrader";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("action.oneplus.appupgrader"), handler);

        Menu menu = shadowOf(open()).getOptionsMenu();
        // With no app name to use, the menu item keeps its own title string.
        assertEquals(app.getString(R.string.menu_app_upgrade), menu.findItem(R.id.app_upgrade).getTitle().toString());
    }

    @Test
    public void bothRequestFormsShowTheNewVersion() throws Exception {
        startServer(true);
        // Each round opens a new activity with the property at false and then at true, and both
        // must show the same package.
        for (boolean encrypted : new boolean[] {false, true}) {
            System.setProperty(ENCRYPTED, String.valueOf(encrypted));
            CheckUpdateActivity2 activity = open();
            awaitAnswer(activity);

            // The check-state text is the assertion message, so a failure shows what the screen
            // said instead.
            assertEquals(text(activity, R.id.tv_check_state), View.VISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
            assertEquals("System 11.0.2", text(activity, R.id.tv_current_state));
            // The shown size must equal SystemUtils.formatSize applied to the package file's
            // length in bytes.
            assertEquals(SystemUtils.formatSize(zip.length()), text(activity, R.id.version_total_size));
            List<String> notes = new ArrayList<>();
            // texts gathers every TextView's text under the log layout, depth-first, so both the
            // heading and the item text can be searched.
            texts(activity.findViewById(R.id.layout_log_online), notes);
            assertTrue(notes.toString(), notes.contains("Camera") && notes.toString().contains("Sharper photos"));
        }
    }

    @Test
    public void noNewerPackageShowsNoUpdate() throws Exception {
        startServer(false);
        CheckUpdateActivity2 activity = open();
        awaitAnswer(activity);
        assertEquals(activity.getString(R.string.ota_no_update), text(activity, R.id.tv_check_state));
    }

    @Test
    public void errorAnswerAndStoppedServerShowCheckFailed() throws Exception {
        startServer(true);
        // without an OTA version the server answers 400
        ShadowSystemProperties.override("ro.build.version.ota", "");
        CheckUpdateActivity2 activity = open();
        awaitAnswer(activity);
        String failed = activity.getString(R.string.check_failed_retry);
        assertEquals(failed, text(activity, R.id.tv_check_state));

        // The server is set to null so tearDown does not stop it a second time.
        server.stop();
        server = null;
        activity.findViewById(R.id.btn_check_update).performClick();
        // The click must show the checking text at once, before any answer arrives.
        assertEquals(activity.getString(R.string.system_update_checking), text(activity, R.id.tv_check_state));
        awaitAnswer(activity);
        assertEquals(failed, text(activity, R.id.tv_check_state));
        // After the failure the check button stays visible so another attempt is possible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_check_update).getVisibility());
    }

    @Test
    public void downloadButtonFetchesAndVerifiesThePackageWithNoFailureOnTheWay() throws Exception {
        startServer(false);
        // Signing keys are kept in their own folder, apart from the packages the server reads.
        ServerKeys keys = new ServerKeys(folder.newFolder("keys"));
        keys.ensureSigningKey();
        // The signed package is written into the packages folder after the server has started with
        // none there.
        Files.write(new File(folder.getRoot(), "packages/M1_21.zip").toPath(), PackageTool.sign(
                PackageTool.make("M1_11.C.21_x_201907010000", null, 300000, false), keys.signingKey(), keys.signingCert()));
        // The recovery shadow's certificate setting is pointed at the keys' otacerts.zip, so
        // verification checks against the same key that signed the package.
        System.setProperty(DeviceProfile.KEY_PREFIX + ShadowRecoverySystem.CERTS_KEY, keys.file("otacerts.zip").getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The external storage directory gets 1,048,576 blocks in total, free and available, as
        // seen through StatFs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CheckUpdateActivity2 activity = open();
        awaitAnswer(activity);

        activity.findViewById(R.id.btn_control_download).performClick();
        String updateNow = activity.getString(R.string.system_update_now);
        await(() -> {
            // the host does not run started services: the new-features download runs when asked
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(DownloadWizardService.class.getName())) {
                // The found service is created and sent one start command with flags 0 and start
                // id 1.
                Robolectric.buildService(DownloadWizardService.class, started).create().startCommand(0, 1);
            }
            // The download is done when the control button reads as update now.
            return updateNow.equals(text(activity, R.id.btn_control_download));
        });
        assertEquals(activity.getString(R.string.system_update_download_finish), text(activity, R.id.tv_current_state));
        // the finished file's rename from NAME.zip.tmp is a move, not a deletion mid-download
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("DOWNLOADED_FAIL"));
        }
    }

    private static void texts(View view, List<String> out) {
        // A TextView is collected as a leaf, while a ViewGroup is walked child by child; any other
        // view adds nothing.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String text(CheckUpdateActivity2 activity, int id) {
        // Every id passed here must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
