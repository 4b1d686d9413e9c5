/*
 * Declares methods only, with no state and no defaults. Each implementation decides what the two
 * mode queries return and how each restore undoes its paired call.
 */
package com.ixlalor.opbackup.utils.navigation;

/**
 * What the wizard screens ask of the status bar and the navigation bar; implemented per SDK level
 * and picked by NavigationManager.
 */
public interface NavigationController {
    void disableStatusBarAndNavigationBar();

    void restoreStatusBarAndNavigationBar();

    void switchToVirtualButtonIfGestureNav();

    void enableBackKeyOnly();

    void restoreEnableBackKeyOnly();

    boolean isVirtualButtonMode();

    boolean isNonVirtualButtonMode();
}
