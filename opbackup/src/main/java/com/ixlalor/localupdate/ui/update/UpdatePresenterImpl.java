/*
 * The constructor connects the presenter to the manager, the scanner and the SD-card receiver only
 * when A/B updates are supported, and otherwise leaves updateManager and scanner null, so each
 * public entry point checks updateManager first. resume either replays the manager's state onto
 * the view or starts a scan; when the scan ends, installFoundPackage is posted to the main looper.
 * install records the package so that retry can use it again. destroy drops the posted work and
 * all three registrations and must be called when the screen goes.
 */
package com.ixlalor.localupdate.ui.update;

import android.os.Handler;
import android.os.Looper;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.localupdate.OTApplication;
import com.ixlalor.localupdate.abupdate.ABUpdateManager;
import com.ixlalor.localupdate.utils.SDCardReceiver;
import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.update.LocalScanner;
import com.ixlalor.opbackup.update.LocalScanner.PackageInfo;
import com.ixlalor.opbackup.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a local update package on storage with LocalScanner, installs it as a local A/B update
 * through ABUpdateManager and shows the manager's states on the UpdateView. A mounted SD card
 * starts a new scan. Manager callbacks arrive on the main looper; scan results arrive on the scan
 * thread and are handed to the main looper. A local package has no release notes, so the log
 * panel shows its placeholder. On a device without A/B updates nothing is scanned or installed.
 */
public class UpdatePresenterImpl implements UpdateContract.UpdatePresenter,
        ABUpdateManager.UpdateStateListener, LocalScanner.ScanListener, SDCardReceiver.SDCardListener {
    private static final String TAG = "UpdatePresenterImpl";

    private final OTApplication application;
    private final UpdateContract.UpdateView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ABUpdateManager updateManager;
    private LocalScanner scanner;
    /**
     * Each scan callback replaces this list with a new reference, and the main looper reads it;
     * onScanStarted sets an empty list, so a scan that finds nothing installs nothing.
     */
    private volatile List<PackageInfo> foundPackages = new ArrayList<>();
    /**
     * The package of the last install this presenter started; retry installs it again.
     */
    private File packageFile;

    public UpdatePresenterImpl(OTApplication application, UpdateContract.UpdateView view) {
        this.application = application;
        this.view = view;
        // Without A/B support nothing is registered, so the scan and mount callbacks are never
        // called and the public methods return early.
        if (SystemUtils.isAbUpdateSupported()) {
            updateManager = ABUpdateManager.getInstance(application);
            updateManager.registerUpdateStateListener(this);
            scanner = new LocalScanner(this, application);
            SDCardReceiver.getInstance().addListener(this);
        }
    }

    /**
     * Shows the manager's current state; when no install is running or done, scans for a package.
     */
    @Override
    public void resume() {
        if (updateManager == null) {
            return;
        }
        // A finished install, successful or failed, and a running one are all shown instead of
        // being scanned over; only an idle manager leads to a scan.
        if (updateManager.isUpdateSuccess()) {
            view.showInstallCompleted(null);
        } else if (updateManager.isUpdateFailed()) {
            showFailed();
            view.showUpdateLogs(null);
        } else if (updateManager.isUpdating()) {
            showProgress(updateManager.getProgress());
            view.showUpdateLogs(null);
        } else {
            scanner.startScan();
        }
    }

    @Override
    public void retry() {
        // Only a package installed by this presenter can be retried; a fresh presenter has no
        // packageFile, so retry does nothing. No OTA id is passed again.
        if (updateManager != null && updateManager.canRetry() && packageFile != null) {
            install(packageFile, null);
        }
    }

    @Override
    public void destroy() {
        // This runs before the early return, so even without A/B support a pending post cannot
        // reach the view after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        if (updateManager == null) {
            return;
        }
        updateManager.unregisterUpdateStateListener(this);
        SDCardReceiver.getInstance().removeListener(this);
        scanner.setListener(null);
    }

    /**
     * Installs the first compatible package found, unless an install is running or has finished.
     */
    private void installFoundPackage() {
        // A failed install does not block this path, so a later scan can start a fresh install
        // over it.
        if (updateManager.isUpdating() || updateManager.isUpdateSuccess()) {
            return;
        }
        // List order decides: for results [incompatible A, compatible B, compatible C], B is
        // installed and C is ignored.
        for (PackageInfo info : foundPackages) {
            if (info.compatible) {
                install(new File(info.path), info.otaIdLine);
                return;
            }
        }
        Logger.info(TAG, "no local update package found");
    }

    private void install(File file, String otaId) {
        Logger.info(TAG, "install " + file);
        // A false return shows the not-enough-space message and changes nothing else: packageFile
        // keeps the previous package.
        if (!updateManager.installUpdate(file)) {
            view.showErrorDialog(application.getString(R.string.need_more_space_install));
            return;
        }
        // Set after installUpdate: installing the same path again resets both in memory.
        updateManager.setIsLocalUpdate(true);
        if (otaId != null) {
            updateManager.setInstallingOtaId(otaId);
        }
        packageFile = file;
        view.showInstalling();
        view.showUpdateLogs(null);
    }

    private void showProgress(int progress) {
        // Called on every update, so a view showing another state switches to the installing
        // layout.
        view.showInstalling();
        view.updateInstallProgressView(progress, progress + "%");
    }

    private void showFailed() {
        // The same canRetry check gates retry(), so the retry view appears only when retry can
        // act.
        if (updateManager.canRetry()) {
            view.showRetryFailed();
        } else {
            view.showInstallFailed();
        }
    }

    @Override
    public void onProgressUpdated(int progress) {
        showProgress(progress);
    }

    @Override
    public void onUpdateSuccess() {
        view.showInstallCompleted(null);
    }

    @Override
    public void onUndefinedState(int state, int progress) {
        // A state the manager does not define is shown as a failure; state and progress are
        // ignored.
        showFailed();
    }

    @Override
    public void onEndWithError(int errorCode) {
        Logger.warn(TAG, "install failed: " + errorCode);
        showFailed();
    }

    @Override
    public void onScanStarted() {
        foundPackages = new ArrayList<>();
    }

    @Override
    public void onResultsUpdated(List<PackageInfo> results) {
        foundPackages = results;
    }

    @Override
    public void onScanFinished() {
        // This callback runs on the scan thread, and the install and view calls must run on the
        // main looper; destroy removes this post if it has not yet run.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                installFoundPackage();
            }
        });
    }

    @Override
    public void onMountStateChanged(boolean mount) {
        // Only a mount rescans; an unmount leaves the found list as it was.
        if (mount) {
            scanner.rescan();
        }
    }
}
