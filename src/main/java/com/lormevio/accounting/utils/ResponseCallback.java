/*
 * Adapts HttpCallback to the API's JSON answers. The body text is parsed into an ApiResponse, and
 * every outcome, success or failure, is funnelled into the single onResponse method that
 * subclasses implement.
 */
package com.lormevio.accounting.utils;

import com.lormevio.accounting.data.ApiResponse;

import org.json.JSONObject;

import okhttp3.ResponseBody;

/**
 * An HttpCallback for plain API answers. A failed request arrives as an answer without code or desc.
 */
public abstract class ResponseCallback implements HttpCallback<ApiResponse> {

    public abstract void onResponse(ApiResponse response);

    @Override
    public ApiResponse parseResponse(ResponseBody responseBody) throws Exception {
        // Throws when the body is not a JSON object; HttpClient then reports that exception
        // through onFailure below.
        return new ApiResponse(new JSONObject(responseBody.string()));
    }

    @Override
    public void onSuccess(ApiResponse result) {
        onResponse(result);
    }

    @Override
    public void onFailure(Exception err) {
        new Logger("ResponseCallback").error("request failed", err);
        // The error is logged with its stack, then handed on as an ApiResponse built from an empty
        // JSON object, so subclasses handle it in the same method as a real answer.
        onResponse(new ApiResponse(new JSONObject()));
    }
}
