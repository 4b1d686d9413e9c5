package com.ixlalor.opbackup.abupdate;

import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/**
 * The update_engine binder service for tests: keeps the applyPayload arguments and the bound
 * callback, through which a test reports engine statuses as update_engine does.
 */
public class FakeUpdateEngineService {
    String url;
    long offset;
    long size;
    String[] headers;
    IUpdateEngineCallback callback;

    public String url() {
        return url;
    }

    /** The one installed last; an engine bound earlier (a kept singleton) reports to it too. */
    private static FakeUpdateEngineService latest;

    public static FakeUpdateEngineService install() {
        latest = new FakeUpdateEngineService();
        IUpdateEngine binder = (IUpdateEngine) Proxy.newProxyInstance(IUpdateEngine.class.getClassLoader(),
                new Class<?>[] {IUpdateEngine.class}, (proxy, method, args) -> {
                    FakeUpdateEngineService service = latest;
                    switch (method.getName()) {
                        case "applyPayload":
                            service.url = (String) args[0];
                            service.offset = (Long) args[1];
                            service.size = (Long) args[2];
                            service.headers = (String[]) args[3];
                            return null;
                        case "bind":
                            service.callback = (IUpdateEngineCallback) args[0];
                            return true;
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.FALSE
                                    : method.getReturnType() == long.class ? Long.valueOf(0) : null;
                    }
                });
        ShadowServiceManager.addBinderService("android.os.UpdateEngineService", IUpdateEngine.class, binder);
        return latest;
    }
}
