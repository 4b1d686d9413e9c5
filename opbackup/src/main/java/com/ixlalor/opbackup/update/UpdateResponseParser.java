/*
 * Turns the server's JSON update reply into an UpgradeInfo with a nested PatchInfo. A reply whose
 * result is "0" gives an empty UpgradeInfo with no patch. A missing required key throws
 * JSONException, which is caught, so the fields read before it keep their values and patchFile
 * stays null. The download URL may be switched to https depending on the stored "download_type"
 * preference.
 */
package com.ixlalor.opbackup.update;

import android.util.Log;

import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.utils.AppPreferences;
import com.ixlalor.opbackup.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResponseParser {
    private static final String TAG_COLOR_NAME = "getColorNameTag";

    public static final boolean enableLogging = true;
    public static final boolean enableCache = true;
    public static final boolean enableRetry = true;

    private static final String TAG = "ResponseParser";

    private static final String KEY_TYPE = "type";
    private static final String KEY_ATTENTION = "attention";
    private static final String KEY_WIPE = "wipe";

    private static final String KEY_NEW_VERSION = "new_version";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_PACKAGE_SIZE = "package_size";
    private static final String KEY_PATCH = "patch";
    private static final String KEY_PATCH_NAME = "patch_name";
    private static final String KEY_DOWN_URL = "down_url";
    private static final String KEY_PATCH_MD5 = "patch_md5";
    private static final String KEY_PATCH_SIZE = "patch_size";

    private static final String KEY_LAST_RECOMMEND = "lastRecommend";
    private static final String KEY_LAST_SHARE = "lastShare";
    private static final String KEY_LAST_DESCRIPTION = "lastDescription";
    private static final String KEY_RECOMMEND = "recommend";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_SHARE = "share";
    private static final String KEY_SYSTEM_VERSION = "system_version";
    private static final String KEY_QUERY_TYPE = "queryType";
    private static final String KEY_RESULT = "result";
    private static final String KEY_EXTRACT = "extract";
    private static final String VALUE_ONE = "1";

    /**
     * The response must not be null; the first has() call would throw a NullPointerException that
     * is not caught.
     */
    public static UpgradeInfo parse(JSONObject response) {
        UpgradeInfo entireResponse = new UpgradeInfo();
        try {
            // parse json
            if (response.has(KEY_RESULT) && response.getString(KEY_RESULT).equals("0")) {
                return entireResponse;
            }
            // Fields are read in order and the first missing key stops parsing. For example, a
            // reply without "extract" leaves type, wipe, newVersion, versionName and description
            // set. getInt also accepts numeric strings such as "1".
            entireResponse.type = response.getInt(KEY_TYPE);
            entireResponse.wipe = response.getInt(KEY_WIPE);
            entireResponse.newVersion = response.getString(KEY_NEW_VERSION);
            entireResponse.versionName = response.getString(KEY_VERSION_NAME);
            entireResponse.description = response.getString(KEY_DESCRIPTION);
            entireResponse.extract = response.getString(KEY_EXTRACT);
            // Long.valueOf throws NumberFormatException for text like "1.5", and that is not a
            // JSONException, so it is not caught and leaves parse. Both the reply's size and the
            // patch's size come from patch_size.
            entireResponse.packageSize = Long.valueOf(response.getString(KEY_PATCH_SIZE));
            entireResponse.recommend = response.getString(KEY_RECOMMEND);
            entireResponse.newShare = response.getString(KEY_SHARE);

            PatchInfo patchFile = new PatchInfo();
            patchFile.patchName = response.getString(KEY_PATCH_NAME);

            String downUrl = response.getString(KEY_DOWN_URL);
            // Reads the "download_type" preference, with "" as the default when nothing is stored.
            String downloadType = new AppPreferences(OTApplication.getContext()).getStringOrDefault("download_type", "");

            Log.d(TAG, "[SO]");
            // Text that CommonUtils.isHttpUrl accepts goes through toHttpsUrl, unless a failed
            // download stored "http:"; any other URL is kept as given.
            downUrl = !"http:".equals(downloadType) && CommonUtils.isHttpUrl(downUrl) ? CommonUtils.toHttpsUrl(downUrl) : downUrl;

            patchFile.downloadUrl = downUrl;

            patchFile.md5 = response.getString(KEY_PATCH_MD5);
            patchFile.packageSize = Long.valueOf(response.getString(KEY_PATCH_SIZE));

            patchFile.newVersion = response.getString(KEY_NEW_VERSION);
            patchFile.extract = response.getString(KEY_EXTRACT);
            patchFile.versionName = response.getString(KEY_VERSION_NAME);

            // The patch is attached only after every patch key has parsed, so a partial PatchInfo
            // never reaches the caller.
            entireResponse.patchFile = patchFile;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entireResponse;
    }
}
