/*
 * Checks a remote server for a system update and records and announces any update it finds.
 * onHandleIntent first passes a series of gates: the current user must be the owner, the network
 * must be up, the device-update policy must allow the check, no A/B update may be active, and the
 * Cta setting must be on. It then sends a Volley request, and the reply comes back through
 * onResponse to handleCheckResponse. That method schedules the next check, may notify at boot, and
 * hands valid patches to processPatchResponse. processPatchResponse writes the system setting
 * "has_new_version_to_update" and preference keys, decides on notifications, and finally starts
 * the update-wizard lookup, whose callback runs WizardSizeTask.
 */
package com.ixlalor.opbackup;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.ixlalor.framework.event.EventBus;
import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.abupdate.ABUpdateManager;
import com.ixlalor.opbackup.download.NotificationHelper;
import com.ixlalor.opbackup.download.processor.ProcessorEvent;
import com.ixlalor.opbackup.download.task.DownloadManager;
import com.ixlalor.opbackup.enterprise.DeviceUpdateManager;
import com.ixlalor.opbackup.receiver.CheckUpdateReceiver;
import com.ixlalor.opbackup.compat.StorageServiceProvider;
import com.ixlalor.opbackup.update.HeaderJsonRequest;
import com.ixlalor.opbackup.update.PatchInfo;
import com.ixlalor.opbackup.update.ServerUrls;
import com.ixlalor.opbackup.update.UpdateManager;
import com.ixlalor.opbackup.update.UpdateResponseParser;
import com.ixlalor.opbackup.update.UpgradeInfo;
import com.ixlalor.opbackup.updatewizard.HttpRequestHelper;
import com.ixlalor.opbackup.updatewizard.UpdateWizardUtils;
import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;
import com.ixlalor.opbackup.updatewizard.entity.DataEntity;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;
import com.ixlalor.opbackup.utils.SettingUtils;
import com.ixlalor.opbackup.utils.SystemUtils;
import com.ixlalor.opbackup.utils.codec.RequestCipher;

import java.net.URI;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateService extends IntentService implements Response.ErrorListener, Response.Listener {
    private static final String TAG = "CheckUpdateService";
    public static final String ACTION_CHECK = "com.ixlalor.opbackup.action.CHECK";
    /**
     * Set from the intent in onHandleIntent and read later when the server reply arrives.
     * handleCheckResponse clears it after its boot-time notification, so later replies do not
     * repeat that notification.
     */
    private boolean bootCompleted = false;

    @Override
    public void onResponse(Object response) {
        // The listener is raw-typed, so the reply arrives as Object and is cast to JSONObject
        // here.
        handleCheckResponse((JSONObject) response);
    }

    public CheckUpdateService() {
        super(TAG);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // When the intent is null, the value from an earlier intent handled by this instance
            // stays in place.
            bootCompleted = intent.getBooleanExtra("boot_completed", false /* default */);
        }

        Log.d(TAG, "onHandleIntent Process.myUserHandle:" + Process.myUserHandle() 
            + " isOwner:"+StorageServiceProvider.isOwner(Process.myUserHandle()));
        // Secondary users return here without any network access or settings change.
        if (!StorageServiceProvider.isOwner(Process.myUserHandle())) {
            return;
        }

        OTApplication application = (OTApplication) getApplicationContext();

        if (!application.getNetworkUtils().isNetworkAvailable()) {
            Log.i(TAG, "Could not check for updates. Not connected to the network.");
            return;
        }
        if (DeviceUpdateManager.hasValidPolicy(this)) {
            if (!DeviceUpdateManager.isUpdateAvailableForManual(this)) {
                // A valid policy that allows no manual update clears the system-wide flag and
                // suppresses the server query entirely.
                Settings.System.putInt(getContentResolver(), "has_new_version_to_update", 0);
                return;
            }
        }

        if (SystemUtils.isAbUpdateSupported()) {
            ABUpdateManager abUpdateManager = ABUpdateManager.getInstance(this);
            // No query is sent while an A/B update is running, while a failed one can still be
            // retried, or while one waits for a reboot.
            if (abUpdateManager.isUpdating() || (abUpdateManager.isUpdateFailed() && abUpdateManager.canRetry())
                    || abUpdateManager.isWaitingReboot()) {
                Log.d(TAG, "skip query");
                return;
            }
        }
        if (SettingUtils.isCtaAllowed(getApplicationContext())) {
            sendCheckRequest();
        }
    }

    private void processPatchResponse(JSONObject response, boolean enabledByUpdatePolicy){
        String newVersion = null;
        try {
            // On a JSONException newVersion stays null, so newVersionAvailable below becomes false
            // and the stored version and download state are left alone.
            newVersion = response.getString("new_version");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UpgradeInfo upgradeInfo = UpdateResponseParser.parse(response);

        PatchInfo patchFile = upgradeInfo.patchFile;
        // The recommend value is stored whether or not the patch is usable.
        UpdateManager.setStrongPrompt(getContentResolver(), upgradeInfo.recommend);

        // The flag is 1 only if a patch with a version name exists and the policy allows it; every
        // other case writes 0.
        if (patchFile != null && !TextUtils.isEmpty(patchFile.versionName) && enabledByUpdatePolicy) {
            Settings.System.putInt(getContentResolver(), "has_new_version_to_update", 1);
        } else {
            Settings.System.putInt(getContentResolver(), "has_new_version_to_update", 0);
        }

        // The download-related work runs only for a complete patch: a version name, a download URL
        // and a positive size.
        if(patchFile != null && !TextUtils.isEmpty(patchFile.versionName) && !TextUtils.isEmpty(patchFile.downloadUrl) && patchFile.packageSize > 0){
            //   show download ready notification
            UpdateManager.getInstance().setResponse(upgradeInfo);
            UpdateManager.getInstance().applyPatch(upgradeInfo);
            AppPreferences preferences = new AppPreferences(this);
            preferences.putString("pref_upgrade_from_version", DeviceInfoUtils.getOtaVersion());
            preferences.putString("pref_upgrade_to_version", upgradeInfo.newVersion);
            preferences.putString("pref_upgrade_to_version_notification", UpdateManager.getInstance().getNewVersionName());

            preferences.putString("pref_upgrade_log", upgradeInfo.extract);
            SharedPreferences globalSpf = PreferenceManager.getDefaultSharedPreferences(this);
            String lastCheckUpdateVersion = globalSpf.getString("pref_last_update_version", "");
            // This compares against the version stored by the previous successful check. An empty
            // stored value means any non-null version counts as new.
            boolean newVersionAvailable = (newVersion != null && !newVersion.equals(lastCheckUpdateVersion));
            Logger.log(TAG, "patchFile.newVersion:%s lastCheckUpdateVersion:%s", newVersion, lastCheckUpdateVersion);
            if (newVersionAvailable) {
                globalSpf.edit().putString("pref_last_update_version", newVersion).apply();
                DownloadManager.getInstance().reset();
            }
            // This counter limits how often handleNotification shows a notice. For a new version
            // the count starts at 0 and is stored as 1. For the same version it grows 2, 3, 4 and
            // then stays at 4, because values above 3 are no longer incremented.
            // handleNotification stops notifying once the count exceeds 3, so each version is
            // announced on at most three checks unless a notice is forced.
            int checkCount = (newVersionAvailable ? 0 : globalSpf.getInt("pref_check_update_count", 0));
            if(checkCount <= 3) {
                checkCount ++;
                globalSpf.edit().putInt("pref_check_update_count", checkCount).apply();
            }
            Logger.log(TAG, "checkUpdateCount:%d \n", checkCount);
            Logger.log(TAG, "eresp:%s", upgradeInfo.toString());
            // This overwrites the timestamp that handleCheckResponse already saved, using the time
            // of this later step.
            Date currentDate = new Date();
            globalSpf.edit().putLong("pref_last_update_check", currentDate.getTime()).apply();

            if (enabledByUpdatePolicy) {
                handleNotification(checkCount);
            } else {
                Log.w(TAG, "recordAvailableUpdates can not update for update policy.");
            }
            DeviceUpdateManager.notifyPendingSystemUpdate(this, System.currentTimeMillis());
            checkUpdateWizard();
        }
    }

    private void sendCheckRequest() {
        URI uri = ServerUrls.queryUpdateUri;
        // The secure URI goes with the encrypted request body below and with the decryption in
        // handleCheckResponse. All three depend on CommonUtils.isEnabled().
        if (CommonUtils.isEnabled()) {
            uri = ServerUrls.secureQueryUpdateUri;
        }

        HeaderJsonRequest request = null;
        try {
            if(CommonUtils.isEnabled()) {
                // Building the JSON body can throw a JSONException. In that case nothing is queued
                // and no next check is scheduled from this path.
                request = new HeaderJsonRequest(uri.toASCIIString(),
                                            CommonUtils.getAppVersion(this),
                                    SystemUtils.buildUpgradeRequestJson(this),
                                    this, this);
            } else {
                request = new HeaderJsonRequest(uri.toASCIIString(), CommonUtils.getAppVersion(this), SystemUtils.buildUpgradeStateJson(this),
                                    this, this);
            }
            request.setTag(TAG);
        } catch (JSONException e) {
            Log.e(TAG, "Could not build request", e);
            return;
        }

        OTApplication application = (OTApplication) getApplicationContext();
        application.getRequestQueue().add(request);
    }

    /**
     * A network or server error still records the check time and retries after 24 × 3,600,000 ms =
     * 86,400,000 ms, which is one day.
     */
    public void onErrorResponse(VolleyError error) {
        VolleyLog.e("Error: ", error.getMessage());
        saveLastCheckTime();
        CheckUpdateReceiver.scheduleUpdateCheck(this, 24 * 3600000);
    }

    public void handleCheckResponse(JSONObject response) {
        if (CommonUtils.isEnabled()) {
            try {
                // If decryption fails, the check is treated like an empty reply: the time is
                // saved, the next check is set 48 hours out, and nothing is parsed.
                response = RequestCipher.decrypt(response);
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
                saveLastCheckTime();
                CheckUpdateReceiver.scheduleUpdateCheck(this, 48 * 3600000);
                return;
            }
        }
        saveLastCheckTime();
        // A successful reply reschedules the next check 48 × 3,600,000 ms = 172,800,000 ms ahead.
        // This happens before parsing, so a reply with no patch still waits two days.
        CheckUpdateReceiver.scheduleUpdateCheck(this, 48 * 3600000);

        UpgradeInfo upgradeInfo = UpdateResponseParser.parse(response);
        PatchInfo patchFile = upgradeInfo.patchFile;
        if (patchFile == null || TextUtils.isEmpty(patchFile.versionName) || TextUtils.isEmpty(patchFile.downloadUrl) || patchFile.packageSize <= 0) {
            Log.e(TAG, "Response patchFile is null");
            return;
        }
        Log.i(TAG, "Detected new ota version");
        boolean isAllowedByPolicy = DeviceUpdateManager.isUpdateAvailableWithTimer(this);
        boolean isDownloading = DownloadManager.getInstance().isDownloading();
        // This reads the flag left by the previous check, because processPatchResponse, which
        // rewrites it, runs later in this method.
        boolean isNewVersionAvailable =  (Settings.System.getInt(OTApplication.getContext().getContentResolver(),
                    "has_new_version_to_update", 0) == 1);
        // Right after boot, if an earlier check had already found an update, the download-ready
        // notice is shown again without going through the check counter.
        if(isNewVersionAvailable && bootCompleted) {
            Log.d(TAG, "show download new version when boot completed: ");
            UpdateManager.getInstance().setResponse(upgradeInfo);
            UpdateManager.getInstance().applyPatch(upgradeInfo);
            bootCompleted = false;
            if (isAllowedByPolicy) {
                String newVersion = UpdateManager.getInstance().getNewVersionName();
                NotificationHelper.showDownloadReadyNotification(OTApplication.getContext(), newVersion);
            } else {
                Log.w(TAG, "onResponse can not update for update policy.");
            }
            DeviceUpdateManager.notifyPendingSystemUpdate(this, System.currentTimeMillis());
        }
        // During an active download the patch is not reprocessed. This keeps the DownloadManager
        // reset, the preference updates and the notification path from running mid-download.
        if (!isDownloading) {
            processPatchResponse(response, isAllowedByPolicy);
        }
        // The policy timer restarts for every reply that carries a complete patch, whether or not
        // it was processed.
        DeviceUpdateManager.startUpdatePolicyTimer(this);
    }

    private void saveLastCheckTime() {
        SharedPreferences globalSpf = PreferenceManager.getDefaultSharedPreferences(this);
        globalSpf.edit().putLong("pref_last_update_check", System.currentTimeMillis()).apply();
    }

    private void handleNotification(int checkCnt) {
        // needDownload has no explicit default here. By contrast, the Wi-Fi-only setting defaults
        // to true when it is unset.
        boolean needDownload =  AppPreferences.getDefaultBoolean(this, "needDownload");
        boolean wifiEnable = AppPreferences.getDefaultBooleanOrDefault(this, "wifi_only_setting", true);
        OTApplication application = (OTApplication) getApplicationContext();
        boolean isDownloading = DownloadManager.getInstance().isDownloading();
        boolean needForceNotice = DeviceUpdateManager.isNeedForceNoticeHasUpdate(this);
        boolean needDownloadForPolicy = DeviceUpdateManager.isPolicySetAndUpdateAvailable(this);
        Log.i(TAG, "handleNotification needDownload:" + needDownload + " wifiEnable:" +
                wifiEnable + " isDownloading:" + isDownloading + " needForceNotice:" +
                needForceNotice + " needDownloadForPolicy:"+ needDownloadForPolicy +
                " checkCnt:" + checkCnt);
        // While the check-update screen is visible, neither the auto-download event nor the
        // notification is produced.
        if (application.isCheckUpdateActivityVisible()) {
            return;
        }
        // A forced notice from the policy ignores the three-check limit, but an active download
        // still blocks it.
        if (!needForceNotice && checkCnt > 3) {
            return;
        }
        if (isDownloading) {
            return;
        }

        // Auto-download needs both the user's download flag and the Wi-Fi-only setting, or a
        // policy that requires the update. The notification below is shown in either case.
        if ((needDownload && wifiEnable) || needDownloadForPolicy) {
            notifyDownloadAuto();
        }
        NotificationHelper.showDownloadReadyNotification(this, UpdateManager.getInstance().getNewVersionName());
    }

    /**
     * Download is not started directly: an enable-download event is posted on the shared EventBus,
     * and whichever processor subscribes to it acts on it.
     */
    private void notifyDownloadAuto() {
        Log.d(TAG, "notifyDownloadAuto");
        ProcessorEvent processorEvent = new ProcessorEvent();
        processorEvent.eventType = ProcessorEvent.EVENT_ENABLE_DOWNLOAD;
        EventBus.getInstance().post(processorEvent);
    }

    /**
     * This fetches a key for the server OTA id. Only a successful fetch leads on to the size query
     * in updateWizardListener.
     */
    public void checkUpdateWizard() {
        HttpRequestHelper.fetchRsaPublicKey(UpdateWizardUtils.getServerOtaId(), updateWizardListener);
    }

    /**
     * AsyncTask runs the size lookup off the main thread, and onPostExecute applies the result on
     * the main thread.
     */
    class WizardSizeTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            return queryWizardSize(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            setWizardResourceSize(result);
        }

        protected void setWizardResourceSize(Long size) {
            Log.d(TAG, "Get update wizard size:" + size + "=" + SystemUtils.formatSize(size));

            // Zero or negative sizes are ignored. A positive size is written onto the patch info
            // held by the application only when such a patch exists.
            if (size > 0) {
                PatchInfo patchInfo = OTApplication.getInstance().getPatchFile();
                if (patchInfo != null) {
                    patchInfo.startTime = size;
                } else {
                    Log.d(TAG, "set wizard resource size, but patch file is null");
                }
            }
        }

        protected Long queryWizardSize(Void... params) {
            String otaId = UpdateWizardUtils.getServerOtaId();
            UpdateWizardDataManager manager = UpdateWizardDataManager.getInstance();
            return manager.getSourceSize(otaId);
        }
    }

    /**
     * Callback for checkUpdateWizard. Only onSuccess starts a WizardSizeTask; an empty result or a
     * failure ends the wizard lookup, with a failure only logged.
     */
    private HttpRequestHelper.WizardCallback updateWizardListener = new HttpRequestHelper.WizardCallback() {
        @Override
        public void onSuccess(DataEntity entity) {
            Log.d(TAG, "Check UpdateWizard onExist data");
            new WizardSizeTask().execute();
        }

        @Override
        public void onEmpty() {

        }

        @Override
        public void onFailure(String errorMsg) {
            Log.e(TAG, "Check UpdateWizard onError errorMsg:" + errorMsg);
        }
    };
}
