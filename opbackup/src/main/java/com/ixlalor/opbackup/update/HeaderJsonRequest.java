/*
 * A Volley JSON request that never caches its response and adds headers on each send. getHeaders
 * writes the User-Agent (when given) and Cache-Control: no-cache into the same map that addHeader
 * fills, and because it writes last, a User-Agent or Cache-Control passed to addHeader is
 * overwritten.
 */
package com.ixlalor.opbackup.update;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HeaderJsonRequest extends JsonObjectRequest {

    private String userAgent;
    private HashMap<String, String> headers = new HashMap<String, String>();

    public HeaderJsonRequest(String url,
                             String userAgent,
                             JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
        this.userAgent = userAgent;

        // With caching off, Volley neither stores this response nor answers the request from its
        // cache.
        this.setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() {

        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }

        headers.put("Cache-Control", "no-cache");

        return headers;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

}
