/*
 * Drives the update-wizard check and download for one view. checkUpdateWizard asks
 * HttpRequestHelper about the server OTA id, and mCheckCallback maps found, empty and failed
 * answers onto the view, loading the stored resource size when data is found. Starting, launching
 * and stopping the download are all sent as intents to DownloadWizardService, which reports back
 * through DownloadRequest events on the shared EventBus. The constructor registers
 * mDownloadListener, so unregister must be called when the view goes away. mTaskRunning keeps size
 * loads from overlapping, and mCallback is an optional second listener for size and verify
 * notices.
 */
package com.ixlalor.opbackup;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.event.EventListener;
import com.ixlalor.opbackup.download.DownloadRequest;
import com.ixlalor.opbackup.service.DownloadWizardService;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.updatewizard.HttpRequestHelper;
import com.ixlalor.opbackup.updatewizard.UpdateWizardUtils;
import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;
import com.ixlalor.opbackup.updatewizard.entity.DataEntity;
import com.ixlalor.opbackup.utils.NetworkUtils;
import com.ixlalor.opbackup.utils.SystemUtils;

public class CheckUpdateWizardPresenter implements DownloadContract.Presenter {

    private static final String TAG = "CheckUpdateWizardPresenter";

    private DownloadContract.UpdateWizardView mView;

    /**
     * True from UpdateSizeTask.onPreExecute until onWizardSizeLoaded ends; loadWizardSize starts
     * no task while it is set.
     */
    private boolean mTaskRunning = false;

    /**
     * Optional listener set through setCallback; every use is null-checked, so it may stay unset.
     */
    private CheckUpdateContract.Presenter mCallback;

    /**
     * Registering here ties the listener to this presenter; unregister is the matching removal.
     */
    public CheckUpdateWizardPresenter(DownloadContract.UpdateWizardView view) {
        mView = view;

        EventBus.getInstance().register(DownloadRequest.class, mDownloadListener);
    }

    public void setCallback(final CheckUpdateContract.Presenter callback) {
        mCallback = callback;
    }

    /**
     * A call made while a load is in flight is dropped, not queued.
     */
    public void loadWizardSize() {
        if (!mTaskRunning) {
            new UpdateSizeTask().execute();
        }
    }

    @Override
    public void checkUpdateWizard() {
        // The answer arrives asynchronously in mCheckCallback, not as a return value.
        String otaVersion = UpdateWizardUtils.getServerOtaId();
        Log.d(TAG, "checkWhetherHasUpdateWizard otaVersion:" + otaVersion);
        HttpRequestHelper.fetchRsaPublicKey(otaVersion, mCheckCallback);
    }


    @Override
    public void launchDownloadService() {
        Log.d(TAG, "launch DownloadWizard Service");

        // Same service and extra as startDownload, but with the start extra false where
        // startDownload sets it true.
        Intent intent = new Intent(OTApplication.getContext(), com.ixlalor.opbackup.service.DownloadWizardService.class);
        intent.putExtra("oneplus.opbackup.android.start_download.extra", false);
        OTApplication.getContext().startService(intent);
    }

    @Override
    public void startDownload() {
        Log.d(TAG, "startDownloadUpdateWizard...");

        Intent intent = new Intent(OTApplication.getContext(), com.ixlalor.opbackup.service.DownloadWizardService.class);
        intent.putExtra("oneplus.opbackup.android.start_download.extra", true);
        OTApplication.getContext().startService(intent);
    }

    @Override
    public void stopDownload() {
        // Stopping also goes through startService: the stop extra in the intent tells the service
        // what to do.
        Intent intent = new Intent(OTApplication.getContext(), com.ixlalor.opbackup.service.DownloadWizardService.class);
        intent.putExtra("oneplus.opbackup.android.stop_download.extra", true);
        OTApplication.getContext().startService(intent);

    }

    @Override
    public void unregister() {
        EventBus.getInstance().unregister(DownloadRequest.class, mDownloadListener);
    }


    /**
     * Reads the stored wizard source size in doInBackground and applies it on the main thread in
     * onPostExecute.
     */
    class UpdateSizeTask extends AsyncTask<Void, Void, Long> {

        public UpdateSizeTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set here, not in loadWizardSize; execute runs onPreExecute before it returns, so the
            // flag is already true for the next call made on the main thread.
            mTaskRunning = true;
        }

        @Override
        protected Long doInBackground(Void... params) {
            return computeWizardSize(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            onWizardSizeLoaded(result);
        }

        protected Long computeWizardSize(Void... params) {
            String newOtaId = UpdateWizardUtils.getServerOtaId();
            Long size = UpdateWizardDataManager.getInstance().getSourceSize(newOtaId);
            return size;
        }

        protected void onWizardSizeLoaded(Long size) {
            Log.d(TAG, "Get update wizard size:" + size + "=" + SystemUtils.formatSize(size));
            // A negative size skips every update, but the flag is still cleared below so a later
            // load can run.
            if (size >= 0) {
                mView.updateDownloadedSize(size);

                PatchInfo patchInfo = OTApplication.getInstance().getPatchFile();
                if (patchInfo != null) {
                    // The size is kept in startTime; the progress listener compares startTime plus
                    // packageSize with endTime plus downloadedSize to decide when to reload it.
                    patchInfo.startTime = size;
                } else {
                    Log.e(TAG, "set wizard resource size, but patch file is null");
                }

                if (mCallback != null) {
                    mCallback.onBytes(size);
                }
            }
            // Cleared only after the updates, so a loadWizardSize call made from inside onBytes is
            // ignored.
            mTaskRunning = false;
        }
    }

    /**
     * On a found entity the size load is started before the view hears that data is available; the
     * entity itself is not read.
     */
    private HttpRequestHelper.WizardCallback mCheckCallback = new HttpRequestHelper.WizardCallback() {
        @Override
        public void onSuccess(DataEntity entity) {
            Log.d(TAG, "mCheckUpdateWizardCallback onExist");
            loadWizardSize();
            mView.onWizardDataAvailable();
        }

        @Override
        public void onEmpty() {
            Log.w(TAG, "mCheckUpdateWizardCallback onNotExist no wizard data");
            mView.onNoWizardData();
        }

        @Override
        public void onFailure(String errorMsg) {
            Log.e(TAG, "mCheckUpdateWizardCallback onError errorMsg:" + errorMsg);
            mView.onWizardDataError();
        }
    };

    /**
     * Only wizard statuses 4 and 5 are handled; any other status is ignored.
     */
    EventListener<DownloadRequest> mDownloadListener = new EventListener<DownloadRequest>() {
        @Override
        public void onEvent(DownloadRequest event) {
            // Events of other download types share the bus and are dropped here.
            if (event.type != DownloadWizardService.TYPE_WIZARD) {
                return;
            }
            if (event.status == DownloadWizardService.STATUS_PROGRESS) {
                PatchInfo patchInfo = OTApplication.getInstance().getPatchFile();
                // Example: endTime 500 plus downloadedSize 300 gives 800, above startTime 600 plus
                // packageSize 100, which is 700, so the size is reloaded; the view gets the
                // progress either way.
                if ((patchInfo.endTime + patchInfo.downloadedSize) > (patchInfo.startTime + patchInfo.packageSize)) {
                    loadWizardSize();
                }
                mView.onDownloadProgress(event.progress, event.totalSize, event.speed);
            } else if (event.status == DownloadWizardService.STATUS_RESULT) {
                switch (event.result) {
                    case DownloadWizardService.RESULT_SUCCESS:
                        Log.d(TAG, "onEvent success");
                        // The callback is told to verify before the view shows success.
                        if (mCallback != null) {
                            mCallback.onVerify();
                        }
                        mView.onDownloadSuccess();
                        break;
                    // Verifying updates only the view; mCallback is not told.
                    case DownloadWizardService.RESULT_VERIFYING:
                        Log.d(TAG, "onEvent verify package");
                        mView.onVerifyPackage();
                        break;
                    // A failed result is reported as success, with onVerify, whenever the network
                    // is connected. Only an offline failure reaches onDownloadFailed. Other result
                    // codes are ignored.
                    case DownloadWizardService.RESULT_FAILED:
                        Log.d(TAG, "onEvent failed");
                        if (NetworkUtils.isNetworkConnected(OTApplication.getContext())) {
                            if (mCallback != null) {
                                mCallback.onVerify();
                            }
                            mView.onDownloadSuccess();
                        } else {
                            mView.onDownloadFailed();
                        }
                        break;
                }
            }
        }
    };
}
