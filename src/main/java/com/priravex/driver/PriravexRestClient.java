package com.priravex.driver;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Static wrapper around one shared AsyncHttpClient; callers pass paths relative to the selected
 * base URL.
 */
public class PriravexRestClient {
    private static final String PROD_BASE_URL = "https://api.rideservice.example:4243/";
    private static final String DEV_BASE_URL = "http://203.0.113.9:4242";
    private static AsyncHttpClient client = new AsyncHttpClient();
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
            // The JSON is sent as UTF-8 bytes. If encoding throws, nothing is sent and the
            // response handler is never called.
            ByteArrayEntity contentEntity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            contentEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
            client.post(null, getAbsoluteUrl(url), contentEntity, "application/json", responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the shared static flag, so it changes the base URL for every later request from any
     * caller.
     */
    public void setIsProduction(boolean _flag) {
        isProduction = _flag;
    }

    public static boolean getIsProduction() {
        return isProduction;
    }

    /**
     * The relative path is appended as-is. PROD_BASE_URL ends with "/" and DEV_BASE_URL does not,
     * so a path must suit whichever base is selected.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        String url;
        if (isProduction) {
            url = PROD_BASE_URL + relativeUrl;
        } else {
            url = DEV_BASE_URL + relativeUrl;
        }

        MyLog.d("Driver", "url=" + url);
        return url;
    }
}
