/*
 * Describes a jump target read from JSON: a system tag, an action, a category and a map of extra
 * string data. parseFromJson builds an instance from a JSON string. isAvailableForCurrentSystem
 * then compares the system tag with the device region from RegionUtil to decide whether the target
 * applies on this device.
 */
package com.ixlalor.opbackup.updatewizard.entity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.opbackup.utils.RegionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JumpInfo {
    private static final String TAG = "JumpInfo";
    private String system;
    private String action;
    private String category;
    private Map<String, String> datas;

    public String getSystem() {
        return this.system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Map<String, String> getDatas() {
        return this.datas;
    }

    public void setDatas(Map<String, String> datas) {
        this.datas = datas;
    }

    /**
     * The system field is left out of this text.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JumpInfo").append("{");
        builder.append("action='").append(this.action).append('\'');
        builder.append(", category='").append(this.category).append('\'');
        builder.append(", datas=").append(this.datas);
        builder.append('}');
        return builder.toString();
    }


    /**
     * Returns null for empty text, null or the literal "null". The instance is created only after
     * the JSONObject parses, so malformed JSON also logs a stack trace and returns null.
     */
    public static JumpInfo parseFromJson(String response) {
        Log.d(TAG, "parseFromJson:" + response);
        if (TextUtils.isEmpty(response) || "null".equals(response)) {
            return null;
        }
        JumpInfo jumpInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            jumpInfo = new JumpInfo();
            // optString yields an empty string for a missing key, so absent fields become ""
            // rather than null.
            jumpInfo.setSystem(jsonObject.optString("system"));
            jumpInfo.setAction(jsonObject.optString("action"));
            jumpInfo.setCategory(jsonObject.optString("category"));
            JSONObject dataJsonObject = jsonObject.optJSONObject("data");
            // When there is no "data" object, datas stays null. Otherwise every value is stored as
            // text, so {"id":5} maps id to "5".
            if (dataJsonObject != null) {
                Map<String, String> dataMap = new HashMap<>();
                Iterator<String> iterator = dataJsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = dataJsonObject.optString(key);
                    dataMap.put(key, value);
                }
                jumpInfo.setDatas(dataMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jumpInfo;
    }

    /**
     * Returns true when no region is known or no system tag is set, because either case means no
     * restriction.
     */
    public boolean isAvailableForCurrentSystem(Context context) {
        String regionName = RegionUtil.getRegion(context);
        Log.d(TAG, "isAvailableForCurrentSystem: regionName:" + regionName + " system:" + this.system);
        if (TextUtils.isEmpty(regionName)) {
            return true;
        }
        if (TextUtils.isEmpty(this.system)) {
            return true;
        }
        // Compared without regard to case, so region "abc" matches system "ABC".
        return regionName.equalsIgnoreCase(this.system);
    }
}
