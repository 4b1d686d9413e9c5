package com.ixlalor.stubs.device;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.concurrent.Executor;

/**
 * Device launcher: the activity manager's part of binding a service. Robolectric answers a bind
 * with a null binder; here the service is created (if it does not run yet) and bound through
 * {@link Apps}, and its own binder reaches the connection, as on the device.
 */
@Implements(Instrumentation.class)
public class ShadowDeviceInstrumentation extends ShadowInstrumentation {
    @Override
    protected boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        connect(intent);
        return super.bindService(intent, serviceConnection, flags);
    }

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection serviceConnection) {
        connect(intent);
        return super.bindService(intent, flags, executor, serviceConnection);
    }

    /**
     * connect never sees the flags, so Apps is asked to bind even without BIND_AUTO_CREATE, unlike
     * Android, which does not create a service that is not running.
     */
    private void connect(Intent intent) {
        Apps apps = Apps.current();
        if (apps == null) {
            return;
        }
        ComponentName component = apps.resolveService(intent);
        if (component != null) {
            IBinder binder = apps.bind(component, intent);
            Shadows.shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
    }
}
