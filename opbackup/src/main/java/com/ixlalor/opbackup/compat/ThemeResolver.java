/*
 * Gets a hidden platform theme controller for the context through its static getInstance and asks
 * it to choose a theme resource from the given candidates. It returns 0 if any reflective step
 * fails.
 */
package com.ixlalor.opbackup.compat;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public final class ThemeResolver {

    private static final String TAG = "ThemeControllerProxy";
    
    public static int getCorrectThemeResource(Context context, int... defaultResId) {

    	int correctThemeResId = 0;
        try {
			Class<?> clazz = Class.forName("android.content.res.ThemeController");
			Method getInstance = clazz.getMethod("getInstance", new Class[]{Context.class});
			Object themeController = 
					getInstance.invoke(null, new Object[]{context});
            Log.d(TAG, "getInstance():" + themeController);

			Method getCorrectThemeResource = clazz.getMethod("getCorrectThemeResource", new Class[]{int[].class});
			// The int[] goes inside an Object[] so it reaches the target as its one int[]
			// parameter.
			correctThemeResId = (Integer)getCorrectThemeResource.invoke(
					themeController, new Object[]{defaultResId});
            Log.d(TAG, "getCorrectThemeResource():" + correctThemeResId);

		} catch (Exception e) {
			Log.e(TAG, "getCorrectThemeResource() failed:" + e.getMessage());
		} 
		return correctThemeResId;
    }
}
