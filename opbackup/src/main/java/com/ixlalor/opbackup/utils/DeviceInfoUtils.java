/*
 * Reads build and ROM details from Android system properties, and checks a fixed set of system
 * directories for an su binary.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import com.ixlalor.opbackup.compat.OxygenDeviceChecker;

import java.io.File;

public class DeviceInfoUtils {

    public static final String otaVersionProperty = "ro.build.version.ota";
    public static final String romVersionProperty = "ro.rom.version";
    public static final String otaTypeProperty = "ro.build.type.version.ota";
    public static final String encodedPropertyKey = "cm8ub3Bwby5vcGVyYXRvcg==";

    private static final String TAG = "SystemPropertyUtils";

    private static final String FLAG_ONE = "1";

    private static final String FLAG_ZERO = "0";

    public static boolean isOtaTypeRestricted(Context context) {
        // True only when the OTA type property is exactly "0".
        return FLAG_ZERO.equals(getOtaTypeFlag(context));
    }

    public static String getOtaTypeFlag(Context context) {
        String otaType = SystemProperties.get(otaTypeProperty);
        // Collapses the property to two flags: "0" stays "0", and anything else, including an
        // unset property read as "", becomes "1".
        return FLAG_ZERO.equals(otaType) ? FLAG_ZERO : FLAG_ONE;
    }

    public static String getOtaVersion() {
        return SystemProperties.get(otaVersionProperty);
    }

    public static String getDisplayVersion() {
        return Build.DISPLAY;
    }

    // Reads the property whose key is stored in encoded form
    public static String getEncodedKeyProperty() {
        return SystemProperties.get(SystemUtils.decodeString(encodedPropertyKey));
    }

    public static boolean isDeviceRooted() {
        boolean isDeviceRooted = false;
        try {
            // Stops at the first directory that holds a file named su. Any exception is printed,
            // and the result stays false unless a match was already found.
            String[] directories = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
            for (String item : directories) {
                File file = new File(item + "su");
                if (file != null && file.exists()) {
                    isDeviceRooted = true;
                    Log.i(TAG, "rooted");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isDeviceRooted) {
            Log.i(TAG, "not  rooted");
        }
        return isDeviceRooted;
    }

    public static String getRomVersion(Context context) {
        String romVersion;
        // On the global SKU, the first property is read, its "O2" text is swapped for a subscript
        // form, and ro.rom.version is used instead when the result is empty. Other SKUs read
        // romVersionProperty with "H2" swapped the same way.
        if (OxygenDeviceChecker.isSkuGlobal()) {
            romVersion = SystemProperties.get("ro.oxygen.version").replace("O2", "O₂");
            if (romVersion == null || "".equals(romVersion)) {
                romVersion = SystemProperties.get("ro.rom.version");
            }
        } else {
            romVersion = SystemProperties.get(romVersionProperty).replace("H2", "H₂");
        }
        return romVersion;
    }

    public String getEmptyString() {
        return "";
    }
}
