/*
 * Checks that RegionUtil and FeatureSupport follow vendor feature flags given as device.profile
 * system properties, with each flag cleared after every test.
 */
package com.ixlalor.opbackup.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device checks that read the vendor feature flags (set here through the device profile). */
@RunWith(RobolectricTestRunner.class)
public class DeviceFeatureTest {
    private static final String PROFILE = "device.profile.";

    @After
    public void clearProfile() {
        System.clearProperty(PROFILE + "OP_FEATURE_SKU_CHINA");
        System.clearProperty(PROFILE + "OP_FEATURE_SKU_GLOBAL");
        System.clearProperty(PROFILE + "OP_FEATURE_GOTA");
    }

    @Test
    public void regionFallsBackToTheSkuWithoutParamService() {
        Context context = RuntimeEnvironment.getApplication();
        // With no SKU flag set the region is the empty string.
        assertEquals("", RegionUtil.getRegion(context));

        System.setProperty(PROFILE + "OP_FEATURE_SKU_GLOBAL", "true");
        assertEquals(RegionUtil.REGION_O2, RegionUtil.getRegion(context));

        System.setProperty(PROFILE + "OP_FEATURE_SKU_CHINA", "true");
        // When both flags are set the China SKU wins over the global one.
        assertEquals(RegionUtil.REGION_H2, RegionUtil.getRegion(context));
        assertFalse(RegionUtil.isIndia(context));
    }

    @Test
    public void gotaFlagFollowsTheDevice() {
        assertFalse(FeatureSupport.isFeatureGotaSupported());
        // The value "1" counts as enabled.
        System.setProperty(PROFILE + "OP_FEATURE_GOTA", "1");
        assertTrue(FeatureSupport.isFeatureGotaSupported());
    }
}
