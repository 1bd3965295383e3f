/*
 * Contract for HttpClient.post: parse the body off the main thread, then deliver either the result
 * or the failure.
 */
package com.lormevio.accounting.utils;

import okhttp3.ResponseBody;

/**
 * parseResponse runs on the network thread; onSuccess and onFailure on the main thread.
 */
public interface HttpCallback<T> {
    T parseResponse(ResponseBody responseBody) throws Exception;

    void onSuccess(T result);

    void onFailure(Exception err);
}
