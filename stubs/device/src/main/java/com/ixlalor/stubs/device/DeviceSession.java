package com.ixlalor.stubs.device;

import com.ixlalor.stubs.vendor.ShadowPhoneIds;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Device launcher: one run of the device, from boot to quit or reboot, as a Robolectric "test"
 * started by {@link #main}. The app is chosen by {@code -Ddevice.manifest}, {@code -Ddevice.resources}
 * and {@code -Ddevice.rpackage} ({@link DeviceRunner}); the device folder by {@code -Ddevice.dir};
 * the vendor flags by the device profile ({@code -Ddevice.profile=FILE}). Commands come from standard
 * input. The app's classes are instrumented so that they read the device's clock. The process ends with 0 after quit and with 3 after a reboot, which run.sh answers by
 * starting the device again.
 */
@RunWith(DeviceRunner.class)
@Config(sdk = 35, shadows = {ShadowDeviceInstrumentation.class, ShadowPhoneIds.class}, instrumentedPackages = {"com.ixlalor.opbackup",
        "com.ixlalor.localupdate", "com.ixlalor.lib", "com.ixlalor.framework"})
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceSession {
    /**
     * Commands for the run, fed by main() from standard input, and one permit a line: standard input
     * is read only when the device is ready for the next command, so the lines after a reboot stay
     * in the input for the next run. Robolectric loads this class again for the run, so both are
     * handed over in the system properties, which both loaders share.
     */
    private static final String COMMANDS_KEY = "device.commands";
    private static final String READY_KEY = "device.ready";
    private static final String EXIT_KEY = "device.exit";

    public static void main(String[] args) {
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Semaphore ready = new Semaphore(0);
        System.getProperties().put(COMMANDS_KEY, commands);
        System.getProperties().put(READY_KEY, ready);
        Thread reader = new Thread(() -> {
            InputStream in = new FileInputStream(FileDescriptor.in);
            try {
                while (true) {
                    ready.acquire();
                    String line = readLine(in);
                    if (line == null) {
                        break;
                    }
                    commands.add(line);
                }
            } catch (IOException | InterruptedException e) {
                System.err.println("[device] standard input: " + e);
            }
            commands.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        Result result = JUnitCore.runClasses(DeviceSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[device] failed: " + failure.getTrace());
        }
        System.out.flush();
        Object exitCode = System.getProperties().get(EXIT_KEY);
        System.exit(result.wasSuccessful() && exitCode != null ? (Integer) exitCode : 1);
    }

    /** One line, read byte by byte so that nothing past it is taken from the input. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("device.dir", "target/device"));
        @SuppressWarnings("unchecked")
        BlockingQueue<String> commands = (BlockingQueue<String>) System.getProperties().get(COMMANDS_KEY);
        Semaphore ready = (Semaphore) System.getProperties().get(READY_KEY);
        int exitCode = new Device(new DeviceState(dir), commands, ready::release, System.out).run();
        System.getProperties().put(EXIT_KEY, exitCode);
    }
}
