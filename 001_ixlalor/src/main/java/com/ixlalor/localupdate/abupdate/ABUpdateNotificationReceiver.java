package com.ixlalor.localupdate.abupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.localupdate.utils.LogUtils;
import com.ixlalor.localupdate.utils.OtaUtils;

/**
 * Handles only the reboot-now action, the same one the service puts on its install-completed
 * notification. Nothing is done when OtaUtils.c() is false.
 */
public class ABUpdateNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "ABUpdateNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.b(TAG, "onReceive -> action = " + action);
        if (!OtaUtils.c()) {
            LogUtils.e(TAG, "onReceive -> not support AbUpdate");
            return;
        }
        if ("com.ixlalor.opbackup.action.REBOOT_NOW".equals(action)) {
            OtaUtils.a(context);
        }
    }
}
