/*
 * Post-update screen shown in the overlay window managed by BaseWizardActivity. It disables the
 * status and navigation bars, inflates the completion layout, attaches it with addViewToWindow and
 * starts on the system version panel. Skip on that panel leads to startWizard. Start opens the
 * in-place wizard pages if their data and resources exist for the current OTA id, and otherwise
 * also leads to startWizard. startWizard either opens the privacy policy update and exits the app,
 * or moves on to attemptEnterDesktop, and a Handler retries the bar disabling and desktop entry on
 * delays under one shared retry cap.
 */
package com.ixlalor.opbackup.updatewizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.updatewizard.widget.SystemVersionView;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.AppTrackerUtil;
import com.ixlalor.opbackup.utils.navigation.NavigationManager;

public class UpdateCompleteActivity extends BaseWizardActivity {

    private static final String TAG = "UpdateCompleteActivity";

    private static final int MSG_DISABLE_NAVIGATION = 1;
    private static final int MSG_ENTER_DESKTOP = 2;

    private NavigationManager mNavigationBarHelper;
    private View mCompleteView;
    private SystemVersionView mVersionView;
    private UpdateWizardView mWizardController;
    private View mWizardLayout;

    /**
     * Counts handled retry messages of both types together; it is reset to 0 only when the cap is
     * reached.
     */
    private int mRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mNavigationBarHelper = NavigationManager.getInstance(this);
        disableNavigationBar();
        // Inflated without a parent because the view goes into its own window, not into the
        // activity content.
        mCompleteView = LayoutInflater.from(this).inflate(R.layout.activity_update_complete, null);
        bindViews();
        addViewToWindow(mCompleteView);
        showSystemVersion();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Drops pending retries and the delayed posts, including any queued exitApp, so none of
        // them run after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void bindViews() {
        mVersionView = mCompleteView.findViewById(R.id.view_system_version);
        mWizardLayout = mCompleteView.findViewById(R.id.layout_update_wizard);
        mVersionView.setBtnClickListener(mButtonClickListener);
    }

    public void showSystemVersion() {
        mVersionView.setVisibility(View.VISIBLE);
        mWizardLayout.setVisibility(View.GONE);
    }

    public void showUpdateWizard() {
        // The pages load only once the user asks for them (Start).
        if (mWizardController == null) {
            // Built only on the first Start and reused on later taps.
            mWizardController = new UpdateWizardView(this, mWizardLayout);
        }
        mVersionView.setVisibility(View.GONE);
        mWizardLayout.setVisibility(View.VISIBLE);
    }

    private void startWizard() {
        SettingUtils.displayUpdateWizardComplete(this);

        // start privacy policy activity if available
        if (CommonUtils.hasPrivacyPolicyUpdate(this)) {
            // Waits 500 ms before opening the privacy policy update, then a further 150 ms before
            // exiting the app.
            mHandler.postDelayed(() -> {
                CommonUtils.openPrivacyPolicyUpdate(UpdateCompleteActivity.this);
                mHandler.postDelayed(() -> OTApplication.exitApp(), 150);
            }, 500);
        } else {
            attemptEnterDesktop();
        }
    }

    private void disableNavigationBar() {
        boolean navigationIsVirtualButton = mNavigationBarHelper.isVirtualButtonMode();
        Log.d(TAG, "attempt disable navigationBar, navigation is virtualButton:" + navigationIsVirtualButton);

        // Both branches disable the bars; in non-virtual-button mode a retry is also scheduled 100
        // ms later, and that retry calls back into this method, so it keeps rescheduling until the
        // retry cap stops it.
        if (navigationIsVirtualButton) {
            mNavigationBarHelper.disableStatusBarAndNavigationBar();
        } else {
            mNavigationBarHelper.disableStatusBarAndNavigationBar();
            mHandler.sendEmptyMessageDelayed(MSG_DISABLE_NAVIGATION, 100);
        }
    }

    public void attemptEnterDesktop() {
        boolean isWizardSwitchOn = SettingUtils.isShowWizardEnabled(this);
        Log.d(TAG, "attemptEnterDesktop isWizardSwitchOn:" + isWizardSwitchOn);
        // While the switch still reads on, it is disabled and the check repeats 100 ms later,
        // within the shared retry cap.
        if (isWizardSwitchOn) {
            SettingUtils.disableShowWizardSwitch(this);//禁用开关
            mHandler.sendEmptyMessageDelayed(MSG_ENTER_DESKTOP, 100);
        } else {
            // The activity finishes before the home intent is started, and the app exits 150 ms
            // later.
            finish();
            startActivity(CommonUtils.getHomeIntent());
            mHandler.postDelayed(() -> OTApplication.exitApp(), 150);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage what:" + msg.what + " count:" + mRetryCount);
            // With only navigation retries, the counter goes from 0 to 11 over eleven handled
            // messages; the twelfth sees 11, clears both message types, resets the counter and
            // stops.
            if (mRetryCount > 10) {
                mHandler.removeMessages(MSG_DISABLE_NAVIGATION);
                mHandler.removeMessages(MSG_ENTER_DESKTOP);
                mRetryCount = 0;
                return;
            }

            if (msg.what == MSG_DISABLE_NAVIGATION) {
                disableNavigationBar();
            } else if (msg.what == MSG_ENTER_DESKTOP) {
                attemptEnterDesktop();
            }
            mRetryCount++;
        }
    };

    private SystemVersionView.ButtonClickListener mButtonClickListener
            = new SystemVersionView.ButtonClickListener() {
        @Override
        public void onSkip() {
            // Skip ignores whether wizard data exists and goes straight to startWizard.
            Logger.log(TAG, "skip");
            AppTrackerUtil.sendIntEvent("feature_skip", 1);
            startWizard();
        }

        @Override
        public void onStart() {
            Logger.log(TAG, "start");
            AppTrackerUtil.sendIntEvent("feature_enter", 1);
            // first check if the data and resources exist
            if (UpdateWizardUtils.isDataAndResourceExist(UpdateWizardUtils.getCurrentOtaId())) {
                Log.d(TAG, "UpdateWizardData And Resource is exist");
                showUpdateWizard();
            } else {
                startWizard();
            }
        }
    };

    @Override
    protected boolean isLightStatusBarSupported() {
        return false;
    }
}
