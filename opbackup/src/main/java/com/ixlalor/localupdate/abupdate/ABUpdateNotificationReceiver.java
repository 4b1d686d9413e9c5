package com.ixlalor.localupdate.abupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.utils.SystemUtils;

/**
 * Handles only the reboot-now action, the same one the service puts on its install-completed
 * notification. Nothing is done on a device without A/B updates.
 */
public class ABUpdateNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "ABUpdateNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, "onReceive -> action = " + action);
        if (!SystemUtils.isAbUpdateSupported()) {
            Logger.error(TAG, "onReceive -> not support AbUpdate");
            return;
        }
        if ("com.ixlalor.opbackup.action.REBOOT_NOW".equals(action)) {
            SystemUtils.rebootAsUpdateSuccess(context);
        }
    }
}
