/*
 * Sends the app's HTTP requests through one static asynchronous client, turning relative paths
 * into full URLs. Each of get, post, put and postJson passes its path through getAbsoluteUrl,
 * which builds on getBaseUrl. The base comes from a system property when one is set, and otherwise
 * from the static isProduction flag. Results reach the caller only through the handler it passes
 * in.
 */
package com.priravex.driver;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class PriravexRestClient {
    private static final String PROD_BASE_URL = "https://api.rideservice.example:4243/";
    private static final String DEV_BASE_URL = "http://203.0.113.9:4242";
    /**
     * One shared client serves every request from all callers.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Read by getBaseUrl on each call, so a change applies from the next request on.
     */
    private static boolean isProduction = true;

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.put(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void postJson(String url, JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        try {
            ByteArrayEntity contentEntity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            contentEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
            client.post(null, getAbsoluteUrl(url), contentEntity, "application/json", responseHandler);
        } catch (UnsupportedEncodingException e) {
            // If this exception is thrown, no request is sent and the handler is never called.
            e.printStackTrace();
        }
    }

    /**
     * This is an instance method, but it writes the static flag, so it changes the base for every
     * caller.
     */
    public void setIsProduction(boolean _flag) {
        isProduction = _flag;
    }

    public static boolean getIsProduction() {
        return isProduction;
    }

    /**
     * The selected base without its trailing slash. The system property priravex.api.base, when
     * set, points the app at another server (such as a stand-in on this machine); otherwise the
     * production or development base stands.
     */
    public static String getBaseUrl() {
        String url = System.getProperty("priravex.api.base", "");
        if (url.length() == 0) {
            url = isProduction ? PROD_BASE_URL : DEV_BASE_URL;
        }
        // The production base ends in "/" and loses it here, while the development base has none,
        // so getAbsoluteUrl can add exactly one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The relative path, given without a leading slash, is appended to the base after one "/".
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        String url = getBaseUrl() + "/" + relativeUrl;

        MyLog.d("Driver", "url=" + url);
        return url;
    }
}
