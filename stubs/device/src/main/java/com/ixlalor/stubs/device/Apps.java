/*
 * Stands in for the activity manager of the one app under Robolectric. poll drains what the shadow
 * application recorded and drives the activity and service controllers. Device calls launch, home,
 * bind and the notification methods.
 */
package com.ixlalor.stubs.device;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device launcher: the activity manager's part for one app. It launches the activities the app
 * (or a notification, or a typed command) starts, keeps them as a back stack with their life
 * cycle (the one below is paused and stopped, finishing one resumes the one below and hands it the
 * result), creates, starts, binds and destroys the app's services, and opens notifications.
 */
final class Apps {
    private static Apps current;

    private final Application app;
    private final PrintStream out;
    /**
     * All activities share this one stack: FLAG_ACTIVITY_NEW_TASK and task affinities are never
     * read, so there are no separate tasks as on Android.
     */
    private final List<Record> stack = new ArrayList<>();
    private final Map<ComponentName, ServiceRecord> services = new LinkedHashMap<>();
    /**
     * One counter serves every service, so the start ids a service sees need not begin at 1.
     * Android numbers starts per service.
     */
    private int nextStartId = 1;

    private static final class Record {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Record(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private static final class ServiceRecord {
        final ServiceController<? extends Service> controller;
        boolean started;
        int bindings;

        ServiceRecord(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    Apps(Application app, PrintStream out) {
        this.app = app;
        this.out = out;
        current = this;
    }

    static Apps current() {
        return current;
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Opens the app's launcher activity, as a tap on its icon does. */
    void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            out.println("[device] " + app.getPackageName() + " has no launcher activity");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent, null, -1);
    }

    /**
     * Opens the app's activity that the HOME intent resolves to, as the system does after boot (an
     * enabled HOME activity of the app, such as a setup wizard, comes before the device's home
     * screen); false when none does.
     */
    boolean home() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (resolveActivity(intent) == null) {
            return false;
        }
        startActivity(intent, null, -1);
        return true;
    }

    /** Handles what the app asked for since the last call; true when anything happened. */
    boolean poll() {
        boolean changed = false;
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        ShadowActivity.IntentForResult started;
        while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
            startActivity(started.intent, started.requestCode >= 0 ? top() : null, started.requestCode);
            changed = true;
        }
        Intent service;
        while ((service = shadowApp.getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        while ((service = shadowApp.getNextStoppedService()) != null) {
            ComponentName component = resolveService(service);
            ServiceRecord record = component == null ? null : services.get(component);
            if (record != null) {
                record.started = false;
                destroyIfUnused(component, record);
                changed = true;
            }
        }
        for (Map.Entry<ComponentName, ServiceRecord> e : new ArrayList<>(services.entrySet())) {
            ServiceRecord record = e.getValue();
            if (record.started && Shadows.shadowOf(record.controller.get()).isStoppedBySelf()) {
                record.started = false;
                destroyIfUnused(e.getKey(), record);
                changed = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Record record = stack.get(i);
            if (record.controller.get().isFinishing()) {
                finish(i);
                changed = true;
            }
        }
        return changed;
    }

    private void startActivity(Intent intent, Activity caller, int requestCode) {
        ActivityInfo info = resolveActivity(intent);
        if (info == null) {
            // Nothing reaches the caller here. On Android, startActivity would open the other app,
            // or throw ActivityNotFoundException when nothing matches.
            out.println("[device] started outside the app: " + intent.toUri(0));
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            Record top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // singleInstance is not checked, so such an activity is stacked like a standard one.
            // singleTask only clears what lies above its instance in this one stack.
            boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            int existing = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).controller.get().getClass() == type) {
                    existing = i;
                }
            }
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            if (existing >= 0 && (clearTop || (singleTop && existing == stack.size() - 1))) {
                while (stack.size() - 1 > existing) {
                    stack.get(stack.size() - 1).controller.get().finish();
                    finish(stack.size() - 1);
                }
                Record record = stack.get(existing);
                record.controller.pause().newIntent(intent).resume();
                return;
            }
            intent.setComponent(new ComponentName(info.packageName, info.name));
            if (top != null) {
                top.controller.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // as on the device, an activity that finishes in onCreate is not started or resumed
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            stack.add(new Record(controller, caller, requestCode));
            if (top != null) {
                top.controller.stop();
            }
        } catch (ClassNotFoundException e) {
            out.println("[device] activity class missing: " + info.name);
        }
    }

    private void finish(int index) {
        Record record = stack.remove(index);
        Activity activity = record.controller.get();
        boolean wasTop = index == stack.size();
        record.controller.pause().stop().destroy();
        if (record.caller != null && record.requestCode >= 0 && !record.caller.isFinishing()) {
            ShadowActivity finished = Shadows.shadowOf(activity);
            Shadows.shadowOf(record.caller).callOnActivityResult(record.requestCode, finished.getResultCode(),
                    finished.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.restart().resume();
        }
    }

    /** Finishes every activity (the process goes away). */
    void finishAll() {
        while (!stack.isEmpty()) {
            Record record = stack.remove(stack.size() - 1);
            record.controller.pause().stop().destroy();
        }
    }

    private ActivityInfo resolveActivity(Intent intent) {
        PackageManager pm = app.getPackageManager();
        ComponentName component = intent.getComponent();
        try {
            if (component != null) {
                return pm.getActivityInfo(component, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || !app.getPackageName().equals(info.activityInfo.packageName) ? null : info.activityInfo;
    }

    ComponentName resolveService(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private ServiceRecord service(ComponentName component, Intent intent) {
        ServiceRecord record = services.get(component);
        if (record == null) {
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                Intent copy = new Intent(intent).setComponent(component);
                record = new ServiceRecord(Robolectric.buildService(type, copy).create());
                services.put(component, record);
            } catch (ClassNotFoundException e) {
                out.println("[device] service class missing: " + component.getClassName());
                return null;
            }
        }
        return record;
    }

    private void startService(Intent intent) {
        ComponentName component = resolveService(intent);
        if (component == null) {
            out.println("[device] no service for " + intent.toUri(0));
            return;
        }
        ServiceRecord record = service(component, intent);
        if (record != null) {
            record.started = true;
            record.controller.withIntent(new Intent(intent).setComponent(component)).startCommand(0, nextStartId++);
        }
    }

    /** Binds the service (creating it if needed) and returns its binder. */
    IBinder bind(ComponentName component, Intent intent) {
        ServiceRecord record = service(component, intent);
        if (record == null) {
            return null;
        }
        // Nothing lowers bindings, so a bound service is only removed by destroyServices. On
        // Android, unbinding the last client of a service that was not started destroys it.
        record.bindings++;
        // onBind runs on every bind, unlike Android, which calls it once per intent and hands
        // later clients the same binder.
        return record.controller.get().onBind(intent);
    }

    private void destroyIfUnused(ComponentName component, ServiceRecord record) {
        if (!record.started && record.bindings == 0) {
            record.controller.destroy();
            services.remove(component);
        }
    }

    /** Destroys every service (the process goes away). */
    void destroyServices() {
        for (ServiceRecord record : services.values()) {
            record.controller.destroy();
        }
        services.clear();
    }

    List<String> runningServices() {
        List<String> names = new ArrayList<>();
        for (ComponentName c : services.keySet()) {
            names.add(c.getShortClassName());
        }
        return names;
    }

    /** The app's posted notifications, newest last. */
    StatusBarNotification[] notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.getActiveNotifications();
    }

    /** Taps a notification (action null) or one of its actions, as the notification shade does. */
    void tapNotification(StatusBarNotification sbn, Notification.Action action) throws PendingIntent.CanceledException {
        Notification n = sbn.getNotification();
        PendingIntent target = action != null ? action.actionIntent : n.contentIntent;
        if (target == null) {
            out.println("[device] nothing happens: the notification has no " + (action != null ? "action intent" : "content intent"));
            return;
        }
        target.send();
        if (action == null && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(sbn.getTag(), sbn.getId());
        }
    }
}
