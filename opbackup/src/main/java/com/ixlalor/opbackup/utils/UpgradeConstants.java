/*
 * Constants shared across the app: string keys such as preference names and intent action names,
 * two status codes, a retry limit and day lengths in milliseconds.
 */
package com.ixlalor.opbackup.utils;

public class UpgradeConstants {

    public static final String INSTALLING_OTA_ID_PREF = "pref_installing_ota_id";

    public static final String ACTION_OTA_INSTALL_COMPLETE = "com.ixlalor.intent.action.OTA_INSTALL_COMPLETE";
    public static final String OTA_INSTALLING_KEY = "oneplus_ota_installing";
    /**
     * STATUS_IDLE and STATUS_ACTIVE are int codes, unlike the string keys around them.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_ACTIVE = 1;

    public static final String ACTION_SD_SWAP = "com.mediatek.SD_SWAP";
    public static final String SD_EXIST_KEY = "SD_EXIST";

    /**
     * Both values fit in an int: two days is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms and one day
     * is 86,400,000 ms, well under Integer.MAX_VALUE of 2,147,483,647. The same int arithmetic
     * would overflow at 25 days or more.
     */
    public static final int TWO_DAYS_MILLIS = 2 * 24 * 60 * 60 * 1000;
    public static final int ONE_DAY_MILLIS = 1 * 24 * 60 * 60 * 1000;
    public static final String LAST_UPDATE_CHECK_PREF = "pref_last_update_check";
    public static final String LAST_UPDATE_VERSION_PREF = "pref_last_update_version";
    public static final String CHECK_UPDATE_COUNT_PREF = "pref_check_update_count";
    public static final String BOOT_CHECK_COMPLETED_KEY = "boot_check_completed";
    public static final String LAST_CHECK_VERSION_PREF = "pref_last_check_version";
    public static final String BOOT_FROM_UPGRADE_PREF = "pref_boot_from_upgrade";
    public static final String BOOT_FROM_LOCAL_UPGRADE_PREF = "pref_boot_from_local_upgrade";
    public static final String UPGRADE_FROM_VERSION_PREF = "pref_upgrade_from_version";
    public static final String UPGRADE_TO_VERSION_PREF = "pref_upgrade_to_version";
    public static final String UPGRADE_TO_VERSION_NOTIFICATION_PREF = "pref_upgrade_to_version_notification";
    public static final String UPGRADE_STATE_PREF = "pref_upgrade_state";
    public static final String UPGRADE_LOG_PREF = "pref_upgrade_log";
    public static final String LAST_EXIT_STATE_PREF = "pref_last_exit_state";
    public static final String PERMISSION_ALLOWED_PREF = "pref_permission_is_allow";
    /**
     * Readers and writers should use this constant rather than retyping the key, since the stored
     * key is exactly this string.
     */
    public static final String ERROR_RESPONSE_CODE_KEY = "erroe_response_code";
    public static final String DOWNLOAD_TYPE_KEY = "download_type";
    public static final int MAX_RETRY_COUNT = 3;
    public static final String HAS_NEW_VERSION_KEY = "has_new_version_to_update";
    public static final String STRONG_PROMPT_OTA_KEY = "strong_prompt_ota";
    public static final String INSTALL_START_TIME_KEY = "INSTALL_START_TIME";

    public final static String OTA_VIDEO_TAG = "[ota video]";

    public static final String INSTALLING_LOCAL_UPDATE_PREF = "pref_installing_local_update";
}
