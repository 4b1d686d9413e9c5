package com.ixlalor.opbackup.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.time.LocalDate;
import java.time.MonthDay;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowDevicePolicyManager policies =
            shadowOf(context.getSystemService(DevicePolicyManager.class));
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Picks a default time zone in which the clock now reads the given minute of the day. */
    private static void localTime(int minuteOfDay) {
        long offset = Math.floorMod(minuteOfDay - System.currentTimeMillis() / 60_000L, 24 * 60L);
        offset = offset > 12 * 60 ? offset - 24 * 60 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%c%02d:%02d",
                offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @Test
    public void windowedPolicyAllowsAutomaticDownloadsOnlyInsideItsWindowAlsoAcrossMidnight() {
        SystemUpdatePolicy acrossMidnight = SystemUpdatePolicy.createWindowedInstallPolicy(23 * 60, 60);
        policies.setSystemUpdatePolicy(acrossMidnight);
        for (int minute : new int[] {23 * 60 + 30, 30}) {
            localTime(minute);
            assertTrue(DeviceUpdateManager.isPolicySetAndUpdateAvailable(context));
            assertTrue(DeviceUpdateManager.isInMaintenanceWindow(acrossMidnight));
        }
        localTime(12 * 60);
        assertFalse(DeviceUpdateManager.isPolicySetAndUpdateAvailable(context));
        assertFalse(DeviceUpdateManager.isInMaintenanceWindow(acrossMidnight));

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

        automatic.setFreezePeriods(Collections.singletonList(new FreezePeriod(
                MonthDay.from(today.minusDays(1)), MonthDay.from(today.plusDays(1)))));
        policies.setSystemUpdatePolicy(automatic);
        assertFalse(DeviceUpdateManager.isUpdateAvailableForManual(context));
        assertFalse(DeviceUpdateManager.isAutomaticUpdateAllowedNow(context));
    }

    @Test
    public void policyTimerIsStoredArmedAgainAfterAlarmsAreLostAndClearedWithThePolicy() {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        policies.setSystemUpdatePolicy(SystemUpdatePolicy.createWindowedInstallPolicy(60, 120));
        DeviceUpdateManager.startUpdatePolicyTimer(context);
        long deadline = DeviceUpdateManager.getWindowTimerMillis(context);
        assertEquals(DeviceUpdateManager.defaultWindowDelayMillis, deadline - System.currentTimeMillis(), 60_000L);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(deadline, alarm.triggerAtTime);
        assertEquals(PolicyTimerWindowReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // a reboot drops alarms; the next check arms the stored deadline again
        context.getSystemService(AlarmManager.class).cancel(alarm.operation);
        DeviceUpdateManager.startUpdatePolicyTimer(context);
        assertEquals(deadline, DeviceUpdateManager.getWindowTimerMillis(context));
        assertEquals(deadline, alarms.getNextScheduledAlarm().triggerAtTime);

        policies.setSystemUpdatePolicy(null);
        DeviceUpdateManager.startUpdatePolicyTimer(context);
        assertFalse(DeviceUpdateManager.hasWindowTimer(context));
        assertNull(alarms.getNextScheduledAlarm());
    }
}
