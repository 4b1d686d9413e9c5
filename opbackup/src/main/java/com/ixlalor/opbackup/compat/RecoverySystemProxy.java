/*
 * Calls two hidden static methods of the platform RecoverySystem through reflection: one processes
 * an update package file and the other schedules an update for the next boot. They report failure
 * differently. processPackage passes on only an IOException raised by the target and logs
 * everything else, while scheduleUpdateOnBoot logs and rethrows whatever it catches.
 */
package com.ixlalor.opbackup.compat;

import android.content.Context;
import android.os.RecoverySystem;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class RecoverySystemProxy {

    private static final String TAG = "RecoverySystemProxy";
    
    private static final String REFLECT_CLASS_RECOVERY_SYSTEM = "android.os.RecoverySystem";
    
    public static void processPackage(Context context, File paramFile, 
    		RecoverySystem.ProgressListener progressListener) throws IOException {
      
        try {

            Class<?> recoverySystemClass = Class.forName(REFLECT_CLASS_RECOVERY_SYSTEM);
            Method method = recoverySystemClass.getMethod(
            		"processPackage", new Class[]{Context.class, File.class, RecoverySystem.ProgressListener.class});

            // The receiver is null because the method is static, and the listener is forwarded
            // unchanged.
            method.invoke(null, new Object[]{context, paramFile, progressListener});
            Log.e(TAG, "processPackage invoke");
        } 
        catch (InvocationTargetException e) {
        	
            try {
                // Reflection wraps the target's exception in InvocationTargetException. Rethrowing
                // the cause lets an IOException reach the caller as declared, while any other
                // cause is only logged.
                throw e.getTargetException();
            } 
            catch (IOException e1) {
                Log.e(TAG, "scheduleUpdateOnBoot - IOException" + e1.getMessage());
                throw e1;
            } 
            catch (Throwable e1) {
                Log.e(TAG, "scheduleUpdateOnBoot - error:" + e1.getMessage());
            }
        }
        catch (Exception e) {
            Log.e(TAG, "scheduleUpdateOnBoot - exception:" + e.getMessage());
        }
    }
    
    public static void scheduleUpdateOnBoot(Context context, File paramFile) 
    		throws ClassNotFoundException, IllegalAccessException, 
    		NoSuchMethodException, InvocationTargetException {
      
        try {

            Class<?> recoverySystemClass = Class.forName(REFLECT_CLASS_RECOVERY_SYSTEM);
            Method method = recoverySystemClass.getMethod(
            		"scheduleUpdateOnBoot", new Class[]{Context.class, File.class});

            method.invoke(null, new Object[]{context, paramFile});
            Log.e(TAG, "scheduleUpdateOnBoot invoke");
        } 
        catch (Exception e) {
            Log.e(TAG, "scheduleUpdateOnBoot - exception:" + e.getMessage());
            // Rethrowing a caught Exception compiles here because Java's precise rethrow limits it
            // to the checked types this method declares.
            throw e;
        }
    }
}
