package com.ixlalor.stubs.vendor;

import android.content.om.IOverlayManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's overlay manager service ("overlay", {@link IOverlayManager}) that
 * Robolectric lacks. The app switches the navigation bar's mode by enabling one of the system's
 * navigation bar overlays exclusively in its category ("...navbar.threebutton",
 * "...navbar.gestural"); this keeps, per user, the overlay enabled in each category (the name up to
 * its last dot) and prints each switch. {@link VendorServices} registers it with the ServiceManager
 * under {@link #NAME}.
 */
public class OverlayService extends IOverlayManager.Default {
    public static final String NAME = "overlay";

    private final Map<String, String> enabled = new ConcurrentHashMap<>();

    @Override
    public boolean setEnabledExclusiveInCategory(String packageName, int userId) {
        // Unlike the framework, the category comes from the name, not the overlay's declared one,
        // and nothing is checked before returning true.
        String category = packageName.substring(0, Math.max(0, packageName.lastIndexOf('.')));
        String before = enabled.put(userId + "/" + category, packageName);
        System.out.println("[overlay] user " + userId + ": " + packageName + " enabled"
                + (before == null || before.equals(packageName) ? "" : ", " + before + " disabled"));
        return true;
    }
}
