/*
 * Splits the update screen into a presenter that the screen drives through resume, retry and
 * destroy, and a view that the presenter calls with install progress, outcome and release-note
 * sections; a null section list means there are no notes to show.
 */
package com.ixlalor.localupdate.ui.update;

import com.ixlalor.opbackup.utils.ReleaseNoteParser.ReleaseNoteSection;

import java.util.List;

/**
 * The update screen and the presenter that drives it with the local A/B install's states.
 */
public interface UpdateContract {

    interface UpdatePresenter {
        void resume();

        void retry();

        void destroy();
    }

    interface UpdateView {
        void showInstalling();

        /**
         * progress is a percent; text is what the size line shows, e.g. "45%".
         */
        void updateInstallProgressView(int progress, String text);

        void showInstallCompleted(List<ReleaseNoteSection> logItems);

        void showInstallFailed();

        void showRetryFailed();

        void showUpdateLogs(List<ReleaseNoteSection> logItems);

        void showErrorDialog(String errorMsg);
    }
}
