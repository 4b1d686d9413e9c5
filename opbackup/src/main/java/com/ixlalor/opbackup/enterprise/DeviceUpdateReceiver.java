/*
 * A device admin receiver for the system's pending-update callback. It fetches this admin's
 * pending update record from DevicePolicyManager and logs it with the time the update was first
 * available; nothing else is acted on.
 */
package com.ixlalor.opbackup.enterprise;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.SystemUpdateInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Date;

public class DeviceUpdateReceiver extends DeviceAdminReceiver {
    private static final String logTag = "DeviceUpdateReceiver";

    @Override
    public void onSystemUpdatePending(@NonNull Context context, @NonNull Intent intent, long receivedTime) {
        // getPendingSystemUpdate exists only from Android 8.0 (API 26), so older devices return
        // early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final SystemUpdateInfo updateInfo = getManager(context).getPendingSystemUpdate(getWho(context));
        if (updateInfo == null) return;
        Log.i(logTag, "updateInfo:" + updateInfo.toString());

        final long updateReceivedTime = updateInfo.getReceivedTime();
        Log.i(logTag, "Update first available: " + new Date(updateReceivedTime));
        updateInfo.getSecurityPatchState();
    }
}
