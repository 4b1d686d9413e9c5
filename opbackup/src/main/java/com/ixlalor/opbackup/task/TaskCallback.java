/*
 * Callbacks that InstallTask calls when installing starts and when it fails.
 */
package com.ixlalor.opbackup.task;

public interface TaskCallback {

    public void onStart();

    public void onError(Exception e);
}
