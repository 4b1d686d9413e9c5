/*
 * Reads and writes the OTA download preferences through OtaPreferences and AppPreferences, always
 * with the application from OTApplication.getInstance(). The three boolean setters wrap their
 * write in a Runnable and hand it to ThreadUtils.runOnBackgroundThread. setVideoUrl writes inline,
 * and every getter reads inline. The boolean setters pair with getters by key: setDownloadEnabled
 * with isDownloadEnabled, setDownloadUserAction with isUserActionEnabled, and syncMobileDataAction
 * with isDownloadUnderMobileDataAllowed.
 */
package com.ixlalor.opbackup.utils;

import com.ixlalor.opbackup.OTApplication;

public class DownloadSettings {

    public static void setDownloadEnabled(final boolean enabled) {
        final Runnable serializeChange = () -> {
            OtaPreferences.saveOtaBoolean(OTApplication.getInstance(), "down_load_ota_enable", enabled);
        };
        ThreadUtils.runOnBackgroundThread(serializeChange);
    }

    public static void setDownloadUserAction(boolean userEnabled) {
        final Runnable serializeChange = () -> {
            OtaPreferences.saveOtaBoolean(OTApplication.getInstance(), "down_load_ota_user_action", userEnabled);
        };

        ThreadUtils.runOnBackgroundThread(serializeChange);
    }

    /**
     * Stores whether the current network is mobile data as the mobile-data download choice.
     */
    public static void syncMobileDataAction() {
        // NetworkUtils is created inside the Runnable, so the stored value reflects the network
        // type when the Runnable runs, not when this method was called; a switch from mobile data
        // to Wi-Fi in between stores false.
        final Runnable serializeChange = () -> {
            final NetworkUtils networkUtils = new NetworkUtils(OTApplication.getInstance());
            boolean underMobileAllowed;
            if (networkUtils.isMobileNetworkType()) {
                underMobileAllowed = true;
            } else {
                underMobileAllowed = false;
            }
            OtaPreferences.saveOtaBoolean(OTApplication.getInstance(), "down_load_ota_under_mobile_data_user_action",
                    underMobileAllowed);
        };

        ThreadUtils.runOnBackgroundThread(serializeChange);
    }

    public static boolean isUserActionEnabled() {
        return OtaPreferences.getOtaBooleanDefaultTrue(OTApplication.getInstance(), "down_load_ota_user_action");
    }

    public static void setVideoUrl(final String newVideoDownloadUrl) {
        OtaPreferences.saveOtaStringValue(OTApplication.getInstance(), "ota_video_url",
                newVideoDownloadUrl);
    }

    public static boolean isDownloadUnderMobileDataAllowed() {
        return OtaPreferences.getOtaBooleanDefaultTrue(OTApplication.getInstance(), "down_load_ota_under_mobile_data_user_action");
    }

    public static boolean isDownloadEnabled() {
        return OtaPreferences.getOtaBooleanDefaultTrue(OTApplication.getInstance(), "down_load_ota_enable");
    }

    public static boolean isWifiOnly() {
        // Unlike the other getters, this reads AppPreferences with an explicit default of true, so
        // an unset value means Wi-Fi only.
        return AppPreferences.getDefaultBooleanOrDefault(OTApplication.getInstance(), "wifi_only_setting",
                true);
    }

}
