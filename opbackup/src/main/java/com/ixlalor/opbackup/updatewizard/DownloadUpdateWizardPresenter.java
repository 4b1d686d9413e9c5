/*
 * Links the update-wizard view to a remote check and to the wizard download service. A check goes
 * through HttpRequestHelper with mCheckCallback, which turns each outcome into a message posted on
 * mHandler with a delay, and mHandler then calls the matching view method. Download commands go
 * out as intents to DownloadWizardService, and progress and results come back as DownloadRequest
 * events on EventBus, which mDownloadListener passes to the view. mStartTime is shared by the
 * constructor, checkUpdateWizard and sendDelayedMessage.
 */
package com.ixlalor.opbackup.updatewizard;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.event.EventListener;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.contract.DownloadWizardPresenter;
import com.ixlalor.opbackup.contract.UpdateWizardView;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.service.DownloadWizardService;
import com.ixlalor.opbackup.updatewizard.entity.DataEntity;

/**
 * Registers for download events on construction. release() must be called to unregister and to
 * drop pending messages.
 */
public class DownloadUpdateWizardPresenter implements DownloadWizardPresenter {

    /**
     * The view gets delayed check results through mHandler and download events straight from
     * mDownloadListener.
     */
    private UpdateWizardView mView;
    /**
     * Set in the constructor and reset by each checkUpdateWizard. sendDelayedMessage measures
     * elapsed time from it.
     */
    private long mStartTime;
    private static final int DELAY_MILLIS = 450;
    private static final String TAG = "DownloadUpdateWizardPresenter";
    /**
     * One message code for each check outcome, matched by the switch in handleMessage.
     */
    private static final int MSG_SHOW_DATA = 1;
    private static final int MSG_SHOW_NO_DATA = 2;
    private static final int MSG_CHECK_ERROR = 3;

    public DownloadUpdateWizardPresenter(UpdateWizardView view) {
        mView = view;
        EventBus.getInstance().register(DownloadRequest.class, mDownloadListener);
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Check results pass through this handler, so they are shown with the delay from
     * sendDelayedMessage.
     */
    private Handler mHandler = new Handler() {
        // A Handler built with no arguments uses the looper of the thread that builds the
        // presenter, so the view methods run on that thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_DATA:
                    mView.showWizardData();
                    break;
                case MSG_SHOW_NO_DATA:
                    mView.showNoWizardData();
                    break;
                case MSG_CHECK_ERROR:
                    mView.showCheckError();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each of the three outcomes posts exactly one message. The entity passed to onSuccess is not
     * used here; only its arrival matters.
     */
    private HttpRequestHelper.WizardCallback mCheckCallback = new HttpRequestHelper.WizardCallback() {

        @Override
        public void onSuccess(DataEntity entity) {
            Log.d(TAG, "mCheckUpdateWizardCallback onExist data");
            sendDelayedMessage(MSG_SHOW_DATA);
        }

        @Override
        public void onEmpty() {
            Log.w(TAG, "mCheckUpdateWizardCallback onNotExist no wizard data");
            sendDelayedMessage(MSG_SHOW_NO_DATA);
        }

        @Override
        public void onFailure(String errorMsg) {
            Log.e(TAG, "mCheckUpdateWizardCallback onError errorMsg:" + errorMsg);
            sendDelayedMessage(MSG_CHECK_ERROR);
        }
    };

    /**
     * Package-private field. The constructor and release must pass this same instance to EventBus,
     * or unregister would not match. Statuses other than progress and result, and result codes
     * other than success and failed, are ignored.
     */
    EventListener<DownloadRequest> mDownloadListener = new EventListener<DownloadRequest>() {
        @Override
        public void onEvent(DownloadRequest e) {
            // Download events call the view directly and bypass the delay handler.
            if (e.type != DownloadWizardService.TYPE_NEW_FEATURES) {
                return;
            }
            if (e.status == DownloadWizardService.STATUS_PROGRESS) {
                // progress
                mView.showDownloadProgress(e.progress, e.totalSize, e.downloadSize);
            } else if (e.status == DownloadWizardService.STATUS_RESULT) {
                // success or failure
                switch (e.result) {
                    case DownloadWizardService.RESULT_SUCCESS:
                        Log.d(TAG, "onEvent success");
                        mView.onDownloadSuccess();
                        break;
                    case DownloadWizardService.RESULT_FAILED:
                        Log.d(TAG, "onEvent failed");
                        mView.onDownloadFailed();
                        break;
                    default:
                        break;
                 }
            }
        }
    };

    /**
     * Results are shown no earlier than 450 ms after the check started. After 120 ms the delay is
     * 330 ms; after 600 ms it would be -150, so it is clamped to 0.
     */
    private void sendDelayedMessage(int what) {
        // Time since the latest check started, for example 120 ms when the response comes back
        // quickly.
        long during = (System.currentTimeMillis() - mStartTime);
        long delayMillis = DELAY_MILLIS - during;
        Logger.log(TAG, "sendEmptyMessage delay:" + delayMillis);
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        // Messages still pending when release runs are removed there, so they never reach the
        // view.
        mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    @Override
    public void checkUpdateWizard() {
        // The delay is measured from the latest check, not from construction.
        mStartTime = System.currentTimeMillis();
        // Uses the same OTA id that startDownload later sends to the service.
        String romVersion = UpdateWizardUtils.getCurrentOtaId();
        Log.d(TAG, "checkWhetherHasUpdateWizard romVersion:" + romVersion);
        HttpRequestHelper.fetchRsaPublicKey(romVersion, mCheckCallback);
    }

    @Override
    public void launchDownloadService() {
        Logger.log(TAG, "launch DownloadWizard Service");
        Intent intent = new Intent(OTApplication.getContext(), DownloadWizardService.class);
        // false tells the service not to begin downloading; startDownload sends true.
        intent.putExtra(DownloadWizardService.EXTRA_START_DOWNLOAD, false);
        OTApplication.getContext().startService(intent);
    }

    @Override
    public void startDownload() {
        Log.d(TAG, "startDownloadUpdateWizard...");
        Intent intent = new Intent(OTApplication.getContext(), DownloadWizardService.class);
        intent.putExtra(DownloadWizardService.EXTRA_START_DOWNLOAD, true);
        // The service gets the current OTA id together with the start flag.
        intent.putExtra(DownloadWizardService.EXTRA_OTA_ID, UpdateWizardUtils.getCurrentOtaId());
        OTApplication.getContext().startService(intent);
    }

    @Override
    public void stopDownload() {
        Intent intent = new Intent(OTApplication.getContext(),DownloadWizardService.class);
        // Stopping is sent to the service as a start request carrying a stop extra.
        intent.putExtra(DownloadWizardService.EXTRA_STOP_DOWNLOAD, true);
        OTApplication.getContext().startService(intent);
    }

    @Override
    public void release() {
        // A null token removes every pending message and callback, so no delayed check result
        // arrives after release.
        mHandler.removeCallbacksAndMessages(null);
        // Uses the listener instance registered in the constructor, so download events stop
        // reaching the view.
        EventBus.getInstance().unregister(DownloadRequest.class, mDownloadListener);
        // Pending HTTP requests are cancelled once the handler queue is cleared and the listener
        // is removed.
        HttpRequestHelper.cancelRequests();
    }
}
