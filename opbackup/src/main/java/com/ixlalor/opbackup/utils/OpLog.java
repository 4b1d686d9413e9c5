/*
 * Logs under the "OPBackup" tag in the form "subtag [msg]". Info and debug lines appear only when
 * a system property check at class load found logging enabled, while warnings and errors are
 * always written. Null messages are dropped at every level.
 */
package com.ixlalor.opbackup.utils;

import android.util.Log;

import java.lang.reflect.Method;

public class OpLog {

    private static final String TAG = "OPBackup";

    /**
     * Computed once when the class loads, so a property changed later has no effect until the
     * process restarts.
     */
    private static final Boolean DEBUG_LOG_ENABLED = isLogEnabled();

    public static void logInfo(String subtag, String msg) {
        if (DEBUG_LOG_ENABLED && msg != null) {
            Log.i(TAG, subtag + " [" + msg + "]");
        }
    }

    public static void logDebug(String subtag, String msg) {
        if (DEBUG_LOG_ENABLED && msg != null) {
            Log.d(TAG, subtag + " [" + msg + "]");
        }
    }

    public static void logWarning(String subtag, String msg) {
        if (msg != null) {
            Log.w(TAG, subtag + " [" + msg + "]");
        }
    }

    public static void logError(String subtag, String msg) {
        if (msg != null) {
            Log.e(TAG, subtag + " [" + msg + "]");
        }
    }

    /**
     * SystemProperties is reached through reflection. If the lookup or the call fails, the stack
     * trace is printed and debug logging stays off.
     */
    private static Boolean isLogEnabled() {
        try {
            @SuppressWarnings("rawtypes")
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", new Class[] {
                String.class
            });
            String assertEnable = (String) get.invoke(null, new Object[] {
                "persist.sys.assert.panic"
            });
            String logtoolSwitch = (String) get.invoke(null, new Object[] {
                "persist.sys.logtool.switch"
            });
            // Return true if assert or logtool is enable.
            return "true".equalsIgnoreCase(assertEnable) || "true".equalsIgnoreCase(logtoolSwitch);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
