/*
 * Keeps the latest UpgradeInfo in one shared instance, created when getInstance first loads
 * Holder. The getters return "" until setResponse stores a non-null response. applyPatch passes
 * that reply's PatchInfo to the application object. setStrongPrompt is a static helper that writes
 * the target version number into system settings.
 */
package com.ixlalor.opbackup.update;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.utils.CommonUtils;
import com.ixlalor.opbackup.utils.ReleaseNoteParser;

/**
 * Helper methods for the latest update response, shared through getInstance().
 */
public class UpdateManager {
    private UpgradeInfo response;

    public static class Holder {
        public static UpdateManager INSTANCE = new UpdateManager();
    }

    public static UpdateManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns the stored reply's field as it is; only the missing-reply case is turned into "".
     */
    public String getNewVersion() {
        if (response == null) {
            return "";
        }
        return response.newVersion;
    }

    public String getDescription() {
        if (response == null) {
            return "";
        }
        return response.description;
    }

    /**
     * @return the new version name, taken from the extract title, the patch or the response.
     */
    public String getNewVersionName() {
        if (response == null) {
            return "";
        }

        // Title order: the extract's title, then the patch's versionName, then the reply's
        // versionName. For example, an extract with no title and a patch versionName of "" fall
        // through to response.versionName.
        String title = "";
        if (response.patchFile != null) {
            title = ReleaseNoteParser.extractTitle(response.patchFile.extract);
            if (TextUtils.isEmpty(title)) {
                title = response.patchFile.versionName;  // fall back
            }
        } else {
            Log.e("UpdateManager", "getNewVersionName, EntireResponse patchFile is null.");
        }

        if (TextUtils.isEmpty(title)) {
            title = response.versionName;
        }
        return title;
    }

    public String getExtract() {
        if (response == null) {
            return "";
        }
        return response.extract;
    }

    public void setResponse(UpgradeInfo response) {
        this.response = response;
    }

    public UpgradeInfo getResponse() {
        return response;
    }

    /**
     * Sets the patch.
     * @param response patch info.
     */
    public void applyPatch(UpgradeInfo response) {

        // A null reply clears the application's patch file, so an earlier patch is not left in
        // place.
        if (response == null) {
            ((OTApplication) OTApplication.getContext()).setPatchFile(null);
            return;
        }

        ((OTApplication) OTApplication.getContext()).setPatchFile(response.patchFile);
    }

    /**
     * Writes "strong_prompt_ota" to Settings.System, which needs permission to write system
     * settings. A numeric string such as "12" is stored as 12, and anything else, such as "v12",
     * is stored as 0.
     */
    public static void setStrongPrompt(ContentResolver contentResolver, String newSysVersion) {
        if (CommonUtils.isNumeric(newSysVersion)) {
            Settings.System.putInt(contentResolver, "strong_prompt_ota", Integer.valueOf(newSysVersion));
        } else {
            // rescue
            Settings.System.putInt(contentResolver, "strong_prompt_ota", 0);
        }
    }
}
