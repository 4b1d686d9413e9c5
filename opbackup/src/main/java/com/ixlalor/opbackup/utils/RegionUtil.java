/*
 * Works out the device's region code. readRegionFlag calls getParamIntSYNC on a parameter service,
 * reached through ServiceManager and an AIDL stub class loaded by reflection. The result is cached
 * in the static regionFlag, which getRegion and isIndia share. getRegion maps the flag to a region
 * string and falls back on the SKU checks when the flag is not mapped.
 */
package com.ixlalor.opbackup.utils;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.opbackup.compat.OxygenDeviceChecker;

import java.lang.reflect.Method;

public class RegionUtil {
    /**
     * Parameter id passed to getParamIntSYNC.
     */
    private static final int REGION_PARAM_ID = 24;
    private static final String OEM_PARAM_SERVICE_STUB = "com.oem.os.IParamService$Stub";
    private static final String ONEPLUS_PARAM_SERVICE_STUB = "com.ixlalor.os.IParamService$Stub";

    private static final int FLAG_O2 = 1;
    private static final int FLAG_H2 = 2;
    private static final int FLAG_IN = 3;
    private static final int FLAG_EU = 4;
    private static final int FLAG_TMO = 101;

    private static final int FLAG_RESERVED_102 = 102;
    private static final int FLAG_RESERVED_103 = 103;
    private static final int FLAG_RESERVED_104 = 104;

    public static final String REGION_O2 = "O2";
    public static final String REGION_H2 = "H2";
    public static final String REGION_IN = "IN";
    public static final String REGION_EU = "EU";
    public static final String REGION_TMO = "TMO";

    private static final String TDD_FDD_IN_ALL_KEY = "tdd_fdd_in_all";
    /**
     * 0 means not yet read. Because readRegionFlag also returns 0 on any failure, a failed read is
     * retried on every later call.
     */
    private static int regionFlag = 0;

    public static String getRegion(Context context) {
        if (regionFlag == 0) {
            regionFlag = readRegionFlag(context);
        }
        String ret = "";
        // Example: flag 3 gives "IN" and 101 gives "TMO"; any unmapped value, such as 0 or 102,
        // leaves ret empty for the fallback below.
        switch (regionFlag) {
            case FLAG_O2:
                ret = REGION_O2;
                break;
            case FLAG_H2:
                ret = REGION_H2;
                break;
            case FLAG_IN:
                ret = REGION_IN;
                break;
            case FLAG_TMO:
                ret = REGION_TMO;
                break;
            case FLAG_EU:
                ret = REGION_EU;
                break;
            default:
                break;
        }

        // If neither SKU check matches, the empty string is returned.
        if (TextUtils.isEmpty(ret)) {
            // giving a default region for China/Global Unknown
            if (OxygenDeviceChecker.isSkuChina()) {
                ret = REGION_H2;
            } else if (OxygenDeviceChecker.isSkuGlobal()) {
                ret = REGION_O2;
            }
        }

        Log.d("RegionUtil", "mRegionFlag:" + regionFlag + " region:" + ret);
        return ret;
    }

    public static boolean isIndia(Context context) {
        if (regionFlag == 0) {
            regionFlag = readRegionFlag(context);
        }
        // Checks the raw flag only, so the SKU fallback in getRegion never makes this true.
        return regionFlag == FLAG_IN;
    }

    private static int readRegionFlag(Context context) {
        int custFlag = 0;
        try {
            ServiceManager sm = context.getSystemService(ServiceManager.class);
            IBinder binder = ServiceManager.getService("ParamService");
            // Android P and earlier use the OEM stub class name; newer releases keep the
            // com.ixlalor one.
            Class<?> stubClass = Class.forName(ONEPLUS_PARAM_SERVICE_STUB);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                stubClass = Class.forName(OEM_PARAM_SERVICE_STUB);
            }
            Method asInterface = stubClass.getMethod("asInterface", new Class[]{IBinder.class});
            // asInterface is static, so it is invoked with a null receiver.
            Object paramService = asInterface.invoke(null, new Object[]{binder});

            Method getParamIntSYNC = paramService.getClass().getMethod("getParamIntSYNC", new Class[]{int.class});
            custFlag = (int) getParamIntSYNC.invoke(paramService, new Object[]{REGION_PARAM_ID});
            Log.d("RegionUtil", "getRegionFlag custFlag: " + custFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return custFlag;
    }

}
