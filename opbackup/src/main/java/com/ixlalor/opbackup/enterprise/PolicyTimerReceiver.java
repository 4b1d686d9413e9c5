/*
 * Handles the alarms set by the policy timers in DeviceUpdateManager. It maps the timer type extra
 * to the matching DownloadNotificationReceiver policy type and shows the start-download
 * notification when UpdateManager knows a new version. It then sets the saved
 * pref_check_update_count back to 0. Each timer fires its own subclass, so the window and postpone
 * PendingIntents never match each other.
 */
package com.ixlalor.opbackup.enterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.receiver.DownloadNotificationReceiver;
import com.ixlalor.opbackup.update.UpdateManager;

import java.util.HashMap;
import java.util.Map;

public class PolicyTimerReceiver extends BroadcastReceiver {
    private static final String logTag = "PolicyTimerReceiver";
    /**
     * Extra key under which the start methods record which timer fired; its value is
     * timerWindowType or timerPostponeType.
     */
    public static final String policyTimerTypeKey = "policy_timer_type";

    public static final String timerWindowType = "timer_window";
    public static final String timerPostponeType = "timer_postpone";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        final String policyType = intent.getStringExtra(policyTimerTypeKey);
        Log.d(logTag, "onReceive policyType:" + policyType);
        // An unknown or missing type leaves the map empty, and the notification is still shown,
        // just without a policy type.
        Map<String, String> customDataMaps = new HashMap<>();
        if (timerWindowType.equals(policyType)) {
            customDataMaps.put(DownloadNotificationReceiver.EXTRA_POLICY_TYPE, DownloadNotificationReceiver.NOTIFICATION_TYPE_WINDOW);
        } else if (timerPostponeType.equals(policyType)) {
            customDataMaps.put(DownloadNotificationReceiver.EXTRA_POLICY_TYPE, DownloadNotificationReceiver.NOTIFICATION_TYPE_POSTPONE);
        }

        // hasUpdate is read only for the error log below.
        final int hasUpdate = Settings.System.getInt(context.getContentResolver(), "has_new_version_to_update", 0);
        final String newVersion = UpdateManager.getInstance().getNewVersionName();
        // Without a known new version name nothing is shown, but the counter below is still reset.
        if (!TextUtils.isEmpty(newVersion)) {
            NotificationHelper.showStartDownloadNotification(context, newVersion, customDataMaps);
        } else {
            Log.e(logTag, "onReceive newVersion:" + newVersion + " hasUpdate:" + hasUpdate);
        }

        // 重置
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt("pref_check_update_count", 0).apply();
    }
}
