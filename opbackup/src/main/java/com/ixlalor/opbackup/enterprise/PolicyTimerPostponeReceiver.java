/*
 * Receives the postpone-timer alarm and passes it unchanged to PolicyTimerReceiver's shared
 * handling.
 */
package com.ixlalor.opbackup.enterprise;

import android.content.Context;
import android.content.Intent;

public class PolicyTimerPostponeReceiver extends PolicyTimerReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
