package com.ixlalor.stubs.device;

import com.google.common.collect.Table;

import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Device launcher: what the device keeps across reboots, in a folder ({@code -Ddevice.dir}): the
 * app's data ({@code data/<package>}: preferences, databases, files; {@code data-de/<package>}: its
 * device-protected storage), the external storage
 * ({@code sdcard/}), and {@code state.properties}: system properties set on the device
 * ({@code prop.<key>}), the settings of Settings.System/Global/Secure ({@code system.<key>},
 * {@code global.<key>}, {@code secure.<key>}), the app's components it switched on or off
 * ({@code component.<class>}), boot control ({@code boot.slot},
 * {@code boot.recovery}), network, battery, screen, and whether the last run ended in a reboot.
 */
final class DeviceState {
    private static final String[] TABLES = {"system", "global", "secure"};

    final File dir;
    final Properties values = new Properties();

    DeviceState(File dir) throws IOException {
        this.dir = dir;
        File file = new File(dir, "state.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            }
        }
    }

    void save() throws IOException {
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "state.properties"))) {
            values.store(out, "device state (stubs/device)");
        }
    }

    File dataDir(String packageName) {
        return new File(dir, "data/" + packageName);
    }

    /** The app's device-protected storage (databases a provider keeps there). */
    File protectedDataDir(String packageName) {
        return new File(dir, "data-de/" + packageName);
    }

    File sdcard() {
        return new File(dir, "sdcard");
    }

    String get(String key, String fallback) {
        return values.getProperty(key, fallback);
    }

    void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }

    /** Puts the kept settings back into the device's settings store. */
    void restoreSettings() {
        for (String key : values.stringPropertyNames()) {
            int dot = key.indexOf('.');
            if (dot > 0) {
                Map<String, Optional<Object>> table = settings(key.substring(0, dot));
                if (table != null) {
                    table.put(key.substring(dot + 1), Optional.of(values.getProperty(key)));
                }
            }
        }
    }

    /** Takes the device's settings store into the kept state. */
    void keepSettings() {
        for (String name : TABLES) {
            values.keySet().removeIf(k -> k.toString().startsWith(name + "."));
            for (Map.Entry<String, Optional<Object>> e : settings(name).entrySet()) {
                if (e.getValue().isPresent()) {
                    values.setProperty(name + "." + e.getKey(), String.valueOf(e.getValue().get()));
                }
            }
        }
    }

    /** Robolectric's store of one settings table (user 0). */
    @SuppressWarnings("unchecked")
    private static Map<String, Optional<Object>> settings(String name) {
        switch (name) {
            case "system":
                Table<Integer, String, Optional<Object>> byUser =
                        ReflectionHelpers.getStaticField(ShadowSettings.ShadowSystem.class, "settingsByUser");
                return byUser.row(0);
            case "global":
                return ReflectionHelpers.getStaticField(ShadowSettings.ShadowGlobal.class, "settings");
            case "secure":
                return (Map<String, Optional<Object>>) (Map<?, ?>)
                        ReflectionHelpers.getStaticField(ShadowSettings.ShadowSecure.class, "dataMap");
            default:
                return null;
        }
    }
}
