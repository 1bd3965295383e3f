/*
 * Sends form POSTs through the app-wide OkHttp client held by JZApp and routes every outcome back
 * to the main thread. post builds the request and enqueues it. On OkHttp's callback thread the
 * callback's parseResponse turns the body into a result. Both that result and any failure (network
 * error, non-2xx status or parse exception) are posted through one static main-looper Handler, so
 * onSuccess and onFailure always run on the main thread.
 */
package com.lormevio.accounting.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lormevio.accounting.jz.JZApp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    /**
     * Bound to the main looper when the class loads; both the success hop and the failure hop go
     * through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the form asynchronously; the callback's result or failure is handed to the main thread.
     */
    public static <T> void post(Context context, String url, FormBody.Builder params, final HttpCallback<T> callback) {
        // The context parameter is not used when building or sending the request.
        Request request = new Request.Builder().url(url).post(params.build()).build();
        JZApp.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException so it takes the same failure path as
                    // a network error; a 500, for example, reaches onFailure as "HTTP 500".
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Parsing happens here on OkHttp's thread, before the hop and while the
                    // response is still open; only the parsed result crosses to the main thread.
                    final T result = callback.parseResponse(response.body());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (Exception e) {
                    fail(callback, e);
                } finally {
                    // Closed in finally on every path, success or exception, after parseResponse
                    // has had its chance to read the body.
                    response.close();
                }
            }
        });
    }

    /**
     * Shared by the network-failure path and the response-failure path, so both reach onFailure on
     * the main thread.
     */
    private static void fail(final HttpCallback<?> callback, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e);
            }
        });
    }
}
