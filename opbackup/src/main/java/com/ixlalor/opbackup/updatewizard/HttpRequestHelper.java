/*
 * Fetches update-wizard guide data from a server in two chained POST requests sent through the
 * application's shared Volley queue. fetchRsaPublicKey first asks for an RSA public key. When that
 * succeeds, requestUpdateCheck encrypts the OTA version request with a fresh AES key and IV,
 * encrypts both under the RSA key, and posts all three. The reply is decrypted with that same AES
 * key and IV, stored through UpdateWizardDataManager and handed to the caller as a DataEntity
 * through WizardCallback. Each request carries a tag, so a newer request replaces an older one and
 * cancelRequests can drop both.
 */
package com.ixlalor.opbackup.updatewizard;

import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ixlalor.opbackup.OTApplication;
import com.ixlalor.opbackup.updatewizard.crypto.AesCipher;
import com.ixlalor.opbackup.updatewizard.crypto.AesKeyGenerator;
import com.ixlalor.opbackup.updatewizard.crypto.RsaCipher;
import com.ixlalor.opbackup.updatewizard.crypto.RsaKeyGenerator;
import com.ixlalor.opbackup.updatewizard.db.UpdateWizardDataManager;
import com.ixlalor.opbackup.updatewizard.entity.DataEntity;
import com.ixlalor.opbackup.updatewizard.entity.HttpResponseEntity;
import com.ixlalor.opbackup.updatewizard.entity.UpdateGuideMeta;
import com.ixlalor.opbackup.utils.CommonUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HttpRequestHelper {

    /**
     * Production endpoints, chosen by whether CommonUtils.isSkuChina() reports a China SKU.
     */
    private static final String URL_OTA_VERSION_NET = "https://ota-global.example/rom/ota/getByOTAVersion";
    private static final String URL_RSA_KEY_NET = "https://ota-global.example/rom/ota/getRSAPublicKey";
    private static final String URL_OTA_VERSION_CN = "https://ota-cn.example/rom/ota/getByOTAVersion";
    private static final String URL_RSA_KEY_CN = "https://ota-cn.example/rom/ota/getRSAPublicKey";

    /**
     * Alternate endpoints used instead of the production ones while isUpdateWizardMode() is true;
     * each request picks its URL again on every call.
     */
    private static final String URL_TEST_RSA_KEY_NET = "http://test-global.example/rom/ota/getRSAPublicKey";
    private static final String URL_TEST_OTA_VERSION_NET = "http://test-global.example/rom/ota/getByOTAVersion";
    private static final String URL_TEST_RSA_KEY_CN = "http://test-cn.example/rom/ota/getRSAPublicKey";
    private static final String URL_TEST_OTA_VERSION_CN = "http://test-cn.example/rom/ota/getByOTAVersion";

    /**
     * Volley request tags: postRequest cancels earlier requests with the same tag, and
     * cancelRequests cancels both.
     */
    public static final String TAG_CHECK_UPDATE_WIZARD = "checkUpdateWizard";
    public static final String TAG_GET_RSA_KEY = "getRsapublickey";

    /**
     * Compile-time switch checked by logInfo.
     */
    private static final boolean ENABLED = true;

    private static final String TAG_HTTP = "HttpRequestHelper";

    /**
     * Reads the system setting op_ota_update_wizard_mode for user 0, treating a missing value as
     * 0. Only the value 1 counts as on, and that switches both requests to the alternate
     * endpoints.
     */
    public static boolean isUpdateWizardMode() {
        int updatemode = Settings.System.getIntForUser(OTApplication.getContext().getContentResolver(), "op_ota_update_wizard_mode", 0, 0);
        return updatemode == 1;
    }

    /**
     * Sends a form-encoded POST whose fields come from params; a null map adds no form fields. The
     * outcome is reported only through listener.
     */
    public static void postRequest(@NonNull final String url, final Map<String, String> params,
                                   @NonNull final Object tag, @NonNull final ResponseListener listener) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Anything the listener throws while handling a successful body, including the
                // crypto and JSON errors of the chained calls, is wrapped in a VolleyError and
                // passed to the same listener's onError, so it ends as a failure instead of
                // escaping into Volley.
                try {
                    logInfo("post data onResponse ret:" + response);

                    listener.onResponse(response);

                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(new VolleyError(e));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Exceptions thrown by the listener's own error handling are only printed, because
                // there is no further channel to report them on.
                try {
                    listener.onError(error);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // getParams is overridden so params becomes the request body fields.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        stringRequest.setTag(tag);

        RequestQueue requestQueue = OTApplication.getInstance().getRequestQueue();
        // Cancelling by tag before adding leaves at most one pending request per tag from this
        // helper. cache.clear() drops every cached response in the queue, not only those for this
        // URL.
        requestQueue.cancelAll(tag);
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }

    /**
     * Starts the two-step fetch for otaVersion and returns at once. The return value is always
     * null and the real result arrives through callback, which may be null to ignore outcomes.
     */
    public static String fetchRsaPublicKey(@NonNull String otaVersion, WizardCallback callback) {
        String urlName = CommonUtils.isSkuChina() ? URL_RSA_KEY_CN : URL_RSA_KEY_NET;
        // The alternate-mode check overrides the SKU-based choice held in urlName.
        String url = isUpdateWizardMode() ? (CommonUtils.isSkuChina() ? URL_TEST_RSA_KEY_CN : URL_TEST_RSA_KEY_NET) : urlName;
        postRequest(url, null, TAG_GET_RSA_KEY, new ResponseListener() {
            @Override
            public void onResponse(String data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                logInfo(TAG_CHECK_UPDATE_WIZARD + " onResponse data=" + data);
                HttpResponseEntity resp = new Gson().fromJson(data, HttpResponseEntity.class);
                logInfo(TAG_CHECK_UPDATE_WIZARD + " onResponse obj=" + resp);
                // A reply counts only when its ret field equals the string "1". An empty body
                // makes Gson return null, which also ends in onEmpty.
                if (resp == null || !"1".equals(resp.getRet())) {
                    logInfo(TAG_CHECK_UPDATE_WIZARD + " onNotExist 222...................");
                    if (callback != null) callback.onEmpty();
                    return;
                }
                String publicKeyString = resp.getData();
                // RSAPublicKey
                if (!TextUtils.isEmpty(publicKeyString)) {
                    // The key string is passed on as received. requestUpdateCheck parses it, and
                    // any parse or encryption error it throws is turned into onFailure by
                    // postRequest.
                    requestUpdateCheck(otaVersion, publicKeyString, callback);
                } else {
                    logInfo(TAG_CHECK_UPDATE_WIZARD + " onNotExist get rsa publicKey error !");
                    if (callback != null) callback.onEmpty();
                }
            }

            @Override
            public void onError(VolleyError error) {
                logInfo(TAG_CHECK_UPDATE_WIZARD + " onErrorResponse 111...................");
                // Network and HTTP errors, and any exception postRequest wraps from the success
                // path, end here as onFailure.
                if (callback != null) callback.onFailure(error.getMessage());
            }
        });
        return null;
    }

    /**
     * Builds and queues the encrypted update-check request and always returns 0 once it is queued.
     * It throws before sending anything if key generation, AES encryption, RSA key parsing or RSA
     * encryption fails.
     */
    private static int requestUpdateCheck(@NonNull String otaVersion, String publicKeyString, WizardCallback callback) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("otaVersion", otaVersion);
        // The os field is "H2" for China SKUs and "O2" otherwise; the map is serialized to JSON
        // and only then encrypted.
        map.put("os", CommonUtils.isSkuChina() ? "H2" : "O2");
        String content = new Gson().toJson(map);

        // A new AES key and IV are generated on every call. The response listener below captures
        // them, and they are the only values used to decrypt this request's reply, so the same
        // pair must serve both sending and receiving.
        AesKeyGenerator aesKeyGenerator = new AesKeyGenerator();
        Map<String, String> resultMap = aesKeyGenerator.generateKeys();
        String aesKeyString = resultMap.get(AesKeyGenerator.AES_KEY_NAME);
        String aesIvString  = resultMap.get(AesKeyGenerator.AES_IV_NAME);
        SecretKeySpec secretKeySpec = aesKeyGenerator.decodeAesKey(aesKeyString);
        IvParameterSpec ivParameterSpec = aesKeyGenerator.decodeAesIv(aesIvString);

        AesCipher aesCipher = new AesCipher();
        String cipherContent = aesCipher.encrypt(content, secretKeySpec, ivParameterSpec);

        RsaCipher rsaCipher = new RsaCipher();
        PublicKey publicKey = new RsaKeyGenerator().parsePublicKey(publicKeyString);
        // Key and IV are RSA-encrypted separately from their string forms, so the server receives
        // three independent ciphertexts in the fields content, encryptedAESKey and encryptedAESIv.
        String encryptedAESKey = rsaCipher.encrypt(aesKeyString, publicKey);
        String encryptedAESIv = rsaCipher.encrypt(aesIvString, publicKey);
        logInfo(TAG_CHECK_UPDATE_WIZARD + " encryptedAESKey=" + encryptedAESKey + ", encryptedAESIv=" + encryptedAESIv + ", cipherContent=" + cipherContent);

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("content", cipherContent);
        paramMap.put("encryptedAESKey", encryptedAESKey);
        paramMap.put("encryptedAESIv", encryptedAESIv);

        String urlName = CommonUtils.isSkuChina() ? URL_OTA_VERSION_CN : URL_OTA_VERSION_NET;
        String url = isUpdateWizardMode() ? (CommonUtils.isSkuChina() ? URL_TEST_OTA_VERSION_CN : URL_TEST_OTA_VERSION_NET) : urlName;
        postRequest(url, paramMap, TAG_CHECK_UPDATE_WIZARD, new ResponseListener() {
            @Override
            public void onResponse(String data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                HttpResponseEntity resp = new Gson().fromJson(data, HttpResponseEntity.class);
                // Decryption is attempted only when ret is "1" and data is non-empty; anything
                // else is reported as onEmpty.
                if (resp != null && "1".equals(resp.getRet()) && !TextUtils.isEmpty(resp.getData())) {
                    logInfo(TAG_CHECK_UPDATE_WIZARD + " resp.getData()=" + resp.getData());
                    AesCipher aesCipher = new AesCipher();
                    // Uses the key and IV generated above for this request; any decryption
                    // exception here reaches the caller as onFailure through postRequest.
                    String plaintext = aesCipher.decrypt(resp.getData(), secretKeySpec, ivParameterSpec);
                    logInfo(TAG_CHECK_UPDATE_WIZARD + " plaintext=" + plaintext);

                    DataEntity wizardEntry = new Gson().fromJson(plaintext, DataEntity.class);
                    UpdateGuideMeta otaUpdateGuideMeta = wizardEntry.getOtaUpdateGuideMeta();
                    // The plaintext JSON is stored under the OTA version named inside the
                    // decrypted meta, not under the otaVersion argument. A missing meta object
                    // throws here and also ends in onFailure, before anything is saved or
                    // onSuccess is called.
                    UpdateWizardDataManager.getInstance().saveData(otaUpdateGuideMeta.getOtaVersion(), plaintext);

                    if (callback != null) callback.onSuccess(wizardEntry);
                } else {
                    logInfo(TAG_CHECK_UPDATE_WIZARD + " onNotExist 333...................");
                    if (callback != null) callback.onEmpty();
                }
            }

            @Override
            public void onError(VolleyError error) {
                logInfo(TAG_CHECK_UPDATE_WIZARD + " onErrorResponse 222...................");
                if (callback != null) callback.onFailure(error.getMessage());
            }
        });

        return 0;
    }

    /**
     * Cancels any pending key or update-check request. Exceptions while reaching the application's
     * queue are printed and ignored, so this can be called at any point.
     */
    public static void cancelRequests() {
        try {
            RequestQueue requestQueue = OTApplication.getInstance().getRequestQueue();
            if(requestQueue != null) {
                requestQueue.cancelAll(TAG_GET_RSA_KEY);
                requestQueue.cancelAll(TAG_CHECK_UPDATE_WIZARD);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener for postRequest. onResponse may throw the crypto and IO exceptions of the chained
     * steps because postRequest converts them into an onError call.
     */
    public interface ResponseListener {
        void onResponse(String response) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
        void onError(VolleyError error);
    }

    /**
     * Final outcome of fetchRsaPublicKey. onEmpty means the server gave no usable key or no guide
     * data. onSuccess carries the decrypted entity after it has been saved. onFailure carries the
     * error message for network, parse or crypto errors.
     */
    public interface WizardCallback {
        void onEmpty();
        void onSuccess(DataEntity entity);
        void onFailure(String error);
    }

    /**
     * Writes to logcat under the HttpRequestHelper tag while ENABLED is set.
     */
    private static void logInfo(String msg) {
        if(ENABLED)
        Log.i(TAG_HTTP, msg);
    }
}
