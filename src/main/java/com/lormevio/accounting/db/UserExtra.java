/*
 * A plain holder that mirrors one user_extra row column by column; DataManager reads it from and
 * writes it to the database.
 */
package com.lormevio.accounting.db;

/**
 * A user's gesture-lock settings: lockPwd is the gesture's md5, lockPwdState 1 on / 0 off,
 * lockPwdShowPath 1 shows the drawn path.
 */
public class UserExtra {
    /**
     * The row key, fixed at construction, so these settings always belong to one user.
     */
    private final String userId;
    /**
     * Null until a gesture is saved; LockPwdActivity treats an empty value as having no gesture to
     * verify.
     */
    private String lockPwd;
    private int lockPwdState;
    /**
     * Starts at 1, so a new user sees the drawn path; lockPwdState starts at 0, which is off.
     */
    private int lockPwdShowPath = 1;

    public UserExtra(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getLockPwd() {
        return lockPwd;
    }

    public void setLockPwd(String lockPwd) {
        this.lockPwd = lockPwd;
    }

    public int getLockPwdState() {
        return lockPwdState;
    }

    public void setLockPwdState(int lockPwdState) {
        this.lockPwdState = lockPwdState;
    }

    public int getLockPwdShowPath() {
        return lockPwdShowPath;
    }

    public void setLockPwdShowPath(int lockPwdShowPath) {
        this.lockPwdShowPath = lockPwdShowPath;
    }
}
