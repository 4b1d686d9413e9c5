package android.app;

import java.lang.reflect.Method;

/**
 * Stand-in for the vendor framework's additions to {@code SystemServiceRegistry}: the vendor's
 * system services that {@code Context.getSystemService(name)} hands out (here "opdiagnose"), each one
 * instance for the device, as the framework's static service fetchers do. It lives in android.app
 * because the fetcher class is the framework's own.
 */
public final class VendorSystemServices {
    private VendorSystemServices() {
    }

    /** Adds name to the framework's table of system services, answering with service. */
    public static <T> void register(String name, Class<T> type, T service) {
        SystemServiceRegistry.StaticServiceFetcher<T> fetcher = new SystemServiceRegistry.StaticServiceFetcher<T>() {
            @Override
            public T createService() {
                return service;
            }
        };
        try {
            Method register = SystemServiceRegistry.class.getDeclaredMethod("registerService", String.class,
                    Class.class, Class.forName("android.app.SystemServiceRegistry$ServiceFetcher"));
            register.setAccessible(true);
            register.invoke(null, name, type, fetcher);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register system service " + name, e);
        }
    }
}
