/*
 * Holds the wizard half of the main screen's contract: Presenter is what the screen calls to check
 * for, launch, start and stop the wizard download, and UpdateWizardView is what comes back.
 */
package com.ixlalor.opbackup;

/**
 * The update wizard's part of the main screen: CheckUpdateWizardPresenter checks and downloads the
 * wizard resources, and the screen hears about it through UpdateWizardView.
 */
public interface DownloadContract {

    interface Presenter {
        void checkUpdateWizard();

        void launchDownloadService();

        void startDownload();

        void stopDownload();

        /**
         * Stops listening for download events; the screen calls it when it is destroyed.
         */
        void unregister();
    }

    /**
     * What the wizard presenter (and CheckUpdatePresenter, by a cast) tells the screen.
     */
    interface UpdateWizardView {
        void onWizardDataAvailable();

        void onNoWizardData();

        void onWizardDataError();

        /**
         * The wizard resource size in bytes.
         */
        void updateDownloadedSize(long downloadedSize);

        /**
         * Unlike the byte-size callback, progress comes with two sizes, the written size first and
         * then the total.
         */
        void onDownloadProgress(int progress, long writeSize, long totalSize);

        void onDownloadSuccess();

        void onVerifyPackage();

        /**
         * The wizard download failed while the network is gone.
         */
        void onDownloadFailed();

        void onWizardDownloadStarted();

        void onWizardDownloadPaused();
    }

    /**
     * The screen that hosts both presenters.
     */
    interface View2 extends UpdateWizardView {
        /**
         * Because View2 extends UpdateWizardView, a screen implementing View2 can be passed
         * anywhere the narrower wizard view is expected.
         */
        void onDownloadStarted();
    }
}
