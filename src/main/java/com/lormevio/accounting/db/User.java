/*
 * Holds an account's id, phone and name, and lazily owns its gesture-lock settings object; userId
 * is fixed once the object is built.
 */
package com.lormevio.accounting.db;

/**
 * An account: a local one (a new id) until it logs in or registers. Parsed from the server's JSON too.
 */
public class User {
    private String userId;
    private String mobileNo;
    private String realName;
    /**
     * Transient, so serialization leaves it out; getUserExtra rebuilds it with defaults on first
     * use.
     */
    private transient UserExtra userExtra;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    /**
     * The stored settings, or the defaults for a user that has none yet.
     */
    public UserExtra getUserExtra() {
        if (userExtra == null) {
            // The defaults are no lockPwd, lock off (0) and path shown (1). DataManager.getUser
            // overwrites them from the user_extra row when one exists.
            userExtra = new UserExtra(userId);
        }
        return userExtra;
    }
}
