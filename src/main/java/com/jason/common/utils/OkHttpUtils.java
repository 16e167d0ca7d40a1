/*
 * Sends form-encoded POST requests through one lazily built OkHttpClient and reports results
 * through the caller's OkHttp Callback. post builds the body and the headers, and any URL problem
 * is turned into an immediate onFailure instead of a thrown exception.
 */
package com.jason.common.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Form posts of the shared code, answered through the okhttp callback.
 */
public class OkHttpUtils {
    private static final String TAG = "OkHttpUtils";

    private static OkHttpClient client;

    /**
     * Synchronized so that concurrent first calls build only one client, with 10-second connect
     * and read timeouts.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Posts the params as a form with the given headers. A blank or malformed URL fails at once
     * through callback.onFailure (with no call).
     */
    public static void post(Map<String, String> params, String url, Map<String, String> headers, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null key or value are dropped instead of failing the whole
                // request.
                if (entry.getKey() != null && entry.getValue() != null) {
                    body.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request;
        try {
            if (TextUtils.isEmpty(url)) {
                // Thrown here so a blank URL takes the same catch path as a URL that OkHttp
                // rejects.
                throw new IllegalArgumentException("blank url");
            }
            Request.Builder builder = new Request.Builder().url(url).post(body.build());
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        builder.addHeader(entry.getKey(), entry.getValue());
                    }
                }
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "post: " + url + " : " + e.getMessage());
            // Runs on the caller's thread with a null Call, so callbacks must not rely on the Call
            // argument.
            callback.onFailure(null, new IOException("invalid url: " + url, e));
            return;
        }
        // From here on, the callback runs on an OkHttp worker thread.
        getClient().newCall(request).enqueue(callback);
    }
}
