/*
 * Helpers over Android system settings and the package manager for the update flow. The
 * post-update wizard is controlled by an integer flag in Settings.Global and by the enabled state
 * of UpdateCompleteActivity; both the display and hide paths clear the flag and disable the
 * activity. Other methods compare the stored target version with the running one and query a
 * retail-mode content provider. They also check a CTA feature gate and read or write the download
 * notification and link aggregation flags in Settings.System.
 */
package com.ixlalor.opbackup.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.updatewizard.UpdateCompleteActivity;
import com.ixlalor.opbackup.utils.navigation.NavigationManager;

public class SettingUtils {
    private static final String LOG_TAG = "SettingUtils";

    /**
     * True only when airplane mode is on and the airplane-mode radio list permits Wi-Fi.
     */
    private static boolean isAirplaneModeOn(Context context) {

        return isAirplaneWifiAllowed(context) &&
                Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    private static boolean isAirplaneWifiAllowed(Context context) {
        String airplaneModeRadios = Settings.System.getString(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_RADIOS);
        // A missing radio list counts as allowing Wi-Fi; otherwise this is a substring check for
        // RADIO_WIFI.
        return ((airplaneModeRadios == null) ||
                airplaneModeRadios.contains(Settings.System.RADIO_WIFI));
    }

    public static void displayUpdateWizardComplete(Context context) {
        Log.d(LOG_TAG, "displayUpdateWizardComplete");
        disableShowWizardSwitch(context);
        disableWizardActivity(context);
        // Only this path also restores the status and navigation bars; apart from that,
        // hideUpdateWizard does the same steps.
        NavigationManager.getInstance(context).restoreStatusBarAndNavigationBar();
    }

    public static void hideUpdateWizard(Context context) {
        Log.d(LOG_TAG, "notDisplayUpdateWizard");
        disableShowWizardSwitch(context);
        disableWizardActivity(context);
    }

    public static void disableWizardActivity(Context context) {
        ComponentName activity = new ComponentName(context, UpdateCompleteActivity.class);
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(
                activity,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }


    public static void enableShowWizardSwitch(Context context) {
        Log.d(LOG_TAG, "update success, open show wizard switch");
        Settings.Global.putInt(context.getContentResolver(),
                "oneplus_need_show_ota_wizard", 1);
    }

    public static void disableShowWizardSwitch(Context context) {
        Log.d(LOG_TAG, "close show wizard switch");
        Settings.Global.putInt(context.getContentResolver(),
                "oneplus_need_show_ota_wizard", 0);
    }


    public static boolean isShowWizardEnabled(Context context) {
        // An unset flag reads as 0, so the wizard stays off unless enableShowWizardSwitch has
        // written 1.
        return 1 == Settings.Global.getInt(context.getContentResolver(),
                "oneplus_need_show_ota_wizard", 0);
    }


    public static boolean isSystemUpgradeSuccess(Context context) {
        boolean upgradeSuccess = false;

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        final String currentOtaVersion = DeviceInfoUtils.getOtaVersion();
        // With an empty default, a missing target version matches only an empty current version,
        // apart from the special case below.
        final String upgradeToVersion = prefs.getString("pref_upgrade_to_version", "");
        Log.d(LOG_TAG, "isSystemUpgradeSuccess currentOtaVersion: " + currentOtaVersion
                + " upgradeToVersion:" + upgradeToVersion);

        // Special case: off the China SKU, an empty upgradeToVersion on the
        // ONEPLUS A5010 model is treated as success.
        final boolean specialSuccessCase = !CommonUtils.isSkuChina() &&
                TextUtils.isEmpty(upgradeToVersion) && Build.MODEL
                .equalsIgnoreCase("ONEPLUS A5010");

        // Example: a target of "11.0.1" with a running "11.0.1" gives true, and with "11.0.0"
        // gives false; a null running version compares unequal.
        upgradeSuccess = upgradeToVersion.equals(currentOtaVersion) || specialSuccessCase;
        Log.d(LOG_TAG, "isSystemUpgradeSuccess upgradeSuccess:" + upgradeSuccess);
        return upgradeSuccess;
    }


    public static boolean isRetailModeRunning(Context mContext) {
        String pieAuthority = "content://com.ixlalor.retailmode.provider";
        try {
            // Calls the retail-mode provider through ContentResolver.call. A null bundle, a
            // missing running_state key or any exception, such as an absent provider, all give
            // false.
            Bundle bundle = mContext.getContentResolver().call(Uri.parse(pieAuthority),
                    "query_running_state", null, null);
            if (bundle == null) {
                return false;
            }
            return bundle.getBoolean("running_state", false);

        } catch (Exception e) {
            Log.d(LOG_TAG, "isRetailModeRunning not found:" + pieAuthority);
        }
        return false;
    }

    public static boolean isCtaAllowed(Context context) {
        // A null context or package manager is treated as allowed.
        if (context == null) return true;
        PackageManager pm = context.getPackageManager();
        if (pm == null) return true;
        boolean isCta = pm.hasSystemFeature("oem.ctaSwitch.support");
        boolean ctaPermissionGranted = OtaPreferences.getOtaBoolean(context,
                "cta_permission_granted", false);
        Log.d(LOG_TAG, "isCta:" + isCta + " granted:" + ctaPermissionGranted);
        // Allowed when the device lacks the ctaSwitch feature or the stored grant is true; the
        // grant defaults to false.
        return !isCta || ctaPermissionGranted;
    }

    public static boolean isOneTimeNotifyDisabled() {
        // An unset value reads as 1, so only an explicit 0 counts as disabled.
        int val = Settings.System.getInt(
                OTApplication.getInstance().getContentResolver(),
                "sla_download_onetime_notify", 1);
        return val == 0;
    }

    public static boolean isSmartLinkAggregationEnabled() {
        boolean val = false;
        int enable = 0;
        try {
            // No default is passed, so an unset setting throws SettingNotFoundException; the
            // exception is logged and enable stays 0.
            enable = Settings.System.getInt(
                    OTApplication.getInstance().getContentResolver(), "download_smart_link_aggregation");
        } catch (Settings.SettingNotFoundException e) {
            Log.e(LOG_TAG, "SettingNotFoundException download_smart_link_aggregation");
        }

        // Only the value 1 enables; e.g. 2 gives false.
        if (enable == 1) {
            val = true;
        }
        return val;
    }

    public static boolean isOpbackupInSlaAppList() {
        boolean isInList = false;
        String openAppsList = Settings.System.getString(
                OTApplication.getInstance().getContentResolver(),
                "sla_download_open_apps_list");
        if (!TextUtils.isEmpty(openAppsList)) {
            // This is a substring match, so the package name appearing anywhere in the list string
            // counts.
            isInList = openAppsList.contains("com.ixlalor.opbackup");
        }

        return isInList;
    }

    public static boolean isWifiDbsEnabled() {
        // An unset value reads as 0, and only 1 counts as enabled.
        int isWifiDbsEnable = Settings.System.getInt(
                OTApplication.getInstance().getContentResolver(),
                "wifi_dbs_enable", 0);
        return isWifiDbsEnable == 1;
    }

    public static void setSlaDownloadingNotify(boolean checked) {
        int val = checked ? 1 : 0;
        Settings.System.putInt(
                OTApplication.getInstance().getContentResolver(),
                "sla_downloading_ota_notify",
                val);
    }

    /**
     * Always writes 1; nothing in this class writes 0 to this key.
     */
    public static void enableSlaNotify() {
        Settings.System.putInt(
                OTApplication.getInstance().getContentResolver(),
                "sla_enable_notify",
                1);
    }
}
