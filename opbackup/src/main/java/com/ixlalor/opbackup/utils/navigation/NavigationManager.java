/*
 * Chooses a navigation controller once by SDK level and forwards every call to it. On Q and later
 * it uses the overlay-based manager; on older versions it uses the legacy settings-based one. The
 * process-wide instance is built with double-checked locking.
 */
package com.ixlalor.opbackup.utils.navigation;

import android.content.Context;
import android.os.Build;

public class NavigationManager implements NavigationController {
    private static NavigationManager instance;

    private NavigationController controller;

    /**
     * The context is used only by the overlay variant; the legacy one takes the application
     * context itself.
     */
    private NavigationManager(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            controller = OverlayNavigationManager.getInstance(context);
        } else {
            controller = LegacyNavigationManager.getInstance();
        }
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static NavigationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NavigationManager.class) {
                if (instance == null) {
                    instance = new NavigationManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void disableStatusBarAndNavigationBar() {
        // Forwarded unchanged, so behavior and saved-type handling come from the chosen
        // controller.
        controller.disableStatusBarAndNavigationBar();
    }


    @Override
    public void restoreStatusBarAndNavigationBar() {
        controller.restoreStatusBarAndNavigationBar();
    }

    @Override
    public void switchToVirtualButtonIfGestureNav() {
        controller.switchToVirtualButtonIfGestureNav();
    }

    @Override
    public void enableBackKeyOnly() {
        controller.enableBackKeyOnly();
    }

    @Override
    public void restoreEnableBackKeyOnly() {
        controller.restoreEnableBackKeyOnly();
    }

    @Override
    public boolean isVirtualButtonMode() {
        return controller.isVirtualButtonMode();
    }

    @Override
    public boolean isNonVirtualButtonMode() {
        return controller.isNonVirtualButtonMode();
    }
}
