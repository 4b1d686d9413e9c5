/*
 * Chooses which operators to offer by combining the cards inserted now, read by OperatorUtil, with
 * recent history from OperatorDao. Two or more current cards are returned as they are. With no
 * card, up to the two newest unexpired history entries are returned. With one card, a second
 * operator from history is appended when at least two unexpired entries remain. History entries
 * older than four weeks are dropped before the choice.
 */
package com.ixlalor.opbackup.operator;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class OperatorManager {
    private static final String TAG = "OperatorManager";
    private static final boolean DEBUG = true;

    public static List<Operator> getAvailableOperators(Context context) {
        // Logs all history rows for debugging; the result does not use this list.
        if (DEBUG) {
            List<Operator> listAll = OperatorDao.getInstance(context).getOperators(0);
            logOperators(listAll, "ALL history Operators:");
        }

        List<Operator> list = OperatorUtil.getSimOperatorList(context);
        if (DEBUG) {
            logOperators(list, "current operators:");
        }

        if (list != null && list.size() > 1) {
            Log.d(TAG, "getAvailableOperators current inserted 2 sim card");
            return list;
        }

        List<Operator> all = getAvailableHistoryOperators(context);

        if (list == null || list.size() < 1) {
            Log.d(TAG, "getAvailableOperators current no sim card");
            // History is read with a limit of 3, so removing index 2 leaves at most the two newest
            // entries.
            if (all != null && all.size() > 2) {
                all.remove(2);
            }

            return all;
        }

        if (all == null || all.size() <= 1) {
            Log.d(TAG, "getAvailableOperators current inserted 1 sim card");
            return list;
        }

        // prefer a history operator whose mcc/mnc differs from the inserted card
        String mccmncCurrent = list.get(0).getMccMnc();
        // Example: current card A with history A, A, B appends B; history A, A appends the second
        // entry, so the result can hold the same mcc/mnc twice.
        Operator otherOperator=null;
        for(Operator item : all) {
            if(!mccmncCurrent.equals(item.getMccMnc())) {
                otherOperator = item;
                break;
            }
        }

        if (otherOperator != null) {
            list.add(otherOperator);
        } else {
            list.add(all.get(1));
        }

        Log.d(TAG, "getAvailableOperators current inserted 1 sim card");
        return list;
    }

    private static List<Operator> getAvailableHistoryOperators(Context context) {
        // Takes the three newest rows; expired ones are then removed, so fewer than three, or
        // none, may remain.
        List<Operator> listHistory = OperatorDao.getInstance(context).getOperators(3);
        if(listHistory == null) {
            return null;
        }
        Iterator<Operator> iterator = listHistory.iterator();
        if(iterator==null){
            return listHistory;
        }

        if(DEBUG) {
            for (Iterator<Operator> itHistory = listHistory.iterator(); itHistory.hasNext(); ) {
                Operator item = itHistory.next();
                Log.d(TAG, "getAvailableHistoryOperators all:" + item.toString());
            }
        }

        while (iterator.hasNext()) {
            Operator item = iterator.next();
            // An entry expires once its create time plus four weeks lies before now; a create time
            // of 0 from an unparsable row is always expired.
            if (item.getCreateTime() + getExpireDuration() < System.currentTimeMillis()) {
                Log.w(TAG, "sim card mcc/mnc:" + item.getMccMnc() + " expired, so is invalid.");
                iterator.remove();
            }
        }

        return listHistory;
    }

    private static void logOperators(List<Operator> operators, String title) {
        if (operators == null) {
            return;
        }

        Log.i(TAG, title);
        for (Operator item : operators) {
            Log.i(TAG, "" + item.toString());
        }
    }

    /**
     * Four weeks in milliseconds: 4 × 604,800,000 = 2,419,200,000.
     */
    public static long getExpireDuration() {
        return DateUtils.WEEK_IN_MILLIS * 4;
    }
}
