/*
 * Wraps hidden UserHandle members through reflection to get the owner check, the owner user id and
 * the current user id. Each one falls back to a fixed value when reflection fails.
 */
package com.ixlalor.opbackup.compat;

import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Method;

public final class StorageServiceProvider {

	private static final String TAG = "UserHandleProxy";
	private static final int USER_OWNER_ID = 0;

	/**
	 * Any failure returns false, so the user counts as not the owner unless the reflective call
	 * succeeds.
	 */
	public static boolean isOwner(UserHandle userHandle) {

        try {
			Class<?> clazz = Class.forName("android.os.UserHandle");
			Method method = clazz.getMethod("isOwner");
			boolean isOwner = (Boolean)method.invoke(userHandle);
            Log.d(TAG, "isOwner:" + isOwner);
			return isOwner;
		} catch (Exception e) {
			Log.e(TAG, "isOwner failed:" + e.getMessage());
		} 
		return false;
    }

	public static int getUserOwnerId() {

		try {
			Class<?> clazz = Class.forName("android.os.UserHandle");
            int userOwnerId = ResourceUtil.getStaticFieldValue(clazz,
            		"USER_OWNER", USER_OWNER_ID);
            Log.d(TAG, "USER_OWNER:" + userOwnerId);
			return userOwnerId;
		} catch (Exception e) {
			Log.e(TAG, "getUserOwnerId() failed:" + e.getMessage());
		} 
		return USER_OWNER_ID;
	}
    
	/**
	 * myUserId is static, hence the null receiver. On failure the fixed id 0 is returned, not
	 * whatever getUserOwnerId would report.
	 */
	public static int getMyUserId() {

        try {
			Class<?> clazz = Class.forName("android.os.UserHandle");
			Method method = clazz.getMethod("myUserId");
			int myUserId = (Integer)method.invoke(null);
            Log.d(TAG, "myUserId:" + myUserId);
			return myUserId;
		} catch (Exception e) {
			Log.e(TAG, "myUserId failed:" + e.getMessage());
		} 
		return USER_OWNER_ID;
    }
}
