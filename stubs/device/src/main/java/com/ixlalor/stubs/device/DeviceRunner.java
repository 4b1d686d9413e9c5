package com.ixlalor.stubs.device;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;

import java.util.Properties;

/**
 * Device launcher: Robolectric's runner with the app chosen at start instead of a fixed test
 * configuration: the manifest ({@code -Ddevice.manifest}), the aapt resource apk
 * ({@code -Ddevice.resources}) and the package of the app's R class ({@code -Ddevice.rpackage}).
 */
public class DeviceRunner extends RobolectricTestRunner {
    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Ignores the config argument: every test gets the manifest, resource apk and R package from
     * system properties, and a missing required one throws IllegalStateException.
     */
    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        Properties properties = new Properties();
        properties.setProperty("android_merged_manifest", required("device.manifest"));
        properties.setProperty("android_resource_apk", required("device.resources"));
        properties.setProperty("android_custom_package", System.getProperty("device.rpackage", "com.ixlalor.opbackup"));
        return new DefaultManifestFactory(properties);
    }

    private static String required(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IllegalStateException("-D" + name + " is not set (run stubs/device/run.sh)");
        }
        return value;
    }
}
