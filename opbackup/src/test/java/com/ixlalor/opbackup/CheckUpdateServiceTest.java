/*
 * Exercises the background update check end to end under Robolectric. A boot broadcast schedules a
 * repeating alarm, and the alarm's pending intent starts CheckUpdateService. That service asks a
 * local UpdateServer stub, reached through the JVM HTTP proxy properties, for packages built in a
 * temporary folder. All tests share the setup's fixed device version and running server. They read
 * the outcome from the shadowed AlarmManager, the posted notifications and the
 * pref_last_update_check timestamp, which runAlarm waits on as the sign that a check has ended.
 */
package com.ixlalor.opbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.event.EventListener;
import com.ixlalor.opbackup.download.processor.ProcessorEvent;
import com.ixlalor.opbackup.service.KillNotificationsService;
import com.ixlalor.opbackup.utils.AppPreferences;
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
import org.robolectric.shadows.ShadowAlarmManager;
import com.ixlalor.opbackup.receiver.CheckUpdateReceiver;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The background check: boot schedules the alarm, the alarm's service queries the stub server and notifies. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateServiceTest {
    /**
     * One day in milliseconds, 86,400,000; the long literal keeps the product out of int
     * arithmetic, and two days come to 172,800,000.
     */
    private static final long DAY = 24 * 3600000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    /**
     * The version override and the first package are in place before the server starts. The proxy
     * port is set only after start(0), because getPort is read from the started server.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
        // The device reports M1_20, so the M1_21 package added next is the newer one the first
        // check should announce.
        ShadowSystemProperties.override("ro.build.version.ota", "M1_20");
        addPackage("M1_21");
        server = new UpdateServer(folder.getRoot(), null);
        server.start(0);
        // With these standard java.net proxy properties, plain HTTP requests from the app reach
        // the stub whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server and clearing the proxy keeps one test's port from carrying over into
        // the next test in the same JVM.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Publishes a version as two files under packages/: a zip whose single stored payload.bin
     * holds "data of <version>", and a .notes file with a version= header, a --- separator and
     * markdown notes. Earlier versions stay in place when a later one is added.
     */
    private void addPackage(String version) throws Exception {
        File dir = new File(folder.getRoot(), "packages");
        dir.mkdirs();
        OtaTestPackages.zip(new File(dir, version + ".zip"), "payload.bin", "data of " + version);
        Files.write(new File(dir, version + ".notes").toPath(),
                ("version=" + version + "\n---\n# " + version + "\n• fixes\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper each round
     * so work posted to the main thread gets to run. The final assert turns a timeout into a test
     * failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Fires the scheduled alarm and runs the service it starts until the check is answered. */
    private List<Notification> runAlarm() throws Exception {
        // Cancelling first means the returned list holds only what this check posted.
        notifications.cancelAll();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The timestamp before the alarm fires; the wait below ends once the service has written a
        // different one, which also happens on a failed check, as failedCheckRetriesNextDay relies
        // on.
        long checked = app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getLong("pref_last_update_check", 0);
        // Cleared so getNextStartedService returns the service this alarm starts and nothing
        // started earlier.
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, CheckUpdateService.class), intent.getComponent());
        // The service is built and its onHandleIntent is called directly on the test thread,
        // because Robolectric only records started services and does not run them.
        Robolectric.buildService(CheckUpdateService.class, intent).create().get().onHandleIntent(intent);
        waitFor(() -> app.getSharedPreferences(app.getPackageName() + "_preferences", 0)
                .getLong("pref_last_update_check", 0) != checked);
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void bootSchedulesTheCheckWhichNotifiesOnThreeChecksOfAVersion() throws Exception {
        long now = System.currentTimeMillis();
        // The OEM boot-completed action is sent; the alarm appears asynchronously, hence the wait.
        app.sendBroadcast(new Intent("com.oem.intent.action.BOOT_COMPLETED"));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Expects an RTC alarm repeating every 172,800,000 ms, with its first run due within the
        // next minute.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(2 * DAY, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= now && alarm.getTriggerAtMs() < now + 60000);

        List<Notification> posted = runAlarm();
        assertEquals(1, posted.size());
        Notification ready = posted.get(0);
        // The notification text carries the new version, trimmed of whitespace. Its content
        // intent, flagged fromNotification, must resolve to the main screen.
        assertEquals("M1_21", ready.extras.getString(Notification.EXTRA_TEXT).trim());
        Intent open = shadowOf(ready.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(CheckUpdateActivity2.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // answered: the next check is two days after this one
        alarm = alarms.peekNextScheduledAlarm();
        // peekNextScheduledAlarm now returns the rescheduled alarm, not the one just fired.
        assertTrue(alarm.getTriggerAtMs() >= now + 2 * DAY);

        // the same version notifies on its second and third check only
        assertEquals(1, runAlarm().size());
        // Counting the first run above, M1_21 is notified on three checks in all, and the fourth
        // stays silent.
        assertEquals(1, runAlarm().size());
        assertEquals(0, runAlarm().size());
        // a newer version starts again; a download left to do (needDownload) asks for the automatic one
        addPackage("M1_22");
        // needDownload is set through AppPreferences' default boolean store before the check runs.
        AppPreferences.setDefaultBoolean(app, "needDownload", true);
        List<ProcessorEvent> events = new ArrayList<>();
        EventListener<ProcessorEvent> listener = events::add;
        // EventBus is a shared singleton, so the listener is removed again below to keep it from
        // collecting events in later tests.
        EventBus.getInstance().register(ProcessorEvent.class, listener);
        assertEquals("M1_22", runAlarm().get(0).extras.getString(Notification.EXTRA_TEXT).trim());
        // The event may arrive after the notification, hence its own wait; exactly one is
        // expected.
        waitFor(() -> events.size() == 1);
        assertEquals(ProcessorEvent.EVENT_ENABLE_DOWNLOAD, events.get(0).eventType);
        EventBus.getInstance().unregister(ProcessorEvent.class, listener);

        // nothing while the main screen is shown
        addPackage("M1_23");
        // Binding the KillNotificationsService instance lets the main screen's bindService succeed
        // under Robolectric.
        KillNotificationsService service = Robolectric.buildService(KillNotificationsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, KillNotificationsService.class), service.onBind(new Intent()));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The main screen is set up with no active network. The connection is restored before the
        // alarm so the check itself can still reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(CheckUpdateActivity2.class).setup();
        shadowOf(cm).setActiveNetworkInfo(online);
        // M1_23 is newer than anything notified so far, yet nothing is posted once the main screen
        // has been opened.
        assertEquals(0, runAlarm().size());
    }

    @Test
    public void checksAreScheduledOnlyOnceThePermissionIsAgreed() throws Exception {
        // With the global setting at 0, the single idle lets the boot receiver run, after which no
        // alarm may exist.
        Settings.Global.putInt(app.getContentResolver(), "oneplus_permission_agree", 0);
        app.sendBroadcast(new Intent("com.oem.intent.action.BOOT_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
        Settings.Global.putInt(app.getContentResolver(), "oneplus_permission_agree", 1);
        // After the setting turns 1, this broadcast alone brings the schedule, with the same 2-day
        // interval as after boot.
        app.sendBroadcast(new Intent("oneplus.intent.action.PERMISSION_AGREE_CHANGE"));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(2 * DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void failedCheckRetriesNextDay() throws Exception {
        // With the server down the check fails, and runAlarm still returns because
        // pref_last_update_check is updated anyway.
        server.stop();
        long now = System.currentTimeMillis();
        // The alarm is scheduled directly at the 2-day interval; 172,800,000 fits in an int, which
        // tops out at 2,147,483,647.
        CheckUpdateReceiver.scheduleUpdateCheck(app, (int) (2 * DAY));
        runAlarm();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // After a failure the interval drops to one day, and the next trigger lies between now + 1
        // day and now + 2 days.
        assertEquals(DAY, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= now + DAY && alarm.getTriggerAtMs() < now + 2 * DAY);
    }
}
