/*
 * Wraps an HttpRequestor so that every request carries encrypted parameters and text responses
 * come back decrypted. Each public request method adds the auth id under auth_token_id and has the
 * FormatData replace the caller's map in place with its encrypted form. It then sends the request,
 * retries while the reply is null or empty, and decodes the reply with the same key and IV. The
 * key, IV and format strategy are fixed at construction, and the HttpRequestorParams supply the
 * retry count.
 */
package cn.dradaria.accountsdk.http.util;

import android.text.TextUtils;

import cn.dradaria.accountsdk.common.SDKLogUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

class ClientHttpRequestor {

    private final HttpRequestorParams mParams;
    private final HttpRequestor mRequestor;
    private final String mAuthId;
    private final String mAuthKey;
    private final String mAuthIv;
    private final FormatData mFormatData;

    // the auth id is also used as the auth iv
    public ClientHttpRequestor(String serverUrl, FormatData formatData, String authId, String authKey) {
        this(serverUrl, formatData, authId, authKey, authId);
    }

    private ClientHttpRequestor(String serverUrl, FormatData formatData, String authId, String authKey, String authIv) {
        this(new HttpRequestorParams(), formatData, authId, authKey, authIv);
    }

    public ClientHttpRequestor(String authId, String authKey, String authIv) {
        this(new HttpRequestorParams(),authId,authKey,authIv);
    }

    /**
     * Constructors that take no FormatData use AesFormatDataImpl.
     */
    public ClientHttpRequestor(HttpRequestorParams params, String authId, String authKey, String authIv) {
        this(params,new AesFormatDataImpl(), authId, authKey, authIv);
    }

    private ClientHttpRequestor(HttpRequestorParams params, FormatData formatData, String authId, String authKey, String authIv) {
        mParams = params;
        // The requestor is built from the same params object that later supplies the retry count.
        mRequestor = new HttpRequestor(params);

        mAuthId = authId;
        mAuthKey  = authKey;
        mAuthIv = authIv;

        mFormatData = formatData;
    }

    /**
     * The doPost overloads all funnel into the four-argument form, passing null for parameters,
     * files and headers. Null parameters become an empty map before encoding.
     */
    public String doPost(String url) throws IOException {
        return doPost(url,null);
    }

    public String doPost(String url, Map<String, Object> parms) throws IOException {
        return doPost(url, parms,null);
    }

    public String doPost(String url, Map<String, Object> parms, Map<String,String> headMap) throws IOException {
        return doPost(url, parms, null, headMap);
    }

    /**
     * get method using secure data
     * @param url the url of get method
     * @param parms the parms of get method
     * @param headMap the header of get method
     * @return the result of get method
     * @throws IOException
     */
    public String doGet(String url, Map<String, Object> parms, Map<String, String> headMap) throws IOException {
        
            // A fresh map means the auth id and timestamp are still encrypted and sent when the
            // caller passes no parameters.
            if (parms == null) {
                parms = new HashMap<String, Object>();
            }

        /**
         * warn: parms will be encoded and make change to parms params
         */
        parms.put("auth_token_id", mAuthId);
        // The caller's map is replaced by its encrypted form, so the same map cannot serve another
        // request: its reserved keys make a second encode throw.
        mFormatData.encodeParms(parms, mAuthKey, mAuthIv);

        HttpRequestorResult result = mRequestor.doGet(url, parms, headMap);
        // Retries come after the first attempt. With a retry count of 2, at most three requests
        // are sent, all with the same encrypted payload and therefore the same timestamp. A count
        // of zero or less means a single try.
        int retrytimes = mParams.getRetryTimes();
        while (null == result || (null != result && TextUtils.isEmpty(result.getResult()))) {

            if (retrytimes > 0) {
                SDKLogUtils.d("retrytimes=" + retrytimes);
                result = mRequestor.doGet(url, parms, headMap);
                retrytimes--;
            } else {
                return null;
            }
        }

        // A failed decryption, or a reply shorter than eight characters, surfaces here as a
        // SecureClientException from decodeOuput.
        return mFormatData.decodeOuput(result.getResult(), mAuthKey, mAuthIv);
    }
    
    /**
     * get method using secure data, returning raw image bytes
     * @param url the url of get method
     * @param parms the parms of get method
     * @param headMap the header of get method
     * @return the image bytes, or null when all retries failed
     * @throws IOException
     */
    public byte[] doGetImage(String url, Map<String, Object> parms, Map<String, String> headMap) throws IOException {
        
            if (parms == null) {
                parms = new HashMap<String, Object>();
            }

        /**
         * warn: parms will be encoded and make change to parms params
         */
        parms.put("auth_token_id", mAuthId);
        mFormatData.encodeParms(parms, mAuthKey, mAuthIv);
        int retrytimes = mParams.getRetryTimes();
        // Image bytes are returned without decoding; only the parameters are encrypted.
        byte[] imageBytes = mRequestor.doGetImage(url, parms, headMap);
        // An empty array is treated like no reply and triggers a retry.
        while (null == imageBytes
                || (null != imageBytes && imageBytes.length == 0)) {
            if (retrytimes > 0) {
                SDKLogUtils.d("retrytimes=" + retrytimes);
                imageBytes = mRequestor.doGetImage(url, parms, headMap);
                retrytimes--;
            } else {
                return null;
            }
        }

        return imageBytes;
    }

    public String doPost(String url, Map<String, Object> parms, Map<String, File> attachFiles, Map<String,String> headMap) throws IOException {
        
            if (parms == null) {
                parms = new HashMap<String, Object>();
            }

        /**
         * warn: parms will be encoded and make change to parms params
         */
        parms.put("auth_token_id",mAuthId);
        mFormatData.encodeParms(parms, mAuthKey, mAuthIv);

        // Retries resend the attachments too, because process is called again with the same
        // arguments.
        HttpRequestorResult result = process(url, parms, attachFiles, headMap);

        int retrytimes = mParams.getRetryTimes();
        while (null == result || (null != result && TextUtils.isEmpty(result.getResult()))) {

            if (retrytimes > 0) {
                SDKLogUtils.d("retrytimes=" + retrytimes);

                result = process(url, parms, attachFiles, headMap);

                retrytimes--;
            } else {
                return null;
            }
        }

        return mFormatData.decodeOuput(result.getResult(), mAuthKey, mAuthIv);
    }

    /**
     * posts with the attached files when there are any, otherwise a plain post
     */
    private HttpRequestorResult process(String uri, Map<String, Object> parms, Map<String, File> attachFiles, Map<String,String> headMap) throws IOException {
        // A null or empty file map takes the plain post path.
        if(null == attachFiles || attachFiles.size() <= 0)
            return mRequestor.doPost(uri, parms, headMap);
        return mRequestor.doPost(uri, parms, attachFiles, headMap);
    }

    /**
     * Builds a URL instead of sending a request, but still encrypts the map in place, so the
     * one-encode-per-map rule applies here as well.
     */
    public String genGetParmUrl(String url, Map<String, Object> parms) throws UnsupportedEncodingException {
            if (parms == null) {
                parms = new HashMap<String, Object>();
            }

        /**
         * warn: parms will be encoded and make change to parms params
         */
        parms.put("auth_token_id", mAuthId);
        mFormatData.encodeParms(parms, mAuthKey, mAuthIv);
        return mRequestor.genGetParmUrl(url, parms);
    }

    /**
     * These package-private accessors expose the construction state to other classes in this
     * package.
     */
    String getAuthId() {
        return mAuthId;
    }

    String getAuthKey() {
        return mAuthKey;
    }

    String getAuthIv() {
        return mAuthIv;
    }

    HttpRequestor getRequestor() {
        return mRequestor;
    }

    FormatData getFormatData() {
        return mFormatData;
    }
}
