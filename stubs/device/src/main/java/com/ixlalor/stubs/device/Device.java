/*
 * Runs the app as a whole device inside one Robolectric process. boot restores properties,
 * settings, components and the clock offset from DeviceState, and sends the boot broadcasts. Typed
 * commands then drive the screen, network, battery, SIMs, update policy and clock through shadows.
 * A reboot is not a restart in place: run returns EXIT_REBOOT, and shutDown saves what the next
 * boot reads, pending commands included.
 */
package com.ixlalor.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.QueuedWork;
import android.app.StatusBarManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.ixlalor.stubs.vendor.BootControl;
import com.ixlalor.stubs.vendor.DeviceProfile;
import com.ixlalor.stubs.vendor.VendorServices;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.MonthDay;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device launcher: the device's part for a person. Boots the app (data and settings kept in the
 * device folder, the version after an update, boot broadcasts), opens its launcher activity, prints
 * the screen, and runs typed commands while the device keeps running: between commands the main
 * looper runs in small steps and the device clock follows real time, so background work, delayed
 * messages and alarms go on. Commands: see {@link #HELP}.
 */
final class Device {
    static final int EXIT_QUIT = 0;
    static final int EXIT_REBOOT = 3;

    static final String HELP = String.join("\n",
            "commands:",
            "  show                          print the screen again",
            "  tap ID[#N] | tap TEXT         tap a view by id (N-th of that id) or by the text it shows",
            "  type ID TEXT                  put TEXT into an edit field",
            "  back                          press back",
            "  swipe left|right [ID]         next (left) or previous page of a page view (ViewPager)",
            "  menu [ID|TITLE]               list the options menu, or open one of its items",
            "  notification N [ACTION]       tap notification N, or its action (number or title)",
            "  launch                        open the app from its icon",
            "  start ACTION|COMPONENT [k=v..]    start an activity by intent",
            "  service ACTION|COMPONENT [k=v..]  start a service by intent",
            "  broadcast ACTION [k=v..]      send a broadcast (k:s=v keeps v a string)",
            "  prop KEY VALUE                set a system property",
            "  setting system|global|secure KEY VALUE",
            "  network wifi|mobile|none",
            "  battery LEVEL [charging|unplugged]",
            "  screen on|off",
            "  sim MCCMNC [MCCMNC2] | sim none   put SIMs in (ready) or take them out",
            "  policy none|automatic|windowed HH:MM-HH:MM|postpone [freeze MM-DD MM-DD]",
            "                                the administrator's system update policy",
            "  wait SECONDS                  let the device run",
            "  clock +DURATION | clock HH:MM move the device clock on (30s, 10m, 48h, 2d; or to the next HH:MM)",
            "  screenshot [FILE.png]",
            "  reboot",
            "  quit");

    /** How long a first boot runs before the app is opened. */
    private static final long BOOT_SETTLE_MS = 3000;

    private final DeviceState state;
    private final BlockingQueue<String> commands;
    private final Runnable ready;
    private final Deque<String> pending = new ArrayDeque<>();
    private final PrintStream out;
    private Application app;
    private Apps apps;
    private String packageName;
    private String lastScreen = "";
    private int toastsSeen;
    private long lastStep;
    private int exitCode = -1;

    /** ready is called whenever the device takes the next command from commands. */
    Device(DeviceState state, BlockingQueue<String> commands, Runnable ready, PrintStream out) {
        this.state = state;
        this.commands = commands;
        this.ready = ready;
        this.out = out;
    }

    /** Boots the device and runs commands until quit or reboot; returns EXIT_QUIT or EXIT_REBOOT. */
    int run() throws Exception {
        boot();
        lastStep = System.nanoTime();
        long lastPrint = 0;
        boolean asked = false;
        while (exitCode < 0) {
            if (pending.isEmpty() && !asked) {
                ready.run();
                asked = true;
            }
            String command = pending.poll();
            if (command == null) {
                command = commands.poll(50, TimeUnit.MILLISECONDS);
                if (command != null) {
                    asked = false;
                }
            }
            if (command != null) {
                command = command.trim();
                if (command.isEmpty() || command.startsWith("#")) {
                    continue;
                }
                out.println("> " + command);
                try {
                    execute(command);
                } catch (Exception e) {
                    out.println("[device] " + command + ": " + e);
                }
                settle();
                if (exitCode < 0) {
                    printScreen(false);
                }
            } else {
                step();
                if (System.nanoTime() - lastPrint > 1_000_000_000L && printScreen(true)) {
                    lastPrint = System.nanoTime();
                }
            }
            checkReboot();
        }
        shutDown();
        return exitCode;
    }

    private void boot() throws Exception {
        packageName = manifestPackage();
        Path dataLink = RuntimeEnvironment.getTempDirectory().getBasePath().resolve(packageName + "-dataDir");
        File data = state.dataDir(packageName);
        data.mkdirs();
        Files.createSymbolicLink(dataLink, data.toPath().toAbsolutePath());
        // the device-protected storage (Context.createDeviceProtectedStorageContext) is kept too
        File protectedData = state.protectedDataDir(packageName);
        protectedData.mkdirs();
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().getBasePath().resolve("deviceDataDir"),
                protectedData.toPath().toAbsolutePath());
        state.sdcard().mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(state.sdcard().toPath().toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String key : state.values.stringPropertyNames()) {
            if (key.startsWith("prop.")) {
                VendorServices.setSystemProperty(key.substring(5), state.get(key, null));
            }
        }
        BootControl.restore(state.get("boot.slot", null), state.get("boot.recovery", null));
        String version = BootControl.boot();
        if (version != null) {
            state.set("prop." + BootControl.OTA_VERSION_PROPERTY, version);
            state.set("prop." + BootControl.DISPLAY_PROPERTY, version);
        }
        state.set("boot.slot", null);
        state.set("boot.recovery", null);
        state.restoreSettings();
        // the device's wall clock: real time, plus what 'clock' moved it on before
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + Long.parseLong(state.get("clock.offset", "0")));
        String left = state.get("commands", null);
        if (left != null) {
            pending.addAll(Arrays.asList(left.split("\n")));
            state.set("commands", null);
        }
        boolean afterReboot = Boolean.parseBoolean(state.get("rebooted", "false"));
        state.set("rebooted", null);
        state.save();

        out.println("[device] booting " + packageName + ", version " + android.os.SystemProperties.get(
                BootControl.OTA_VERSION_PROPERTY) + " (device folder " + state.dir + ")");
        app = RuntimeEnvironment.getApplication();
        // the sdcard is the device's one mounted storage volume (StorageManager lists it)
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("sdcard",
                state.sdcard(), "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        // system features from the profile: key feature.NAME, e.g. feature.oem.ctaSwitch.support=true
        for (String key : DeviceProfile.keys()) {
            if (key.startsWith("feature.")) {
                shadowOf(app.getPackageManager()).setSystemFeature(key.substring(8), DeviceProfile.isOn(key));
            }
        }
        apps = new Apps(app, out);
        restoreComponents();
        // 64 GB of storage with 32 GB free (StatFs answers 0 for a path nothing registered)
        ShadowStatFs.registerStats(state.sdcard().getAbsoluteFile(), 16 * 1024 * 1024, 8 * 1024 * 1024, 8 * 1024 * 1024);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 * 1024 * 1024, 8 * 1024 * 1024, 8 * 1024 * 1024);
        setNetwork(state.get("network", "wifi"));
        setBattery(Integer.parseInt(state.get("battery", "80")), Boolean.parseBoolean(state.get("charging", "false")));
        setScreen(Boolean.parseBoolean(state.get("screen", "true")));
        setPolicy(state.get("policy", "none"), false);
        setSims(split(state.get("sims", "none")), false);
        for (String action : new String[] {Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_BOOT_COMPLETED,
                "com.oem.intent.action.BOOT_COMPLETED"}) {
            // The broadcasts go out back to back with nothing in between. On Android,
            // LOCKED_BOOT_COMPLETED comes before the user unlocks the device and BOOT_COMPLETED
            // after.
            app.sendBroadcast(new Intent(action));
        }
        settle();
        if (afterReboot) {
            // as the system: the app's post-update HOME screen only while its global switch asks for it
            if (Settings.Global.getInt(app.getContentResolver(), "oneplus_need_show_ota_wizard", 0) == 1
                    && apps.home()) {
                settle();
                out.println("[device] the app's HOME activity after the reboot ('help' lists commands)");
            } else {
                out.println("[device] home screen after the reboot ('launch' opens the app, 'help' lists commands)");
            }
        } else {
            // the person opens the app once the boot's own work (a first update check) has run
            waitFor(BOOT_SETTLE_MS);
            apps.launch();
            settle();
        }
        printScreen(false);
    }

    /** The app's components it switched on or off ({@code component.<class>}), kept as the package manager does. */
    private void keepComponents() {
        for (String key : state.values.stringPropertyNames()) {
            if (key.startsWith("component.")) {
                state.set(key, null);
            }
        }
        PackageManager pm = app.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        List<ComponentInfo> components = new ArrayList<>();
        for (ComponentInfo[] kind : new ComponentInfo[][] {info.activities, info.services, info.receivers, info.providers}) {
            components.addAll(kind == null ? List.of() : Arrays.asList(kind));
        }
        for (ComponentInfo c : components) {
            int setting = pm.getComponentEnabledSetting(new ComponentName(packageName, c.name));
            if (setting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                state.set("component." + c.name, String.valueOf(setting));
            }
        }
    }

    private void restoreComponents() {
        for (String key : state.values.stringPropertyNames()) {
            if (key.startsWith("component.")) {
                app.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, key.substring(10)),
                        Integer.parseInt(state.get(key, "0")), PackageManager.DONT_KILL_APP);
            }
        }
    }

    /** Runs what is due now: main looper, the app's requests, again until nothing more happens. */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            idle(Duration.ZERO);
            if (!apps.poll()) {
                break;
            }
        }
    }

    /** Moves the device clock on by the real time since the last step and runs what became due. */
    private void step() {
        long now = System.nanoTime();
        long ms = (now - lastStep) / 1_000_000;
        if (ms > 0) {
            lastStep += ms * 1_000_000;
            advance(Duration.ofMillis(ms));
            apps.poll();
        }
    }

    /**
     * Moves the device clock on, stopping at each alarm that falls due on the way to fire it, as the
     * alarm manager does (Robolectric's own schedule takes RTC times for elapsed ones). The device's
     * wall clock is Robolectric's (the app's classes are instrumented, so their
     * System.currentTimeMillis() reads it too); it moves with the uptime.
     */
    private void advance(Duration duration) {
        long left = duration.toMillis();
        while (true) {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager alarms = shadowOf(am);
            ShadowAlarmManager.ScheduledAlarm next = null;
            long nextIn = Long.MAX_VALUE;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                long in = alarm.triggerAtTime - (wall ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime());
                if (in < nextIn) {
                    nextIn = in;
                    next = alarm;
                }
            }
            if (next != null && nextIn <= 0) {
                alarms.fireAlarm(next);
                idle(Duration.ZERO);
                continue;
            }
            long chunk = Math.min(left, nextIn);
            if (chunk > 0) {
                idle(Duration.ofMillis(chunk));
                left -= chunk;
            }
            if (left <= 0) {
                return;
            }
        }
    }

    private void idle(Duration duration) {
        try {
            if (duration.isZero()) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(duration);
            }
        } catch (RuntimeException e) {
            // The looper goes on after an uncaught exception. On Android the exception kills the
            // app's process, with its activities and services.
            out.println("[device] the app crashed (it goes on running here):");
            e.printStackTrace(out);
        }
    }

    private void checkReboot() {
        if (exitCode >= 0) {
            return;
        }
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        List<String> reasons = shadowOf(pm).getRebootReasons();
        if (!reasons.isEmpty()) {
            out.println("[device] rebooting (reason: " + reasons.get(reasons.size() - 1) + ")");
            // PowerManager.reboot returned to the app here, and the run only ends at this check
            // after the current step. Any reason, recovery included, counts as a reboot.
            exitCode = EXIT_REBOOT;
        }
    }

    private void shutDown() throws IOException {
        keepComponents();
        apps.finishAll();
        apps.destroyServices();
        QueuedWork.waitToFinish();
        state.keepSettings();
        state.set("clock.offset", String.valueOf(ShadowSystem.currentTimeMillis() - System.currentTimeMillis()));
        List<String> left = new ArrayList<>(pending);
        commands.drainTo(left);
        if (exitCode == EXIT_REBOOT && !left.isEmpty()) {
            state.set("commands", String.join("\n", left));
        }
        if (exitCode == EXIT_REBOOT) {
            state.set("rebooted", "true");
        }
        // any restart, a quit's power cycle too, boots what boot control holds for the next boot
        state.set("boot.slot", BootControl.updatedSlotVersion());
        state.set("boot.recovery", BootControl.recoveryCommand());
        state.save();
        Files.deleteIfExists(RuntimeEnvironment.getTempDirectory().getBasePath().resolve(packageName + "-dataDir"));
        Files.deleteIfExists(RuntimeEnvironment.getTempDirectory().getBasePath().resolve("deviceDataDir"));
    }

    private void execute(String line) throws Exception {
        List<String> args = split(line);
        String command = args.get(0);
        switch (command) {
            case "help":
                out.println(HELP);
                break;
            case "show":
                lastScreen = "";
                break;
            case "tap": {
                View view = Screen.find(Screen.items(overlays(), apps.top(), dialogs()), rest(args, 1));
                if (view == null) {
                    out.println("[device] no view " + rest(args, 1) + " on the screen");
                } else if (!Screen.tap(view)) {
                    out.println("[device] " + rest(args, 1) + " takes no tap");
                }
                break;
            }
            case "type": {
                View view = Screen.find(Screen.items(overlays(), apps.top(), dialogs()), args.get(1));
                if (view instanceof EditText) {
                    ((EditText) view).setText(rest(args, 2));
                } else {
                    out.println("[device] no edit field " + args.get(1));
                }
                break;
            }
            case "back":
                back();
                break;
            case "swipe":
                swipe(args.get(1), args.size() > 2 ? args.get(2) : null);
                break;
            case "menu":
                menu(args.size() > 1 ? rest(args, 1) : null);
                break;
            case "notification":
                notification(Integer.parseInt(args.get(1)), args.size() > 2 ? rest(args, 2) : null);
                break;
            case "launch":
                apps.launch();
                break;
            case "start":
                app.startActivity(intent(args).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "service":
                app.startService(intent(args));
                break;
            case "broadcast":
                app.sendBroadcast(intent(args));
                break;
            case "prop":
                VendorServices.setSystemProperty(args.get(1), rest(args, 2));
                state.set("prop." + args.get(1), rest(args, 2));
                break;
            case "setting":
                setting(args.get(1), args.get(2), rest(args, 3));
                break;
            case "network":
                setNetwork(args.get(1));
                break;
            case "battery":
                setBattery(Integer.parseInt(args.get(1)), args.size() > 2 ? "charging".equals(args.get(2))
                        : Boolean.parseBoolean(state.get("charging", "false")));
                break;
            case "screen":
                setScreen("on".equals(args.get(1)));
                break;
            case "sim":
                setSims(args.subList(1, args.size()), true);
                break;
            case "policy":
                setPolicy(rest(args, 1), true);
                break;
            case "wait":
                waitFor((long) (Double.parseDouble(args.get(1)) * 1000));
                break;
            case "clock": {
                Duration d = args.get(1).contains(":") ? untilTimeOfDay(args.get(1)) : duration(args.get(1));
                out.println("[device] clock moves on by " + d);
                advance(d);
                out.println("[device] it is now " + new Date(ShadowSystem.currentTimeMillis()));
                break;
            }
            case "screenshot":
                screenshot(args.size() > 1 ? args.get(1) : "screenshot.png");
                break;
            case "reboot":
                ((PowerManager) app.getSystemService(Context.POWER_SERVICE)).reboot("userrequested");
                break;
            case "quit":
                exitCode = EXIT_QUIT;
                break;
            default:
                out.println("[device] unknown command " + command + " ('help' lists them)");
        }
    }

    private void waitFor(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000;
        long lastPrint = System.nanoTime();
        while (System.nanoTime() < end && exitCode < 0) {
            Thread.sleep(Math.min(50, Math.max(1, (end - System.nanoTime()) / 1_000_000)));
            step();
            if (System.nanoTime() - lastPrint > 1_000_000_000L && printScreen(true)) {
                lastPrint = System.nanoTime();
            }
            checkReboot();
        }
    }

    private List<View> overlays() {
        return Screen.overlays(app);
    }

    /** Moves the first view pager of the topmost window (or the one of that id) to the next or previous page. */
    private void swipe(String direction, String id) throws ReflectiveOperationException {
        List<View> windows = new ArrayList<>(overlays());
        List<Dialog> dialogs = dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            windows.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (apps.top() != null) {
            windows.add(apps.top().getWindow().getDecorView());
        }
        View pager = Screen.pager(windows, id);
        if (pager == null) {
            out.println("[device] no page view" + (id != null ? " " + id : "") + " on the screen");
            return;
        }
        int current = (Integer) pager.getClass().getMethod("getCurrentItem").invoke(pager);
        int next = current + ("left".equals(direction) ? 1 : -1);
        pager.getClass().getMethod("setCurrentItem", int.class, boolean.class).invoke(pager, next, false);
        out.println("[device] page " + ((Integer) pager.getClass().getMethod("getCurrentItem").invoke(pager) + 1));
    }

    private List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                showing.add(d);
            }
        }
        return showing;
    }

    private void back() {
        List<View> overlays = overlays();
        if (!overlays.isEmpty()) {
            // the overlay window has the focus: the key goes to its views
            overlays.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            overlays.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            Dialog top = dialogs.get(dialogs.size() - 1);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        Activity top = apps.top();
        if (top == null) {
            out.println("[device] home screen: nothing to go back from");
            return;
        }
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Lists the options menu of the top activity, or opens the item named (id or title). */
    private void menu(String name) {
        Activity top = apps.top();
        if (top == null) {
            out.println("[device] home screen: no menu");
            return;
        }
        Menu menu = new PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        // A fresh menu is created for every menu command. Android creates the options menu once
        // and afterwards only prepares it, until the activity invalidates it.
        top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            String id = item.getItemId() > 0 ? idName(item.getItemId()) : "";
            if (name == null) {
                out.println("  menu #" + id + " " + Screen.quote(item.getTitle()) + (item.isEnabled() ? "" : " (disabled)"));
            } else if (name.equals(id) || name.equals(String.valueOf(item.getTitle()))) {
                top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        if (name != null) {
            out.println("[device] no menu item " + name);
        } else if (menu.size() == 0) {
            out.println("  (no options menu)");
        }
    }

    private String idName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    private void notification(int index, String action) throws Exception {
        StatusBarNotification[] all = apps.notifications();
        if (index < 1 || index > all.length) {
            out.println("[device] no notification " + index);
            return;
        }
        StatusBarNotification sbn = all[index - 1];
        Notification.Action chosen = null;
        if (action != null) {
            Notification.Action[] actions = sbn.getNotification().actions;
            for (int i = 0; actions != null && i < actions.length; i++) {
                if (action.equals(String.valueOf(i + 1)) || action.equalsIgnoreCase(String.valueOf(actions[i].title))) {
                    chosen = actions[i];
                }
            }
            if (chosen == null) {
                out.println("[device] notification " + index + " has no action " + action);
                return;
            }
        }
        apps.tapNotification(sbn, chosen);
    }

    /** The intent a command names: ACTION or COMPONENT (pkg/cls, pkg/.Cls, .Cls) and key=value extras. */
    private Intent intent(List<String> args) {
        String target = args.get(1);
        Intent intent = new Intent();
        if (target.contains("/") || target.startsWith(".")) {
            ComponentName c = target.contains("/") ? ComponentName.unflattenFromString(target)
                    : new ComponentName(packageName, packageName + target);
            intent.setComponent(c);
        } else {
            intent.setAction(target);
        }
        for (String extra : args.subList(2, args.size())) {
            int eq = extra.indexOf('=');
            String key = extra.substring(0, eq);
            String value = extra.substring(eq + 1);
            if (key.endsWith(":s")) {
                intent.putExtra(key.substring(0, key.length() - 2), value);
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.matches("-?\\d+L")) {
                intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    private void setting(String table, String key, String value) {
        ContentResolver cr = app.getContentResolver();
        switch (table) {
            case "system":
                Settings.System.putString(cr, key, value);
                break;
            case "global":
                Settings.Global.putString(cr, key, value);
                break;
            case "secure":
                Settings.Secure.putString(cr, key, value);
                break;
            default:
                out.println("[device] settings table is system, global or secure");
        }
    }

    /** The device owner's system update policy, as an administrator sets it; kept across reboots. */
    private void setPolicy(String spec, boolean announce) {
        List<String> words = split(spec);
        SystemUpdatePolicy policy;
        switch (words.get(0)) {
            case "automatic":
                policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
                break;
            case "windowed": {
                String[] window = words.get(1).split("-");
                policy = SystemUpdatePolicy.createWindowedInstallPolicy(minuteOfDay(window[0]), minuteOfDay(window[1]));
                break;
            }
            case "postpone":
                policy = SystemUpdatePolicy.createPostponeInstallPolicy();
                break;
            default:
                policy = null;
        }
        int freeze = words.indexOf("freeze");
        if (policy != null && freeze > 0) {
            policy.setFreezePeriods(Collections.singletonList(new FreezePeriod(
                    MonthDay.parse("--" + words.get(freeze + 1)), MonthDay.parse("--" + words.get(freeze + 2)))));
        }
        // Any first word other than automatic, windowed or postpone, "none" included, clears the
        // policy. The freeze periods are not checked here.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setSystemUpdatePolicy(policy);
        state.set("policy", spec);
        if (announce) {
            app.sendBroadcast(new Intent(DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED));
        }
    }

    /** SIM cards in slots 0, 1..., each with its operator's MCC/MNC, ready; kept across reboots. */
    private void setSims(List<String> operators, boolean announce) {
        List<SubscriptionInfo> infos = new ArrayList<>();
        List<String> numeric = new ArrayList<>();
        for (String mccMnc : operators) {
            if (!"none".equals(mccMnc)) {
                // Each SubscriptionInfo carries only an id and a slot index. The MCC/MNC reach the
                // app only through gsm.sim.operator.numeric, comma-joined in slot order.
                infos.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(infos.size() + 1)
                        .setSimSlotIndex(infos.size()).buildSubscriptionInfo());
                numeric.add(mccMnc);
            }
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(infos);
        VendorServices.setSystemProperty("gsm.sim.operator.numeric", String.join(",", numeric));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(
                infos.isEmpty() ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        // the telephony manager of the default data subscription (mobile data on or off)
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        state.set("sims", String.join(" ", operators));
        if (announce) {
            app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                    .putExtra("ss", infos.isEmpty() ? "ABSENT" : "READY"));
        }
    }

    private static int minuteOfDay(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private void setNetwork(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        Network old = cm.getActiveNetwork();
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadow.getNetworkCallbacks());
        shadow.clearAllNetworks();
        NetworkInfo info = null;
        Network network = null;
        NetworkCapabilities caps = null;
        if (!"none".equals(kind)) {
            boolean wifi = "wifi".equals(kind);
            int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            // Every connection is validated, has internet and is not roaming, mobile data too.
            // Each kind always gets the same Network id.
            network = ShadowNetwork.newInstance(wifi ? 100 : 101);
            caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadow.addNetwork(network, info);
            shadow.setNetworkCapabilities(network, caps);
            shadow.setNetworkInfo(type, info);
        }
        shadow.setActiveNetworkInfo(info);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled("wifi".equals(kind));
        state.set("network", kind);
        // Every registered callback is called directly on this thread, whatever request it was
        // registered with. onAvailable is called again even when the kind has not changed. Android
        // posts callbacks to each one's handler, and only for networks matching its request.
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            if (old != null && !old.equals(network)) {
                callback.onLost(old);
            }
            if (network != null) {
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, caps);
            }
        }
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null);
        if (info != null) {
            change.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, info.getType());
            change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        }
        app.sendStickyBroadcast(change);
    }

    private void setBattery(int level, boolean charging) {
        boolean wasCharging = Boolean.parseBoolean(state.get("charging", "false"));
        int wasLevel = Integer.parseInt(state.get("battery", "80"));
        BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        shadowOf(bm).setIsCharging(charging);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        battery.putExtra(BatteryManager.EXTRA_STATUS, charging ? (level >= 100 ? BatteryManager.BATTERY_STATUS_FULL
                : BatteryManager.BATTERY_STATUS_CHARGING) : BatteryManager.BATTERY_STATUS_DISCHARGING);
        // A charging battery always reports AC power. The level only changes through the battery
        // command; nothing drains or fills it over time.
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        app.sendStickyBroadcast(battery);
        if (charging != wasCharging) {
            app.sendBroadcast(new Intent(charging ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        }
        // The thresholds are fixed here at 15 and 20, while Android reads them from the device's
        // configuration.
        if (level <= 15 && wasLevel > 15 && !charging) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        } else if (level >= 20 && wasLevel < 20) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        }
        state.set("battery", String.valueOf(level));
        state.set("charging", String.valueOf(charging));
    }

    private void setScreen(boolean on) {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Only PowerManager's answers change and SCREEN_ON or SCREEN_OFF is sent. The top activity
        // stays resumed, whereas Android pauses and stops it when the screen goes off.
        shadowOf(pm).setIsInteractive(on);
        shadowOf(pm).setIsScreenOn(on);
        boolean was = Boolean.parseBoolean(state.get("screen", "true"));
        state.set("screen", String.valueOf(on));
        if (on != was) {
            app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        }
    }

    private void screenshot(String name) throws IOException {
        Activity top = apps.top();
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            out.println("[device] screenshot skipped: it needs real graphics (-Drobolectric.graphicsMode=NATIVE)");
            return;
        }
        if (top == null) {
            out.println("[device] screenshot skipped: home screen");
            return;
        }
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            // Dialogs are drawn centred over the activity, without the dim the system draws behind
            // them. No status or navigation bar is drawn.
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        List<View> overlays = overlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            overlays.get(i).draw(canvas);
        }
        File file = new File(name).getAbsoluteFile();
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("[device] screenshot " + file);
    }

    /**
     * Prints the screen: in full, or (changesOnly) just the lines that changed since the last print.
     * Returns whether anything was printed.
     */
    private boolean printScreen(boolean changesOnly) {
        StringBuilder s = new StringBuilder();
        Activity top = apps.top();
        List<Dialog> dialogs = dialogs();
        if (top == null) {
            s.append("== home screen ==\n");
        } else {
            s.append("== ").append(top.getComponentName().flattenToShortString()).append(" ==\n");
            if (top.getTitle() != null && top.getTitle().length() > 0) {
                s.append(" title ").append(Screen.quote(top.getTitle())).append('\n');
            }
        }
        List<View> overlays = overlays();
        List<Screen.Item> items = Screen.items(overlays, top, dialogs);
        int overlayItems = Screen.items(overlays, null, List.of()).size();
        int dialogItems = overlayItems + Screen.items(List.of(), null, dialogs).size();
        for (int i = 0; i < items.size(); i++) {
            if (i == 0 && overlayItems > 0) {
                s.append(" -- overlay --\n");
            }
            if (i == overlayItems && dialogItems > overlayItems) {
                s.append(" -- dialog --\n");
            }
            if (i == dialogItems && dialogItems > 0) {
                s.append(dialogItems > overlayItems ? " -- under the dialog --\n" : " -- under the overlay --\n");
            }
            s.append("  ").append(items.get(i).line.trim()).append('\n');
        }
        StatusBarNotification[] notifications = apps.notifications();
        if (notifications.length > 0) {
            s.append(" -- notifications --\n");
            for (int i = 0; i < notifications.length; i++) {
                s.append(Screen.notification(i + 1, notifications[i])).append('\n');
            }
        }
        StatusBarManager sbm = (StatusBarManager) app.getSystemService(Context.STATUS_BAR_SERVICE);
        ShadowStatusBarManager sb = Shadow.extract(sbm);
        if (sb.getDisableFlags() != 0 || sb.getDisable2Flags() != 0) {
            s.append(String.format(Locale.ROOT, " status bar: disable 0x%x disable2 0x%x%n", sb.getDisableFlags(),
                    sb.getDisable2Flags()));
        }
        String screen = s.toString();
        StringBuilder extra = new StringBuilder();
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            extra.append(" toast ").append(Screen.quote(ShadowToast.getTextOfLatestToast())).append('\n');
        }
        if (!changesOnly) {
            out.print(screen + extra);
            lastScreen = screen;
            return true;
        }
        if (screen.equals(lastScreen)) {
            if (extra.length() > 0) {
                out.print(extra);
            }
            return extra.length() > 0;
        }
        List<String> before = List.of(lastScreen.split("\n"));
        StringBuilder changes = new StringBuilder();
        boolean headerChanged = !before.isEmpty() && !screen.startsWith(before.get(0) + "\n");
        if (headerChanged) {
            changes.append(screen);
        } else {
            for (String l : screen.split("\n")) {
                if (!before.contains(l)) {
                    changes.append("~ ").append(l.trim()).append('\n');
                }
            }
        }
        lastScreen = screen;
        out.print(changes.toString() + extra);
        return true;
    }

    private String manifestPackage() throws IOException {
        String manifest = new String(Files.readAllBytes(new File(System.getProperty("device.manifest")).toPath()));
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) {
            throw new IOException("no package in " + System.getProperty("device.manifest"));
        }
        return m.group(1);
    }

    /** From now to the next HH:MM of the device's wall clock (local time). */
    private static Duration untilTimeOfDay(String text) {
        ZonedDateTime now = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()).atZone(ZoneId.systemDefault());
        ZonedDateTime at = now.with(LocalTime.parse(text.length() == 4 ? "0" + text : text));
        if (!at.isAfter(now)) {
            at = at.plusDays(1);
        }
        return Duration.between(now, at);
    }

    private static Duration duration(String text) {
        Matcher m = Pattern.compile("\\+?(\\d+)(ms|s|m|h|d)").matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("duration like 30s, 10m, 48h, 2d");
        }
        long n = Long.parseLong(m.group(1));
        switch (m.group(2)) {
            case "ms":
                return Duration.ofMillis(n);
            case "s":
                return Duration.ofSeconds(n);
            case "m":
                return Duration.ofMinutes(n);
            case "h":
                return Duration.ofHours(n);
            default:
                return Duration.ofDays(n);
        }
    }

    /** Words of a command line; "double quotes" keep spaces. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }

    private static String rest(List<String> args, int from) {
        return String.join(" ", args.subList(from, args.size()));
    }
}
