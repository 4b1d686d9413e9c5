/*
 * Reads the active SIM subscriptions and turns each one that yields an mcc/mnc into an Operator
 * holding its subscription id and mcc/mnc. The mcc/mnc for a subscription is fetched by reflection
 * on TelephonyManager; any failure there gives null, and getSimOperatorList then skips that card.
 * The list is null, not empty, when no subscription is active or none yields an mcc/mnc.
 * getSubscriberId follows the same reflection pattern, choosing the parameter type by platform
 * release.
 */
package com.ixlalor.opbackup.operator;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OperatorUtil {
    private static String TAG = "OperatorUtil";

    public static List<Operator> getSimOperatorList(Context context) {
        List<SubscriptionInfo> subscriptionInfoList = null;
        try {
            // Exceptions from the subscription service, such as a missing phone-state permission,
            // are printed and treated as no cards.
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (subscriptionInfoList == null || subscriptionInfoList.size() < 1) {
            Log.e(TAG, "getSIMOperator list is null");
            return null;
        }

        Log.d(TAG, "getSIMOperator SubscriptionInfo list size:" + subscriptionInfoList.size());

        List<Operator> list = null;
        for (SubscriptionInfo item : subscriptionInfoList) {
            int subId = item.getSubscriptionId();
            // Subscription ids of 0 or below are skipped.
            if (subId > 0) {
                String mccMnc = getSimOperator(context, subId);
                if (!TextUtils.isEmpty(mccMnc)) {
                    // Created lazily, so the list stays null when every card is skipped.
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    Operator operator = new Operator();
                    operator.setSubId(subId);
                    operator.setMccMnc(mccMnc);

                    list.add(operator);
                } else {
                    Log.w(TAG, "getSIMOperator get mccmnc is null");
                }
            } else {
                Log.e(TAG, "getSIMOperator get subId failed.");
            }
        }

        return list;
    }

    // the per-subscription getter is hidden API, so it is called through reflection
    private static String getSimOperator(Context context, int subId) {
        String simOperator = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");
            Method getSimOperatorMethod;
            // Looks up the getSimOperator(int) overload; if it is absent the lookup throws, the
            // exception is printed and null is returned.
            getSimOperatorMethod = telephonyClass.getMethod("getSimOperator", int.class);
            simOperator = (String) getSimOperatorMethod.invoke(telephonyManager, subId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simOperator;
    }

    /**
     * Above Lollipop the subscription id is passed as int, on Lollipop as long; on older releases
     * no call is made and null is returned.
     */
    private static String getSubscriberId(Context context, int subId) {
        String subscriberId = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");
            Method getSubscriberIdMethod = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                getSubscriberIdMethod = telephonyClass.getMethod("getSubscriberId", new Class[]{Integer.TYPE});
                subscriberId = (String) getSubscriberIdMethod.invoke(telephonyManager, new Object[]{subId});
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                getSubscriberIdMethod = telephonyClass.getMethod("getSubscriberId", new Class[]{Long.TYPE});
                subscriberId = (String) getSubscriberIdMethod.invoke(telephonyManager, new Object[]{(long) subId});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscriberId;

    }
}
