/*
 * Writes diagnostic events to the system service registered as "opdiagnose", cast to
 * OPDiagnoseManager. recordOtaFailure files the version string under the OTA-failure issue id.
 * recordDiagnoseEvent writes the entry and, when asked, also saves a log for the same id.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.os.OPDiagnoseManager;
import android.util.Log;

/**
 * DiagnoseUtils, Handle diagnose related process
 */
public class DiagnoseUtils {

    /** The tag used to log to adb console. **/
    private static final String TAG = "DiagnoseUtil";


    public static void recordOtaFailure(Context context, String version, boolean needSaveLog) {
        recordDiagnoseEvent(context, OPDiagnoseManager.ISSUE_OTA_FAIL, version, needSaveLog);
    }

    public static void recordDiagnoseEvent(Context context, int eventId, String msg, boolean needSaveLog) {
        Log.d(TAG, "recordDiagnoseEvent event:" + eventId + " reason:" + msg);
        // When the service is not available, the event is only logged as an error and nothing is
        // written.
        OPDiagnoseManager diagnoseManager = (OPDiagnoseManager) context.getSystemService("opdiagnose");
        if (diagnoseManager != null) {
            diagnoseManager.writeDiagData(eventId, msg);
            if (needSaveLog) {
            	diagnoseManager.saveDiagLog(eventId);
            }
        } else {
            Log.e(TAG, "recordDiagnoseEvent diagnoseManager is null");
        }
    }
}
