/*
 * Holds the path and version conventions shared by the update-wizard code. Each OTA version has a
 * folder under WIZARD_ROOT_DIR and a hidden zip beside it. isDownloaded combines their presence
 * with the downloaded flag kept by UpdateWizardDataManager, and isDataAndResourceExist also
 * requires a stored DataEntity with at least one page usable on this system. The version comes
 * either from the device (getCurrentOtaId) or from the last update version saved in preferences
 * (getServerOtaId).
 */
package com.ixlalor.opbackup.updatewizard;

import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.framework.log.Logger;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;
import com.ixlalor.opbackup.updatewizard.entity.DataEntity;
import com.ixlalor.opbackup.updatewizard.entity.JumpInfo;
import com.ixlalor.opbackup.updatewizard.entity.UpdateGuidePages;
import com.ixlalor.opbackup.utils.DeviceInfoUtils;
import com.ixlalor.opbackup.utils.RegionUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class UpdateWizardUtils {

    private static final String TAG = "UpdateWizardConstants";

    // dir
    public static final String WIZARD_ROOT_DIR = "/sdcard/Android/data/com.ixlalor.opbackup/.update_wizard/";

    public static String getCurrentOtaId() {
        String otaId = DeviceInfoUtils.getOtaVersion();
        // fall back to the display version when no OTA version is available
        if (TextUtils.isEmpty(otaId)) {
            otaId = DeviceInfoUtils.getDisplayVersion();
        }
        Log.d(TAG, "getCurrentSystemOtaId=" + otaId);
        return otaId;
    }

    /**
     * Returns an empty string when no update version has been stored.
     */
    public static String getServerOtaId() {
        // get server version from sp
        String serverOtaId = PreferenceManager.getDefaultSharedPreferences(OTApplication.getContext()).getString("pref_last_update_version", "");
        Log.d(TAG, "getServerOtaId=" + serverOtaId);
        return serverOtaId;
    }

    /**
     * Paths are built by plain concatenation on the root, which ends with a slash. The result ends
     * with a separator too, so file names can be appended directly; for otaId "A1" it is the root
     * followed by "A1/".
     */
    public static String getWizardDir(String otaId) {
        return WIZARD_ROOT_DIR + otaId + File.separator;
    }

    /**
     * Appends "_IN" when the device region is "IN", compared case-insensitively. For example "A1"
     * becomes "A1_IN", and any other region returns the id unchanged.
     */
    private static String appendRegionSuffix(String otaId) {
        if ("IN".equalsIgnoreCase(RegionUtil.getRegion(OTApplication.getContext()))) {
            otaId = otaId
                    + "_"
                    + "IN";
        }
        return otaId;
    }

    /**
     * The zip sits in the root beside the version folders, hidden by a leading dot; for "A1" it is
     * the root followed by ".A1.zip".
     */
    public static String getWizardZipPath(String otaId) {
        // .update_wizard/.{otaid}.zip
        return WIZARD_ROOT_DIR + "." + otaId + ".zip";
    }

    /**
     * Same name as getWizardZipPath, without the root directory.
     */
    public static String getHiddenZipName(String otaId) {
        return "." + otaId + ".zip";
    }

    public static void setDownloaded(String otaId, boolean downloaded) {
        boolean result = UpdateWizardDataManager.getInstance().setResourceDownloaded(otaId, downloaded);
        Log.d(TAG, "setUpdateWizardDownloaded downloaded:" + downloaded + " result:" + result);
    }

    /**
     * True only when the data manager marks the resource as downloaded and either the unpacked
     * folder or the zip exists. Accepting the zip alone lets the presenter unpack it later. A
     * null-pointer or security exception while checking the files counts as not present.
     */
    public static boolean isDownloaded(String otaId) {
        boolean isDownloadComplete = false;

        String updateWizardFolder = getWizardDir(otaId);
        String updateWizardZip = getWizardZipPath(otaId);
        boolean wizardFileExist = false;
        try {
            wizardFileExist = new File(updateWizardFolder).exists();
            if (!wizardFileExist) {
                wizardFileExist = new File(updateWizardZip).exists();
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "isUpdateWizardDownloaded has npe exception ");
        } catch (SecurityException e) {
            Log.e(TAG, "isUpdateWizardDownloaded has se exception ");
        }
        boolean isDownloadRes = UpdateWizardDataManager.getInstance().isResourceDownloaded(otaId);
        Log.d(TAG, "isUpdateWizardDownloaded isDownloadRes:" + isDownloadRes + " wizardFileExist:" + wizardFileExist);

        if (isDownloadRes && wizardFileExist) {
            isDownloadComplete = true;
        }
        return isDownloadComplete;
    }

    /**
     * Returns false as soon as the resources are missing, before reading the stored entity.
     */
    public static boolean isDataAndResourceExist(String otaId) {
        if (!isDownloaded(otaId)) {
            return false;
        }

        boolean hasValidPages = hasValidPages(UpdateWizardDataManager.getInstance().getDataEntity(otaId));
        if (hasValidPages) {
            return true;
        } else {
            Log.d(TAG, "isExistUpdateWizardDataAndResource no wizard data");
            return false;
        }
    }

    /**
     * Counts pages that have no jump info or whose jump info is available on this system, and
     * returns true when at least one qualifies. Unlike the presenter's load task, it leaves the
     * list unchanged. A null entity or an empty page list gives false.
     */
    public static boolean hasValidPages(DataEntity dataEntity) {
        if (dataEntity == null) {
            Logger.error(TAG, "checkIsExistUpdateWizardPages dataEntity is null");
            return false;
        }
        List<UpdateGuidePages> pages = dataEntity.getOtaUpdateGuidePages();
        if (pages == null || pages.size() < 1) {
            Logger.error(TAG, "checkIsExistUpdateWizardPages no updateGuidePages");
            return false;
        }

        Iterator<UpdateGuidePages> iterator = pages.iterator();
        if (iterator == null) {
            return false;
        }

        int validCount = 0;
        while (iterator.hasNext()) {
            UpdateGuidePages updateGuidePage = iterator.next();
            JumpInfo jumpInfo = JumpInfo.parseFromJson(updateGuidePage.getJumpInfo());
            if (jumpInfo == null) {
                validCount++;
            } else {
                if (jumpInfo.isAvailableForCurrentSystem(OTApplication.getContext())) {
                    validCount++;
                    Log.d(TAG, "available page:" + updateGuidePage.getTitleEn());
                } else {
                    Log.w(TAG, "remove page:" + updateGuidePage.getTitleEn());
                }
            }
        }
        if (validCount > 0) {
            return true;
        }
        else {
            Logger.error(TAG, "checkIsExistUpdateWizardPages, data is not exist!");
            return false;
        }
    }

    public static String getWizardRootDir() {
        return WIZARD_ROOT_DIR;
    }
}
