package com.ixlalor.stubs.vendor;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * Stand-in part (the device's telephony): SubscriptionManager.getPhoneId answered from the SIM slot of the host's active
 * subscriptions, as the phone does (Robolectric answers it only up to SDK 28), so the hidden
 * TelephonyManager.getSimOperator(subId) reads that slot's gsm.sim.operator.numeric entry. Used by
 * the device launcher and by tests that put SIMs in (@Config(shadows = ShadowPhoneIds.class)).
 */
@Implements(SubscriptionManager.class)
public class ShadowPhoneIds extends ShadowSubscriptionManager {
    @Implementation
    protected static int getPhoneId(int subId) {
        SubscriptionInfo info = RuntimeEnvironment.getApplication()
                .getSystemService(SubscriptionManager.class).getActiveSubscriptionInfo(subId);
        return info == null ? SubscriptionManager.INVALID_PHONE_INDEX : info.getSimSlotIndex();
    }
}
