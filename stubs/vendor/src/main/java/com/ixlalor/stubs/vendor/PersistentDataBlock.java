package com.ixlalor.stubs.vendor;

import android.service.persistentdata.IPersistentDataBlockService;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the device's persistent data block service ("persistent_data_block"), which keeps
 * whether OEM unlocking is enabled; the host has none. The app asks it through
 * {@code PersistentDataBlockManager.getOemUnlockEnabled()} before it shows a found update. The state
 * is the device profile key {@code OEM_UNLOCK_ENABLED} (unset: locked). Only that call is answered.
 * {@link VendorServices} registers it with the ServiceManager.
 */
public final class PersistentDataBlock {
    public static final String NAME = "persistent_data_block";

    private PersistentDataBlock() {
    }

    public static IPersistentDataBlockService create() {
        Object self = new Object();
        return (IPersistentDataBlockService) Proxy.newProxyInstance(IPersistentDataBlockService.class.getClassLoader(),
                new Class<?>[] {IPersistentDataBlockService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.invoke(self, args);
                    }
                    if (method.getName().equals("getOemUnlockEnabled")) {
                        return DeviceProfile.isOn("OEM_UNLOCK_ENABLED");
                    }
                    // Every other call, such as read, write, wipe or setOemUnlockEnabled, throws
                    // here, where the platform service answers it.
                    throw new UnsupportedOperationException("persistent_data_block stand-in: " + method.getName());
                });
    }
}
