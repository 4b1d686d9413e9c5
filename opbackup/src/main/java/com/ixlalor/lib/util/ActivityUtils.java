package com.ixlalor.lib.util;

import android.app.Activity;

/**
 * Activity helpers of the library's screens.
 */
public class ActivityUtils {

    /**
     * Called by the library's screens from onResume. The library keeps no per-screen state, so
     * there is nothing to update here.
     */
    public static void onActivityResumed(Activity activity) {
    }
}
