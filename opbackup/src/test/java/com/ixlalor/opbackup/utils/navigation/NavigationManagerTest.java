/*
 * Hands NavigationManager a context whose Resources report gesture navigation, calls
 * switchToVirtualButtonIfGestureNav, and checks what it printed. Capturing System.out is the only
 * way the test sees the switch.
 */
package com.ixlalor.opbackup.utils.navigation;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The navigation bar modes the update wizard switches, on a device in full gesture mode. */
@RunWith(RobolectricTestRunner.class)
public class NavigationManagerTest {
    @After
    public void tearDown() {
        // both keep the first context they are given: this test's
        ReflectionHelpers.setStaticField(NavigationManager.class, "instance", null);
        // Without this reset, a later test would get singletons that still hold this test's
        // wrapped context.
        ReflectionHelpers.setStaticField(OverlayNavigationManager.class, "instance", null);
    }

    @Test
    public void gestureNavigationSwitchesToThreeButtons() {
        Context app = RuntimeEnvironment.getApplication();
        // The framework's id is looked up at run time so that the override below can match it.
        int mode = app.getResources().getIdentifier("config_navBarInteractionMode", "integer", "android");
        // the device's config_navBarInteractionMode reads 2: full gesture
        Resources base = app.getResources();
        Resources gestures = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getInteger(int id) {
                // Only this one integer is changed; every other resource still comes from the
                // application's own Resources.
                return id == mode ? 2 : super.getInteger(id);
            }
        };
        Context device = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return gestures;
            }
        };
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stream flushes on every println, so the text is in the buffer before the assertion
        // reads it.
        System.setOut(new PrintStream(printed, true));
        try {
            NavigationManager.getInstance(device).switchToVirtualButtonIfGestureNav();
        } finally {
            // Restoring in finally keeps a thrown exception from leaving System.out redirected for
            // later tests.
            System.setOut(out);
        }
        // This passes only while the code under test prints this exact text.
        assertTrue(printed.toString().contains("navbar.threebutton enabled"));
    }
}
