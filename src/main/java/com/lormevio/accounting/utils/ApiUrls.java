/*
 * Endpoint addresses, all built on one HOST, so pointing the app at another server means changing
 * one string.
 */
package com.lormevio.accounting.utils;

public class ApiUrls {
    public static final String HOST = "http://jz.example";
    public static final String GET_YZM_URL = HOST + "/user/mobregisterchk.go";
    public static final String CHECK_YZM_URL = HOST + "/user/mobyzmchk.go";
    public static final String REGISTER_URL = HOST + "/user/mobregister.go";
    public static final String MOBILE_LOGIN_URL = HOST + "/user/mobilelogin.go";
    public static final String THIRD_PARTY_LOGIN_URL = HOST + "/user/thirdpartylogin.go";
    public static final String SEND_VERIFY_CODE = HOST + "/user/forgetpwdyzm.go";
    /**
     * The forgot-password check reuses the registration code-check endpoint, so both names give
     * the same address.
     */
    public static final String CHECK_VERIFY_CODE = CHECK_YZM_URL;
    public static final String RESET_PWD = HOST + "/user/resetpwd.go";
}
