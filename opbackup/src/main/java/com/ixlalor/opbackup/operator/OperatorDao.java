/*
 * Reads and writes the operator history table through one shared DatabaseHelper. getOperators
 * returns rows newest first by _ID. saveOperator calls it with a limit of 1 to choose between
 * refreshing the latest row and inserting a new one, so repeated saves of the same card touch one
 * row, while a change of card adds a row.
 */
package com.ixlalor.opbackup.operator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OperatorDao {
    private static final String TAG = "OperatorDao";

    private DatabaseHelper mHelper;

    private OperatorDao(Context context) {
        mHelper = new DatabaseHelper(context);
    }

    private static OperatorDao sInstance;

    /**
     * Double-checked lazy creation; only the first caller's context is kept, and later contexts
     * are ignored.
     */
    public static OperatorDao getInstance(Context context) {
        if (sInstance == null) {
            synchronized (OperatorDao.class) {
                if (sInstance == null) {
                    sInstance = new OperatorDao(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * A limit below 1 returns all rows; otherwise the LIMIT text "0,n" takes the n newest. Returns
     * null when no row matches, and a partial or empty list when reading throws, since the
     * exception is only printed.
     */
    public List<Operator> getOperators(int limited) {
        List<Operator> list = new ArrayList<>();

        SQLiteDatabase db = mHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            if (limited < 1) {
                cursor = db.query(DatabaseHelper.TABLE_OPERATOR, null, null, null, null,
                        null, BaseColumns._ID + " DESC", null);
            } else {
                cursor = db.query(DatabaseHelper.TABLE_OPERATOR, null, null, null, null,
                        null, BaseColumns._ID + " DESC", "0," + limited);
            }

            if (cursor == null || cursor.getCount() < 1) {
                Log.w(TAG, "getOperators cursor is null or count is 0!");
                return null;
            }

            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                int subId = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SUB_ID));
                String operatorName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_OPERATOR_NAME));
                String mccmnc = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_MCC_MNC));
                String createTime = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CREATE_TIME));

                Operator item = new Operator();
                item.setId(id);
                item.setSubId(subId);
                item.setName(operatorName);
                item.setMccMnc(mccmnc);

                // A create_time that fails to parse, null included, leaves 0.
                long createTimeMillis = 0;
                try {
                    createTimeMillis = Long.parseLong(createTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                item.setCreateTime(createTimeMillis);

                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    public boolean saveOperator(Operator operator) {
        if (operator == null) {
            Log.e(TAG, "saveOperator operator is null");
            return false;
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        long count = -1;

        ContentValues values = new ContentValues();
        // The name and a fresh timestamp go into both insert and update, so an update refreshes
        // the name and time of the matched row.
        String timeMillis = String.valueOf(System.currentTimeMillis());
        values.put(DatabaseHelper.COLUMN_OPERATOR_NAME, operator.getName());
        values.put(DatabaseHelper.COLUMN_CREATE_TIME, timeMillis);

        boolean insert = true;

        // the latest record is only refreshed when it is the same card
        List<Operator> operators = getOperators(1);
        // Example: latest row has sub_id 2 and mcc_mnc X; saving sub 2 with X in any letter case
        // updates that row, while sub 1 or another mcc_mnc inserts a new row.
        if (operators != null && operators.size() > 0) {
            Operator operatorCompare = operators.get(0);
            if (operatorCompare.getSubId() == operator.getSubId()
                    && operatorCompare.getMccMnc().equalsIgnoreCase(operator.getMccMnc())) {
                insert = false;
            }
        }

        if (insert) {
            try {
                // mcc_mnc and sub_id are written only on insert; on update they already match the
                // stored row.
                values.put(DatabaseHelper.COLUMN_MCC_MNC, operator.getMccMnc());
                values.put(DatabaseHelper.COLUMN_SUB_ID, operator.getSubId());
                count = db.insert(DatabaseHelper.TABLE_OPERATOR, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "saveOperator save count:" + count);
        } else {
            count = db.update(DatabaseHelper.TABLE_OPERATOR, values, BaseColumns._ID + "=?"
                    , new String[]{String.valueOf(operators.get(0).getId())});

            Log.d(TAG, "saveOperator update count:" + count);
        }

        // insert gives the new row id or -1 and update the number of changed rows, so either path
        // returns true only when a row was written.
        return count > 0;
    }
}
