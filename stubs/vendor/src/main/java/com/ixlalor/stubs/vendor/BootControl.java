package com.ixlalor.stubs.vendor;

import android.os.Build;

import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the device's boot control and recovery: what the next boot runs. The update_engine
 * stand-in ({@link ShadowUpdateEngine}) marks the other slot updated with the version of the payload
 * it applied; the RecoverySystem stand-in ({@link ShadowRecoverySystem}) leaves recovery's command.
 * {@link #boot()} is the boot after a reboot: recovery runs its command (checks the package's
 * signature against the device certificates and installs it), or the device switches to the updated
 * slot; the version then running becomes {@code ro.build.version.ota}, {@code ro.build.display.id}
 * and {@code Build.DISPLAY}; the update_engine starts afresh (idle, nothing bound). The device launcher keeps this state across its restarts
 * ({@link #restore}); a test calls {@link #boot()} itself after it saw the reboot request.
 */
public final class BootControl {
    public static final String OTA_VERSION_PROPERTY = "ro.build.version.ota";
    public static final String DISPLAY_PROPERTY = "ro.build.display.id";

    private static String updatedSlotVersion;
    private static String recoveryCommand;

    private BootControl() {
    }

    /** The update_engine applied a payload of version to the inactive slot. */
    static synchronized void markSlotUpdated(String version) {
        updatedSlotVersion = version;
    }

    /** Recovery is to run command at the next boot. */
    static synchronized void setRecoveryCommand(String command) {
        recoveryCommand = command;
    }

    /** Version of the updated inactive slot, or null. */
    public static synchronized String updatedSlotVersion() {
        return updatedSlotVersion;
    }

    /** Recovery's pending command, or null. */
    public static synchronized String recoveryCommand() {
        return recoveryCommand;
    }

    /** Brings back what an earlier run of the device left for the next boot. */
    public static synchronized void restore(String slotVersion, String command) {
        updatedSlotVersion = slotVersion;
        recoveryCommand = command;
    }

    /**
     * The boot: runs recovery's command, else switches to the updated slot. Returns the version the
     * device runs from now on, or null when it did not change.
     */
    public static synchronized String boot() {
        String version = null;
        if (recoveryCommand != null) {
            version = runRecovery(recoveryCommand);
        } else if (updatedSlotVersion != null) {
            // A real bootloader tries the new slot a limited number of times and falls back to the
            // old one if the slot is never marked good; here the switch always holds.
            System.out.println("[bootloader] switching to the updated slot: " + updatedSlotVersion);
            version = updatedSlotVersion;
        }
        recoveryCommand = null;
        updatedSlotVersion = null;
        ShadowUpdateEngine.reset();
        if (version != null) {
            setRunningVersion(version);
        }
        return version;
    }

    /** Makes version the one the device reports. */
    public static void setRunningVersion(String version) {
        ShadowSystemProperties.override(OTA_VERSION_PROPERTY, version);
        ShadowSystemProperties.override(DISPLAY_PROPERTY, version);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", version);
    }

    /** Recovery: installs the package named by --update_package when its signature checks out. */
    private static String runRecovery(String command) {
        String path = null;
        // Only --update_package is acted on; other options that real recovery obeys, such as
        // --wipe_data, are only printed.
        for (String line : command.split("\n")) {
            if (line.startsWith("--update_package=")) {
                path = line.substring("--update_package=".length());
            }
        }
        System.out.println("[recovery] command: " + command.replace('\n', ' ').trim());
        if (path == null) {
            return null;
        }
        File file = new File(path);
        try {
            // Recovery here only checks the signature and reads the version, and unlike real
            // recovery it writes nothing of the package to the device.
            ShadowRecoverySystem.verifyPackage(file, null, null);
            String version = metadataVersion(file);
            System.out.println("[recovery] installed " + file + " -> " + version);
            return version;
        } catch (Exception e) {
            System.out.println("[recovery] installation aborted: " + e);
            return null;
        }
    }

    /** ota_version of the package's META-INF/com/android/metadata. */
    private static String metadataVersion(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("META-INF/com/android/metadata");
            if (entry == null) {
                throw new IOException("no metadata in " + file);
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(zip.getInputStream(entry),
                    StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.startsWith("ota_version=")) {
                        return line.substring("ota_version=".length()).trim();
                    }
                }
            }
        }
        throw new IOException("no ota_version in the metadata of " + file);
    }

    /** Robolectric resets the device between tests. */
    public static synchronized void reset() {
        updatedSlotVersion = null;
        recoveryCommand = null;
    }
}
