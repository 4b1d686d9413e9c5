/*
 * Static helpers for an on-device system-update app. They check device state (root indicators,
 * verified boot, beta property, version and tag strings), build the JSON payloads sent to the
 * update server, and drive installation through the recovery verify file and RecoverySystem. They
 * also handle reboots, dialogs, size formatting and Java serialization. rebootToUpdate sets
 * preferences, resolves the package file from the OTApplication patch info and then calls
 * installPackage, which clears the verify file when unverified before starting the install thread.
 * Both JSON builders derive their "type" field the same way, from getUpgradeState, isRooted and
 * isVerifiedBootFailed.
 */
package com.ixlalor.opbackup.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.Settings;
import android.service.persistentdata.PersistentDataBlockManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.ixlalor.lib.app.AlertDialog;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.compat.ResourceUtil;
import com.ixlalor.opbackup.compat.ThemeResolver;
import com.ixlalor.opbackup.operator.Operator;
import com.ixlalor.opbackup.operator.OperatorManager;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.update.ServerUrls;
import com.ixlalor.opbackup.updatewizard.UpdateWizardUtils;
import com.ixlalor.opbackup.utils.codec.RequestCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SystemUtils {
    /**
     * Log tag for every log call in this class; installPackage also passes the same literal to
     * SilentLogger.
     */
    private static final String TAG = "CommonUtil";

    /**
     * Build timestamp property that isBuildNewerThan parses as a long and compares against a
     * caller-supplied value.
     */
    private static final String BUILD_DATE_UTC_PROP = "ro.build.date.utc";
    /**
     * Property read by isAllowedTag, isBetaTag and isBetaBuild; each of them treats only the exact
     * value "1" as beta.
     */
    private static final String BUILD_BETA_PROP = "ro.build.beta";

    /**
     * Value getUpgradeState returns for a successful last upgrade; both JSON builders compare
     * against it to choose "type" 0.
     */
    private static final int UPGRADE_STATE_SUCCESS = 1;
    private static final int STATE_TWO = 2;

    /**
     * Recovery directory; writeVerifyFile creates it with a single-level mkdir when it is missing.
     */
    private static final File RECOVERY_DIR = new File("/cache/recovery");
    private static final File COMMAND_FILE = new File(RECOVERY_DIR, "command");
    /**
     * Written with one result line by writeVerifyFile, or deleted when that method is given null.
     */
    private static final File VERIFY_FILE = new File(RECOVERY_DIR, "verify");
    private static final File LOG_FILE = new File(RECOVERY_DIR, "log");

    public static final String RESULT_SUCCESS = "success";

    public static final int FLAG_ONE = 1;
    public static final int FLAG_ZERO = 0;

    public static String getOtaVersion() {
        return DeviceInfoUtils.getOtaVersion();
    }

    /**
     * Deserializes one object and closes the stream whatever happens. Any failure (I/O, unknown
     * class) is printed and turned into null, so a caller can't tell a stored null from a failed
     * read.
     */
    public static Object readObject(FileInputStream fis) {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(fis);
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Serializes one object into the given stream and closes it; failures are printed and not
     * reported to the caller.
     */
    public static void writeObject(Object object, FileOutputStream fos) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The ObjectOutputStream is closed first so that its buffered bytes are flushed into
            // fos; closing fos first would make that flush fail and lose the tail of the data.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Integer division truncates at each step and there is no unit above MB. For example, 1536
     * gives 1536/1024 = 1, so "1KB", and 5,000,000 gives 4882 and then 4, so "4MB". Negative sizes
     * fall into the "B" branch unchanged.
     */
    public static String formatSize(int size) {
        if (size < 1024) {
            return String.valueOf(size) + "B";
        }
        size = size / 1024;
        if (size < 1024) {
            return String.valueOf(size) + "KB";
        }
        size = size / 1024;
        return String.valueOf(size) + "MB";
    }

    /**
     * Same steps as the int overload; large values stay in MB, so 3 GiB gives "3072MB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return String.valueOf(size) + "B";
        }
        size = size / 1024;
        if (size < 1024) {
            return String.valueOf(size) + "KB";
        }
        size = size / 1024;
        return String.valueOf(size) + "MB";
    }

    /**
     * Whole mebibytes, truncated: 1,572,864 bytes gives "1".
     */
    public static String formatMegabytes(long size) {
        return String.valueOf(size / (1024 * 1024));
    }

    /**
     * Returns 0 when external storage isn't mounted. Otherwise it returns available blocks times
     * block size; blockSize is a long, so the product is computed in long arithmetic.
     */
    public static long getAvailableStorageSize() {
        long size = 0;
        String status = android.os.Environment.getExternalStorageState();
        if (status.equals(android.os.Environment.MEDIA_MOUNTED)) {
            File file = android.os.Environment.getExternalStorageDirectory();
            StatFs fs = new StatFs(file.getPath());
            long blockSize = fs.getBlockSize();
            size = fs.getAvailableBlocks() * blockSize;
        }
        return size;
    }

    /**
     * install package
     */
    public static void installPackage(final Context context, final File packageFile, boolean verified, final boolean isNDialog) {
        Log.d(TAG, "installPackage");
        // An unverified install removes any earlier verify file, so recovery doesn't find a stale
        // result.
        if (!verified) {
            writeVerifyFile(null);
        }

        // RecoverySystem.installPackage writes the recovery command and reboots, so it runs off
        // the caller's thread; on success it doesn't come back.
        new Thread(() -> {
            try {
                // With isNDialog the installing flag is set before the call and reset to idle only
                // in the failure path; after a successful reboot it stays active.
                if (isNDialog) {
                    Settings.System.putInt(context.getContentResolver(), "oneplus_ota_installing", UpgradeConstants.STATUS_ACTIVE);
                }
                RecoverySystem.installPackage(context, packageFile);
            } catch (Exception e) {
                if (isNDialog) {
                    Settings.System.putInt(context.getContentResolver(), "oneplus_ota_installing", UpgradeConstants.STATUS_IDLE);
                }
                Log.e(TAG, "IOException: " + e.getMessage());
                e.printStackTrace();
                SilentLogger.error("CommonUtil", "IOException: " + e.getMessage());
            }
        }).start();
    }

    /**
     * The property is set before the dialog is built, so it is set even if building the dialog
     * throws.
     */
    public static void showRebootProgressDialog(Context context) {
        SystemProperties.set("sys.update", "true");

        Log.d(TAG, "showDialog context:" + context);
        // Theme and strings are framework resources looked up by name in the "android" package,
        // and ThemeResolver chooses between the light and dark alert styles.
        ProgressDialog progressDialog = new ProgressDialog(context, ThemeResolver.getCorrectThemeResource(context,
                ResourceUtil.getResourceId(context, "Theme.DeviceDefault.Light.Dialog.Alert", "style", "android"),
                ResourceUtil.getResourceId(context, "Theme.DeviceDefault.Dialog.Alert", "style", "android")));
        progressDialog.setTitle(context.getText(ResourceUtil.getResourceId(context, "reboot_to_update_title", "string", "android")));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getText(ResourceUtil.getResourceId(context, "reboot_to_update_reboot", "string", "android")));
        progressDialog.setCancelable(false);
        // Keyguard dialog window type so the progress shows above the lock screen. The dialog
        // can't be cancelled and nothing here dismisses it.
        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        progressDialog.show();
    }

    /**
     * Usable from a non-activity context because the window type is changed to a system alert,
     * which needs the system-alert-window permission.
     */
    public static AlertDialog showInsufficientSpaceDialog(Context context, boolean isNew) {
        String title = context.getResources().getString(R.string.app_name);
        String message = context.getResources().getString(R.string.need_more_space_install);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setDarkMode(CommonUtils.isDarkMode(context))
                .setMessage(message)
                .setPositiveButton(R.string.system_update_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Not cancelable, so only the OK button closes it.
        alertDialog.setCancelable(false);
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Activity variant: the activity's own window is enough, so the window type is left unchanged.
     */
    public static AlertDialog showInsufficientSpaceDialog(Activity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setDarkMode(CommonUtils.isDarkMode(activity))
                .setTitle(R.string.app_name)
                .setMessage(R.string.need_more_space_install)
                .setPositiveButton(R.string.system_update_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        return alertDialog;
    }

    public static void writeVerifyFile(String result) {
        // A null result means "no verification result": the file is removed and nothing is
        // written.
        if (result == null) {
            if (VERIFY_FILE.exists()) {
                VERIFY_FILE.delete();
            }
            return;
        }
        try {
            if (!RECOVERY_DIR.exists()) {
                if (RECOVERY_DIR.mkdir()) {
                    Log.d(TAG, "mkdir success " + RECOVERY_DIR);
                }
            }
            if (!VERIFY_FILE.exists()) {
                VERIFY_FILE.createNewFile();
            }
            // FileWriter truncates, so the file always holds just the latest result followed by a
            // newline; errors are printed and ignored.
            FileWriter fw = new FileWriter(VERIFY_FILE);
            fw.write(result);
            fw.write("\n");
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the flag under the "needDownload" preference key; rebootToUpdate sets it to true
     * before installing.
     */
    public static void setNeedDownload(Context ctx, boolean isNeedDownload) {
        AppPreferences asp = new AppPreferences(ctx);
        asp.putBoolean("needDownload", isNeedDownload);
    }

    public static int getUpgradeState(Context context) {
        AppPreferences asp = new AppPreferences(context);
        // A missing preference counts as success. The result is only ever UPGRADE_STATE_SUCCESS or 0.
        boolean isSuccess = asp.getBooleanOrDefault("pref_upgrade_state", true);
        if (isSuccess) {
            return UPGRADE_STATE_SUCCESS;
        } else {
            return 0;
        }
    }

    /**
     * Builds the version "1" upgrade-state payload. If a put throws JSONException, the object is
     * returned with only the fields added before that point. "type" is "0" only when the last
     * upgrade succeeded and the device is neither rooted nor failing verified boot; otherwise it
     * is "1".
     */
    public static JSONObject buildUpgradeStateJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1");
            jsonObject.put("mobile", Build.MODEL);
            jsonObject.put("ota_version", DeviceInfoUtils.getOtaVersion());
            // Requires the application context to be an OTApplication; the IMEI is read for slot
            // 0.
            jsonObject.put("imei", ((OTApplication) context.getApplicationContext())
                    .getTelephonyManager().getImei(0));
            jsonObject.put("mode", SystemProperties.get("sys.ota.test", "0"));
            OpLog.logInfo(TAG, "RecentUpgradeState = " + getUpgradeState(context));
            if (getUpgradeState(context)== UPGRADE_STATE_SUCCESS && !isRooted() && !isVerifiedBootFailed()) {
                jsonObject.put("type", "0");
            } else {
                jsonObject.put("type", "1");
            }

            jsonObject.put("language", ServerUrls.getLocale());
            jsonObject.put("beta", DeviceInfoUtils.isOtaTypeRestricted(context) ? "1" : "0");
            jsonObject.put("isOnePlus", "1");
            // The "operator" key is added only when the encoded property is non-null and
            // non-empty.
            String operator = DeviceInfoUtils.getEncodedKeyProperty();
            if (operator != null && !operator.equals("")) {
                jsonObject.put("operator", operator);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds the version "2" update request and returns it encrypted by RequestCipher.
     * JSONExceptions from the puts are caught here, so a partly filled object still reaches
     * encrypt.
     */
    public static JSONObject buildUpgradeRequestJson(Context context) throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("version", "2");
            jsonRequest.put("otaVersion", DeviceInfoUtils.getOtaVersion());
            jsonRequest.put("imei", ((OTApplication) context.getApplicationContext()).getTelephonyManager().getImei(0));
            jsonRequest.put("mode", SystemProperties.get("sys.ota.test", "0"));
            jsonRequest.put("language", ServerUrls.getLocale());
            String productName = Build.PRODUCT;
            // One product name is reported as another, so the server sees the same product for
            // both.
            if ("OnePlus6TSingle".equals(productName)) {
                productName = "OnePlus6T";
            }
            jsonRequest.put("productName", productName);
            OpLog.logInfo(TAG, "RecentUpgradeState = " + getUpgradeState(context));
            if (getUpgradeState(context)== UPGRADE_STATE_SUCCESS && !isRooted() && !isVerifiedBootFailed()) {
                jsonRequest.put("type", "0");
            } else {
                jsonRequest.put("type", "1");
            }
            String romVersion = Build.DISPLAY;
            // A display build string containing the first marker is sent with that marker replaced
            // by the second.
            if (romVersion.contains("A6013_34")) {
                Log.d(TAG, "romVersion:" + romVersion);
                romVersion = romVersion.replace("A6013_34", "A6010_33");
            }
            android.util.Log.d(TAG, romVersion);
            jsonRequest.put("romVersion", romVersion);
            // The key name comes from decodeString of a Base64 literal; the value is always
            // "UNKNOWN".
            jsonRequest.put(SystemUtils.decodeString("Y29sb3JPU1ZlcnNpb24="), "UNKNOWN");
            jsonRequest.put("androidVersion", Build.VERSION.RELEASE);
            jsonRequest.put("time", System.currentTimeMillis());
            jsonRequest.put("registrationId", "UNKNOWN");
            String operator = "UNKNOWN";
            String operator2 = "UNKNOWN";
            // Takes the MCC/MNC of the first two available operators. With a single operator,
            // operator2 stays "UNKNOWN"; with none or null, both stay "UNKNOWN".
            List<Operator> operators = OperatorManager.getAvailableOperators(context);
            if (operators != null && operators.size() > 0) {
                operator = operators.get(0).getMccMnc();
                if (operators.size() > 1) {
                    operator2 = operators.get(1).getMccMnc();
                }
            }
            jsonRequest.put("operator", operator);
            jsonRequest.put("operator2", operator2);
            // This placeholder is replaced at the later put of the RegionUtil value. If that value
            // is null, JSONObject.put removes the key altogether.
            jsonRequest.put("trackRegion", "UNKNOWN");
            String uRegion = "UNKNOWN";
            jsonRequest.put("uRegion", uRegion);
            String trackRegion = RegionUtil.getRegion(context);
            jsonRequest.put("trackRegion", trackRegion);

            // Unlike "type", this flag ignores the upgrade state and combines root indicators with
            // the verified-boot state.
            if (isRooted() || isVerifiedBootFailed()) {
                jsonRequest.put("isRooted", "1");
            } else {
                jsonRequest.put("isRooted", "0");
            }
            jsonRequest.put("isOnePlus", "1");
            jsonRequest.put("canCheckSelf", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject request = RequestCipher.encrypt(jsonRequest);
        Log.d(TAG, "Request :" + request);
        return request;
    }

    /**
     * The three checks short-circuit, so once one is true the later ones neither run nor log.
     */
    public static boolean isRooted() {
        boolean isRoot;
        isRoot = hasSuBinary() || isAdbRootEnabled() || isOnePlusRooted();
        Log.w(TAG, "isRooted:" + isRoot);
        return isRoot;
    }

    /**
     * A missing property defaults to "green" and counts as passing; any other reported state, such
     * as "orange" or "yellow", counts as failed.
     */
    public static boolean isVerifiedBootFailed() {
        return !"green".equals(SystemProperties.get("ro.boot.verifiedbootstate", "green"));
    }

    /**
     * Rooted when either property equals "key", or when the boot type is exactly "debug" or
     * "sdebug".
     */
    private static boolean isOnePlusRooted() {
        boolean isRooted = "key".equals(SystemProperties.get("oem.golden.finger", ""))
                || "key".equals(SystemProperties.get("vendor.oem.golden.finger", ""));

        if (!isRooted) {
            String bootType = SystemProperties.get("ro.boot.type", "");
            isRooted = "debug".equals(bootType) || "sdebug".equals(bootType);
        }
        Log.w(TAG, "isOnePlusRooted:" + isRooted);
        return isRooted;
    }

    /**
     * Splits the OTA version on "_" and needs at least four fields. It is true when the third or
     * fourth field is "000" or "0000": "a_b_000_c" gives true, "a_b_c" gives false.
     */
    public static boolean isZeroBuildVersion() {
        String otaVersion = DeviceInfoUtils.getOtaVersion();
        String[] versions = otaVersion.split("_");
        if (versions != null && versions.length > 3) {
            return versions[2].equals("000") || versions[3].equals("000") ||
                    versions[2].equals("0000") || versions[3].equals("0000");
        }
        return false;
    }

    public static boolean isOtaTestMode() {
        // Only the exact value "1" enables test mode; the JSON builders send the same property as
        // "mode".
        return "1".equals(SystemProperties.get("sys.ota.test", "0"));
    }

    /**
     * Only checks that a file named su exists in one of five fixed directories; it doesn't check
     * whether the file can run.
     */
    public static boolean hasSuBinary() {
        String[] suDirs = new String[]{"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        for (String suDir : suDirs) {
            if (new File(suDir, "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdbRootEnabled() {
        return "1".equals(SystemProperties.get("persist.sys.adbroot", "0"));
    }

    /**
     * Sets the download and boot-from-upgrade preferences, enables the wizard switch when its data
     * exists and records the install start time before resolving the package file. It always
     * returns true.
     */
    public static boolean rebootToUpdate(Context context, boolean verified) {
        SystemUtils.setNeedDownload(context, true);
        AppPreferences asp = new AppPreferences(context);
        asp.putBoolean("pref_boot_from_upgrade", true);
        if (UpdateWizardUtils.isDataAndResourceExist(UpdateWizardUtils.getServerOtaId())) {
            SettingUtils.enableShowWizardSwitch(context);
        } else {
            Log.w(TAG, "rebootToUpdate no update wizard exist.");
        }

        asp.putLong("INSTALL_START_TIME", System.currentTimeMillis());

        OTApplication oaApp = OTApplication.getInstance();
        PatchInfo info = oaApp.getPatchFile();
        File file;
        // The preferred package is <external storage>/.Ota/<patchName> from the application's
        // current patch info.
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/.Ota/" + info.patchName;
        file = new File(filePath);
        if (!file.exists()) {
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/.Ota");
            if (dir.exists()) {
                // Fallback when the preferred file is missing. If .Ota exists, the first entry of
                // listFiles is used, and that order is unspecified. If .Ota is absent, <external
                // storage>/update.zip is used. If .Ota is empty, the missing preferred path is
                // kept.
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    file = files[0];
                }
            } else {
                file = new File(Environment.getExternalStorageDirectory().getPath() + "/update.zip");
            }
        }
        android.util.Log.d(TAG, "pathc file path is " + filePath);
        // Clears the patch info on the application before the install starts; the install runs
        // without the installing-flag handling.
        oaApp.setPatchFile(null);
        installPackage(context, file, verified, false);
        return true;
    }

    /**
     * Asks the platform feature class, through reflection, whether A/B update is supported by
     * passing its feature id in an int array. Any failure, such as the class or member being
     * absent, gives false.
     */
    public static boolean isAbUpdateSupported() {
        boolean ret = false;
        try {
            Class<?> osClazz = Class.forName("android.util.OpFeatures");
            Method method = osClazz.getDeclaredMethod("isSupport", new Class[]{int[].class});
            Field field = osClazz.getDeclaredField("OP_FEATURE_SYSTEM_UPDATE_BY_AB");
            method.setAccessible(true);
            field.setAccessible(true);
            int featureId = field.getInt(null);
            ret = (boolean) method.invoke(null, new int[]{featureId});
        } catch (Exception e) {
            Log.e(TAG, "not support AB update");
        }

        return ret;
    }

    /**
     * Reboots on a background thread with a fixed reason string; the call needs reboot permission,
     * and failures are only printed.
     */
    public static void rebootAsUpdateSuccess(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "nrebootAsUpdateSuccess");
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    pm.reboot("System update success");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A downgrade needs both orders parsed (> -1) and the current order strictly greater than the
     * target. For example, 12 to 10 is true, while 10 to 10 or an unparsable order is false.
     */
    public static boolean isDowngrade(String currentOSVersion, String toOSVersion) {
        if (TextUtils.isEmpty(currentOSVersion) || TextUtils.isEmpty(toOSVersion)) {
            return false;
        }

        int currentOrder = parseVersionOrder(currentOSVersion);
        int toOrder = parseVersionOrder(toOSVersion);

        Log.d(TAG, "current:" + currentOrder + ", to:" + toOrder);
        if (currentOrder > -1 && toOrder > -1 && currentOrder > toOrder) {
            Log.d(TAG, "downgrade");
            return true;
        }
        return false;
    }

    private static int parseVersionOrder(String otaVersion) {
        int order = -1;
        if (TextUtils.isEmpty(otaVersion)) {
            return order;
        }

        // The order is the third "_" field, or the fourth when there are five fields.
        String[] versions = otaVersion.split("_");
        // Fewer than four fields gives -1. Exactly five uses index 3, and any other count of four
        // or more uses index 2. For example, "a_b_12_c" gives 12 and "a_b_c_12_d" gives 12. A
        // non-numeric field leaves -1.
        if (4 > versions.length) {
            return order;
        }
        String orderStr;
        if (versions.length != 5) {
            orderStr = versions[2];
        } else {
            orderStr = versions[3];
        }
        try {
            order = Integer.valueOf(orderStr);
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse version order " + orderStr + ": " + e.getMessage());
        }
        return order;
    }

    public static boolean isAppUpgraderInstalled(Context context) {
        Intent intent = new Intent("action.oneplus.appupgrader");
        // True when at least one activity resolves the upgrader action; a null or empty result
        // means it isn't installed.
        List<ResolveInfo> applist = context.getPackageManager().queryIntentActivities(intent, 32);
        if ((applist == null) || (applist.size() == 0)) {
            Log.w(TAG, "appupgrader not exists");
            return false;
        }
        return true;
    }

    /**
     * Both strings must parse as longs; it is true only when the build timestamp is strictly
     * greater. For example, build 1000 against 999 gives true, equal values give false, and empty
     * or unparsable input gives false.
     */
    public static boolean isBuildNewerThan(String versionInfo) {
        if (TextUtils.isEmpty(versionInfo)) {
            Log.w(TAG, "empty ts");
            return false;
        }

        String buildTime = SystemProperties.get(BUILD_DATE_UTC_PROP);
        if (TextUtils.isEmpty(buildTime)) {
            Log.w(TAG, "empty build time");
            return false;
        }

        Log.d(TAG, "bt:" + buildTime + ", ts:" + versionInfo);

        try {
            long timestamp = Long.parseLong(versionInfo);
            long buildTimestamp = Long.parseLong(buildTime);
            return buildTimestamp > timestamp;
        } catch (NumberFormatException e) {
            Log.e(TAG, "error:" + e.getMessage());
        }

        return false;
    }

    /**
     * otaVersion is only checked for emptiness. The result needs the device-series check, a beta
     * current tag and a target tag of "O" or "H".
     */
    public static boolean isBetaUpgradable(String currentTag, String otaVersion, String toTag) {
        if (TextUtils.isEmpty(currentTag) || TextUtils.isEmpty(otaVersion) || TextUtils.isEmpty(toTag)) {
            return false;
        }

        if (!CommonUtils.isOnePlus6Series()) {
            return false;
        }

        return isBetaTag(currentTag) && isOp6OTag(toTag);

    }

    /**
     * Reads the OEM-unlock flag from the persistent data block system service.
     */
    public static boolean isOemUnlockEnabled(Context context) {
        PersistentDataBlockManager manager =
                (PersistentDataBlockManager) context.getSystemService(
                        Context.PERSISTENT_DATA_BLOCK_SERVICE);
        return manager.getOemUnlockEnabled();
    }

    /**
     * Together with SECONDARY_TAGS, forms the eight single-letter tags isAllowedTag accepts.
     */
    private static final String[] PRIMARY_TAGS = {"O", "H", "A", "J", "K"};
    private static final String[] SECONDARY_TAGS = {"P", "E", "I"};

    /**
     * True only when the beta property is exactly "1" and the tag exactly matches one of the eight
     * letters; the comparison is case-sensitive.
     */
    public static boolean isAllowedTag(String currentTag) {
        if (TextUtils.isEmpty(currentTag)) {
            Log.w(TAG, "empty Tag");
            return false;
        }

        String property = SystemProperties.get(BUILD_BETA_PROP);
        if (TextUtils.isEmpty(property)) {
            Log.w(TAG, "empty property");
            return false;
        }

        Log.d(TAG, "Property:" + property + ", TAG:" + currentTag);
        List<String> allowedTags = new ArrayList<>();
        allowedTags.addAll(Arrays.asList(PRIMARY_TAGS));
        allowedTags.addAll(Arrays.asList(SECONDARY_TAGS));

        return "1".equals(property) && allowedTags.contains(currentTag);

    }

    /**
     * Whole-tag matches for isOp6OTag; OP6_P_BETA_TAGS is compared in isBetaTag against the second
     * dot-separated segment of the tag.
     */
    private static final String[] OP6_O_TAGS = {"O", "H"};
    private static final String[] OP6_P_BETA_TAGS = {"V", "W"};

    public static boolean isOp6OTag(String currentTag) {
        if (TextUtils.isEmpty(currentTag)) {
            Log.w(TAG, "empty Tag");
            return false;
        }

        if (Arrays.asList(OP6_O_TAGS).contains(currentTag)) {
            Log.w(TAG, "OP6 Android O MP");
            return true;
        }
        return false;
    }

    public static boolean isBetaTag(String currentTag) {
        String property = SystemProperties.get(BUILD_BETA_PROP);
        // A beta build property of "1" makes any tag, even an empty one, count as beta.
        if (!TextUtils.isEmpty(property) && "1".equals(property)) {
            Log.w(TAG, "beta");
            return true;
        }

        if (TextUtils.isEmpty(currentTag)) {
            Log.w(TAG, "empty Tag");
            return false;
        }

        // Needs at least three dot segments: "x.V.y" gives "V", so true, while "x.V" gives "", so
        // false.
        String tag = extractTagSegment(currentTag);
        if (Arrays.asList(OP6_P_BETA_TAGS).contains(tag)) {
            Log.w(TAG, "OP6 Android P Beta");
            return true;
        }

        Log.w(TAG, "Not Beta");
        return false;
    }

    private static String extractTagSegment(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return "";
        }

        // Needs more than two segments, whereas extractBranchName needs only two, so "x.V" gives a
        // branch "V" but an empty tag segment here.
        String[] tags = tag.split("\\.");
        String tagSegment = "";
        if (tags != null && tags.length > 2) {
            tagSegment = tags[1];
            Log.d(TAG, "tag:" + tagSegment);
        }
        return tagSegment;
    }

    /**
     * isDowngradeFromT treats a move from branch J or K to any of H, O, X or Y as a downgrade.
     */
    private static final List<String> T_DOWNGRADE_SOURCE_TAGS = Arrays.asList("J", "K");
    private static final List<String> DOWNGRADE_TARGET_TAGS_A = Arrays.asList("H", "O");
    private static final List<String> DOWNGRADE_TARGET_TAGS_B = Arrays.asList("X", "Y");

    public static boolean isDowngradeFromT(String fromVersion, String toVersion) {
        if (TextUtils.isEmpty(fromVersion) || TextUtils.isEmpty(toVersion)) {
            return false;
        }

        try {
            // For example, "1.J.2" to "1.H.3" gives branches J and H, so true. Any exception while
            // parsing is printed and gives false.
            String bn = SystemUtils.extractBranchName(fromVersion);
            String tbn = SystemUtils.extractBranchName(toVersion);
            Log.e(TAG, "Current : " + bn + ", Target : " + tbn);
            if (bn != null && T_DOWNGRADE_SOURCE_TAGS.contains(bn) && tbn != null
                    && (DOWNGRADE_TARGET_TAGS_A.contains(tbn) || DOWNGRADE_TARGET_TAGS_B.contains(tbn))) {
                Log.e(TAG, "downgrade from T");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String extractBranchName(String version) {
        // Splits on a literal dot and returns the second segment, or "" when there are fewer than
        // two segments.
        String[] versions = version.split("\\.");
        if (versions != null && versions.length >= 2) {
            String bn = versions[1];
            Log.d(TAG, "BN:" + bn);
            return bn;
        }
        Log.e(TAG, "parse failed:" + version);
        return "";
    }

    public static boolean isBetaBuild() {
        String property = SystemProperties.get(BUILD_BETA_PROP);
        // Equivalent to checking that the property is exactly "1".
        if (!TextUtils.isEmpty(property) && "1".equals(property)) {
            return true;
        }
        return false;
    }

    public static boolean isUpdateReserveSupported() {
        return FeatureSupport.isSupported("OP_FEATURE_UPDATE_RESERVE");
    }

    public static String decodeString(String encodedString) {
        String data = "";
        try {
            // Invalid Base64 is caught and logged, and "" is returned. The decoded bytes are
            // turned into a string with the platform default charset.
            byte[] decode = Base64.decode(encodedString.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP);
            data = new String(decode);
        } catch (IllegalArgumentException e) {
            OpLog.logError(TAG, "deString error, the text is " + encodedString);
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Marks an install as running (1) or not (0) in the same system setting the recovery install
     * writes; the boot receiver clears it.
     */
    public static void setInstallingState(Context context, boolean installing) {
        Settings.System.putInt(context.getContentResolver(), UpgradeConstants.OTA_INSTALLING_KEY,
                installing ? UpgradeConstants.STATUS_ACTIVE : UpgradeConstants.STATUS_IDLE);
    }
}
