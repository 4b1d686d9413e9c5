/*
 * Registers binder services, the diagnose manager and device-profile properties at each
 * Robolectric application setup, copying four of those properties into Build fields.
 */
package com.ixlalor.stubs.vendor;

import android.app.VendorSystemServices;
import android.content.om.IOverlayManager;
import android.os.Build;
import android.os.OPDiagnoseManager;
import android.service.persistentdata.IPersistentDataBlockService;

import com.ixlalor.os.IParamService;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in part: sets up the device's vendor services each time Robolectric sets up an app (found
 * through META-INF/services, like {@link VendorShadows}):
 * <ul>
 *   <li>"ParamService" in the ServiceManager ({@link ParamService});</li>
 *   <li>"overlay" in the ServiceManager ({@link OverlayService});</li>
 *   <li>"persistent_data_block" in the ServiceManager ({@link PersistentDataBlock});</li>
 *   <li>the system service "opdiagnose" ({@code context.getSystemService("opdiagnose")}), one
 *       {@link OPDiagnoseManager} for the device;</li>
 *   <li>the device profile's system properties: every profile key holding a dot, e.g.
 *       {@code ro.build.version.ota=M1_11.C.11_x_201905010000}; {@code ro.build.display.id},
 *       {@code ro.product.model}, {@code ro.product.name} and {@code ro.product.device} also set
 *       {@code Build.DISPLAY}, {@code MODEL}, {@code PRODUCT} and {@code DEVICE}.</li>
 * </ul>
 */
public class VendorServices implements TestEnvironmentLifecyclePlugin {
    public static final String DIAGNOSE_SERVICE = "opdiagnose";
    private static OPDiagnoseManager diagnose;

    @Override
    public void onSetupApplicationState() {
        ShadowServiceManager.addBinderService(ParamService.NAME, IParamService.class, new ParamService());
        ShadowServiceManager.addBinderService(OverlayService.NAME, IOverlayManager.class, new OverlayService());
        ShadowServiceManager.addBinderService(PersistentDataBlock.NAME, IPersistentDataBlockService.class,
                PersistentDataBlock.create());
        // Kept in a static field, so one manager outlives any single setup and is registered again
        // each time, whereas the binder services above are new objects on every setup.
        if (diagnose == null) {
            diagnose = new OPDiagnoseManager();
        }
        VendorSystemServices.register(DIAGNOSE_SERVICE, OPDiagnoseManager.class, diagnose);
        for (String key : DeviceProfile.keys()) {
            if (key.contains(".")) {
                setSystemProperty(key, DeviceProfile.get(key));
            }
        }
    }

    /** Sets a system property of the device, and the Build field that reads it. */
    public static void setSystemProperty(String key, String value) {
        ShadowSystemProperties.override(key, value);
        String field;
        switch (key) {
            case "ro.build.display.id":
                field = "DISPLAY";
                break;
            case "ro.product.model":
                field = "MODEL";
                break;
            case "ro.product.name":
                field = "PRODUCT";
                break;
            case "ro.product.device":
                field = "DEVICE";
                break;
            default:
                return;
        }
        ReflectionHelpers.setStaticField(Build.class, field, value);
    }
}
