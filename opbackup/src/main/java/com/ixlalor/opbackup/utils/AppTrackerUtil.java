/*
 * Sends analytics events to a device tracking service, but only after the user has opted in
 * through a system setting. The event helpers wrap a key and label into a one-entry map and pass
 * it to sendEventWithParams, which posts the work to the main thread and picks a delivery path by
 * Android version: preserveAppData on the device manager for Q and later, or an AppTracker found
 * and called through reflection before Q. Urgent events go through preserveUrgentAppData by
 * reflection under a separate app id and run on the caller's thread. The tracker and the device
 * manager are created on first use and cached in static fields.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ixlalor.opbackup.OTApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.oneplus.odm.OpDeviceManagerInjector;

public class AppTrackerUtil {

    private static final String urgentAppId = "YOUR_URGENT_APP_ID";
    public static final String primaryAppId = "YOUR_APP_ID";
    /**
     * Fetched on first use by the Q and urgent paths and reused afterwards. If getInstance returns
     * null, the Q path sends nothing.
     */
    private static OpDeviceManagerInjector opDeviceManager;

    public static void sendBooleanEvent(String event, boolean label) {
        // Uses the event name as the map key. For example, sendBooleanEvent("x", true) sends event
        // "x" with {"x": "true"}.
        sendKeyedEvent(event, event, Boolean.toString(label));
    }

    public static void sendIntEvent(String event, int label) {
        sendKeyedIntEvent(event, event, label);
    }

    public static final void sendKeyedIntEvent(String event, String key, int label) {
        sendKeyedEvent(event, key, String.valueOf(label));
    }

    public static final void sendKeyedEvent(String event, String key, String label) {
        Map<String, String> params = new HashMap<>();
        params.put(key, label);
        AppTrackerUtil.sendEventWithParams(event, params);
    }

    public static final void sendEventWithParams(String event, Map<String, String> params) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The lambdas capture the caller's map by reference, so any changes made to it before
            // the main thread runs the post are what gets sent.
            ThreadUtils.postToMainThread(() -> sendEventOnAndroidQ(event, params));
        } else {
            ThreadUtils.postToMainThread(() -> sendEventOnAndroidP(event, params));
        }
    }

    /**
     * Shared by sendAppTrackerEvent and sendEventOnAndroidP. Whichever method builds it first
     * fixes the constructor used, either the one-argument form or the one taking primaryAppId, and
     * the other method reuses that instance. If construction fails, the field stays null and the
     * next call tries again.
     */
    private static Object appTracker;

    @Deprecated
    public static void sendAppTrackerEvent(String eventId, String label) {
        if (!isAppTrackerAllowed(OTApplication.getContext())) {
            Log.d("AppTrackerUtil", "isAllowSendAppTracker is false.");
            return;
        }
        if (appTracker == null) {
            try {
                Class<?> clazz = Class.forName("net.oneplus.odm.insight.tracker.AppTracker");
                if (clazz != null) {
                    // Looks up the Context-only constructor. Any reflection failure is logged and
                    // the event is dropped, because appTracker stays null.
                    Constructor con = clazz.getConstructor(new Class[]{Context.class});
                    con.setAccessible(true);
                    appTracker = con.newInstance(new Object[]{OTApplication
                            .getContext()});
                }
            } catch (Exception e) {
                Log.e("AppTrackerUtil", "New instance AppTracker class exception." + e.getMessage());
            }
        }
        if (appTracker != null) {
            Map<String, String> params = new HashMap<String, String>();
            // The event id doubles as the single map key.
            params.put(eventId, label);
            try {
                Method onEventMethod = appTracker.getClass().getDeclaredMethod("onEvent", new Class[]{String.class, Map.class});
                if (onEventMethod != null) {
                    onEventMethod.setAccessible(true);
                    onEventMethod.invoke(appTracker, new Object[]{eventId, params});
                }
            } catch (Exception e) {
                Log.e("AppTrackerUtil", "invoke method onEvent exception." + e.getMessage());
            }
        }
    }

    private static final String TAG = "OTA_AppTrackerUtil";

    public static final void sendEventOnAndroidP(String eventId, Map<String, String> params) {
        // A null or empty map returns before the opt-in check, so nothing is built or logged.
        if (params == null || params.size() < 1) {
            return;
        }
        if (!isAppTrackerAllowed(OTApplication.getContext())) {
            Log.d(TAG, "isAllowSendAppTracker is false.");
            return;
        }
        if (appTracker == null) {
            try {
                Class<?> clazz = Class.forName("net.oneplus.odm.insight.tracker.AppTracker");
                if (clazz != null) {
                    Constructor con = clazz.getConstructor(new Class[]{Context.class, String.class});
                    con.setAccessible(true);
                    appTracker = con.newInstance(OTApplication.getContext(), primaryAppId);
                }
            } catch (Exception e) {
                Log.e(TAG, "New instance AppTracker class exception." + e.getMessage());
            }
        }
        if (appTracker != null) {
            try {
                // onEvent is looked up on every call rather than cached. getDeclaredMethod sees
                // only methods declared on the tracker's own class, not inherited ones.
                Method onEventMethod = appTracker.getClass().getDeclaredMethod("onEvent", String.class, Map.class);
                if (onEventMethod != null) {
                    onEventMethod.setAccessible(true);
                    onEventMethod.invoke(appTracker, eventId, params);
                    Log.d(TAG, "putAnalyticsOnAndroidP eventName:" + eventId + ", " + formatParams(params));
                }
            } catch (Exception e) {
                Log.e(TAG, "invoke method onEvent exception." + e.getMessage());
            }
        }
    }

    /**
     * Unlike the pre-Q path, there is no empty-map check here, so an empty map is still passed on.
     */
    public static final void sendEventOnAndroidQ(String eventId, Map<String, String> params) {
        if (!isAppTrackerAllowed(OTApplication.getContext())) {
            Log.d(TAG, "isAllowSendAppTracker is false.");
            return;
        }
        if (opDeviceManager == null) {
            opDeviceManager = OpDeviceManagerInjector.getInstance();
        }
        if (opDeviceManager != null) {
            Map tmpmap = new HashMap<>();
            // This extra map tells the device manager which app id the event belongs to; the
            // urgent path sends urgentAppId instead.
            tmpmap.put("appid", primaryAppId);
            opDeviceManager.preserveAppData(OTApplication.getContext(), eventId, params, tmpmap);
            Log.d(TAG, "putAnalyticsOnAndroidQ eventName:" + eventId + ", " + formatParams(params));
        }
    }

    private static boolean isAppTrackerAllowed(Context context) {
        boolean allowed = false;
        if (context == null) {
            return false;
        }
        // Opt-in means the system setting reads exactly 1. A missing setting defaults to 0, so
        // tracking stays off unless the setting is present.
        if (Settings.System.getInt(context.getContentResolver(), "oem_join_user_plan_settings", 0) == 1) {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Concatenates every entry; for example, {"a": "1"} gives " label=a, value=1". Entries follow
     * the map's iteration order, which a HashMap does not fix.
     */
    private static String formatParams(Map<String, String> params) {
        StringBuffer sb = new StringBuffer();
        Set<Map.Entry<String, String>> set = params.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            sb.append(" label=");
            sb.append(entry.getKey());
            sb.append(", value=");
            sb.append(entry.getValue());
        }
        return sb.toString();
    }

    private static final String currentOtaVersionKey = "currentOTaVersion";

    private static final String targetOtaVersionKey = "targetOtaVersion";

    //埋点相关，下载成功
    public static final String downloadDoneOtaEvent = "downloadDoneOta";
    public static final String featureCheckEvent = "feature_check";
    public static final String featureEnterEvent = "feature_enter";
    public static final String featureSkipEvent = "feature_skip";
    public static final String featureDownloadEvent = "featur_dl";
    public static final String featureDownloadFailEvent = "feature_dl_fail";
    public static final String downloadFeatureFailEvent = "dl_feature_fail";
    public static final String downloadFeatureNetworkEvent = "dl_feature_network";
    //上报下载成功
    public static void reportDownloadSuccess() {
        // Runs off the main thread, and sendUrgentEvent is then called synchronously on that
        // background thread.
        ThreadUtils.runOnBackgroundThread(() -> {
                // Reads the target version from the default preferences file; an absent key yields
                // "".
                String toVer = new AppPreferences(OTApplication.getContext()).getString("pref_upgrade_to_version");
                String currentVer = DeviceInfoUtils.getOtaVersion();
                Log.w(TAG, "reportDownloadSuccessEvent -> currentVersion = " + currentVer + ", targetVersion = "+toVer);
                HashMap<String, String> tmpmap = new HashMap<>(2);
                tmpmap.put(currentOtaVersionKey, currentVer);
                tmpmap.put(targetOtaVersionKey, toVer);
                sendUrgentEvent(downloadDoneOtaEvent, tmpmap);
        });
    }

    /**
     * Unlike sendEventWithParams, this does not post to the main thread and runs wherever it is
     * called. Exceptions from the reflective lookup or the invoke are logged, not thrown.
     */
    public static void sendUrgentEvent(String eventId, Map<String, String> params) {
        if (params == null || params.size() < 1) {
            return;
        }
        if (!isAppTrackerAllowed(OTApplication.getContext())) {
            Log.d(TAG, "isAllowSendAppTracker is false.");
            return;
        }
        if (opDeviceManager == null) {
            opDeviceManager = OpDeviceManagerInjector.getInstance();
        }
        HashMap<String, String> tmpmap = new HashMap<>(1);
        tmpmap.put("appid", urgentAppId);
        try {
            Method preserveUrgentMethod = opDeviceManager.getClass().getDeclaredMethod("preserveUrgentAppData", new Class[]{Context.class, String.class, Map.class, Map.class});
            if (preserveUrgentMethod != null) {
                preserveUrgentMethod.setAccessible(true);
                preserveUrgentMethod.invoke(opDeviceManager, new Object[]{OTApplication.getContext(), eventId, params, tmpmap});
                Log.d(TAG, "putUrgentAnalytics -> eventName:" + eventId + "," + formatParams(params));
            }
        } catch (Exception e) {
            Log.e(TAG, "invoke putUrgentAnalytics exception: " + e.toString());
        }
    }
}
