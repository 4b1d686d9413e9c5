package com.ixlalor.opbackup.utils;

import android.util.Log;

/**
 * Logs "[subtag] msg" under the "OPBackup" tag, but only while ENABLED is true. Because ENABLED is
 * a false constant, every method does nothing.
 */
public class SilentLogger {
    /** Use this tag for all the logs produced by this package. **/
    public static final String TAG = "OPBackup";
    public static final String MMS_TAG = "mms";
    
    /**
     * Setting this to true turns on all five levels. Callers still build their message arguments
     * even while it is false.
     */
    private static final boolean ENABLED = false;

    private SilentLogger() {
        /* Hidden to enforce use of static methods. */
    }

    public static void verbose(String subtag, String msg) {
        if (ENABLED)
            Log.v(TAG,  "[" + subtag + "] " + msg);
    }

    public static void debug(String subtag, String msg) {
        if (ENABLED)
            Log.d(TAG,  "[" + subtag + "] " + msg);
    }

    public static void info(String subtag, String msg) {
        if (ENABLED)
            Log.i(TAG,  "[" + subtag + "] " + msg);
    }

    public static void warn(String subtag, String msg) {
        if (ENABLED)
            Log.w(TAG,  "[" + subtag + "] " + msg);
    }

    public static void error(String subtag, String msg) {
        if (ENABLED)
            Log.e(TAG,  "[" + subtag + "] " + msg);
    }
}
