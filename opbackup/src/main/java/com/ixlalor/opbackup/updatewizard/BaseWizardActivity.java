/*
 * Base for full-screen wizard activities that show their content in a separate window added
 * through WindowManager instead of the activity's own layout. A subclass inflates a view and
 * passes it to addViewToWindow, which keeps it in mWizardView and records the attachment in
 * mViewAdded so adds and removes are not repeated. A call-state listener registered in onCreate
 * detaches the view while the phone rings and starts MonitorOpenedAppService. When the call goes
 * back to idle, the listener disables the status and navigation bars, reattaches the same view and
 * stops the service. finish and onDestroy both unregister the listener and drop the view, and
 * portrait orientation is forced at creation and again on any landscape change.
 */
package com.ixlalor.opbackup.updatewizard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.ixlalor.opbackup.base.BaseActivity;
import com.ixlalor.opbackup.service.MonitorOpenedAppService;
import com.ixlalor.opbackup.utils.navigation.NavigationManager;

public abstract class BaseWizardActivity extends BaseActivity{

    /**
     * Log tag taken from the runtime subclass name, so each concrete wizard logs under its own
     * name.
     */
    protected final String mTag = getClass().getSimpleName();

    /**
     * True while mWizardView is attached to the window; it blocks a second add and makes removal
     * do nothing when nothing is attached.
     */
    private boolean mViewAdded = false;
    private TelephonyManager mTelephonyManager;

    protected WindowManager mWindowManager;
    protected View mWizardView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        registerPhoneStateListener();
    }

    @Override
    protected void onDestroy() {
        // finish and onDestroy both run this teardown; the second run removes nothing because
        // mViewAdded is already false and mWizardView is already null.
        unregisterPhoneStateListener();
        removeViewFromWindow(true);
        super.onDestroy();
    }

    @Override
    public void finish() {
        unregisterPhoneStateListener();
        removeViewFromWindow(true);
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(mTag,"onConfigurationChanged ORIENTATION_LANDSCAPE");
            // A landscape report re-requests portrait, so the wizard window stays in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void addViewToWindow(View view){
        // A second add while attached is ignored before mWizardView is reassigned, so the first
        // view is kept.
        if(mViewAdded){
            Log.w(mTag,"addViewToWindow already added");
            return;
        }

        mWizardView = view;

        // The WindowManager is fetched once and reused for later adds and for removal.
        if(mWindowManager == null){
            mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // The window fills the screen, uses the search-bar window type, may show over the lock
        // screen and is marked secure, which keeps its content out of screenshots.
        params.type = WindowManager.LayoutParams.TYPE_SEARCH_BAR;
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_SECURE;
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;

        mWindowManager.addView(view,params);
        // Set only after addView returns, so an exception from addView leaves the flag false.
        mViewAdded = true;
    }

    // adds the kept wizard view back to the window
    private void addViewBackToWindow(){
        addViewToWindow(mWizardView);
    }

    private void removeViewFromWindow(boolean isFinish)  {
        Log.d(mTag,"removeViewFromWindow");
        if(mWizardView != null && mWindowManager != null && mViewAdded) {
            try {
                mWindowManager.removeViewImmediate(mWizardView);
            } catch (Exception e) {
                Log.e(mTag,"removeViewFromWindow has an exception: " +  e.toString());
            } finally {
                // Cleared even when removal throws, so a failed removal is not retried and a later
                // add is still allowed.
                mViewAdded = false;
            }
        }

        // Only teardown drops the reference; a call-triggered detach keeps it for reattachment.
        if(mWizardView != null && isFinish) {
            mWizardView = null;
        }
    }

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        // Starts as idle, so an idle report while the phone is already idle does not reattach the
        // view.
        int lastState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            Log.d(mTag,"mPhoneStateListener state: "+state);
            switch (state){
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(mTag,"mPhoneStateListener CALL_STATE_RINGING");
                    startUpdateWizardService();
                    // false keeps mWizardView so addViewBackToWindow can attach the same view once
                    // the call ends.
                    removeViewFromWindow(false);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(mTag,"mPhoneStateListener CALL_STATE_IDLE ");
                    // Ringing then idle: lastState is RINGING, so the view is reattached; a
                    // repeated idle with lastState IDLE does nothing. OFFHOOK matches no case but
                    // still updates lastState, so OFFHOOK followed by IDLE also reattaches.
                    if(lastState != state){
                        NavigationManager navigationManager = NavigationManager.getInstance(getApplicationContext());
                        navigationManager.disableStatusBarAndNavigationBar();
                        addViewBackToWindow();
                        stopUpdateWizardService();
                    }
                    break;
            }
            lastState = state;
        }
    };

    private void registerPhoneStateListener() {
        // The listener is registered only when the telephony service exists; without it, call
        // handling is skipped and unregistering does nothing.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(mTelephonyManager!= null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterPhoneStateListener() {
        if(mTelephonyManager!= null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void startUpdateWizardService() {
        Log.d(mTag,"startUpdateWizardService");
        // Started when a call rings and stopped once the call returns to idle.
        Intent intent = new Intent(this,MonitorOpenedAppService.class);
        startService(intent);
    }

    private void stopUpdateWizardService() {
        Intent intent = new Intent(this,MonitorOpenedAppService.class);
        stopService(intent);
    }
}
