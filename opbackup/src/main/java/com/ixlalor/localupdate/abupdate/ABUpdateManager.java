/*
 * Drives an A/B install through the platform UpdateEngine and shares its state with listeners. The
 * single instance from getInstance binds a callback to the engine when it is built. installUpdate
 * starts an InstallTask whose TaskCallback records the start or a start failure. The engine
 * callback then moves the state through updating, success, failure or an undefined status, and
 * pushes each change to the registered listeners on the main thread. A partial wake lock is held
 * from task start until success, failure or an undefined status. The installing OTA id and
 * local-update flag are kept in default shared preferences, so a new process restores them.
 */
package com.ixlalor.localupdate.abupdate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixlalor.localupdate.OTApplication;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.abupdate.ABUpdateUtils;
import com.ixlalor.opbackup.task.InstallTask;
import com.ixlalor.opbackup.task.TaskCallback;
import com.ixlalor.opbackup.utils.DiagnoseUtils;
import com.ixlalor.opbackup.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ABUpdateManager {
    private static final String TAG = "ABUpdateManager";

    private Context context;
    private List<UpdateStateListener> listeners;
    private File currentPatchFile;
    /**
     * Holds one of the STATE_ values or STATUS_UNDEFINED; getProgress and the is... queries read
     * it.
     */
    private int abUpdateState = STATE_IDLE;
    private int abUpdateProgress = 0;
    /**
     * Stays -1 until updateErrorState or onPayloadApplicationComplete stores an error.
     */
    private int errorCode = -1;
    /**
     * Starts at -1, so the first installUpdate raises it to 0; canRetry allows a retry only while
     * it is below 1.
     */
    private int retryCount = -1;
    private boolean isLocalUpdate;
    private String installingOtaId;
    private UpdateEngine mUpdateEngine;
    private PowerManager.WakeLock wakeLock;
    private static volatile ABUpdateManager instance = null;
    private static final int STATE_IDLE = 0;
    private static final int STATE_UPDATING = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATUS_UNDEFINED = 99;

    public interface UpdateStateListener {
        void onUpdateSuccess();

        void onProgressUpdated(int progress);

        void onUndefinedState(int state, int progress);

        void onEndWithError(int errorCode);
    }

    class ABUpdateCallback extends UpdateEngineCallback {

        /**
         * Truncates, so 0.456 becomes 45, and only a fraction of exactly 1.0 gives 100.
         */
        private int reformatPercentageToInt(float percentage) {
            return (int) (percentage * 100);
        }

        @Override
        public void onStatusUpdate(int status, float percentage) {
            Logger.log(TAG, "onStatusUpdate -> status = " + status + ", percent = " + percentage);
            int progress = reformatPercentageToInt(percentage);
            // Downloading reports the live percentage. Verifying and finalizing hold at 99 until
            // the reboot-needed status sets 100. Any status not listed becomes STATUS_UNDEFINED
            // and frees the wake lock.
            switch (status) {
                case UpdateEngine.UpdateStatusConstants.IDLE:
                    abUpdateProgress = 0;
                    abUpdateState = STATE_IDLE;
                    break;
                // These two statuses change neither state nor progress and notify no listener.
                case 10:
                case 11:
                    break;
                case UpdateEngine.UpdateStatusConstants.UPDATE_AVAILABLE:
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    abUpdateState = STATE_UPDATING;
                    abUpdateProgress = progress;
                    notifyProgressUpdated(progress);
                    break;
                case UpdateEngine.UpdateStatusConstants.VERIFYING:
                case UpdateEngine.UpdateStatusConstants.FINALIZING:
                    abUpdateState = STATE_UPDATING;
                    // set 99% then waiting for engine report update success status(6)
                    abUpdateProgress = 99;
                    notifyProgressUpdated(99);
                    break;
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    abUpdateState = STATE_SUCCESS;
                    abUpdateProgress = 100;
                    notifyUpdateSuccess();
                    releaseWakeLock();
                    break;
                default:
                    abUpdateState = STATUS_UNDEFINED;
                    abUpdateProgress = progress;
                    notifyUndefinedState(status, progress);
                    releaseWakeLock();
                    break;
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errCode) {
            Logger.debug(TAG, "onPayloadApplicationComplete -> errorCode = " + errCode);
            // Success is not handled here; it arrives as the UPDATED_NEED_REBOOT status in
            // onStatusUpdate.
            if (errCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
                errorCode = errCode;
                abUpdateState = STATE_FAILED;
                notifyEndWithError(errCode);
                // The diagnosis record reads the application context, so OTApplication.onCreate must
                // already have run.
                DiagnoseUtils.recordOtaFailure(OTApplication.getAppContext(), "ABUpdate install failed errorCode " + errCode, true);
                releaseWakeLock();
            }
        }
    }

    private ABUpdateManager(Context context) {
        Logger.debug(TAG, "ABUpdateManager()");
        this.context = context;
        this.listeners = new ArrayList<>();
        mUpdateEngine = new UpdateEngine();
        // The callback is bound before any install starts, so engine status is received even for
        // an install begun in an earlier process. The engine calls back on its binder thread, so
        // the callbacks are handed to the main looper, where the listeners update views.
        mUpdateEngine.bind(new ABUpdateCallback(), new Handler(Looper.getMainLooper()));
        // Restores the values that setInstallingOtaId and setIsLocalUpdate persisted, so an
        // install in progress keeps its id and kind after the process restarts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        installingOtaId = prefs.getString("pref_installing_ota_id", null);
        isLocalUpdate = prefs.getBoolean("pref_installing_local_update", false);
        PowerManager pw = (PowerManager) OTApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OPLocalUpdate:ABUpdateManager");
        // Not reference counted, so a single release frees the lock however many times acquire
        // ran.
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Double-checked locking on the volatile field builds one instance. The context passed on
     * later calls is ignored; the first caller's context is kept for preferences and broadcasts.
     */
    public static ABUpdateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ABUpdateManager.class) {
                if (instance == null) {
                    instance = new ABUpdateManager(context);
                }
            }
        }
        return instance;
    }

    private void notifyProgressUpdated(int progress) {
        Logger.debug(TAG, "notifyProgressUpdated -> progress = " + progress);
        if (this.listeners != null) {
            for (UpdateStateListener listener : this.listeners) {
                listener.onProgressUpdated(progress);
            }
        }
    }

    private void notifyUndefinedState(int status, int progress) {
        Logger.debug(TAG, "notifyUndefinedState -> state = " + status + ", progress = " + progress);
        if (this.listeners != null) {
            for (UpdateStateListener listener : this.listeners) {
                listener.onUndefinedState(status, progress);
            }
        }
    }

    private void notifyEndWithError(int errorCode) {
        Logger.debug(TAG, "notifyEndWithError -> errorCode = " + errorCode + ", canRetry = " + retryCount
                + ", isLocalUpdate = " + isLocalUpdate);
        // Clears the upgrade flag only when no retry is left and the install was not local. For
        // example, on the first failure of a non-local install retryCount is 0, canRetry is true,
        // and the flag stays.
        if (!canRetry() && !isLocalUpdate) {
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
            pre.edit().putBoolean("pref_upgrade_state", false).apply();
        }
        if (this.listeners != null) {
            for (UpdateStateListener listener : this.listeners) {
                listener.onEndWithError(errorCode);
            }
        }
    }

    private void sendOtaInstallCompleteBroadcast(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.ixlalor.intent.action.OTA_INSTALL_COMPLETE");
        context.sendBroadcast(intent);
    }

    /**
     * Used for start failures. Unlike notifyEndWithError, it clears the upgrade flag for any
     * non-local install, whatever the retry count.
     */
    private void updateErrorState(int errorCode) {
        this.errorCode = errorCode;
        this.abUpdateState = STATE_FAILED;
        Logger.log(TAG, "updateErrorState -> errorCode = " + errorCode + ", isLocalUpdate = " + isLocalUpdate);
        if (!isLocalUpdate) {
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
            pre.edit().putBoolean("pref_upgrade_state", false).apply();
        }
    }

    /**
     * Clears in-memory fields only; the OTA id and local flag stored in preferences stay as they
     * were.
     */
    private void resetValues() {
        Logger.error(TAG, "resetValues");
        abUpdateState = STATE_IDLE;
        abUpdateProgress = 0;
        errorCode = -1;
        isLocalUpdate = false;
        currentPatchFile = null;
        retryCount = -1;
        installingOtaId = null;
    }

    private void notifyUpdateSuccess() {
        Logger.debug(TAG, "notifyUpdateSuccess");
        if (this.listeners != null) {
            for (UpdateStateListener listener : this.listeners) {
                listener.onUpdateSuccess();
            }
        }
        sendOtaInstallCompleteBroadcast(context);
    }

    /**
     * Acquires with no timeout, so the lock stays held until releaseWakeLock runs on success,
     * failure, an undefined status or a start error. Exceptions are only logged.
     */
    private void acquireWakeLock() {
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                Logger.debug(TAG, "acquireWakeLock");
                wakeLock.acquire();
            } catch (Exception e) {
                Logger.debug(TAG, "acquireWakeLock -> Exception: " + e.getMessage());
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                Logger.debug(TAG, "releaseWakeLock");
                wakeLock.release();
            } catch (Exception e) {
                Logger.debug(TAG, "releaseWakeLock -> Exception: " + e.getMessage());
            }
        }
    }

    public int getProgress() {
        Logger.debug(TAG, "getProgress -> mABUpdateState = " + abUpdateState + ", mABUpdateProgress = "
                + abUpdateProgress);
        // Failed, idle and undefined states report 0 rather than the last stored progress.
        if (abUpdateState == STATE_UPDATING || abUpdateState == STATE_SUCCESS) {
            return abUpdateProgress;
        } else {
            return 0;
        }
    }

    public void registerUpdateStateListener(UpdateStateListener listener) {
        Logger.debug(TAG, "registerUpdateStateListener -> listener = " + listener);
        // Duplicates are ignored, so a listener is called once per event however often it
        // registers.
        if ((listener != null) && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void setInstallingOtaId(String otaId) {
        this.installingOtaId = otaId;
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        pre.edit().putString("pref_installing_ota_id", otaId).apply();
    }

    public void setIsLocalUpdate(boolean isLocal) {
        Logger.debug(TAG, "setIsLocalUpdate -> isLocal = " + isLocal);
        this.isLocalUpdate = isLocal;
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        pre.edit().putBoolean("pref_installing_local_update", isLocal).apply();
        // Clearing the local flag also clears the stored OTA id, both in memory and in
        // preferences.
        if (!isLocal) {
            setInstallingOtaId(null);
        }
    }

    /**
     * Queues an asynchronous install of patchFile and returns true. It returns false only when the
     * space check fails. The outcome arrives later through TaskCallback and the engine
     * callback.
     */
    public boolean installUpdate(File patchFile) {
        Logger.debug(TAG, "installUpdate -> patchFile = " + patchFile
                + ", mCurrentPatchFile = " + currentPatchFile);
        // Free space is checked only on devices that support the update reserve; elsewhere the
        // install is queued without a check.
        if (SystemUtils.isUpdateReserveSupported() && !ABUpdateUtils.hasEnoughSpace(patchFile.getAbsolutePath())) {
            Logger.error(TAG, "installUpdate -> the user data partition is not enough!");
            return false;
        }

        // Installing the same path again first resets all in-memory state, including isLocalUpdate
        // and retryCount. The reset sets retryCount to -1, so after the increment below it is 0
        // and canRetry holds again for a non-local install. A different path keeps the count, so a
        // second file raises it to 1 and canRetry becomes false.
        if (currentPatchFile != null && patchFile != null) {
            if (TextUtils.equals(currentPatchFile.getPath(), patchFile.getPath())) {
                resetValues();
                this.currentPatchFile = patchFile;
            }
        }
        currentPatchFile = patchFile;
        ++retryCount;
        Logger.log(TAG, "installUpdate -> mRetryCount = " + retryCount);

        TaskCallback callback = new TaskCallback() {
            @Override
            public void onStart() {
                abUpdateState = STATE_UPDATING;
                acquireWakeLock();
            }

            @Override
            public void onError(Exception error) {
                Logger.error(TAG, "InstallUpdateCallback -> exception: " + error.getMessage());
                // A start error with exactly this message counts as success because an install is
                // already waiting for reboot. Success listeners run and the completion broadcast
                // is sent.
                if ("An update already applied, waiting for reboot".equals(error.getMessage())) {
                    abUpdateState = STATE_SUCCESS;
                    notifyUpdateSuccess();
                } else {
                    // 200 stands for any failure to start the install. It is stored, passed to
                    // listeners and put in the diagnosis record.
                    updateErrorState(200);
                    notifyEndWithError(200);
                    DiagnoseUtils.recordOtaFailure(OTApplication.getAppContext(),
                            "ABUpdate install failed errorCode 200",
                            true);
                }
                releaseWakeLock();
            }
        };

        InstallTask installTask = new InstallTask(callback, mUpdateEngine, patchFile);
        installTask.execute();
        return true;
    }

    public void unregisterUpdateStateListener(UpdateStateListener listener) {
        Logger.debug(TAG, "unregisterUpdateStateListener -> listener = " + listener);
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    public boolean isIdle() {
        Logger.debug(TAG, "isIdle -> mABUpdateState = " + abUpdateState);
        return abUpdateState == STATE_IDLE;
    }

    public boolean isUpdating() {
        Logger.debug(TAG, "isUpdating -> mABUpdateState = " + abUpdateState);
        return abUpdateState == STATE_UPDATING;
    }

    public boolean isUpdateSuccess() {
        Logger.debug(TAG, "isUpdateSuccess -> mABUpdateState = " + abUpdateState);
        return abUpdateState == STATE_SUCCESS;
    }

    public boolean isUpdateFailed() {
        Logger.debug(TAG, "isUpdateFailed:" + abUpdateState);
        // STATUS_UNDEFINED counts as failed, so any engine status not listed in onStatusUpdate
        // reads as a failure to callers.
        return abUpdateState == STATE_FAILED || abUpdateState == STATUS_UNDEFINED;
    }

    public boolean canRetry() {
        // Local installs never retry; other installs retry only while retryCount is -1 or 0.
        return retryCount < 1 && !isLocalUpdate;
    }

    public boolean isLocalUpdate() {
        return isLocalUpdate;
    }

    public String getInstallingOtaId() {
        return installingOtaId;
    }
}
