/*
 * Reads the device-owner system update policy from DevicePolicyManager and turns it into yes/no
 * answers on whether a system update may be offered or installed now. It weighs the policy type,
 * the daily install window and yearly freeze periods. For windowed and postpone policies it also
 * runs a deadline timer: the start methods store an epoch-millisecond deadline in a per-user
 * secure setting and set an RTC alarm that fires the matching PolicyTimerReceiver subclass. The
 * reset methods clear both, and the availability checks read the stored deadline back so that an
 * expired timer counts as permission. All members are static, and the only shared state is the two
 * secure-setting keys and the alarms.
 */
package com.ixlalor.opbackup.enterprise;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.time.DateTimeException;
import java.time.MonthDay;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeviceUpdateManager {
    private static final String logTag = "DeviceUpdateManager";

    // Default policy timer delay (30 days), used when no custom value is set.
    public static final long defaultWindowDelayMillis = 1000L * 60 * 60 * 24 * 30;
    /**
     * Fallback delay for the postpone timer: 1000·60·60·24·30 = 2,592,000,000 ms, which is above
     * the int range and so is computed in long arithmetic.
     */
    public static final long defaultPostponeDelayMillis = 1000L * 60 * 60 * 24 * 30;
    /**
     * Secure-setting key holding the postpone deadline as a decimal string of epoch milliseconds;
     * an empty string means no timer.
     */
    public static final String postponeTimerKey = "policy_postpone_timer";
    /**
     * Secure-setting key holding the window deadline in the same format as postponeTimerKey.
     */
    public static final String windowTimerKey = "policy_window_timer";

    /**
     * Passes the time an update was first seen to DevicePolicyManager; if the service is
     * unavailable it only logs.
     */
    public static void notifyPendingSystemUpdate(Context context, long updateReceivedTime) {
        Log.d(logTag, "notifyPendingSystemUpdate");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            Log.e(logTag, "notifyPendingSystemUpdate dpm is null!");
            return;
        }
        dpm.notifyPendingSystemUpdate(updateReceivedTime);
    }

    /**
     * Each of these type checks queries DevicePolicyManager afresh, so several calls in a row can
     * give different answers if the policy changes between them.
     */
    public static boolean isAutomaticPolicy(Context context) {
        return getCurrentPolicyType(context) == SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC;
    }

    public static boolean isWindowedPolicy(Context context) {
        return getCurrentPolicyType(context) == SystemUpdatePolicy.TYPE_INSTALL_WINDOWED;
    }


    public static boolean isPostponePolicy(Context context) {
        return getCurrentPolicyType(context) == SystemUpdatePolicy.TYPE_POSTPONE;
    }

    /**
     * True only for the three known policy types; the -1 that getCurrentPolicyType returns when no
     * policy is set, or any other value, gives false.
     */
    public static boolean hasValidPolicy(Context context) {
        final int policyType = getCurrentPolicyType(context);
        switch (policyType) {
            case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
            case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
            case SystemUpdatePolicy.TYPE_POSTPONE:
                return true;
        }
        return false;
    }

    /**
     * Returns -1 when the policy service or the policy itself is missing; startUpdatePolicyTimer
     * tests for that value to mean no policy.
     */
    public static int getCurrentPolicyType(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            Log.e(logTag, "getCurrentPolicy dpm is null!");
            return -1;
        }
        final SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        if (policy == null) {
            Log.e(logTag, "getCurrentPolicy policy is null!");
            return -1;
        }
        final int policyType = policy.getPolicyType();
        Log.d(logTag, "getCurrentPolicy policy type:" + policyType);
        return policyType;
    }

    /**
     * Schedules the window deadline. A custom delay in milliseconds comes from the system setting
     * update.policy.window.timer, and an absent, zero or negative value falls back to
     * defaultWindowDelayMillis. The deadline is stored before the alarm is set, so hasWindowTimer
     * sees it at once, and calling this again moves the deadline forward from the new current
     * time.
     */
    public static void startWindowTimer(Context context) {
        final long currentTime = System.currentTimeMillis();
        Intent intentPolicyTimer = new Intent(context, PolicyTimerWindowReceiver.class);
        intentPolicyTimer.putExtra(PolicyTimerReceiver.policyTimerTypeKey, PolicyTimerReceiver.timerWindowType);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentPolicyTimer, PendingIntent.FLAG_CANCEL_CURRENT);

        final int customTime = Settings.System.getInt(context.getContentResolver(), "update.policy.window.timer", 0);
        // Example: a setting of 3600000 gives a deadline one hour from now, and a setting of 0
        // gives now plus 2,592,000,000 ms; being an int, the custom value tops out near 24.8 days.
        final long ms = customTime < 1 ? defaultWindowDelayMillis : customTime;
        final long windowTimerTime = currentTime + ms;

        Log.v(logTag, "startWindowTimer trigger time:" + windowTimerTime + " " + currentTime);
        Settings.Secure.putStringForUser(context.getContentResolver(), windowTimerKey, windowTimerTime + "", UserHandle.USER_CURRENT);

        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // RTC alarms follow wall-clock time and do not wake the device, so the broadcast can
        // arrive after the deadline if the device is asleep.
        alarmManager.set(AlarmManager.RTC, windowTimerTime, pendingIntent);
    }

    /**
     * Same flow as startWindowTimer, but it reads update.policy.postpone.timer, stores under
     * postponeTimerKey and fires PolicyTimerPostponeReceiver with timerPostponeType.
     */
    public static void startPostponeTimer(Context context) {
        final long currentTime = System.currentTimeMillis();
        Intent intentPolicyTimer = new Intent(context, PolicyTimerPostponeReceiver.class);
        intentPolicyTimer.putExtra(PolicyTimerReceiver.policyTimerTypeKey, PolicyTimerReceiver.timerPostponeType);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentPolicyTimer, PendingIntent.FLAG_CANCEL_CURRENT);

        final int customTime = Settings.System.getInt(context.getContentResolver(), "update.policy.postpone.timer", 0);
        final long ms = customTime < 1 ? defaultPostponeDelayMillis : customTime;
        final long postponeTimerTime = currentTime + ms;

        Log.v(logTag, "startPostponeTimer trigger time:" + postponeTimerTime + " " + currentTime);
        Settings.Secure.putStringForUser(context.getContentResolver(), postponeTimerKey, postponeTimerTime + "", UserHandle.USER_CURRENT);

        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarmManager.set(AlarmManager.RTC, postponeTimerTime, pendingIntent);
    }

    /**
     * Writes an empty string, which getTimerStartTime reads as 0, and cancels the alarm. The
     * intent carries no extra, yet it still matches the scheduled one because PendingIntent
     * matching ignores extras.
     */
    public static void resetWindowTimer(Context context) {
        Log.d(logTag, "resetWindowTimer");
        Settings.Secure.putStringForUser(context.getContentResolver(), windowTimerKey, "", UserHandle.USER_CURRENT);
        Intent intentPolicyTimer = new Intent(context, PolicyTimerWindowReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentPolicyTimer, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Postpone counterpart of resetWindowTimer.
     */
    public static void resetPostponeTimer(Context context) {
        Log.d(logTag, "resetPostponeTimer");
        Settings.Secure.putStringForUser(context.getContentResolver(), postponeTimerKey, "", UserHandle.USER_CURRENT);
        Intent intentPolicyTimer = new Intent(context, PolicyTimerPostponeReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentPolicyTimer, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Returns the stored window deadline in epoch milliseconds, or 0 when none is stored.
     */
    public static long getWindowTimerMillis(Context context) {
        return getTimerStartTime(context, SystemUpdatePolicy.TYPE_INSTALL_WINDOWED);
    }

    public static long getPostponeTimerMillis(Context context) {
        return getTimerStartTime(context, SystemUpdatePolicy.TYPE_POSTPONE);
    }

    /**
     * The returned value is the deadline the start methods wrote, not the moment the timer began.
     * Empty or missing values give 0, and a value that fails to parse is logged and also gives 0,
     * so callers treat anything above 0 as a stored timer.
     */
    public static long getTimerStartTime(Context context, int policyType) {
        String key = null;
        if (policyType == SystemUpdatePolicy.TYPE_INSTALL_WINDOWED) {
            key = windowTimerKey;
        } else if (policyType == SystemUpdatePolicy.TYPE_POSTPONE) {
            key = postponeTimerKey;
        }
        final String timerValue = Settings.Secure.getStringForUser(context.getContentResolver(), key, UserHandle.USER_CURRENT);
        if (TextUtils.isEmpty(timerValue)) {
            return 0;
        }
        long startTime = 0;
        try {
            startTime = Long.parseLong(timerValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        Log.d(logTag, "getTimerStartTime policyType:" + policyType + " startTime:" + startTime);
        return startTime;
    }

    /**
     * A timer counts as present whenever a positive deadline is stored, even one already in the
     * past.
     */
    public static boolean hasPostponeTimer(Context context) {
        return getPostponeTimerMillis(context) > 0;
    }

    public static boolean hasWindowTimer(Context context) {
        return getWindowTimerMillis(context) > 0;
    }

    /**
     * Keeps alarms in line with the policy: no policy or automatic clears both timers; windowed or
     * postpone starts a timer when none is stored or the stored deadline has passed, and sets the
     * alarm again for a deadline still in the future.
     */
    public static void startUpdatePolicyTimer(Context context) {
        final int policyType = getCurrentPolicyType(context);
        // After a -1 or an automatic type, the windowed and postpone branches below are skipped as
        // well, since their type checks fail.
        if (policyType == -1 || isAutomaticPolicy(context)) {
            if (hasWindowTimer(context)) {
                resetWindowTimer(context);
            }

            if (hasPostponeTimer(context)) {
                resetPostponeTimer(context);
            }
        }

        if (isWindowedPolicy(context)) {
            // Example: a deadline stored at 1,000 with the clock at 5,000 is past, so a new
            // deadline of now plus the delay replaces it; a deadline at 9,000 is kept and only its
            // alarm is set again.
            boolean needStart = !hasWindowTimer(context);
            if (!needStart && getWindowTimerMillis(context) < System.currentTimeMillis()) {
                Log.d(logTag, "startUpdatePolicyTimer startWindowTimer");
                startWindowTimer(context);
                needStart = true;
            }

            Log.d(logTag, "startUpdatePolicyTimer window needStart:" + needStart);
            if (needStart) startWindowTimer(context);
            else rearmTimer(context, PolicyTimerWindowReceiver.class, PolicyTimerReceiver.timerWindowType, getWindowTimerMillis(context));
        }

        if (isPostponePolicy(context)) {
            // Postpone counterpart of the window branch: no stored deadline or a past one gives a
            // fresh timer, and a future one is re-armed.
            boolean needStart = !hasPostponeTimer(context);
            if (!needStart && getPostponeTimerMillis(context) < System.currentTimeMillis()) {
                Log.d(logTag, "startUpdatePolicyTimer startPostponeTimer");
                startPostponeTimer(context);
                needStart = true;
            }
            Log.d(logTag, "startUpdatePolicyTimer postpone needStart:" + needStart);
            if (needStart) startPostponeTimer(context);
            else rearmTimer(context, PolicyTimerPostponeReceiver.class, PolicyTimerReceiver.timerPostponeType, getPostponeTimerMillis(context));
        }
    }

    /**
     * Sets the alarm again at a stored deadline that is still ahead, since alarms do not survive a
     * reboot; the PendingIntent matches the one the start methods use.
     */
    private static void rearmTimer(Context context, Class<?> receiver, String timerType, long deadline) {
        // The extra must be the same timer type the start methods put, since PolicyTimerReceiver
        // picks the notification type from it.
        Intent intentPolicyTimer = new Intent(context, receiver);
        intentPolicyTimer.putExtra(PolicyTimerReceiver.policyTimerTypeKey, timerType);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentPolicyTimer, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarmManager.set(AlarmManager.RTC, deadline, pendingIntent);
    }

    /**
     * Ignores the policy type and the install window, so only a freeze period covering today
     * blocks a manual update; a missing service or policy gives true.
     */
    public static boolean isUpdateAvailableForManual(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            Log.e(logTag, "isUpdateAvailableForManual dpm is null!");
            return true;
        }
        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        if (policy == null) {
            Log.e(logTag, "isUpdateAvailableForManual policy is null!");
            return true;
        }
        Log.v(logTag, "isUpdateAvailableForManual type:" + policy.getPolicyType());
        return !isInFreezePeriod(policy.getFreezePeriods());
    }

    /**
     * With the timer, an expired window or postpone deadline counts as permission; without it,
     * only the live window decides, and a postpone policy then never allows an update.
     */
    public static boolean isUpdateAvailableWithTimer(Context context) {
        return isUpdateAvailable(context, true);
    }

    public static boolean isUpdateAvailableWithoutTimer(Context context) {
        return isUpdateAvailable(context, false);
    }

    /**
     * hasValidPolicy is needed because isUpdateAvailableWithoutTimer returns true when no policy
     * is set; here that case gives false.
     */
    public static boolean isPolicySetAndUpdateAvailable(Context context) {
        final boolean updateAvailable = isUpdateAvailableWithoutTimer(context);
        return hasValidPolicy(context) && updateAvailable;
    }

    /**
     * True only under an automatic policy with today outside every freeze period;
     * isInFreezePeriodNow returns true when the policy can't be read, but then isAutomaticPolicy
     * is already false.
     */
    public static boolean isAutomaticUpdateAllowed(Context context) {
        return isAutomaticPolicy(context) && !isInFreezePeriodNow(context);
    }

    /**
     * Same result as isAutomaticUpdateAllowed.
     */
    public static boolean isAutomaticUpdateAllowedNow(Context context) {
        return isAutomaticUpdateAllowed(context);
    }

    /**
     * Returns true only when today is outside every freeze period and the policy type permits
     * installing now; a missing service or policy returns true.
     */
    private static boolean isUpdateAvailable(Context context, boolean hasTimer) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            Log.e(logTag, "isUpdateAvailable dpm is null!");
            return true;
        }
        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        if (policy == null) {
            Log.e(logTag, "isUpdateAvailable policy is null!");
            return true;
        }
        // The installation option at the current time is only logged; the decision below does not
        // use it.
        final SystemUpdatePolicy.InstallationOption option = policy.getInstallationOptionAt(System.currentTimeMillis());
        if (option == null) {
            Log.w(logTag, "isUpdateAvailable instal option is null!");
        } else {
            Log.d(logTag, "isUpdateAvailable InstallationOption type:" + option.getType() + "  EffectiveTime:" + new Date(option.getEffectiveTime()));
        }

        Log.v(logTag, "isUpdateAvailable type:" + policy.getPolicyType() + " enableTimer:" + hasTimer);

        // false 不在 freeze period
        boolean isInFreeze = isInFreezePeriod(policy.getFreezePeriods());
        // timerValid holds whether the policy type permits installation now, apart from freeze
        // periods.
        boolean timerValid = false;
        switch (policy.getPolicyType()) {
            // Automatic policies allow installation at any time of day, so only a freeze period
            // can block them.
            case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                timerValid = true;
                Log.d(logTag, "isUpdateAvailable TYPE_INSTALL_AUTOMATIC");
                break;
            case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                final int startTime = policy.getInstallWindowStart();
                final int endTime = policy.getInstallWindowEnd();
                final int todayMinutes = getMinutesInToday();
                // Window bounds and todayMinutes are minutes since local midnight, both ends
                // inclusive; for example start 120 and end 240 cover 02:00 to 04:00, and start
                // 1380 and end 60 cover 23:00 to 01:00 across midnight.
                timerValid = startTime <= endTime ? (startTime <= todayMinutes && todayMinutes <= endTime)
                        : (todayMinutes >= startTime || todayMinutes <= endTime);
                // Example: window 120 to 240 with the clock at 10:00 (600) and a deadline stored
                // for yesterday noon. The window test fails, but the past deadline sets timerValid
                // to true, so the update is allowed outside the window.
                if (hasTimer) {
                    // an expired window timer also allows the update
                    final long timerStart = getWindowTimerMillis(context);
                    Log.w(logTag, "isUpdateAvailable timer expired timerMillis:" + timerStart + "  " + System.currentTimeMillis());
                    if (timerStart > 0 && System.currentTimeMillis() > timerStart) {
                        timerValid = true;
                    }
                }
                Log.i(logTag, "isUpdateAvailable TYPE_INSTALL_WINDOWED start:" + startTime + "  end:" + endTime + " minutesInToday:" + todayMinutes);
                break;
            case SystemUpdatePolicy.TYPE_POSTPONE:
                // A postpone policy alone never allows installation. With hasTimer it does only
                // once a positive stored deadline lies in the past: a deadline of 1,000 gives true
                // at clock 1,001 and false at clock 1,000.
                timerValid = false;
                Log.d(logTag, "isUpdateAvailable TYPE_POSTPONE");
                if (hasTimer) {
                    final long timerStart = getPostponeTimerMillis(context);
                    Log.w(logTag, "isUpdateAvailable timer expired timerMillis:" + timerStart + "  " + System.currentTimeMillis());
                    if (timerStart <= 0 || System.currentTimeMillis() <= timerStart) {
                        timerValid = false;
                    } else {
                        timerValid = true;
                    }
                }
                break;
            default:
                // Unknown policy types impose no limit and freeze periods are ignored too, so the
                // result is true.
                timerValid = true;
                isInFreeze = false;
                Log.d(logTag, "isUpdateAvailable not support policy type.");
                break;
        }

        Log.d(logTag, "isUpdateAvailable isInFreezePeriod:" + isInFreeze + " installPolicyPass:" + timerValid);
        return !isInFreeze && timerValid;
    }

    /**
     * True under an automatic policy, and under windowed or postpone only once that policy's
     * stored deadline has passed; a missing service or policy, or any other type, gives false.
     */
    public static boolean isNeedForceNoticeHasUpdate(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            Log.e(logTag, "isNeedForceNoticeHasUpdate dpm is null!");
            return false;
        }
        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        if (policy == null) {
            Log.e(logTag, "isNeedForceNoticeHasUpdate policy is null!");
            return false;
        }
        Log.v(logTag, "isNeedForceNoticeHasUpdate type:" + policy.getPolicyType());
        boolean needNotice = false;
        switch (policy.getPolicyType()) {
            case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                needNotice = true;
                break;
            case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                final long timerStart = getWindowTimerMillis(context);
                if (timerStart > 0 && System.currentTimeMillis() > timerStart) {
                    needNotice = true;
                }
                break;
            case SystemUpdatePolicy.TYPE_POSTPONE:
                final long postponeTimerStart = getPostponeTimerMillis(context);
                if (postponeTimerStart > 0 && System.currentTimeMillis() > postponeTimerStart) {
                    needNotice = true;
                }
                break;
        }

        Log.d(logTag, "isNeedForceNoticeHasUpdate needNotice:" + needNotice);
        return needNotice;
    }

    /**
     * Reports true when the service or policy can't be read, so a caller gating on it treats the
     * unknown case as frozen.
     */
    public static boolean isInFreezePeriodNow(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            Log.e(logTag, "isUpdateAvailable dpm is null!");
            return true;
        }
        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        if (policy == null) {
            Log.e(logTag, "isUpdateAvailable policy is null!");
            return true;
        }

        return isInFreezePeriod(policy.getFreezePeriods());
    }

    /**
     * Compares today's month and day with each period, with start and end inclusive and a start
     * after the end wrapping over the new year. Example: start 12-20 and end 01-05 give true on
     * 12-25 and 01-03 and false on 02-01. A null or empty list means no freeze.
     */
    public static boolean isInFreezePeriod(List<FreezePeriod> periods) {
        if (periods == null || periods.isEmpty()) {
            Log.d(logTag, "isInFreezePeriod not set freeze period");
            return false;
        }
        // MonthDay.now() uses the system default time zone, so the day boundary follows the
        // device's local clock.
        final MonthDay today = MonthDay.now();
        Log.v(logTag, "isInFreezePeriod today:" + today.toString());
        boolean inFreezePeriod = false;
        for (FreezePeriod period : periods) {
            final MonthDay startDay = period.getStart();
            final MonthDay endDay = period.getEnd();
            //MonthDay start/end 有效范围 (01,01) ~ (12,31);
            Log.d(logTag, "isInFreezePeriod startDay:" + startDay.toString() + " endDay:" + endDay.toString());
            // A one-day period matches only on that exact day; this branch keeps looping, which
            // gives the same result because inFreezePeriod is never set back to false.
            if (startDay.compareTo(endDay) == 0) {
                if (startDay.compareTo(today) == 0) {
                    inFreezePeriod = true;
                }
            } else if (startDay.compareTo(endDay) < 0) {
                //start <today< end
                if (today.compareTo(startDay) >= 0 && today.compareTo(endDay) <= 0) {
                    inFreezePeriod = true;
                    break;
                }
            } else {
                // end < start
                // start < today <  (12, 31)  or
                //  (1, 01) < today <  end
                MonthDay firstDay = null;
                MonthDay lastDay;
                try {
                    firstDay = MonthDay.of(1, 1);
                    lastDay = MonthDay.of(12, 31);
                } catch (DateTimeException e) {
                    lastDay = MonthDay.of(12, 30);
                }
                if (today.compareTo(startDay) >= 0 && today.compareTo(lastDay) <= 0) {
                    inFreezePeriod = true;
                    break;
                } else if (today.compareTo(firstDay) >= 0 && today.compareTo(endDay) <= 0) {
                    inFreezePeriod = true;
                    break;
                }
            }
        }

        Log.v(logTag, "isInFreezePeriod :" + inFreezePeriod);
        return inFreezePeriod;
    }

    /**
     * Uses the same inclusive, midnight-wrapping test as the windowed case in isUpdateAvailable:
     * start 1380 and end 60 give true at 00:30 (30) and false at 12:00 (720). A null policy counts
     * as inside the window.
     */
    public static boolean isInMaintenanceWindow(SystemUpdatePolicy policy) {
        if (policy == null) return true;
        final int startTime = policy.getInstallWindowStart();
        final int endTime = policy.getInstallWindowEnd();
        final int todayMinutes = getMinutesInToday();
        Log.d(logTag, "isInMaintenanceWindow start:" + startTime + "  end:" + endTime + " minutesInToday:" + todayMinutes);
        return startTime <= endTime ? (startTime <= todayMinutes && todayMinutes <= endTime)
                : (todayMinutes >= startTime || todayMinutes <= endTime);
    }

    /**
     * Minutes since local midnight from the default-zone Calendar, 0 to 1439; 14:35 gives 14·60+35
     * = 875.
     */
    private static int getMinutesInToday() {
        final Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        return hour * 60 + minute;
    }
}
