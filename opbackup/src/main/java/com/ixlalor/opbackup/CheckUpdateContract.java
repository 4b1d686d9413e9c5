/*
 * Defines the whole boundary between the main update screen and its presenter. View2 covers every
 * state the screen can show through the check, download, verify and install stages, as well as
 * dialogs, toasts and text setters. Presenter takes the screen's lifecycle events and button
 * clicks, along with the two wizard callbacks.
 */
package com.ixlalor.opbackup;

import com.ixlalor.opbackup.utils.ReleaseNoteParser;

import java.util.List;

/**
 * The main screen (CheckUpdateActivity2) and its CheckUpdatePresenter talk through these two
 * interfaces only.
 */
public interface CheckUpdateContract {

    /**
     * What the presenter shows. Every call comes on the main thread.
     */
    interface View2 {
        void showCheckingView();

        void showCheckFailedView();

        void showNoUpdateView();

        /**
         * currentState and totalSize arrive as display strings; the section list feeds the same
         * release-note content that showUpdateLogs takes.
         */
        void showNewVersionView(String currentState, String totalSize,
                                List<ReleaseNoteParser.ReleaseNoteSection> releaseNoteSections);

        void showUpdateLogs(List<ReleaseNoteParser.ReleaseNoteSection> releaseNoteSections);

        void showNoNetworkView();

        void showDownloadingView();

        void updateDownloadProgress(int progress, String downloadText);

        void showDownloadView(String value);

        void showDownloadPausedView();

        void showDownloadFinishedView();

        void showDownloadFailedView(String text);

        void showReadyToUpgradeView();

        void showVerifiedView();

        void showVerifyFailedView();

        void showInstallingView();

        void showInstallCompletedView(List<ReleaseNoteParser.ReleaseNoteSection> sections);

        void updateInstallProgress(int progress, String text);

        void showRetryFailedView();

        void showInstallFailedView();

        void showInstallFailedNoRetryView();

        /**
         * Takes the same three kinds of value as showNewVersionView: a version string, a total
         * size string and the release-note sections.
         */
        void showPackageMissingView(String version, String total,
                                    List<ReleaseNoteParser.ReleaseNoteSection> sectionList);

        void setOsVersion(String version);

        void setDownloadButtonText(String value);

        /**
         * Takes a string resource id, where setDownloadButtonText takes ready text.
         */
        void setDownloadButtonTextRes(int text);

        void setTotalSizeText(String value);

        void showMessageDialog(String value);

        void showMobileNetworkDialog();

        void showSystemAlertDialog();

        void showShortToast(String message);

        void showLongToast(String message);

        void playBackgroundAnimation();

        void onCheckStarted();
    }

    /**
     * What the screen asks of the presenter. onBytes and onVerify come from the wizard presenter
     * (CheckUpdateWizardPresenter.setCallback).
     */
    interface Presenter {
        /**
         * Button clicks and lifecycle events come in separately; onBytes and onVerify are the only
         * calls that carry data from outside the screen.
         */
        void checkUpdate();

        void onOpenedFromNotification();

        void onViewResumed();

        void onStop();

        void destroy();

        void onDownloadButtonClicked();

        void continueDownloadOnMobileNetwork();

        void onWizardChecked();

        void installUpdate();

        void retryDownload();

        /**
         * The wizard resource size in bytes; it is added to the package size shown.
         */
        void onBytes(long bytes);

        /**
         * The wizard resources are downloaded, so the whole download is done.
         */
        void onVerify();
    }
}
