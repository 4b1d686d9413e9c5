/*
 * Reports one failure occurrence to a hidden platform diagnostics manager through reflection. Any
 * failure, including a missing class or method, is logged and ignored, so callers never see an
 * exception.
 */
package com.ixlalor.opbackup.compat;

import android.util.Log;

import java.lang.reflect.Method;

public final class DiagnosticReporter {

	private static final String TAG = "OPDiagnoseManagerProxy";
	private static int defaultIssueOtaFail = 7;
	
    public static void addIssueCount(Object manager) {
    	try {
			Class<?> clazz = Class.forName("android.os.OPDiagnoseManager");
			// The issue id comes from the platform constant when the lookup gets it, with 7 handed
			// over as the default.
			Integer issueIdStatus = ResourceUtil.getStaticFieldValue(clazz, "ISSUE_OTA_FAIL", defaultIssueOtaFail);
            int issueOtaFail = issueIdStatus.intValue();
            Method method = clazz.getMethod(
            		"addIssueCount", new Class[]{int.class, int.class});
            method.invoke(manager, new Object[]{issueOtaFail, 1});
			Log.d(TAG, "addIssueCount:" + manager + ", ISSUE_OTA_FAIL:" + defaultIssueOtaFail);
		} catch (Exception e) {
			Log.e(TAG, "addIssueCount:" + e.getMessage());
		} 
    }
}
