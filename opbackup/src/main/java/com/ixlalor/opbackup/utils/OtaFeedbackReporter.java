/*
 * Sends OTA download and upgrade results both to the app tracker and to the OTA server.
 * reportDownloadState and reportUpgradeState first log a tracker event with the state, the from
 * and to versions held in AppPreferences, and a beta flag. They then build a JSON body and add a
 * HeaderJsonRequest to the OTApplication request queue. Download reports and the secure upgrade
 * path use the encrypted version 2 keys in FeedbackKeys, while the other upgrade path sends plain
 * version 1 keys. The single shared instance is its own Volley success and error listener, and
 * both callbacks only log.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.update.HeaderJsonRequest;
import com.ixlalor.opbackup.update.ServerUrls;
import com.ixlalor.opbackup.utils.codec.RequestCipher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaFeedbackReporter implements Response.ErrorListener,
        Response.Listener {
    /**
     * These keys are used only by the version 1 body built in buildLegacyFeedbackJson.
     */
    protected static final String VERSION_KEY = "version";
    protected static final String MOBILE_KEY = "mobile";
    protected static final String IMEI_KEY = "imei";
    protected static final String FROM_VERSION_KEY = "from_version";
    protected static final String TO_VERSION_KEY = "to_version";

    private static final String LOG_TAG = "OtaFeedback";

    private static final String DOWNLOAD_STATE_ACTION = "download_state";
    private static final String UPGRADE_STATE_ACTION = "upgrade_state";
    /**
     * Outer keys for the version 1 body. FeedbackKeys holds the version 2 names, some of which
     * differ, e.g. update_time versus updateTime.
     */
    private static final String UPDATE_TIME_KEY = "update_time";
    private static final String UPDATE_TYPE_KEY = "update_type";
    private static final String RESULT_KEY = "result";
    private static final String ERROR_TYPE_KEY = "errorType";
    private static final String ERROR_KEY_NAME = "errorKey";

    private static final String INSTALL_PATH_KEY = "installPath";

    /**
     * Result values written into both the tracker event and the server body; reportUpgradeState
     * maps anything other than "1" to "0".
     */
    public static final String STATE_FAILED = "0";
    public static final String STATE_SUCCESS = "1";
    public static final String UPGRADE_STATE_SUCCESS = STATE_SUCCESS;
    public static final String UPGRADE_STATE_FAILED = STATE_FAILED;
    /**
     * Created by the first getInstance call and never reset in this class, together with the
     * context passed on that call.
     */
    private static OtaFeedbackReporter instance;
    private Context context;
    private AppPreferences prefs;

    @Override
    public void onResponse(Object object) {
        handleResponse((JSONObject) object);
    }

    /**
     * Lazy singleton: later calls ignore their context argument and return the instance built with
     * the first one, so the first caller's context is the one kept.
     */
    public static OtaFeedbackReporter getInstance(Context context) {
        if (instance == null) {
            instance = new OtaFeedbackReporter(context);
        }

        return instance;
    }

    private OtaFeedbackReporter(Context context) {
        this.context = context;
        prefs = new AppPreferences(this.context);
    }

    /**
     * Reports the download state to the Ota server and to the app tracker.
     *
     * @param state The feedback state. One of {@link #STATE_FAILED}, {@link
     *              #STATE_SUCCESS}.
     */
    public void reportDownloadState(final String state) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("state", state);
        params.put("from_version", prefs.getString("pref_upgrade_from_version"));
        params.put("to_version", prefs.getString("pref_upgrade_to_version"));
        // beta is "1" when DeviceInfoUtils.isOtaTypeRestricted reports a restricted OTA type, and
        // "0" otherwise.
        params.put("beta", DeviceInfoUtils.isOtaTypeRestricted(context) ? "1" : "0");
        AppTrackerUtil.sendEventWithParams(DOWNLOAD_STATE_ACTION, params);
        // errorType is -1 only for the failed state "0"; any other state, e.g. "1", sends 0. The
        // error key name is always empty for download reports.
        int type = STATE_FAILED.equals(state) ? -1 : 0;
        HeaderJsonRequest request = new HeaderJsonRequest(
                ServerUrls.downFeedbackUri.toASCIIString(),
                CommonUtils.getAppVersion(context),
                buildDownloadStateJson(context, state, type, ""), this, this);
        // The tag lets Volley's RequestQueue.cancelAll cancel these requests by name.
        request.setTag("downloadStateFeedbackToServer");
        // Requires the application class to be OTApplication, which owns the shared Volley queue.
        OTApplication app = (OTApplication) context.getApplicationContext();
        app.getRequestQueue().add(request);
    }

    /**
     * Reports the upgrade state to the Ota server and to the app tracker.
     *
     * @param state The feedback state. One of {@link #STATE_FAILED}, {@link
     *              #STATE_SUCCESS}.
     */
    public void reportUpgradeState(final String state) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("state", state);
        params.put("from_version", prefs.getString("pref_upgrade_from_version"));
        params.put("to_version", prefs.getString("pref_upgrade_to_version"));
        params.put("beta", DeviceInfoUtils.isOtaTypeRestricted(context) ? "1" : "0");

        AppTrackerUtil.sendEventWithParams(UPGRADE_STATE_ACTION, params);

        // Normalises the state: "1" stays success, and anything else, including null or "2", is
        // reported as "0".
        sendUpgradeState(STATE_SUCCESS.equals(state) ? UPGRADE_STATE_SUCCESS
                : UPGRADE_STATE_FAILED);
    }

    public void sendUpgradeState(String state) {
        HeaderJsonRequest request = null;
        try {
            // CommonUtils.isAlwaysAllowed picks both the endpoint and the body: the secure result
            // URI with the encrypted version 2 body, or the plain result URI with the version 1
            // body.
            if (CommonUtils.isAlwaysAllowed()) {
                request = new HeaderJsonRequest(
                        ServerUrls.secureResultFeedbackUri.toASCIIString(),
                        CommonUtils.getAppVersion(context),
                        buildInstallFeedbackJson(context, state), this, this);
            } else {
                request = new HeaderJsonRequest(
                        ServerUrls.resultFeedbackUri.toASCIIString(),
                        CommonUtils.getAppVersion(context),
                        buildLegacyFeedbackJson(context, state), this, this);
            }
            request.setTag("upgradeStateFeedbackToServer");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not build request", e);
            return;
        }

        OTApplication app = (OTApplication) context.getApplicationContext();
        app.getRequestQueue().add(request);
    }

    public JSONObject buildInstallFeedbackJson(Context context, String state) {
        JSONObject object = new JSONObject();

        // INSTALL_START_TIME is treated as epoch milliseconds and defaults to 0 when unset; it is
        // read through this.context, not the context argument.
        final long start = new AppPreferences(this.context).getLongOrDefault(
                "INSTALL_START_TIME",
                0);

        // Example: a start of 1,000,000 and a current time of 1,125,500 give 125 seconds, since
        // integer division drops the remainder. A start later than now, as after a clock change,
        // is clamped to 0 below.
        final long elapsedSeconds = (System.currentTimeMillis() - start) / 1000L;
        // Without a recorded start time the difference would be bogus,
        // so zero indicates that the time is unavailable.
        final long updateTime = (0L != start) ? Math.max(elapsedSeconds, 0L) : 0L;

        try {
            object.put(FeedbackKeys.VERSION_KEY, "2");
            // IMEI for slot 0, taken from the application's TelephonyManager.
            object.put(FeedbackKeys.IMEI_KEY, ((OTApplication) context.getApplicationContext()).getTelephonyManager().getImei(0));
            object.put(FeedbackKeys.PRODUCT_NAME_KEY, Build.PRODUCT);
            object.put(FeedbackKeys.FROM_VERSION_KEY,
                    prefs.getString("pref_upgrade_from_version"));
            object.put(FeedbackKeys.TO_VERSION_KEY, prefs.getString("pref_upgrade_to_version"));
            object.put(FeedbackKeys.RESULT_KEY, state);
            object.put(FeedbackKeys.UPDATE_TIME_KEY, updateTime);
            object.put(FeedbackKeys.UPDATE_TYPE_KEY, "other");
            object.put(FeedbackKeys.ROM_VERSION_KEY, Build.DISPLAY);
            object.put(SystemUtils.decodeString(FeedbackKeys.ENCODED_FIELD_KEY), "UNKNOWN");
            object.put(FeedbackKeys.ANDROID_VERSION_KEY, Build.VERSION.RELEASE);
            object.put(FeedbackKeys.PATCH_TYPE_KEY, "patch");
            // Patch type and install path are fixed literals, not read from the installed package.
            object.put(FeedbackKeys.INSTALL_PATH_KEY, "/storage/emulated/0/.OTA/Ota.zip");
            object.put(FeedbackKeys.TIME_KEY, System.currentTimeMillis());
            object.put(FeedbackKeys.ERROR_TYPE_KEY, 0);
            object.put(FeedbackKeys.ERROR_KEY_NAME, " ");
            object.put(FeedbackKeys.OPERATOR_KEY, "UNKNOWN");
            // Encrypt content.
            object = RequestCipher.encrypt(object);
            Log.d(LOG_TAG, "feedback request:" + object);
        } catch (JSONException exception) {
            // Rethrown unchecked so that the catch in sendUpgradeState logs it and drops the
            // report.
            throw new RuntimeException(exception);
        }
        return object;
    }

    /**
     * Version 1 body: plain JSON with the outer keys, the device model in place of the product and
     * ROM fields, and no encryption step.
     */
    public JSONObject buildLegacyFeedbackJson(Context context, String state) {
        JSONObject object = new JSONObject();

        final long start = new AppPreferences(this.context).getLongOrDefault(
                "INSTALL_START_TIME",
                0);

        // Uses the same elapsed-seconds rule as buildInstallFeedbackJson, so an unset start time
        // sends 0.
        final long elapsedSeconds = (System.currentTimeMillis() - start) / 1000L;
        // Without a recorded start time the difference would be bogus,
        // so zero indicates that the time is unavailable.
        final long updateTime = (0L != start) ? Math.max(elapsedSeconds, 0L) : 0L;
        try {
            object.put(VERSION_KEY, "1");
            object.put(MOBILE_KEY, Build.MODEL);
            object.put(IMEI_KEY, ((OTApplication) context.getApplicationContext()).getTelephonyManager().getImei(0));
            object.put(FROM_VERSION_KEY,
                    prefs.getString("pref_upgrade_from_version"));
            object.put(TO_VERSION_KEY, prefs.getString("pref_upgrade_to_version"));
            object.put(UPDATE_TIME_KEY, updateTime);
            object.put(RESULT_KEY, state);
            object.put(UPDATE_TYPE_KEY, "other");
            object.put(ERROR_TYPE_KEY, 0);
            object.put(ERROR_KEY_NAME, "");
            object.put(INSTALL_PATH_KEY, "/storage/emulated/0/.OTA/Ota.zip");
        } catch (JSONException exception) {
            throw new RuntimeException(exception);
        }
        return object;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Failures are only logged at Volley debug level; the report is not retried or stored
        // here.
        VolleyLog.d("OtaFeedBack onErrorResponse: " + error.getMessage());
    }

    /**
     * The server reply is ignored; only its arrival is logged.
     */
    public void handleResponse(JSONObject response) {
        VolleyLog.d("OtaFeedBack onResponse");
    }

    // Helper class defining the feedback json keys.
    class FeedbackKeys {

        /**
         * Version 2 key names, shared by buildInstallFeedbackJson and buildDownloadStateJson.
         */
        static final String VERSION_KEY = "version";
        static final String IMEI_KEY = "imei";
        static final String PRODUCT_NAME_KEY = "productName";
        static final String FROM_VERSION_KEY = "fromVersion";
        static final String TO_VERSION_KEY = "toVersion";
        static final String RESULT_KEY = "result";
        static final String UPDATE_TIME_KEY = "updateTime";
        static final String UPDATE_TYPE_KEY = "updateType";
        static final String ROM_VERSION_KEY = "romVersion";
        // Stored encoded; decoded at runtime before use as a key.
        static final String ENCODED_FIELD_KEY = "Y29sb3JPU1ZlcnNpb24=";
        static final String ANDROID_VERSION_KEY = "androidVersion";
        static final String PATCH_TYPE_KEY = "patchType";
        static final String INSTALL_PATH_KEY = "installPath";
        static final String TIME_KEY = "time";
        static final String ERROR_TYPE_KEY = "errorType";
        static final String ERROR_KEY_NAME = "errorKey";
        static final String OPERATOR_KEY = "operator";
    }

    /**
     * Builds the version 2 download-state body, encrypted by RequestCipher like the install body
     * but without the update time, update type, patch type or install path fields. Unlike the
     * upgrade builders, a JSONException here is only printed, and the object is returned as filled
     * so far, without the encryption step.
     */
    public JSONObject buildDownloadStateJson(Context context, String state, int errType,
                                             String errKeyName) {
        JSONObject object = new JSONObject();
        try {
            object.put(FeedbackKeys.VERSION_KEY, "2");
            object.put(FeedbackKeys.IMEI_KEY, ((OTApplication) context.getApplicationContext()).getTelephonyManager().getImei(0));
            object.put(FeedbackKeys.PRODUCT_NAME_KEY, Build.PRODUCT);
            object.put(FeedbackKeys.FROM_VERSION_KEY,
                    prefs.getString("pref_upgrade_from_version"));
            object.put(FeedbackKeys.TO_VERSION_KEY, prefs.getString("pref_upgrade_to_version"));
            object.put(FeedbackKeys.RESULT_KEY, state);
            object.put(FeedbackKeys.ROM_VERSION_KEY, Build.DISPLAY);
            object.put(SystemUtils.decodeString(FeedbackKeys.ENCODED_FIELD_KEY), "UNKNOWN");
            object.put(FeedbackKeys.ANDROID_VERSION_KEY, Build.VERSION.RELEASE);
            // Send time in epoch milliseconds.
            object.put(FeedbackKeys.TIME_KEY, System.currentTimeMillis());
            object.put(FeedbackKeys.ERROR_TYPE_KEY, errType);
            object.put(FeedbackKeys.ERROR_KEY_NAME, errKeyName);
            object.put(FeedbackKeys.OPERATOR_KEY, "UNKNOWN");
            // Encrypt content.
            object = RequestCipher.encrypt(object);
            Log.d(LOG_TAG, "download state feedback request:" + object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

}
