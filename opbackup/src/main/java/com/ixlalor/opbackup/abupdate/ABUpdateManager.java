/*
 * Drives an A/B system update through the platform UpdateEngine and turns its callbacks into a
 * small state machine (idle, updating, waiting for reboot, failed, undefined) that registered
 * listeners observe. installUpdate starts an InstallTask. That task's TaskCallback and the
 * engine's ABUpdateCallback both write the shared state, progress and error code, and both report
 * outcomes through the notify methods. On success the manager writes preferences, broadcasts
 * completion and may reboot at once; on failure it records a diagnosis and, for non-local updates,
 * clears the upgrade-state preference. A partial wake lock is held from task start until a
 * terminal status, and the local-update flag and OTA id persist in preferences across instances.
 */
package com.ixlalor.opbackup.abupdate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.task.InstallTask;
import com.ixlalor.opbackup.task.TaskCallback;
import com.ixlalor.opbackup.updatewizard.UpdateWizardUtils;
import com.ixlalor.opbackup.enterprise.DeviceUpdateManager;
import com.ixlalor.opbackup.utils.DiagnoseUtils;
import com.ixlalor.opbackup.utils.OpLog;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.SystemUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ABUpdateManager {
    private static final String TAG = "ABUpdateManager";

    /**
     * Values held in updateState; STATE_UNDEFINED is set for any engine status the callback does
     * not map to one of the others.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_UPDATING = 1;
    public static final int STATE_WAIT_REBOOT = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_UNDEFINED = 99;

    /**
     * Error code used when the install task itself fails, as opposed to codes delivered by the
     * engine.
     */
    public static final int ERROR_INSTALL_FAILED = 200;

    private Context context;
    private UpdateEngine mUpdateEngine;
    private UpdateEngineCallback mCallback;
    private PowerManager.WakeLock wakeLock;

    /**
     * Copy-on-write, so the notify loops iterate a snapshot and a listener may add or remove
     * itself from inside a callback.
     */
    private List<UpdateStateListener> listeners;

    /**
     * Engine status values that are only logged; they leave state and progress untouched.
     */
    private static final int STATUS_MILESTONE_ONE = 10;
    private static final int STATUS_MILESTONE_TWO = 11;

    private int updateState = STATE_IDLE;
    private int progress = 0;
    /**
     * -1 means no error recorded; it is set either to the engine's error code or to
     * ERROR_INSTALL_FAILED.
     */
    private int errorCode = -1;
    /**
     * Starts at -1 so the first installUpdate call raises it to 0; canRetry allows a retry only
     * while it is below 1, which means one retry after the first attempt.
     */
    private int retryCount = -1;
    private boolean localUpdate = false;
    private String installingOtaId = null;
    private File lastInstallFile;

    private static ABUpdateManager instance;

    /**
     * Reads the persisted local-update flag and OTA id first, so values saved by setIsLocalUpdate
     * and setOtaId carry over to a new instance.
     */
    public ABUpdateManager(Context context) {
        this.context = context;
        loadPreferences();
        mUpdateEngine = new UpdateEngine();
        mCallback = new ABUpdateCallback();
        listeners = new CopyOnWriteArrayList<UpdateStateListener>();
        // The listener list is created before binding because callbacks can arrive once bound. The
        // wake lock is created afterwards, and the wake-lock helpers check for null until then.
        mUpdateEngine.bind(mCallback);
        OpLog.logDebug(TAG, "~ABUpdateManager");
        // The wake lock is obtained through the application context, not the context passed in.
        PowerManager pm = (PowerManager) OTApplication.getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference counted, so a single release frees it no matter how many times acquire ran
        // before.
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Synchronized and re-checks for null, so concurrent first calls build only one instance.
     */
    private static synchronized void createInstance(Context context) {
        if (instance == null) {
            OpLog.logDebug(TAG, "init");
            instance = new ABUpdateManager(context);
        }
    }

    /**
     * Unsynchronized fast path; only the first creation goes through createInstance, and the
     * context passed on later calls is ignored.
     */
    public static ABUpdateManager getInstance(Context context) {
        if (instance == null) {
            createInstance(context);
        }
        return instance;
    }


    /**
     * onUndefinedState receives the raw engine status in its errorCode parameter, not an error
     * code.
     */
    public interface UpdateStateListener {

        void onProgressUpdated(int progress);

        void onUpdateSuccess();

        void onEndWithError(int errorCode);

        void onUndefinedState(int errorCode, int progress);
    }

    /**
     * Null and duplicate listeners are ignored, so registering twice still yields one notification
     * per event.
     */
    public void addUpdateStateListener(UpdateStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            OpLog.logDebug(TAG, "registerUpdateStateListener");
            listeners.add(listener);
        }
    }

    public void removeUpdateStateListener(UpdateStateListener listener) {
        if (listener != null && listeners.contains(listener)) {
            OpLog.logDebug(TAG, "unregisterUpdateStateListener");
            listeners.remove(listener);
        }
    }

    /**
     * Returns 0 outside updating and waiting-for-reboot, so idle or failed states show no leftover
     * progress; after success it reads 100.
     */
    public int getProgress() {
        if (updateState == STATE_UPDATING || updateState == STATE_WAIT_REBOOT) {
            OpLog.logDebug(TAG, "getProgress -> " + progress);
            return progress;
        } else {
            return 0;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isIdle() {
        return updateState == STATE_IDLE;
    }

    public boolean isUpdating() {
        return updateState == STATE_UPDATING;
    }

    public boolean isWaitingReboot() {
        return updateState == STATE_WAIT_REBOOT;
    }

    /**
     * Undefined engine statuses count as failures here too.
     */
    public boolean isUpdateFailed() {
        OpLog.logDebug(TAG, "isUpdateFailed:" + updateState);
        return updateState == STATE_FAILED || updateState == STATE_UNDEFINED;
    }

    /**
     * Clears in-memory state only; the values stored in preferences stay, and retryCount returns
     * to -1 so the next install counts as a first attempt.
     */
    private void resetValues() {
        OpLog.logError(TAG, "resetValues");
        updateState = STATE_IDLE;
        progress = 0;
        errorCode = -1;
        localUpdate = false;
        lastInstallFile = null;
        retryCount = -1;
        installingOtaId = null;
    }

    public void reset() {
        OpLog.logError(TAG, "reset");
        resetValues();
    }

    private void loadPreferences(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        localUpdate = preferences.getBoolean("pref_installing_local_update", false);
        installingOtaId = preferences.getString("pref_installing_ota_id", null);
    }
    /**
     * Receives engine callbacks once bound in the constructor and maps each engine status onto
     * this manager's state and listeners.
     */
    class ABUpdateCallback extends UpdateEngineCallback {
        @Override
        public void onStatusUpdate(int status, float percent) {
            // percent arrives as a fraction; for example 0.4237 becomes 42, because the cast
            // truncates.
            int progress = reformatPercentageToInt(percent);
            /*
             * 0 - UPDATE_STATUS_IDLE
             * 1 - UPDATE_STATUS_CHECKING_FOR_UPDATE
             * 2 - UPDATE_STATUS_UPDATE_AVAILABLE
             * 3 - UPDATE_STATUS_DOWNLOADING
             * 4 - UPDATE_STATUS_VERIFYING
             * 5 - UPDATE_STATUS_FINALIZING
             * 6 - UPDATE_STATUS_UPDATED_NEED_REBOOT
             * 7 - UPDATE_STATUS_REPORTING_ERROR_EVENT
             * 8 - UPDATE_STATUS_ATTEMPTING_ROLLBACK
             * 9 - UPDATE_STATUS_DISABLED
             */
            switch (status) {
                case UpdateEngine.UpdateStatusConstants.IDLE:
                    OpLog.logDebug(TAG, "onStatusUpdate:" + status + ", " + percent);
                    updateState = STATE_IDLE;
                    ABUpdateManager.this.progress = 0;
                    break;
                // Falls into DOWNLOADING, so an available update is already treated as in progress
                // at its reported percent.
                case UpdateEngine.UpdateStatusConstants.UPDATE_AVAILABLE:
                    OpLog.logDebug(TAG, "UPDATE_AVAILABLE");
                    // fall through
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    updateState = STATE_UPDATING;
                    ABUpdateManager.this.progress = progress;
                    notifyProgress(progress);
                    break;
                // Progress is pinned at 99 in these phases instead of their own percentages, so it
                // stays below the 100 that marks success.
                case UpdateEngine.UpdateStatusConstants.VERIFYING:
                case UpdateEngine.UpdateStatusConstants.FINALIZING:
                    OpLog.logDebug(TAG, "onStatusUpdate:" + status + ", " + percent);
                    updateState = STATE_UPDATING;
                    ABUpdateManager.this.progress = 99;
                    notifyProgress(99);
                    break;
                // Terminal success: notifyUpdateSuccess runs before the wake lock is dropped, and
                // it may reboot the device.
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    OpLog.logDebug(TAG, "onStatusUpdate:" + status + ", " + percent);
                    updateState = STATE_WAIT_REBOOT;
                    ABUpdateManager.this.progress = 100;
                    notifyUpdateSuccess();
                    releaseWakeLock();
                    break;
                // Logged only; state and progress stay as they were.
                case STATUS_MILESTONE_ONE:
                    // fall through
                case STATUS_MILESTONE_TWO:
                    OpLog.logInfo(TAG, "onStatusUpdate: " + status + ", "
                             + percent);
                    break;
                // Any status not handled above, such as checking for an update or reporting an
                // error event, ends in STATE_UNDEFINED, and the status goes to listeners as
                // errorCode.
                default:
                    OpLog.logDebug(TAG, "onStatusUpdate:" + status + ", " + percent);
                    updateState = STATE_UNDEFINED;
                    ABUpdateManager.this.progress = progress;
                    notifyUndefinedState(status, progress);
                    releaseWakeLock();
                    break;
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errCode) {
            OpLog.logDebug(TAG, "onPayloadApplicationComplete:" + errCode);
            if (errCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
                updateState = STATE_FAILED;
                errorCode = errCode;
                notifyEndWithError(errCode);
                DiagnoseUtils.recordOtaFailure(OTApplication.getContext(), "ABUpdate install failed errorCode " + errCode, true);
                releaseWakeLock();
            }
        }

        private int reformatPercentageToInt(float percent) {
            return (int) (percent * 100f);
        }
    }

    /**
     * Returns false only when the reserve-space check refuses; true means the task was started,
     * and the outcome arrives later through listeners.
     */
    public boolean installUpdate(File packageFile) {
        OpLog.logDebug(TAG, "installUpdate:" + packageFile + ", last one:" + lastInstallFile );

        // Free space is checked only on devices that support update reserve.
        if(SystemUtils.isUpdateReserveSupported() && !ABUpdateUtils.hasEnoughSpace(packageFile.getAbsolutePath())){
            OpLog.logError(TAG, "installPackage failed, the user data partition is not enough");
            return false;
        }


        if (lastInstallFile != null && packageFile != null && TextUtils.equals(lastInstallFile.getPath(), packageFile.getPath())) {
            resetValues();
            lastInstallFile = packageFile;
        }

        // Each call counts as an attempt: the first call makes it 0, the second makes it 1, after
        // which canRetry returns false.
        retryCount++;
        OpLog.logInfo(TAG, "Install Update Retry Count = " + retryCount);

        // onStart and onError come from the InstallTask; success after a start is reported by the
        // engine callback, not here.
        TaskCallback installCallBack = new TaskCallback() {
            @Override
            public void onStart() {
                updateState = STATE_UPDATING;
                acquireWakeLock();
            }

            @Override
            public void onError(Exception e) {
                OpLog.logError(TAG, "install exception:" + e.getMessage());
                // An error saying an update is already applied is treated as success and moves
                // straight to waiting for reboot.
                if ("An update already applied, waiting for reboot".equals(e.getMessage())){
                    updateState = STATE_WAIT_REBOOT;
                    notifyUpdateSuccess();
                } else {
                    // State and error code are set before listeners are notified, so a listener
                    // calling getErrorCode or isUpdateFailed sees the failure.
                    updateErrorState(ERROR_INSTALL_FAILED);
                    notifyEndWithError(ERROR_INSTALL_FAILED);
                    DiagnoseUtils.recordOtaFailure(OTApplication.getContext(), "ABUpdate install failed errorCode " + ERROR_INSTALL_FAILED, true);
                }
                releaseWakeLock();
            }
        };

        InstallTask installTask = new InstallTask(installCallBack, mUpdateEngine, packageFile);
        installTask.execute();

        return true;
    }


    private void notifyProgress(int progress) {
        if (listeners != null) {
            for (UpdateStateListener listener : listeners) {
                listener.onProgressUpdated(progress);
            }
        }
    }

    /**
     * For non-local updates, sets the boot-from-upgrade preference and enables the wizard switch
     * only when wizard data for the server OTA id exists. It then notifies listeners and
     * broadcasts, and reboots last, only when the device update policy allows an automatic update
     * now.
     */
    private void notifyUpdateSuccess() {
        OpLog.logDebug(TAG, "notifyUpdateSuccess");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (!isLocalUpdate()) {
            OpLog.logDebug(TAG, "set BOOT_FROM_UPGRADE -- true");
            sp.edit().putBoolean("pref_boot_from_upgrade", true).commit();
            if (UpdateWizardUtils.isDataAndResourceExist(UpdateWizardUtils.getServerOtaId())) {
                SettingUtils.enableShowWizardSwitch(context);
            } else {
                OpLog.logWarning(TAG, "notifyUpdateSuccess no update wizard exist.");
            }
        }
        if (listeners != null) {
            for (UpdateStateListener listener : listeners) {
                listener.onUpdateSuccess();
            }
        }
        sendUpdateCompleteBroadcast(context);

        boolean shouldReboot = DeviceUpdateManager.isAutomaticUpdateAllowedNow(context);
        OpLog.logDebug(TAG, "notifyUpdateSuccess need reboot for update policy :" + shouldReboot);
        if (shouldReboot) {
            SystemUtils.rebootAsUpdateSuccess(context);
        }
    }

    /**
     * Sets the failure state without notifying anyone; for non-local updates it clears the
     * upgrade-state preference at once, whatever retries remain.
     */
    private void updateErrorState(int errorCode){
        updateState = STATE_FAILED;
        this.errorCode = errorCode;
        OpLog.logInfo(TAG, "updateErrorState errorCode = "+ errorCode + " isLocalUpdate = " + localUpdate);
        if (!localUpdate) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_upgrade_state", false).commit();
        }
    }

    private void notifyEndWithError(int errorCode) {
        OpLog.logDebug(TAG, "notifyEndWithError errorCode:" + errorCode + " canRetry = " + retryCount + " isLocalUpdate = " + localUpdate);

        // For non-local updates the flag is cleared only once no retry remains: at retryCount 0 it
        // is kept, and at 1 it is cleared. Local updates never clear it here.
        if (!canRetry() && !localUpdate){
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_upgrade_state", false).commit();
        }


        if (listeners != null) {
            for (UpdateStateListener listener : listeners) {
                listener.onEndWithError(errorCode);
            }
        }
    }

    private void notifyUndefinedState(int errorCode, int progress) {
        OpLog.logDebug(TAG, "notifyUndefinedState:" + errorCode + ", progress:" + progress);
        if (listeners != null) {
            for (UpdateStateListener listener : listeners) {
                listener.onUndefinedState(errorCode, progress);
            }
        }
    }

    /**
     * True only for a non-local update with at most one attempt made, meaning retryCount is -1 or
     * 0.
     */
    public boolean canRetry(){
        return retryCount < 1 && !localUpdate;
    }

    /**
     * Releases first if held, then acquires with no timeout; any exception is logged and
     * swallowed, so wake-lock trouble does not interrupt the install flow.
     */
    private void acquireWakeLock() {
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                OpLog.logDebug(TAG, "acquireWakeLock");
                wakeLock.acquire();
            } catch (Exception e) {
                OpLog.logDebug(TAG, "Exception" + e.getMessage());
            }
        }
    }

    /**
     * Called on each terminal path; any exception from release is logged and swallowed.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                OpLog.logDebug(TAG, "releaseWakeLock");
                wakeLock.release();
            } catch (Exception e) {
                OpLog.logDebug(TAG, "Exception" + e.getMessage());
            }
        }
    }

    /**
     * Persisted so loadPreferences restores it; switching to a non-local update also clears the
     * stored OTA id.
     */
    public void setIsLocalUpdate(boolean isLocalUpdate){
        OpLog.logDebug(TAG, "setIsLocalUpdate:" + isLocalUpdate);
        this.localUpdate = isLocalUpdate;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_installing_local_update", isLocalUpdate).commit();

        if(!localUpdate)
            setOtaId(null);
    }

    public boolean isLocalUpdate(){
        return localUpdate;
    }

    /**
     * Passing null removes the key, which loadPreferences then reads back as null.
     */
    public void setOtaId(String otaId) {
        this.installingOtaId = otaId;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_installing_ota_id", otaId).commit();
    }

    public String getOtaId() {
        return installingOtaId;
    }

    /**
     * A null context sends nothing.
     */
    private void sendUpdateCompleteBroadcast(Context context) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setAction("com.ixlalor.intent.action.OTA_INSTALL_COMPLETE");
        context.sendBroadcast(intent);
    }

}
