/*
 * Controls the navigation mode on Q and later. It enables a navbar overlay exclusively through
 * IOverlayManager and sets the op_gesture_button_side_enabled system setting. It drives the status
 * bar through StatusBarManager.disable and disable2. The current type is derived from the
 * framework's config_navBarInteractionMode resource plus that setting. As in the legacy manager,
 * the user's type is captured into AppPreferences so that restoreStatusBarAndNavigationBar can
 * apply it again.
 */
package com.ixlalor.opbackup.utils.navigation;

import android.app.StatusBarManager;
import android.content.Context;
import android.content.om.IOverlayManager;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.utils.AppPreferences;

public class OverlayNavigationManager implements NavigationController {
    private static final String TAG = "NavigationManagerQ";

    public static final int FLAG_NONE = 0;
    /**
     * Passed to disable2 by restoreEnableBackKeyOnly in place of the mask set by
     * enableBackKeyOnly.
     */
    public static final int FLAG_RESTORE_BACK_KEY = 0x40000000;

    /**
     * Static, but assigned only in the constructor, so null until the first getInstance.
     */
    private static StatusBarManager statusBarManager;

    private static IOverlayManager overlayManager;

    private final static String KEY_NAVIGATION_TYPE = "navigation_bar_type";
    private final static String KEY_NAVIGATION_RESTORED = "navigation_bar_restored";

    private static final int TYPE_VIRTUAL_BUTTON = 1;
    private static final int TYPE_FULL_GESTURE = 2;
    private static final int TYPE_HIDDEN_BUTTON = 3;

    /**
     * Context from the first getInstance. It is used for every resource and settings read.
     */
    private Context context;
    private AppPreferences settings;

    /**
     * new Handler() binds to the constructing thread's Looper, so the first getInstance must run
     * on a thread that has one.
     */
    private Handler handler = new Handler();
    private int navigationType;
    private boolean backKeyEnabled = false;

    private static OverlayNavigationManager instance;


    private OverlayNavigationManager(Context context) {
        this.context = context;
        overlayManager = IOverlayManager.Stub.asInterface(ServiceManager.getService(Context.OVERLAY_SERVICE));
        statusBarManager = (StatusBarManager) context.getSystemService(Context.STATUS_BAR_SERVICE);

        settings = new AppPreferences(OTApplication.getContext());
        // The saved type is recaptured only when flagged. Otherwise an earlier forced change could
        // be saved as the user's choice.
        boolean restored =  settings.getBooleanOrDefault(KEY_NAVIGATION_RESTORED,true);
        if (restored){
            navigationType = getNavigationType(this.context);
            settings.putInt(KEY_NAVIGATION_TYPE, navigationType);
            settings.putBoolean(KEY_NAVIGATION_RESTORED, false);
        }else {
            navigationType = settings.getIntOrDefault(KEY_NAVIGATION_TYPE, TYPE_VIRTUAL_BUTTON);
        }
        Log.d(TAG,"restored:"+restored+" user navigation type:"+navigationType);
    }

    public static OverlayNavigationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OverlayNavigationManager.class) {
                if (instance == null) {
                    instance = new OverlayNavigationManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void disableStatusBarAndNavigationBar() {
        Log.d(TAG, "disableStatusBarAndNavigationBar ");

        // disable2 and disable receive the same mask. restoreStatusBarAndNavigationBar clears both
        // with DISABLE_NONE.
        statusBarManager.disable2(23134208);

        statusBarManager.disable(23134208);
    }


    @Override
    public void restoreStatusBarAndNavigationBar() {
        Log.d(TAG,"restoreStatusBarAndNavigationBar");
        // Drops any pending messages on handler so that none run after the restore.
        handler.removeCallbacksAndMessages(null);
        settings.putBoolean(KEY_NAVIGATION_RESTORED, true);

                /* DISABLE_NONE = 0x00000000; */
        statusBarManager.disable(StatusBarManager.DISABLE_NONE);
        statusBarManager.disable2(StatusBarManager.DISABLE_NONE);

        // Reapplies the type captured at construction. A value of -1 applies nothing, see
        // applyNavigationType.
        applyNavigationType(navigationType);
    }

    @Override
    public void switchToVirtualButtonIfGestureNav() {
        Log.w(TAG, "switchToVirtualButtonIfIsGestureNav ");
        // Only gesture mode is switched, since restore can bring it back; two-button mode stays.
        if (isGesturalMode(context)) {
            Log.d(TAG, "switch to VirtualButton");
            applyNavigationType(TYPE_VIRTUAL_BUTTON);
        }
    }

    @Override
    public void enableBackKeyOnly() {
        Log.d(TAG,"enable back key only mEnableBackKey:"+backKeyEnabled);
        if(!backKeyEnabled){
            // Applied once per enable; backKeyEnabled blocks repeats until
            // restoreEnableBackKeyOnly.
            statusBarManager.disable2(18939904);
            backKeyEnabled = true;
        }
    }

    @Override
    public void restoreEnableBackKeyOnly() {
        Log.d(TAG,"restoreEnableBackKeyOnly "+backKeyEnabled);
        if(backKeyEnabled){
            backKeyEnabled = false;
            statusBarManager.disable2(FLAG_RESTORE_BACK_KEY);
        }
    }


    @Override
    public boolean isVirtualButtonMode() {
        // Reads the live mode each time rather than the saved navigationType.
        return getNavigationType(context) == TYPE_VIRTUAL_BUTTON;
    }

    @Override
    public boolean isNonVirtualButtonMode() {
        // True for any type other than TYPE_VIRTUAL_BUTTON, including -1 for two-button mode.
        return getNavigationType(context) != TYPE_VIRTUAL_BUTTON;
    }


    /**
     * Same test as isNonVirtualButtonMode, usable without an instance.
     */
    public static boolean isGestureNavigation(Context context) {
        int navigation = getNavigationType(context);
        return navigation != TYPE_VIRTUAL_BUTTON;
    }

    /**
     * Mode 0 (three buttons) gives TYPE_VIRTUAL_BUTTON. Mode 2 with the side setting 1 gives
     * TYPE_FULL_GESTURE, and mode 2 with setting 0 gives TYPE_HIDDEN_BUTTON. Mode 1 (two buttons)
     * matches no branch and stays -1.
     */
    private static int getNavigationType(Context context){
        int type = -1;
        if(!(isGesturalMode(context) || isTwoButtonMode(context))){
            type = TYPE_VIRTUAL_BUTTON;
        }else if(isGesturalMode(context) && isGestureButtonSideEnabled(context)){
            type = TYPE_FULL_GESTURE;
        }else if(isGesturalMode(context) && !isGestureButtonSideEnabled(context)){
            type = TYPE_HIDDEN_BUTTON;
        }
        Log.i(TAG,"getNavigationType type:"+type);
        return type;
    }


    /**
     * Type 1 enables the three-button overlay. Types 2 and 3 set the side setting to on or off and
     * enable the gestural overlay only if gestures are not already active. Any other value, such
     * as -1, changes nothing.
     */
    private void applyNavigationType(int type) {
        Log.d(TAG,"setNavigationType type:"+type);
        if(type == TYPE_VIRTUAL_BUTTON){
            setOverlayEnabled(overlayManager, "com.android.internal.systemui.navbar.threebutton");
        }else if(type == TYPE_FULL_GESTURE) {
            /**
             *  no matter if we're gesture mode or not, enable gesture side button
             */
            if (isGesturalMode(context)) {
                setGestureButtonSideEnabled(context, true);
            } else {
                // Otherwise also enable the gesture overlay
                setGestureButtonSideEnabled(context, true);
                setOverlayEnabled(overlayManager, "com.android.internal.systemui.navbar.gestural");
            }
        }else if(type == TYPE_HIDDEN_BUTTON){
            /**
             *  no matter if we're gesture mode or not, disable gesture side button
             */
            if (isGesturalMode(context)) {
                setGestureButtonSideEnabled(context, false);
            } else {
                // Otherwise enable gesture mode, but disable gesture side button
                setGestureButtonSideEnabled(context, false);
                setOverlayEnabled(overlayManager, "com.android.internal.systemui.navbar.gestural");
            }
        }
    }

    /**
     * Enables the given navigation bar overlay exclusively in its category for the current user.
     */
    private static void setOverlayEnabled(IOverlayManager overlayManager, String overlay) {
        Log.d(TAG, "setNavBarInteractionMode " + overlay);
        try {
            // Exclusive in category, so enabling one navbar overlay disables the others. A
            // RemoteException is rethrown unchecked through rethrowFromSystemServer.
            overlayManager.setEnabledExclusiveInCategory(overlay, UserHandle.USER_CURRENT);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    /**
     * Whether 3 buttons navigation is enabled or not
     */
    public static boolean isThreeButtonMode(Context context) {
        return getNavInteractionMode(context) == 0;
    }

    /**
     * Whether 2 buttons navigation is enabled or not
     */
    public static boolean isTwoButtonMode(Context context) {
        return 1 == getNavInteractionMode(context);
    }

    /**
     * Whether full gesture mode is enabled or not
     */
    public static boolean isGesturalMode(Context context) {
        return 2 == getNavInteractionMode(context);
    }

    /**
     * Get current navigation bar interaction mode
     *
     * @return 0 = 3 buttons, 1 = 2 buttons, 2 = gestures navigation
     */
    private static int getNavInteractionMode(Context context) {
        // Looked up by name in the android package. If the resource is absent, getIdentifier gives
        // 0 and getInteger throws Resources.NotFoundException.
        int resId =
                context.getResources()
                        .getIdentifier("config_navBarInteractionMode", "integer", "android");

        return context.getResources().getInteger(resId);
    }

    /**
     * The Gesture button side of the screen enabled or not
     */
    private static boolean isGestureButtonSideEnabled(Context context) {
        // A missing setting reads as 0, so it counts as disabled.
        return (Settings.System.getInt(context.getContentResolver(),"op_gesture_button_side_enabled", 0) == 1);
    }

    /**
     * Sets whether the gesture side button is enabled
     *
     * @param enabled true to enable
     */
    private static void setGestureButtonSideEnabled(Context context,boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), "op_gesture_button_side_enabled", enabled ? 1 : 0);
    }
}
