package android.util;

import com.ixlalor.stubs.vendor.DeviceProfile;

/**
 * Stand-in for the vendor framework's feature-flag class {@code android.util.OpFeatures}, which a
 * plain Android build lacks. The app reads it by reflection: it takes the id held in one of the
 * {@code OP_FEATURE_*} fields below and asks {@link #isSupport(int[])} about it.
 *
 * The answer comes from the device profile ({@link DeviceProfile}): a feature is on when the profile
 * sets the feature's field name to true, e.g. {@code -Ddevice.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB=true}
 * for an A/B device. Every feature the profile does not set is off, which is a non-A/B global
 * device without 5G or update reserve.
 *
 * Keys: OP_FEATURE_SYSTEM_UPDATE_BY_AB (A/B update), OP_FEATURE_SKU_CHINA and OP_FEATURE_SKU_GLOBAL
 * (which SKU), OP_FEATURE_GOTA, OP_FEATURE_UPDATE_RESERVE (space reserved for the update),
 * OP_FEATURE_HIDE_NAVBAR, OP_FEATURE_SUPPORT_5G.
 */
public final class OpFeatures {
    public static final int OP_FEATURE_SKU_CHINA = 1;
    public static final int OP_FEATURE_SKU_GLOBAL = 2;
    public static final int OP_FEATURE_SYSTEM_UPDATE_BY_AB = 3;
    public static final int OP_FEATURE_GOTA = 4;
    public static final int OP_FEATURE_UPDATE_RESERVE = 5;
    public static final int OP_FEATURE_HIDE_NAVBAR = 6;
    public static final int OP_FEATURE_SUPPORT_5G = 7;

    /** Field name of each id above, indexed by id; id 0 is no feature. */
    private static final String[] NAMES = {null, "OP_FEATURE_SKU_CHINA", "OP_FEATURE_SKU_GLOBAL",
            "OP_FEATURE_SYSTEM_UPDATE_BY_AB", "OP_FEATURE_GOTA", "OP_FEATURE_UPDATE_RESERVE",
            "OP_FEATURE_HIDE_NAVBAR", "OP_FEATURE_SUPPORT_5G"};

    private OpFeatures() {
    }

    /** True when the profile turns on every one of the given features; an unknown id is off. */
    public static boolean isSupport(int[] features) {
        for (int id : features) {
            if (id <= 0 || id >= NAMES.length || !DeviceProfile.isOn(NAMES[id])) {
                return false;
            }
        }
        return true;
    }
}
