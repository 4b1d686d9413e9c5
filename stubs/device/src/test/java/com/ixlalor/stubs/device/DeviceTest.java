package com.ixlalor.stubs.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The launcher boots an app from its manifest (the sample app of src/test/sample/AndroidManifest.xml, built and set
 * by the pom), prints its screen, and typed commands reach it: a tap, a notification action that starts
 * an activity, back.
 */
@RunWith(DeviceRunner.class)
@Config(sdk = 35, shadows = ShadowDeviceInstrumentation.class)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceTest {
    @Test
    public void bootsTheLauncherActivityAndRunsCommands() throws Exception {
        File dir = Files.createTempDirectory("device").toFile();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>(List.of(
                "tap android:button1", "notification 1 Reset", "back", "quit"));

        int exit = new Device(new DeviceState(dir), commands, () -> { }, out).run();

        String screen = bytes.toString(StandardCharsets.UTF_8);
        assertEquals(Device.EXIT_QUIT, exit);
        int boot = screen.indexOf("== com.ixlalor.stubs.device.sample/com.ixlalor.stubs.device.SampleActivity ==");
        int tapped = screen.indexOf("#android:text1 \"count 1\"");
        int reset = screen.indexOf("#android:text1 \"count 0\"", tapped);
        assertTrue(screen, boot >= 0 && screen.indexOf("#android:button1 [button] \"Add\"") > boot);
        assertTrue(screen, tapped > boot && screen.indexOf("(1) \"counted\" \"count 1\"", tapped) > 0);
        assertTrue(screen, reset > tapped && screen.indexOf("== home screen ==", reset) > reset);
    }
}
