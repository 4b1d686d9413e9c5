/*
 * Reads settings values through hidden platform APIs via reflection. Each read falls back to a
 * caller-supplied or built-in default when the reflective call fails.
 */
package com.ixlalor.opbackup.compat;

import android.content.ContentResolver;
import android.util.Log;

import java.lang.reflect.Method;

public final class SettingsProxy {
    private static final String TAG = "SettingsProxy";
    
    private static final String LOCK_BIOMETRIC_WEAK_FLAGS_KEY = "lock_biometric_weak_flags";

	/**
	 * Returns the per-user system setting for key. value is both the default handed to the
	 * platform and the result if reflection throws, so with value 1 and a missing method the
	 * result is 1.
	 */
	public static int getIntForUser(ContentResolver contentResolver, 
			String key, int value, int userId) {
        try {
            Class<?> clazz = Class.forName("android.provider.Settings$System");
            Method method = clazz.getMethod(
            		"getIntForUser", new Class[]{ContentResolver.class, String.class, int.class, int.class});
            int valueFinal = (Integer)method.invoke(null, 
            		new Object[]{contentResolver, key, value, userId});
            Log.e(TAG, "getIntForUser invoke:" + key + "," + valueFinal);
            return valueFinal;
        } 
        catch (Exception e) {
            Log.e(TAG, "getIntForUser - exception:" + e.getMessage());
        }
        
        return value;
    }
    
    /**
     * Resolves the settings key name. The platform constant is preferred, and the literal key
     * serves both as the lookup default and as the result after any exception.
     */
    public static String getLockBiometricWeakFlags() {
        
        try {
            Class<?> clazz = Class.forName("android.provider.Settings$Secure");
            String value = ResourceUtil.getStaticFieldValue(clazz, 
            		"LOCK_BIOMETRIC_WEAK_FLAGS", LOCK_BIOMETRIC_WEAK_FLAGS_KEY);
            Log.e(TAG, "getLockBiometricWeakString invoke:" + value);
            return value;
        } catch (Exception e) {
            Log.e(TAG, "getLockBiometricWeakString - exception:" + e.getMessage());
        }
        
        return LOCK_BIOMETRIC_WEAK_FLAGS_KEY;
    }
}
