/*
 * Holds the update server endpoints as URIs built once when the class loads, plus a helper that
 * gives the default locale's language tag. Each endpoint is one of two base paths with a fixed
 * name appended. The https base is used only for the query and result endpoints.
 */
package com.ixlalor.opbackup.update;

import android.text.TextUtils;

import com.ixlalor.opbackup.utils.CommonUtils;

import java.net.URI;
import java.util.Locale;

public class ServerUrls {
    public static final String version = "V3.6.6_20140109";

    /**
     * The host is chosen once at class load from CommonUtils.isSkuChina(). Every URI below is
     * fixed from it and never re-evaluated.
     */
    public static final String baseUrl = CommonUtils.isSkuChina() ?
            "http://update-primary.example/post/" : "http://update-secondary.example/post/";
    public static final String baseUrlSecure = CommonUtils.isSkuChina() ?
            "https://update-primary.example/post/" : "https://update-secondary.example/post/";

    /**
     * URI.create throws IllegalArgumentException for a malformed string, so a bad base path here
     * would stop the class from initializing.
     */
    public static final URI downFeedbackUri = URI.create(baseUrl + "Down_Feedback");
    public static final URI updateFeedbackUri = URI.create(baseUrl + "Update_Feedback");
    public static final URI queryUpdateUri = URI.create(baseUrl + "Query_Update");
    public static final URI resultFeedbackUri = URI.create(baseUrl + "Result_Feedback");
    public static final URI queryDescriptionUri = URI.create(baseUrl + "Query_Description");

    public static final URI secureQueryUpdateUri = URI.create(baseUrlSecure + "Query_Update");
    public static final URI secureResultFeedbackUri = URI.create(baseUrlSecure + "Result_Feedback");

    /**
     * Name of a system property that lives with the endpoint settings.
     */
    public static final String otaTestProperty = "sys.ota.test";

    private static final String TAG = "RequestBuilder";

    /**
     * Returns the default locale's language, with the country appended
     * only for "CN", like "zh-CN".
     * @return
     */
    public static String getLocale() {
        StringBuilder sb = new StringBuilder();
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // An empty language gives "" even when the country is CN. For example en-US gives "en",
        // zh-CN gives "zh-CN" and zh-TW gives "zh", because the country check is an exact match.
        if (!TextUtils.isEmpty(language)) {
            sb.append(language);
            if ("CN".equals(country)) {
                sb.append("-").append(country);
            }
        }

        return sb.toString();
    }

}
