/*
 * Static helpers shared across the app: finding the newest backup folder, percentages and unit
 * conversions, device, locale, theme and display checks, URL scheme swaps, and launching the
 * privacy-policy screen. One static keyguard lock is shared by disableKeyguard and
 * reenableKeyguard, so the first must run before the second has any effect. readReservedImageSize
 * reads a value from the metadata entry of a zip package with ZipFile. If ZipFile rejects the
 * archive, it reads the same entry again through openZipEntry as a stream. Both paths parse the
 * text with parseReservedImageSize.
 */
package com.ixlalor.opbackup.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.compat.OxygenDeviceChecker;
import com.ixlalor.opbackup.compat.SettingsProxy;
import com.ixlalor.opbackup.compat.StorageServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class CommonUtils {
    private static final String logTag = "Utils";
    public static final int threshold = 20;
    public static final String httpScheme = "http";
    public static final String httpsScheme = "https";
    public static final String httpPrefix = "http:";
    public static final String httpsPrefix = "https:";
    /**
     * Non-null only while this class holds the keyguard disabled; reenableKeyguard resets it to
     * null so a later disableKeyguard creates a new lock.
     */
    private static KeyguardManager.KeyguardLock keyguardLock = null;

    /**
     * Zip entry path searched by both reserved-size readers; entry names must match exactly.
     */
    private static final String metadataPath = "META-INF/com/android/metadata";
    private static final String reserveImageSizeKey = "reserve-image-size";

    /**
     * Returns the name of the subdirectory of target modified on the latest calendar day, or ""
     * when target is not a directory, cannot be listed or holds no subdirectories.
     */
    public static String getRecentBackupFolder(String target) {

        String folderName = "";
        int maxTime = 0;
        int curTime = 0;
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");
        File file = new File(target);
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            // The null check covers listFiles failing on an unreadable directory; ties on the same
            // day keep the first directory in listing order, which the platform does not fix.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Modification time is reduced to a yyyyMMdd integer, so only the day counts:
                    // a folder changed on 2 March gives 20240302, which beats 20240301. Any real
                    // directory scores above the starting 0, even one with lastModified 0
                    // (19700101).
                    curTime = Integer.parseInt(formatDate.format(new Date(files[i].lastModified())));
                    if (curTime > maxTime) {
                        maxTime = curTime;
                        folderName = files[i].getName();
                    }
                }
            }
        }
        SilentLogger.info(logTag, "getRecentBackupFolder = " + folderName);
        return folderName;
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Result looks like "package.name/1.2.3"; null comes only when the package manager
            // cannot find this app's own package.
            return packInfo.packageName + "/" + packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getPercent(int n1, int n2) {
        // n2 must be nonzero and n1 * 100 must fit in an int; the division truncates, so 1 of 3
        // gives 33.
        return (n1 * 100) / n2;
    }

    public static String formatPercent(int n1, int n2) {
        String pf = "0%";
        if (n2 != 0) {
            DecimalFormat mDecimalFormat = new DecimalFormat("0.0%");
            // Pattern keeps one decimal: 1 of 3 gives "33.3%". A zero n2 skips formatting and
            // returns "0%".
            pf = mDecimalFormat.format(n1 * 1.0 / n2);
        }
        return pf;
    }


    public static String getCurrentTime() {
        // The hh pattern is a 12-hour clock with no AM/PM marker, so 14:05 and 02:05 both give
        // "02:05".
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    public static int dipToPx(float dip, Resources res) {
        // applyDimension returns a float and the cast truncates, so 10dip at density 2.75 gives
        // 27; dpToPx rounds the same input to 28.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                res.getDisplayMetrics());
    }

    public static String stripHydrogen(String raw) {
        // Removes every occurrence of the literal substring, not just a leading one; raw must be
        // non-null.
        return raw.replace("Hydrogen", "");
    }

    public static boolean isSkuChina() {
        return OxygenDeviceChecker.isSkuChina();
    }

    public static final boolean isNumeric(String str) {
        // Blank strings are rejected first, and the regex then requires only digits, so " 12" is
        // false because the space is kept in the match.
        if (str != null && !"".equals(str.trim()))
            return str.matches("^[0-9]*$");
        else
            return false;
    }

    public static boolean isPermissionAgreed(Context context) {
        // Only a stored 0 means not agreed; an unset setting falls back to -1 and counts as
        // agreed.
        int isAgree = Settings.Global.getInt(context.getContentResolver(), "oneplus_permission_agree", -1);
        return isAgree != 0;
    }

    public static boolean isOlderThanO() {
        // Both checks are strict, so a device on API level O itself is neither older nor newer.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public static boolean isNewerThanO() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O;
    }

    public static boolean isLightMode(Context context) {
        // Tests a single night-mode bit of uiMode; when neither this bit nor the NIGHT_YES bit is
        // set, both isLightMode and isDarkMode return false.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_NO) != 0;
    }

    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_YES) != 0;
    }

    public static boolean isBlackModeEnabled(ContentResolver resolver) {
        // Only the value 2 counts as enabled, read for the user from getUserOwnerId.
        return SettingsProxy.getIntForUser(resolver, "oem_black_mode", 0,
                StorageServiceProvider.getUserOwnerId()) == 2;
    }

    public static int getBlackMode(ContentResolver resolver) {
        // Returns the raw stored value for user 0, with 0 when unset, while isBlackModeEnabled
        // reads for the owner id and accepts only 2.
        return Settings.System.getIntForUser(resolver, "oem_black_mode", 0, 0);
    }

    public static boolean isHttpUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith(CommonUtils.httpPrefix);
    }

    public static String toHttpsUrl(String url) {
        // replace swaps every occurrence in the string, not only the scheme at the start; url must
        // be non-null.
        return url.replace(CommonUtils.httpPrefix, CommonUtils.httpsPrefix);
    }

    public static boolean isHttpsUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith(CommonUtils.httpsPrefix);
    }

    public static String toHttpUrl(String url) {
        return url.replace(CommonUtils.httpsPrefix, CommonUtils.httpPrefix);
    }

    public static boolean isOnePlus5Series() {
        // An exact match on one of two product names; a missing property reads as "" and gives
        // false.
        String product = SystemProperties.get("ro.build.product", "");
        if ("OnePlus5".equals(product) || "OnePlus5T".equals(product)) {
            return true;
        }
        return false;
    }

    public static boolean isOnePlus6Series() {
        String product = SystemProperties.get("ro.build.product", "");
        if ("OnePlus6".equals(product) || "OnePlus6T".equals(product)) {
            return true;
        }
        return false;
    }

    public static boolean isOnePlus7Series() {
        String product = SystemProperties.get("ro.build.product", "");
        // Uses contains rather than equals, so any product string holding the Pro name matches,
        // and the plain name matches only when the T name is absent.
        if (product.contains("OnePlus7Pro")) {
            return true;
        } else if (product.contains("OnePlus7") && !product.contains("OnePlus7T")) {
            return true;
        }
        return false;
    }

    public static boolean isSystemAppOrSelf(PackageManager packageManager, String pkgName, int pid) {

        // A call from this app's own process passes without a package lookup.
        if (pid == android.os.Process.myPid()) {
            return true;
        }

        return isSystemApp(packageManager, pkgName);

    }

    public static boolean isSystemApp(PackageManager packageManager, String pkgName) {

        if (packageManager == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }

        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, 0);
            // Only FLAG_SYSTEM is checked; a lookup failure such as an unknown package is caught
            // below and reported as false.
            if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isTopPackage(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the top task is requested; an empty or null list means no answer, and the result is
        // false.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (runningTasks == null || runningTasks.size() < 1) {
            return false;
        }
        ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);
        if (topTask != null) {
            String topPackage = topTask.topActivity.getPackageName();
            if (TextUtils.equals(topPackage, packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTopActivity(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Same lookup as isTopPackage, but compares the full class name of the top activity.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (runningTasks == null || runningTasks.size() < 1) {
            return false;
        }
        ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);
        if (topTask != null) {
            String topActivity = topTask.topActivity.getClassName();
            if (TextUtils.equals(topActivity, className)) {
                return true;
            }
        }
        return false;
    }

    public static void disableKeyguard() {
        Logger.debug(logTag, "call disableKeyguard");
        // Repeat calls are ignored while a lock is held, so one reenableKeyguard undoes any number
        // of disable calls.
        if (keyguardLock == null) {
            KeyguardManager keyguardManager = (KeyguardManager) OTApplication.getContext().getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock("OPBackup");
            keyguardLock.disableKeyguard();
            Logger.debug(logTag, "disableKeyguard reallly");
        }
    }

    public static void reenableKeyguard() {
        Logger.debug(logTag, "call reenableKeyguard");
        if (keyguardLock != null) {
            // Clearing the field after reenabling lets a later disableKeyguard take a fresh lock.
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
            Logger.debug(logTag, "reenableKeyguard reallly");
        }
    }

    public static int getChineseVariant(Context context) {
        // Locale.toString puts a script after "#", so zh-Hant-TW reads "zh_TW_#Hant" and gives 2.
        // "zh_CN" gives 1. "zh_HK" without a script gives 0.
        String curLang = Locale.getDefault().toString();
        String country = context.getResources().getConfiguration().locale.getCountry();
        //simple zh_CN, zh_hans
        if (curLang.endsWith("Hans") || curLang.equals("zh_CN")) {
            return 1;
        }
        //traditional zh_Hant_TW, zh_hant
        if (curLang.endsWith("Hant") || curLang.equals("zh_TW")) {
            return 2;
        }
        return 0;
    }

    public static boolean isRtl(Context context) {
        // Layout direction is only queried from API 17 (JELLY_BEAN_MR1); older devices always
        // report left-to-right.
        boolean isRtl = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
        if (isRtl) {
            isRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return isRtl;
    }

    public static boolean isLargestFontSize(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Logger.debug(logTag, "isLargestFontSize config.fontScale:" + config.fontScale);
        // A fontScale of 1.3 or more counts as the largest font setting.
        return config.fontScale >= 1.3f;
    }

    public static boolean isLargestScreenZoom(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Logger.debug(logTag, "isLargestScreenZoom config.densityDpi:" + config.densityDpi);
        // The zoom threshold depends on the screen size: 650 dpi on high-resolution displays and
        // 540 dpi otherwise. isSecondLastScreenZoom uses 630 and 500 in the same way.
        if (CommonUtils.isHighResolution(context)) {
            return config.densityDpi >= 650;
        } else {
            return config.densityDpi >= 540;
        }
    }

    public static boolean isSecondLastScreenZoom(Context context) {

        Configuration config = context.getResources().getConfiguration();
        Logger.debug(logTag, "isSecondLastScreenZoom config.densityDpi:" + config.densityDpi);
        if (CommonUtils.isHighResolution(context)) {
            return config.densityDpi >= 630;
        } else {
            return config.densityDpi >= 500;
        }

    }

    public static boolean isHighResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixel counts are multiplied, so orientation does not matter: 1440x3120 passes, while
        // 1080x2400 (2,592,000 pixels) is below 3,686,400 and fails.
        return (dm.widthPixels * dm.heightPixels) >= 1440 * 2560;
    }

    public static long getUserDataUsableSpace() {
        // Bytes this app can still write on the data partition, which may be less than the free
        // space.
        long usableSpace = Environment.getDataDirectory().getUsableSpace();
        Log.d(logTag, "getUserDataPartitionSize usableSpace:" + usableSpace);
        return usableSpace;
    }

    /**
     * @param path path of the upgrade package
     * @return the reserved image size; a negative value means the file cannot be read
     * or is not an upgrade package.
     */

    public static long readReservedImageSize(String path) {
        File file = new File(path);

        // Hidden, missing, directory or unreadable paths return -1 before any zip work.
        if (file.isHidden() || !file.isFile()
                || !file.canRead()) {
            Log.d(logTag, "path:" + path);
            return -1;
        }

        boolean isZipSuffix = path.endsWith(".zip");
        android.util.Log.v(logTag, "scanningPackage: isZipSuffix = " + isZipSuffix);

        // Only the ".zip" suffix is checked, and it is case-sensitive, so "PKG.ZIP" returns -1.
        if (!isZipSuffix) {
            return -1;
        }

        long reservedImageSize = -1;
        // set when ZipFile rejects the archive, so it is read again as a stream
        boolean enableFallback = false;

        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(file);
            // scan the important OTA info files ;
            final ZipEntry entry = zipFile.getEntry(metadataPath);
            // An archive without the metadata entry is treated as not an upgrade package.
            if (entry == null) {
                android.util.Log.v(logTag, "not a upgrade package");
                return -1;
            }
            // Returns 0 when the entry lacks the key and -1 when the value is malformed; see
            // parseReservedImageSize.
            reservedImageSize = parseReservedImageSize(zipFile.getInputStream(entry));
        } catch (ZipException e) {
            e.printStackTrace();
            // Only ZipException triggers the stream reread below; other IO failures leave -1.
            enableFallback = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The archive is closed in every case, including the early return for a missing entry,
            // before any fallback opens the file again.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (enableFallback) {
            // The stream reader walks local entry headers and does not use the central directory
            // that ZipFile needs.
            return readReservedImageSizeFallback(path);
        }
        return reservedImageSize;
    }

    public static long readReservedImageSizeFallback(String path) {
        File file = new File(path);

        if (file.isHidden() || !file.isFile()
                || !file.canRead()) {
            Log.d(logTag, "path:" + path);
            return -1;
        }

        boolean isZipSuffix = path.endsWith(".zip");
        android.util.Log.v(logTag, "scanningPackage: isZipSuffix = " + isZipSuffix);
        if (!isZipSuffix) {
            return -1;
        }
        // Returns null when the file cannot be opened or the entry is absent, which leads to -1.
        InputStream iStream = openZipEntry(path, metadataPath);
        if (iStream != null) {
            long reservedImageSize = -1;
            try {
                reservedImageSize = parseReservedImageSize(iStream);
                // The finally block still closes the stream after this return.
                return reservedImageSize;
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return reservedImageSize;
        }
        return -1;
    }

    private static long parseReservedImageSize(final InputStream iStream) {
        String reservedImageSizeStr = "0"; // key not found! return 0
        // The reader uses the platform default charset; the key and digits are plain ASCII.
        InputStreamReader reader = new InputStreamReader(iStream);
        BufferedReader bf = new BufferedReader(reader);
        try {
            String line = bf.readLine();
            while (line != null) {
                // Uses a prefix match, so the first line starting with the key is used, even when
                // more text follows the key before '='.
                if (line.startsWith(reserveImageSizeKey)) {
                    // Seperator is '=' ; the acquired result in '=' +1 offset formula.
                    final int offset = line.indexOf('=');
                    // Value starts after the first '=': "reserve-image-size=4096" gives start 19
                    // and the text "4096".
                    int start = offset != -1 ? offset + 1 : offset;

                    if (start == -1) {
                        // A key line without '=' makes the whole result -1 rather than 0.
                        return -1;
                    }

                    if (start < line.length()) {
                        reservedImageSizeStr = line.substring(start);
                        break;
                    } else {
                        // A line ending in '=' has no value and also returns -1.
                        return -1;
                    }
                } else {
                    line = bf.readLine();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            android.util.Log.e(logTag, "parse ts failed:" + e.getMessage());
            reservedImageSizeStr = "-1";

        } finally {
            try {
                // Closing the buffered reader also closes the caller's stream.
                bf.close();
                reader.close();
            } catch (IOException e) {
                // A close failure overrides any value already found with -1.
                reservedImageSizeStr = "-1";
                android.util.Log.e(logTag, "close stream failed:" + e.getMessage());
            }
        }
        long reservedImageSize = -1;
        try {
            // The text is not trimmed, so "reserve-image-size= 4096" fails to parse here and
            // returns -1.
            reservedImageSize = Long.parseLong(reservedImageSizeStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return reservedImageSize;
    }

    public static boolean hasPrivacyPolicyUpdate(Context ctx) {
        boolean hasPrivacyPolicyUpdate = true;
        Intent intentUpdate = new Intent("com.ixlalor.setupwizard.PRIVACY_POLICY_UPDATE");
        intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> resolveInfos = ctx.getPackageManager().queryIntentActivities(intentUpdate, 0);
        // The starting true is always overwritten: the result is true only if some activity
        // answers the action with the default category.
        hasPrivacyPolicyUpdate = resolveInfos != null && resolveInfos.size() > 0;
        return hasPrivacyPolicyUpdate;
    }

    public static void openPrivacyPolicyUpdate(Activity activity) {
        Intent intentUpdate = new Intent("com.ixlalor.setupwizard.PRIVACY_POLICY_UPDATE");
        intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(intentUpdate, 0);
        // With no handler the user is sent to the home screen instead.
        if (resolveInfos == null || resolveInfos.size() <= 0) {
            Log.d("OnePlusWizard", "Privacy Policy disabled, enter desktop.");
            activity.startActivity(getHomeIntent());
        } else {
            try {
                intentUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intentUpdate);
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.e("OnePlusWizard", "Utils Privacy Policy disabled !!!");
                // A failed launch also falls back to the home screen.
                activity.startActivity(getHomeIntent());
            }
        }
        // The calling activity finishes on every path, after the chosen intent is started.
        activity.finish();
    }

    public static Intent getHomeIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is added to any existing flags so that a non-activity context can start the
        // intent.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static int dpToPx(Context ctx, float dp) {
        // Adds 0.5 before truncating, so this rounds to nearest: 10dp at density 2.75 is 27.5 and
        // gives 28.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }


    public static void setNavigationBarStyle(Window window, Context context) {
        if (window != null) {
            int vis = window.getDecorView().getSystemUiVisibility();
            if (isLightMode(context)) {
                // Light mode asks for dark icons on both the navigation bar and the status bar.
                vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else if (isDarkMode(context)) {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // When the night mode is undefined, the navigation bar gets dark icons and the
                // status bar keeps light icons.
                vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(vis);
            // getColor with a theme needs API 23; the color resource is resolved against the
            // window's own theme.
            window.setNavigationBarColor(window.getContext().getResources().getColor(R.color.bg_color, window.getContext().getTheme()));

        }
    }

    public static InputStream openZipEntry(File file, String path) {
        ZipInputStream zipInputStream = null;
        try {
            // The caller owns the returned stream and must close it. When the file cannot be
            // opened the result is null.
            zipInputStream = new ZipInputStream(new FileInputStream(file));
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (path.equals(zipEntry.getName())) {
                    break;
                }
            }

            // On a match the stream is positioned at the start of that entry's data. Without a
            // match it is already past the last entry, and reading it gives no data.
            return zipInputStream;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return zipInputStream;
    }

    /**
     * Same as the File overload, but opened from a filesystem path, and null when no entry matches.
     */
    public static InputStream openZipEntry(String path, String zippath) {
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(path));
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zippath.equals(zipEntry.getName())) {
                    break;
                }
            }
            // After the loop a null zipEntry means no entry matched, so the stream is closed here
            // and not returned.
            if (zipEntry == null) {
                zipInputStream.close();
                return null;
            }

            return zipInputStream;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return zipInputStream;

    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // Checks whether any activity would handle the intent, using no match flags, without
        // starting it.
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * Lowercase hex SHA-256 digests compared against hashModel(Build.MODEL); each is 64
     * characters.
     */
    private static final String[] knownModelHashes = {
            "e2adbd7358348f58edc79fe93f24958f8b9f95fa089cc3dfd7cdee2233e941e4",
            "17bc41b177339ab3c075e91facd8aa21c0f5b466d6f5268e1e638fe2d83dc878" };

    public static boolean isDeviceModelKnown() {
        OpLog.logInfo(logTag, "The model is : " + Build.MODEL);
        boolean exist = false;

        for (String hash : knownModelHashes) {
            // The model is hashed again for each entry; the loop stops at the first equal digest.
            exist = TextUtils.equals(hash, hashModel(Build.MODEL));
            if (exist) {
                break;
            }
        }
        return exist;
    }

    public static boolean isEnabled() {
        // Both feature checks pass the fixed feature name to FeatureSupport.isSupported.
        return FeatureSupport.isSupported("OP_FEATURE_HIDE_NAVBAR");
    }

    public static boolean is5gSupported() {
        return FeatureSupport.isSupported("OP_FEATURE_SUPPORT_5G");
    }

    public static String hashModel(String model) {
        // Null or empty models return "" without hashing, so they match no listed digest.
        if (TextUtils.isEmpty(model)) {
            return "";
        }
        String result = "";
        try {
            byte[] hashModel = MessageDigest.getInstance("SHA-256").digest(model.getBytes("UTF-8"));
            // encodeHex gives lowercase characters by default, two for each of the 32 digest
            // bytes. Any failure leaves result as "".
            result = new String(org.apache.commons.codec.binary.Hex.encodeHex(hashModel));
        } catch (NoSuchAlgorithmException e) {
            // do nothing;
        } catch (UnsupportedEncodingException e) {
            // do nothing;
        } catch (Exception e) {
            // do nothing;
        }
        return result;
    }

    public static int getPercentLong(long n1, long n2) {
        // Uses floating division and truncates: 1,500 of 4,000 gives 37.5 and returns 37. A zero
        // or negative n2 gives 0.
        return (int) (((n2 > 0) ? ((float) (n1 * 1.0 / n2 * 100)) : 0));
    }

    /**
     * Title of the app's message dialogs: the app name, as in SystemUtils' space dialog.
     */
    public static String getDialogTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    public static boolean isAlwaysEnabled() {
        // Both methods are constant true and read no setting.
        return true;
    }

    public static boolean isAlwaysAllowed() {
        return true;
    }


}
