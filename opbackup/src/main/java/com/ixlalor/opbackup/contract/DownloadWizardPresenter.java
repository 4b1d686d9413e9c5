/*
 * All five calls take no arguments and return nothing, so every outcome reaches the screen only
 * through its UpdateWizardView callbacks.
 */
package com.ixlalor.opbackup.contract;

/**
 * Presenter of the "new features" download screen: checks the server for wizard data, drives the
 * wizard download service and releases its listeners when the screen goes.
 */
public interface DownloadWizardPresenter {

    void checkUpdateWizard();

    void launchDownloadService();

    void startDownload();

    void stopDownload();

    void release();
}
