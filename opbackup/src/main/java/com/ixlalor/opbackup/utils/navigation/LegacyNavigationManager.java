/*
 * Controls the navigation bar and status bar on pre-Q devices by writing Settings.System values
 * and calling StatusBarManager.disable through reflection. A lazily built singleton saves the
 * user's navigation type in AppPreferences before the app forces virtual buttons.
 * disableStatusBarAndNavigationBar forces that mode. restoreStatusBarAndNavigationBar writes the
 * saved type back and marks it for recapture. enableBackKeyOnly and restoreEnableBackKeyOnly form
 * a pair that is tracked by backKeyEnabled.
 */
package com.ixlalor.opbackup.utils.navigation;

import android.provider.Settings;
import android.util.Log;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.utils.AppPreferences;

import java.lang.reflect.Method;

public class LegacyNavigationManager implements NavigationController {
    private static final String TAG = "NavigationManagerP";
    /**
     * Set once by getInstance; no lock guards its creation.
     */
    private static LegacyNavigationManager instance ;

    /**
     * Bit flags passed to StatusBarManager.disable. They are ORed together, and FLAG_NONE clears
     * every disable bit.
     */
    private static final int FLAG_NONE = 0;
    private static final int FLAG_DISABLE_HOME = 0x00200000;
    private static final int FLAG_DISABLE_RECENT = 0x01000000;
    private static final int FLAG_DISABLE_EXPAND = 0x00010000;

    /**
     * System setting written as 1 to show the on-screen keys and 0 to hide them.
     */
    private static final String KEY_SHOW_NAV_KEYS = "buttons_show_on_screen_navkeys";
    /**
     * System setting holding the live navigation type as one of the TYPE_ values.
     */
    private static final String KEY_NAVIGATION_TYPE_OP = "op_navigation_bar_type";
    private static final int TYPE_VIRTUAL_BUTTON = 1;
    /**
     * AppPreferences keys for the saved user type and for whether it must be recaptured.
     */
    private final static String KEY_NAVIGATION_TYPE = "navigation_bar_type";
    private final static String KEY_NAVIGATION_RESTORED = "navigation_bar_restored";
    private static final int TYPE_FULL_GESTURE = 2;
    private static final int TYPE_HIDDEN_BUTTON = 3;

    private AppPreferences settings;
    /**
     * The user's own type, captured before this class changes the system setting.
     * restoreStatusBarAndNavigationBar writes it back.
     */
    private int navigationType;
    /**
     * Makes enableBackKeyOnly and restoreEnableBackKeyOnly act only on a state change, so repeated
     * calls do nothing.
     */
    private boolean backKeyEnabled = false;

    private LegacyNavigationManager(){
        settings = new AppPreferences(OTApplication.getContext());

        // restored defaults to true, so on first run and after each restore the live type is read
        // and saved. The flag is then cleared, so a later construction while the bar is forced to
        // virtual buttons takes the saved type instead of the forced one.
        boolean restored =  settings.getBooleanOrDefault(KEY_NAVIGATION_RESTORED,true);
        if (restored){
            navigationType = readNavigationType();
            settings.putInt(KEY_NAVIGATION_TYPE, navigationType);
            settings.putBoolean(KEY_NAVIGATION_RESTORED, false);
        }else {
            navigationType = settings.getIntOrDefault(KEY_NAVIGATION_TYPE, TYPE_VIRTUAL_BUTTON);
        }
        Log.d(TAG,"restored:"+restored+" user navigation type:"+navigationType);
    }

    public static LegacyNavigationManager getInstance(){
        if(instance == null){
            instance = new LegacyNavigationManager();
        }
        return instance;
    }

    @Override
    public void disableStatusBarAndNavigationBar() {
        Log.d(TAG,"disableStatusBarAndNavigationBar");
        // Forces virtual buttons, then hides them, then blocks status bar expansion.
        writeNavigationType(TYPE_VIRTUAL_BUTTON);
        hideNavigationBar(true);
        disableStatusBarExpand();
    }

    @Override
    public void restoreStatusBarAndNavigationBar() {
        Log.d(TAG,"restoreStatusBarAndNavigationBar");
        // Marks the saved type for recapture by the next construction. This instance still
        // restores from its in-memory navigationType.
        settings.putBoolean(KEY_NAVIGATION_RESTORED, true);

        enableStatusBarExpand();
        writeNavigationType(navigationType);
        hideNavigationBar(false);
    }

    @Override
    public void switchToVirtualButtonIfGestureNav() {
        // Only TYPE_HIDDEN_BUTTON is switched; TYPE_FULL_GESTURE and unknown values are left
        // alone.
        if(readNavigationType() == TYPE_HIDDEN_BUTTON){
            Log.d(TAG,"switch to VirtualButton");
            writeNavigationType(TYPE_VIRTUAL_BUTTON);
        }
    }

    @Override
    public void enableBackKeyOnly() {
        Log.d(TAG,"enable back key only mEnableBackKey:"+backKeyEnabled);
        // Shows the bar but disables home, recents and expansion, so only back stays usable.
        if(!backKeyEnabled){
            // show
            hideNavigationBar(false);
            // disable recent, home and status bar expand
            int flag = FLAG_DISABLE_RECENT
                    | FLAG_DISABLE_HOME
                    | FLAG_DISABLE_EXPAND;
            setStatusBarFlags(flag);
            backKeyEnabled = true;
        }
    }

    @Override
    public void restoreEnableBackKeyOnly() {
        Log.d(TAG,"restore enable back key only mEnableBackKey:"+backKeyEnabled);
        if(backKeyEnabled){
            backKeyEnabled = false;
            // Hides the bar again but leaves the status bar flags in place until
            // restoreStatusBarAndNavigationBar clears them with FLAG_NONE.
            hideNavigationBar(true);
        }
    }

    /**
     * Prevents the status bar from being expanded.
     */
    private void disableStatusBarExpand() {
        setStatusBarFlags(FLAG_DISABLE_EXPAND);
    }

    private void enableStatusBarExpand() {
        setStatusBarFlags(FLAG_NONE);
    }

    /**
     * Calls StatusBarManager.disable through reflection on the "statusbar" service. Any failure is
     * printed and swallowed, so callers continue with no change.
     */
    private static void setStatusBarFlags(int flags){
        try {
            Object statusBarService = OTApplication.getContext().getSystemService("statusbar");
            Class<?> statusBarManagerClass = Class.forName("android.app.StatusBarManager");
            Method disableMethod = statusBarManagerClass.getMethod("disable", Integer.TYPE);
            disableMethod.invoke(statusBarService, flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns TYPE_VIRTUAL_BUTTON when the setting is missing.
     */
    private static int readNavigationType(){
        int type = TYPE_VIRTUAL_BUTTON;
        try {
            type = Settings.System.getInt(OTApplication.getContext().getContentResolver(), KEY_NAVIGATION_TYPE_OP);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return type;
    }

    private static void writeNavigationType(int type){
        Log.d(TAG,"setNavigationType type:"+type);
        Settings.System.putInt(OTApplication.getContext().getContentResolver(), KEY_NAVIGATION_TYPE_OP, type);
    }

    private static void hideNavigationBar(boolean hide){
        Log.d(TAG,"hideNavigationBar hide:"+hide);
        Settings.System.putInt(OTApplication.getContext().getContentResolver(), KEY_SHOW_NAV_KEYS, hide ? 0 : 1);
    }

    @Override
    public boolean isVirtualButtonMode() {
        return readNavigationType() == TYPE_VIRTUAL_BUTTON;
    }

    @Override
    public boolean isNonVirtualButtonMode() {
        // Only TYPE_HIDDEN_BUTTON counts here, so TYPE_FULL_GESTURE reports false from both mode
        // checks.
        return readNavigationType() == TYPE_HIDDEN_BUTTON;
    }
}
