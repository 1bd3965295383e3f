/*
 * Holds a login answer: a code, a desc and, under results, the app id, access token and user.
 * There is no constructor or setter, so the fields stay null or 0 unless something fills them by
 * direct field access.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.User;

public class LoginResponse {
    private int code;
    private String desc;
    private LoginData results;

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public LoginData getResults() {
        return results;
    }

    @Override
    public String toString() {
        // results, and with it the access token, is left out of this text.
        return "LoginResponse{code=" + code + ", desc=" + desc + "}";
    }

    public static class LoginData {
        private String appId;
        private String accessToken;
        private User user;

        public String getAppId() {
            return appId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public User getUser() {
            return user;
        }
    }
}
