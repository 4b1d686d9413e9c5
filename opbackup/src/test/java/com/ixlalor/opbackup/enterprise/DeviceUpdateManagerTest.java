/*
 * Checks how DeviceUpdateManager handles device-owner update policies, using Robolectric's
 * shadowed policy, alarm and notification services. Each test sets a SystemUpdatePolicy on the
 * shadow DevicePolicyManager and moves the default time zone so the wall clock reads a chosen
 * minute. It then either calls the manager's static checks directly or sends the policy-changed
 * broadcast and drains the main looper. The timer tests read the stored deadlines back and compare
 * them with the shadow's next scheduled alarm. The default zone, the wizard download flag and the
 * UpdateManager response are process-wide, so they are reset after every test and cannot leak into
 * the next one.
 */
package com.ixlalor.opbackup.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.receiver.DownloadNotificationReceiver;
import com.ixlalor.opbackup.service.DownloadWizardService;
import com.ixlalor.opbackup.update.UpdateManager;
import com.ixlalor.opbackup.update.UpgradeInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.LocalDate;
import java.time.MonthDay;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the application's system services: the tests set the policy through this one and
     * read alarms and posted notifications through the two below.
     */
    private final ShadowDevicePolicyManager policies =
            shadowOf(context.getSystemService(DevicePolicyManager.class));
    /**
     * Captured when the test instance is built, before any localTime call, so restoreZone can put
     * back the JVM-wide default that localTime replaces.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications =
            shadowOf(context.getSystemService(NotificationManager.class));

    /**
     * Runs after each test because TimeZone.setDefault, the isWizardDownloading flag and the
     * UpdateManager singleton's response all outlive a single test.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
        DownloadWizardService.isWizardDownloading = false;
        UpdateManager.getInstance().setResponse(null);
    }

    /** Picks a default time zone in which the clock now reads the given minute of the day. */
    private static void localTime(int minuteOfDay) {
        // Epoch minutes taken modulo a day give the current UTC minute of the day, and floorMod
        // gives the forward distance, 0 to 1439, to the target minute. Example: at 10:00 UTC with
        // a target of 23:30, 1410 - 600 = 810.
        long offset = Math.floorMod(minuteOfDay - System.currentTimeMillis() / 60_000L, 24 * 60L);
        // Distances over twelve hours become negative, which keeps the offset between -11:59 and
        // +12:00. So 810 turns into -630, that is GMT-10:30, and 10:00 UTC minus 10h30 reads 23:30
        // local.
        offset = offset > 12 * 60 ? offset - 24 * 60 : offset;
        // Builds a custom GMT+hh:mm id from the sign and the absolute minutes, for example
        // GMT-10:30 for -630. The clock keeps running after this, so tests pick target times well
        // inside or well outside a window.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%c%02d:%02d",
                offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @Test
    public void windowedPolicyAllowsAutomaticDownloadsOnlyInsideItsWindowAlsoAcrossMidnight() {
        // The window starts at 23:00 and ends at 01:00, so its end minute is below its start and
        // the check has to wrap past midnight.
        SystemUpdatePolicy acrossMidnight = SystemUpdatePolicy.createWindowedInstallPolicy(23 * 60, 60);
        policies.setSystemUpdatePolicy(acrossMidnight);
        // 23:30 and 00:30 lie on either side of midnight and are both inside the window; noon,
        // checked after the loop, lies outside it.
        for (int minute : new int[] {23 * 60 + 30, 30}) {
            localTime(minute);
            assertTrue(DeviceUpdateManager.isPolicySetAndUpdateAvailable(context));
            assertTrue(DeviceUpdateManager.isInMaintenanceWindow(acrossMidnight));
        }
        localTime(12 * 60);
        assertFalse(DeviceUpdateManager.isPolicySetAndUpdateAvailable(context));
        assertFalse(DeviceUpdateManager.isInMaintenanceWindow(acrossMidnight));

        // A window that does not wrap, 02:00 to 04:00, as the ordinary case: 03:00 is inside and
        // 23:30 is not.
        SystemUpdatePolicy night = SystemUpdatePolicy.createWindowedInstallPolicy(2 * 60, 4 * 60);
        policies.setSystemUpdatePolicy(night);
        localTime(3 * 60);
        assertTrue(DeviceUpdateManager.isPolicySetAndUpdateAvailable(context));
        localTime(23 * 60 + 30);
        assertFalse(DeviceUpdateManager.isPolicySetAndUpdateAvailable(context));
    }

    @Test
    public void freezePeriodBlocksManualChecksAndAutomaticInstalls() {
        LocalDate today = LocalDate.now();
        SystemUpdatePolicy automatic = SystemUpdatePolicy.createAutomaticInstallPolicy();
        policies.setSystemUpdatePolicy(automatic);
        assertTrue(DeviceUpdateManager.isUpdateAvailableForManual(context));
        assertTrue(DeviceUpdateManager.isAutomaticUpdateAllowedNow(context));

        // A freeze period from yesterday to tomorrow, as month and day, always covers today. The
        // same policy object is changed and then set again on the shadow. With it in place, manual
        // checks and automatic installs are both refused, where the same policy without it allowed
        // both.
        automatic.setFreezePeriods(Collections.singletonList(new FreezePeriod(
                MonthDay.from(today.minusDays(1)), MonthDay.from(today.plusDays(1)))));
        policies.setSystemUpdatePolicy(automatic);
        assertFalse(DeviceUpdateManager.isUpdateAvailableForManual(context));
        assertFalse(DeviceUpdateManager.isAutomaticUpdateAllowedNow(context));
    }

    @Test
    public void policyTimerIsStoredArmedAgainAfterAlarmsAreLostAndClearedWithThePolicy() {
        // Only the presence of the window policy matters here: the deadline asserted below is
        // derived from defaultWindowDelayMillis, not from the 01:00 to 02:00 span.
        policies.setSystemUpdatePolicy(SystemUpdatePolicy.createWindowedInstallPolicy(60, 120));
        DeviceUpdateManager.startUpdatePolicyTimer(context);
        long deadline = DeviceUpdateManager.getWindowTimerMillis(context);
        // The stored deadline is now plus defaultWindowDelayMillis, with a one-minute tolerance
        // for the time between the call and this read.
        assertEquals(DeviceUpdateManager.defaultWindowDelayMillis, deadline - System.currentTimeMillis(), 60_000L);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The armed alarm fires exactly at the stored deadline, and its PendingIntent targets
        // PolicyTimerWindowReceiver.
        assertEquals(deadline, alarm.triggerAtTime);
        assertEquals(PolicyTimerWindowReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // a reboot drops alarms; the next check arms the stored deadline again
        context.getSystemService(AlarmManager.class).cancel(alarm.operation);
        // The second call finds the stored deadline and re-arms it unchanged, instead of computing
        // a new one from the current time.
        DeviceUpdateManager.startUpdatePolicyTimer(context);
        assertEquals(deadline, DeviceUpdateManager.getWindowTimerMillis(context));
        assertEquals(deadline, alarms.getNextScheduledAlarm().triggerAtTime);

        // Removing the policy and checking again deletes the stored timer and cancels its alarm.
        policies.setSystemUpdatePolicy(null);
        DeviceUpdateManager.startUpdatePolicyTimer(context);
        assertFalse(DeviceUpdateManager.hasWindowTimer(context));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void windowTimerAlarmPostsTheStartDownloadNotificationWithItsPolicyType() throws Exception {
        // The version name set on the shared UpdateManager response is the text the posted
        // notification shows; restoreZone clears the response afterwards.
        UpgradeInfo response = new UpgradeInfo();
        response.versionName = "11.0.2";
        UpdateManager.getInstance().setResponse(response);
        policies.setSystemUpdatePolicy(SystemUpdatePolicy.createWindowedInstallPolicy(60, 120));
        DeviceUpdateManager.startUpdatePolicyTimer(context);

        // Sends the alarm's PendingIntent as the alarm manager would at the deadline. Idling the
        // main looper lets the broadcast reach the receiver and the notification get posted.
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        // The notification is looked up under the id R.string.system_update_checking. Its content
        // text is the version name, and its first action starts the download tagged with the
        // window policy type.
        Notification posted = notifications.getNotification(R.string.system_update_checking);
        assertEquals("11.0.2", shadowOf(posted).getContentText().toString());
        Intent start = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        assertEquals(DownloadNotificationReceiver.ACTION_START_DOWNLOAD, start.getAction());
        assertEquals(DownloadNotificationReceiver.NOTIFICATION_TYPE_WINDOW,
                start.getStringExtra(DownloadNotificationReceiver.EXTRA_POLICY_TYPE));
    }

    @Test
    public void policyChangesClearOrRestartTheTimersAndCancelTheNotificationOnlyWhenIdle() {
        // Both timers are started while no policy is set; the null policy then reaches the change
        // handler, which clears both stored timers and their alarms.
        DeviceUpdateManager.startWindowTimer(context);
        DeviceUpdateManager.startPostponeTimer(context);
        policies.setSystemUpdatePolicy(null);
        policyChanged();
        assertFalse(DeviceUpdateManager.hasWindowTimer(context));
        assertFalse(DeviceUpdateManager.hasPostponeTimer(context));
        assertNull(alarms.getNextScheduledAlarm());

        // a running download keeps its progress notification
        NotificationHelper.showDownloadProgress(context, "11.0.2", "45%", 45);
        // With the wizard flag raised, changing to a postpone policy starts the postpone timer but
        // leaves the one progress notification in place.
        DownloadWizardService.isWizardDownloading = true;
        policies.setSystemUpdatePolicy(SystemUpdatePolicy.createPostponeInstallPolicy());
        policyChanged();
        assertEquals(1, notifications.size());
        assertTrue(DeviceUpdateManager.hasPostponeTimer(context));

        DownloadWizardService.isWizardDownloading = false;
        // At noon under an 11:00 to 13:00 window, the change starts the window timer and one
        // notification is still posted, although no download is running.
        localTime(12 * 60);
        policies.setSystemUpdatePolicy(SystemUpdatePolicy.createWindowedInstallPolicy(11 * 60, 13 * 60));
        policyChanged();
        assertEquals(1, notifications.size());
        assertTrue(DeviceUpdateManager.hasWindowTimer(context));

        // With no download running and a postpone policy instead of a window, the change cancels
        // the notification.
        policies.setSystemUpdatePolicy(SystemUpdatePolicy.createPostponeInstallPolicy());
        policyChanged();
        assertEquals(0, notifications.size());
    }

    /**
     * Delivers the system's policy-changed broadcast to the app's registered receivers and drains
     * the main looper, so the handling finishes before the caller asserts.
     */
    private void policyChanged() {
        context.sendBroadcast(new Intent(DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED));
        ShadowLooper.idleMainLooper();
    }
}
