/*
 * Holds two callback interfaces and no state of its own. UpdateEvents declares signals and data
 * for an update check, download and install, such as versions, URLs, error codes and release-note
 * sections. ProgressEvents declares finer stage signals plus byte and stage counts. The order in
 * which these methods fire is set by the code that calls them.
 */
package com.ixlalor.opbackup;

import com.ixlalor.opbackup.utils.ReleaseNoteParser;

import java.util.List;

/**
 * Both interfaces have package access, so only classes in com.ixlalor.opbackup can implement or
 * use them.
 */
public class OtaCallbacks {

    /**
     * Most methods are bare signals; data travels as strings, release-note section lists, and an
     * int code paired with a message in onFailure or with a version string in onErrorCode.
     */
    interface UpdateEvents {
        void onStart();
        void onStop();
        void onConnected();
        void onDisconnected();
        void onNetworkLost();
        void onTimeout();
        void onPause();
        void onResume();
        void onMessage(String message);
        void onSuccess();
        void onFailure(int code, String message);
        void onCancelled();
        void onErrorCode(int errorcode, String newerVersion);
        void onRetry();
        void onTitle(String newerVersion);
        void onSummary(String details);
        void onUrl(String url);
        void onPathReady(String path);
        void onNameReady(String name);
        void onDownloadDone(String path);
        /**
         * Both detail callbacks take a URL and a list of ReleaseNoteParser.ReleaseNoteSection; the
         * wizard one is keyed by an OTA id, the update one by a version string.
         */
        void onWizardDetails(String otaId, String url, List<ReleaseNoteParser.ReleaseNoteSection> sectionList);
        void onUpdateDetails(String version, String url, List<ReleaseNoteParser.ReleaseNoteSection> sectionList);
        void onProgress(int type);
        void onVersionFound(String value);
        void onUpdateAvailable();
        void onNoUpdate();
        void onReboot();
        void onInstall();
        void onFinish();
        void onItemsSelected(List<ReleaseNoteParser.ReleaseNoteSection> selectedItems);
        void onItemsFound(List<ReleaseNoteParser.ReleaseNoteSection> items);
        void onReset();
        void onIdle();
        void onSkip();
    }

    /**
     * Only onBytes (a long byte count) and onStage (an int stage) carry data; the other methods
     * are bare signals.
     */
    interface ProgressEvents {
        void onBegin();
        void onEnd();
        void onPrepare();
        void onVerify();
        void onRestart();
        void onRollback();
        void onCommit();
        void onApply();
        void onAbort();
        void onCleanup();
        void onBytes(long bytes);
        void onStage(int stage);
        void onTick();
    }
}
