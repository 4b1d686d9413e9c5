/*
 * Watches SIM state broadcasts and, once a SIM reports ready, saves its operators through
 * OperatorDao. A ready broadcast only schedules a message 500 ms ahead on a main-looper Handler,
 * removing any pending one first. The handler then runs handleSimCardChange on a new thread, using
 * the application context stored by the latest onReceive.
 */
package com.ixlalor.opbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixlalor.opbackup.operator.Operator;
import com.ixlalor.opbackup.operator.OperatorDao;
import com.ixlalor.opbackup.operator.OperatorUtil;

import java.util.List;

public class SIMCardStateReceiver extends BroadcastReceiver {
    private static final String TAG = "SIMCardStateReceiver";

    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private static final int MSG_SIM_CHANGE = 1;

    public static final String EXTRA_SUBSCRIPTION = "subscription";

    /**
     * Set by each onReceive to the application context, so the delayed handler uses the context
     * from the latest broadcast and holds no short-lived receiver context.
     */
    private static Context savedContext;

    // Shared by the receiver instances (the system makes one per broadcast), so a burst still saves once.
    private static Handler simChangeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SIM_CHANGE) {
                Log.i(TAG, "MSG_WHAT_SIM_CHANGE");
                new Thread(() -> handleSimCardChange(savedContext)).start();
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        savedContext = context.getApplicationContext();
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (ACTION_SIM_STATE_CHANGED
                .equalsIgnoreCase(action)) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = telManager.getSimState();
            Log.i(TAG, "state:" + state);
            // States other than ready schedule nothing. Example: ready broadcasts at 0, 200 and
            // 400 ms leave a single message, due at 900 ms, so the operators are saved once.
            if (state == TelephonyManager.SIM_STATE_READY) {
                simChangeHandler.removeMessages(MSG_SIM_CHANGE);
                simChangeHandler.sendEmptyMessageDelayed(MSG_SIM_CHANGE, 500);
            }
        }
    }

    private static void handleSimCardChange(Context context) {
        List<Operator> operatorList = OperatorUtil.getSimOperatorList(context);
        // A null or empty list only logs an error; otherwise each operator is saved in list order.
        if (operatorList != null && operatorList.size() != 0) {
            for (Operator operator : operatorList) {
                OperatorDao.getInstance(context).saveOperator(operator);
                Log.v(TAG, "handleSIMCardChange save:" + operator.toString());
            }
        } else {
            Log.e(TAG, "handleSIMCardChange no new operators ");
        }
    }
}
