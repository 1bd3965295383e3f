/*
 * A thin read-only view over a server's JSON answer; the getters read the "code" and "desc" keys
 * each time they are called.
 */
package com.lormevio.accounting.data;

import org.json.JSONObject;

/**
 * A server answer: code 1 is success, any other code comes with a desc.
 */
public class ApiResponse {
    private final JSONObject json;

    public ApiResponse(JSONObject json) {
        this.json = json;
    }

    public int getCode() {
        // optInt gives 0 when "code" is absent or not a number, so a missing code counts as
        // failure.
        return json.optInt("code");
    }

    public String getDesc() {
        return json.optString("desc");
    }

    public JSONObject getJson() {
        return json;
    }
}
