/*
 * Tells whether the device build supports the China or the global feature flag by calling a hidden
 * platform feature class through reflection. Both methods take the same path: look up the feature
 * constant, pass it to the static isSupport method as a one-element int array, and return false if
 * any reflective step throws.
 */
package com.ixlalor.opbackup.compat;

import android.util.Log;

import java.lang.reflect.Method;

public final class OxygenDeviceChecker {

	private static final String TAG = "OpFeaturesProxy";
	
    public static boolean isSkuChina() {

        boolean isSupport = false;
        try {
			Class<?> clazz = Class.forName("android.util.OpFeatures");

            // The lookup gets 0 as its default, and the id is wrapped in an array because
            // isSupport takes int[].
            Integer skuChina = ResourceUtil.getStaticFieldValue(clazz, "OP_FEATURE_SKU_CHINA", 0);
			Method method = clazz.getMethod("isSupport", new Class[]{int[].class});
			isSupport = (Boolean)method.invoke(
					null, new Object[]{new int[]{skuChina.intValue()}});
		} catch (Exception e) {
			Log.e(TAG, "ERROR:isSupportFeatureSkuChina:" + e.getMessage());
		} 
        Log.d(TAG, "isSupportFeatureSkuChina:" + isSupport);
		return isSupport;
    }
    
    public static boolean isSkuGlobal() {

        boolean isSupport = false;
        try {
			Class<?> clazz = Class.forName("android.util.OpFeatures");

            Integer skuGlobal = ResourceUtil.getStaticFieldValue(clazz, "OP_FEATURE_SKU_GLOBAL", 0);
			Method method = clazz.getMethod("isSupport", new Class[]{int[].class});
			isSupport = (Boolean)method.invoke(
					null, new Object[]{new int[]{skuGlobal.intValue()}});
		} catch (Exception e) {
			Log.e(TAG, "ERROR:isSupportFeatureSkuGlobal:" + e.getMessage());
		} 
        Log.d(TAG, "isSupportFeatureSkuGlobal:" + isSupport);
		return isSupport;
    }
}
