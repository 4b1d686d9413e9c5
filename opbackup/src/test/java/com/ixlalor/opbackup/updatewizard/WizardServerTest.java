/*
 * Runs the wizard's version check and resource download against a local UpdateServer whose root
 * folder holds wizard/W_11.0.1 with pages.json and resources.zip, reached through the http proxy
 * properties. check() calls HttpRequestHelper.fetchRsaPublicKey and returns the first callback
 * outcome as a string. download() starts DownloadWizardService and records every DownloadRequest
 * posted on the EventBus until a final result. The network work runs on other threads, so waitFor
 * advances the main looper and real time together. Tests cover the stored MD5, result codes, the
 * per-version downloaded mark and the Settings entry flow.
 */
package com.ixlalor.opbackup.updatewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.event.EventListener;
import com.ixlalor.opbackup.OpSetting;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.service.DownloadWizardService;
import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;
import com.ixlalor.opbackup.updatewizard.entity.DataEntity;
import com.ixlalor.opbackup.utils.Md5Utils;
import com.ixlalor.stubs.server.UpdateServer;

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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The wizard's RSA/AES check and its resource download, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardServerTest {
    /**
     * The version the server has data for; W_10.0.0 is used as a version with none.
     */
    private static final String VERSION = "W_11.0.1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    /**
     * Kept to compute the expected MD5 and size, and to be altered in the mismatch case.
     */
    private File serverZip;

    @Before
    public void setUp() throws Exception {
        File dir = new File(folder.getRoot(), "wizard/" + VERSION);
        dir.mkdirs();
        Files.write(new File(dir, "pages.json").toPath(),
                "[{\"templateId\":1,\"titleEn\":\"New\",\"sourceNameEn\":\"a.png\"}]".getBytes(StandardCharsets.UTF_8));
        serverZip = new File(dir, "resources.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(serverZip))) {
            zip.putNextEntry(new ZipEntry("a.png"));
            // A single 20000-byte entry named a.png, so progress has some size to count.
            zip.write(new byte[20000]);
        }
        // start(0) takes a free port; getPort() gives it to the proxy settings.
        server = new UpdateServer(folder.getRoot(), null);
        server.start(0);
        // Only http.* is set, so the app's plain-HTTP requests are the ones that reach this
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // the app's test hosts, reached through the proxy
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "op_ota_update_wizard_mode", 1);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // The zip and its unzipped files live in the app's wizard storage, outside the
        // TemporaryFolder, so they are removed here.
        new File(UpdateWizardUtils.getWizardZipPath(VERSION)).delete();
        File dir = new File(UpdateWizardUtils.getWizardDir(VERSION));
        File[] unzipped = dir.listFiles();
        // The null check covers runs where nothing was unzipped.
        for (int i = 0; unzipped != null && i < unzipped.length; i++) {
            unzipped[i].delete();
        }
        dir.delete();
    }

    /**
     * At most 500 rounds of 20 ms looper time plus a 20 ms sleep, about 10 s of real time; the
     * final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Only the first answer matters: waitFor returns as soon as the list is not empty.
     */
    private static List<String> check(String version) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        HttpRequestHelper.fetchRsaPublicKey(version, new HttpRequestHelper.WizardCallback() {
            @Override
            public void onEmpty() {
                answers.add("empty");
            }

            @Override
            public void onSuccess(DataEntity entity) {
                answers.add("data " + entity.getOtaUpdateGuidePages().get(0).getTitleEn());
            }

            @Override
            public void onFailure(String error) {
                answers.add("failure " + error);
            }
        });
        waitFor(() -> !answers.isEmpty());
        return answers;
    }

    @Test
    public void encryptedCheckStoresTheVersionsData() throws Exception {
        // A successful check stores the MD5 of resources.zip for the version; a version unknown to
        // the server gives onEmpty.
        assertEquals("[data New]", check(VERSION).toString());
        assertEquals(Md5Utils.computeMd5(serverZip), UpdateWizardDataManager.getInstance().getSourceMd5(VERSION));
        assertEquals("[empty]", check("W_10.0.0").toString());
    }

    private List<DownloadRequest> download() throws InterruptedException {
        List<DownloadRequest> events = new ArrayList<>();
        EventListener<DownloadRequest> listener = events::add;
        // Registered before the service starts so no early event is missed.
        EventBus.getInstance().register(DownloadRequest.class, listener);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadWizardService.class)
                .putExtra(DownloadWizardService.EXTRA_START_DOWNLOAD, true)
                .putExtra(DownloadWizardService.EXTRA_OTA_ID, VERSION);
        Robolectric.buildService(DownloadWizardService.class, intent).create().startCommand(0, 1);
        // Results 0 and 8 appear before the end, so the wait stops at the first event carrying any
        // other result.
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).result != 0
                && events.get(events.size() - 1).result != 8);
        // Unregistered so a second download() starts from an empty list.
        EventBus.getInstance().unregister(DownloadRequest.class, listener);
        return events;
    }

    @Test
    public void downloadIsCheckedAndMarkedPerVersion() throws Exception {
        // The check stores the MD5 the download is compared against.
        check(VERSION);
        List<DownloadRequest> events = download();
        // The third-to-last event is the final progress report: new-features type, status 4, 100
        // percent, and the zip's full length.
        DownloadRequest progress = events.get(events.size() - 3);
        assertEquals(DownloadWizardService.TYPE_NEW_FEATURES, progress.type);
        assertEquals(4, progress.status);
        assertEquals(100, progress.progress);
        assertEquals(serverZip.length(), progress.downloadSize);
        // Result 1 is success; the downloaded mark is per version and the downloading flag is
        // cleared.
        assertEquals(1, events.get(events.size() - 1).result);
        assertTrue(UpdateWizardUtils.isDownloaded(VERSION));
        assertFalse(DownloadWizardService.isWizardDownloading);

        // a zip whose MD5 does not match the stored data fails and is not kept
        String data = new String(Files.readAllBytes(serverZip.toPath()), StandardCharsets.ISO_8859_1);
        // Cleared so the service downloads again instead of treating the version as done.
        UpdateWizardDataManager.getInstance().setResourceDownloaded(VERSION, false);
        // ISO_8859_1 maps each byte to one char and back, so the bytes round-trip unchanged and
        // the one added byte is the only change, which alters the MD5.
        Files.write(serverZip.toPath(), (data + "x").getBytes(StandardCharsets.ISO_8859_1));
        events = download();
        // Result 2 is failure; the bad zip is deleted and the version stays unmarked.
        assertEquals(2, events.get(events.size() - 1).result);
        assertFalse(new File(UpdateWizardUtils.getWizardZipPath(VERSION)).exists());
        assertFalse(UpdateWizardUtils.isDownloaded(VERSION));
    }

    /** Settings' "new features" entry: check, download with progress, then the pages; no data: the empty page. */
    @Test
    public void newFeaturesEntryChecksDownloadsThenShowsPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Makes VERSION the device's current OTA version, which the settings entry and the
        // download screen look up.
        ShadowSystemProperties.override("ro.build.version.ota", VERSION);
        OpSetting settings = Robolectric.buildActivity(OpSetting.class).setup().get();
        Preference entry = settings.findPreference(OpSetting.KEY_UPDATE_WIZARD_INFO);
        // Clicking the entry starts DownloadUpdateWizardActivity, which is then built from that
        // started intent.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        DownloadUpdateWizardActivity screen = Robolectric.buildActivity(DownloadUpdateWizardActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        View download = screen.findViewById(R.id.btn_download_wizard);
        // The download button appears once the check has found data.
        waitFor(download::isShown);
        download.performClick();
        Intent service;
        // Other services may have been started first, so started services are skipped until the
        // download one.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(DownloadWizardService.class.getName()));
        // Robolectric records started services without running them, so the service is built and
        // run here by hand.
        Robolectric.buildService(DownloadWizardService.class, service).create().startCommand(0, 1);
        // The screen finishes after the download and leaves "100%" as its last progress text.
        waitFor(screen::isFinishing);
        assertEquals("100%", ((TextView) screen.findViewById(R.id.tv_download_progress)).getText().toString());
        // Built from the intent the finished screen started, to show the downloaded pages.
        NewFeaturesActivity pages = Robolectric.buildActivity(NewFeaturesActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = pages.findViewById(R.id.viewpager);
        View page = (View) pager.getAdapter().instantiateItem(pager, 0);
        assertEquals("New", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

        // With a version the server has no data for, the same screen shows its no-update layout.
        ShadowSystemProperties.override("ro.build.version.ota", "W_10.0.0");
        DownloadUpdateWizardActivity none = Robolectric.buildActivity(DownloadUpdateWizardActivity.class).setup().get();
        View empty = none.findViewById(R.id.layout_no_update);
        waitFor(empty::isShown);
    }
}
