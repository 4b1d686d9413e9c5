/*
 * Exercises the screen-off and battery rules by creating BackupService under Robolectric and
 * feeding it broadcasts. Network type and battery level are set through shadows. A screen-off
 * broadcast makes the service schedule an alarm, which the test fires by hand. DownloadManager's
 * state and the codes posted on EventBus then show what happened. Once started, the download
 * cannot complete, so it keeps running until a rule stops it; tearDown stops it in every case.
 */
package com.ixlalor.opbackup.download.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.event.EventListener;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.download.task.DownloadManager;
import com.ixlalor.opbackup.receiver.DownloadNotificationReceiver;
import com.ixlalor.opbackup.service.BackupService;
import com.ixlalor.opbackup.update.PatchInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The automatic download rules as BackupService hosts them (ProcessorManager): screen off, then
 * the alarm an hour later starts a download on Wi-Fi with enough battery, and a low battery pauses
 * it and offers the resume notification; on mobile data or with low battery the alarm starts nothing. The download goes to a closed
 * port, so it stays running (retrying) until it is paused.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadRulesTest {
    private Context app;
    private ServiceController<BackupService> service;
    /**
     * Codes of type-1 DownloadRequest events, kept in arrival order. Copy-on-write because events
     * may arrive while the test reads the list.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final EventListener<DownloadRequest> events = event -> {
        if (event.type == 1) {
            codes.add(event.code);
        }
    };

    @Before
    public void setUp() {
        app = OTApplication.getContext();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reports 1<<20 blocks each as total, free and available on external storage, far more
        // than the 6000-byte patch needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        PatchInfo patch = new PatchInfo();
        patch.patchName = "auto.zip";
        patch.packageSize = 6000;
        patch.downloadUrl = "http://127.0.0.1:9/auto.zip";
        OTApplication.getInstance().setPatchFile(patch);
        EventBus.getInstance().register(DownloadRequest.class, events);
        // create() runs onCreate only after the patch and the event listener are in place, so the
        // service sees both from the start.
        service = Robolectric.buildService(BackupService.class).create();
    }

    @After
    public void tearDown() {
        // Stops any running download first so its retries do not outlive the test. The service is
        // destroyed next, and the listener is removed last.
        DownloadManager.getInstance().stopDownload();
        service.destroy();
        EventBus.getInstance().unregister(DownloadRequest.class, events);
    }

    private void network(int type) {
        // Replaces the active network with a connected one of the given type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void battery(int level) {
        // With a scale of 100, the level is the percent directly, so battery(30) means 30 %. The
        // discharging status rules out charging.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Idling runs the receivers before returning, so the new level is in effect for the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screen off; the alarm set an hour ahead fires; true when a download then runs. */
    private boolean screenOffThenAlarm() throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // 200 ms of looper time lets the service handle the screen-off and schedule its alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must be about an hour out. A trigger less than ALARM_INTERVAL_MS minus one
        // minute ahead fails.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > ScreenProcessor.ALARM_INTERVAL_MS - 60000);
        alarms.fireAlarm(alarm);
        // Waits at most 50 × 20 ms, about a second, for a download to start.
        for (int i = 0; i < 50 && !DownloadManager.getInstance().isDownloading(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return DownloadManager.getInstance().isDownloading();
    }

    @Test
    public void alarmAfterScreenOffDownloadsOnWifiAndLowBatteryPauses() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        battery(80);

        assertTrue(screenOffThenAlarm());

        // Lets the download run a while before the low battery arrives.
        Thread.sleep(200);
        battery(30);
        // Allows up to about two seconds for the pause to take effect.
        for (int i = 0; i < 100 && DownloadManager.getInstance().isDownloading(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(DownloadManager.getInstance().isDownloading());
        // paused (7), stopped (6), and the notification offers to continue
        List<Notification> posted = List.of();
        // The notification may be posted later than the pause. Each round advances looper time by
        // 100 ms before checking again.
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        }
        // Exactly these two codes, in this order, with nothing before or between them.
        assertEquals(List.of(7, 6), codes);
        // The first action of the first posted notification must carry the resume action for
        // DownloadNotificationReceiver.
        assertEquals(DownloadNotificationReceiver.ACTION_RESUME_DOWNLOAD,
                shadowOf(posted.get(0).actions[0].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void noAutomaticDownloadOnMobileDataOrLowBattery() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        battery(80);
        // On mobile data, no download starts even at 80 %.
        assertFalse(screenOffThenAlarm());

        network(ConnectivityManager.TYPE_WIFI);
        // 45 % on Wi-Fi is still too low to start, while 80 % was enough in the first test.
        battery(45);
        assertFalse(screenOffThenAlarm());
    }
}
