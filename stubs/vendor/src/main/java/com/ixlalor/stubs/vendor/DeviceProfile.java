package com.ixlalor.stubs.vendor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in part: the device profile that the vendor stand-ins answer from, so one run can be an
 * A/B device, another a non-A/B China SKU, and so on.
 *
 * How a profile is set (by the device launcher, a test, or a person on the command line):
 * <ul>
 *   <li>the system property {@code device.profile.<key>}, e.g.
 *       {@code -Ddevice.profile.OP_FEATURE_SYSTEM_UPDATE_BY_AB=true};</li>
 *   <li>otherwise the entry {@code <key>} of the properties file whose path is the system property
 *       {@code device.profile}, e.g. {@code -Ddevice.profile=ab-china.properties} holding
 *       {@code OP_FEATURE_SYSTEM_UPDATE_BY_AB=true} and {@code OP_FEATURE_SKU_CHINA=true}.</li>
 * </ul>
 * Both are read again on every question, so a change takes effect at once. A key that neither
 * names is unset. The keys in use are listed where they are read (see {@code android.util.OpFeatures},
 * {@link ParamService}, {@link ShadowRecoverySystem}, {@link ShadowUpdateEngine}); a key holding a dot
 * (e.g. {@code ro.build.version.ota}) is a system property of the device ({@link VendorServices}).
 */
public final class DeviceProfile {
    public static final String FILE_PROPERTY = "device.profile";
    public static final String KEY_PREFIX = "device.profile.";

    private DeviceProfile() {
    }

    /** The profile's value for key, or null when it is unset. */
    public static String get(String key) {
        String value = System.getProperty(KEY_PREFIX + key);
        if (value != null) {
            return value.trim();
        }
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null || file.isEmpty()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("device profile " + file + " cannot be read", e);
        }
        value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }

    /** Every key the profile sets, from the file and from the system properties. */
    public static Set<String> keys() {
        Set<String> keys = new TreeSet<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(KEY_PREFIX)) {
                keys.add(name.substring(KEY_PREFIX.length()));
            }
        }
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null && !file.isEmpty()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("device profile " + file + " cannot be read", e);
            }
            keys.addAll(properties.stringPropertyNames());
        }
        return keys;
    }

    /** True when the profile sets key to "true" or "1". */
    public static boolean isOn(String key) {
        String value = get(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
