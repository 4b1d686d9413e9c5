/*
 * Gives Robolectric shadows for three android.os classes and clears the update-engine and
 * boot-control state in reset between tests.
 */
package com.ixlalor.stubs.vendor;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Stand-in part: hands the device's vendor shadows to Robolectric (found through
 * META-INF/services, so every Robolectric run with this module on its class path has them: the
 * app's tests and the device launcher alike) and resets the device's state between tests.
 */
public class VendorShadows implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowUpdateEngine.reset();
        BootControl.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[] {"android.os"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Arrays.asList(
                new AbstractMap.SimpleImmutableEntry<>("android.os.UpdateEngine", ShadowUpdateEngine.class.getName()),
                new AbstractMap.SimpleImmutableEntry<>("android.os.RecoverySystem", ShadowRecoverySystem.class.getName()),
                new AbstractMap.SimpleImmutableEntry<>("android.os.FileObserver", ShadowFileObserver.class.getName()));
    }
}
