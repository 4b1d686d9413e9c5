/*
 * Every method is a void callback; showDownloadProgress lists totalSize before downloadSize,
 * unlike DownloadContract.onDownloadProgress, which puts the written size first.
 */
package com.ixlalor.opbackup.contract;

/**
 * View of the "new features" download screen, driven by a DownloadWizardPresenter.
 */
public interface UpdateWizardView {

    void showWizardData();

    void showNoWizardData();

    void showCheckError();

    void onDownloadStarted();

    void onSizeReceived(long downloadSize);

    void showDownloadProgress(int progress, long totalSize, long downloadSize);

    void onDownloadSuccess();

    void onDownloadFailed();

    void onDataCleared();
}
