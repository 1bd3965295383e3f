/*
 * The single entry point to local storage: three stateless services whose methods wrap their SQL
 * in Observable.fromCallable. Nothing runs until subscription, and the work happens on whatever
 * scheduler the caller picks. Each call opens the database through the shared DbHelper and turns
 * User and UserExtra into column values with userValues and extraValues. Callers either block on
 * the result, as JZApp does at start, or compose workerThreadChange to query on a worker thread
 * and read the result on the main thread.
 */
package com.lormevio.accounting.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lormevio.accounting.data.LoginResponse;
import com.lormevio.accounting.db.DbHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * The app's data services over the SQLite database. Each observable does its work when subscribed.
 */
public class DataManager {
    /**
     * Built eagerly, so getInstance needs no locking and always returns the same services.
     */
    private static final DataManager instance = new DataManager();
    private final LoginService loginService = new LoginService();
    private final UserService userService = new UserService();
    private final UserExtraService userExtraService = new UserExtraService();

    public static DataManager getInstance() {
        return instance;
    }

    public LoginService getLoginService() {
        return loginService;
    }

    public UserService getUserService() {
        return userService;
    }

    public UserExtraService getUserExtraService() {
        return userExtraService;
    }

    public static class LoginService {
        /**
         * Stores the logged-in user; settings it already has on this device are kept.
         */
        public Observable<Boolean> saveLoginUser(final Context context, final User user, LoginResponse.LoginData data) {
            return Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    SQLiteDatabase db = DbHelper.get(context).getWritableDatabase();
                    // CONFLICT_IGNORE leaves an existing user_extra row untouched, so a gesture
                    // already set for this id survives the login. Only a missing row is created
                    // from the in-memory settings.
                    db.insertWithOnConflict("user_extra", null, extraValues(user.getUserExtra()),
                            SQLiteDatabase.CONFLICT_IGNORE);
                    // replace deletes any row with the same userId and inserts a new one, so phone
                    // and name are overwritten. A result of -1 means the insert failed, which
                    // gives false.
                    return db.replace("user", null, userValues(user)) != -1;
                }
            });
        }
    }

    public static class UserService {
        /**
         * Saves the user and its settings, then emits once and completes.
         */
        public Observable<Void> updateUser(final Context context, final User user) {
            return Observable.fromCallable(new Callable<Void>() {
                @Override
                public Void call() {
                    SQLiteDatabase db = DbHelper.get(context).getWritableDatabase();
                    // replace inserts or overwrites whole rows keyed by userId. The first save
                    // creates both rows, and later saves overwrite every column, including those
                    // set to null.
                    db.replace("user", null, userValues(user));
                    db.replace("user_extra", null, extraValues(user.getUserExtra()));
                    // fromCallable emits this null as its single item, which lets JZApp wait on it
                    // with single().
                    return null;
                }
            });
        }

        /**
         * Emits the stored user with its settings, or null when there is none, and completes.
         */
        public Observable<User> getUser(final Context context, final String userId) {
            return Observable.fromCallable(new Callable<User>() {
                @Override
                public User call() {
                    SQLiteDatabase db = DbHelper.get(context).getReadableDatabase();
                    // Only the user row decides whether the user exists: with no user row the
                    // result is null, even if a settings row exists.
                    Cursor c = db.rawQuery("SELECT mobileNo, realName FROM user WHERE userId = ?", new String[]{userId});
                    try {
                        if (!c.moveToFirst()) {
                            // The finally block closes this cursor on the way out.
                            return null;
                        }
                        User user = new User(userId);
                        user.setMobileNo(c.getString(0));
                        user.setRealName(c.getString(1));
                        // Closed before c is reused for the second query; the finally block then
                        // closes the second cursor.
                        c.close();
                        c = db.rawQuery("SELECT lockPwd, lockPwdState, lockPwdShowPath FROM user_extra WHERE userId = ?",
                                new String[]{userId});
                        // Without a settings row, the user keeps the defaults from getUserExtra:
                        // lock off and path shown.
                        if (c.moveToFirst()) {
                            UserExtra extra = user.getUserExtra();
                            extra.setLockPwd(c.getString(0));
                            extra.setLockPwdState(c.getInt(1));
                            extra.setLockPwdShowPath(c.getInt(2));
                        }
                        return user;
                    } finally {
                        c.close();
                    }
                }
            });
        }
    }

    public static class UserExtraService {
        /**
         * Saves the settings and emits the number of rows saved.
         */
        public Observable<Integer> updateUserExtra(final Context context, final UserExtra extra) {
            return Observable.fromCallable(new Callable<Integer>() {
                @Override
                public Integer call() {
                    SQLiteDatabase db = DbHelper.get(context).getWritableDatabase();
                    // replace returns the new row id or -1, mapped here to 1 or 0. An overwrite of
                    // an existing row also gives 1.
                    return db.replace("user_extra", null, extraValues(extra)) == -1 ? 0 : 1;
                }
            });
        }
    }

    /**
     * A null phone or name is stored as SQL NULL.
     */
    private static ContentValues userValues(User user) {
        ContentValues values = new ContentValues();
        values.put("userId", user.getUserId());
        values.put("mobileNo", user.getMobileNo());
        values.put("realName", user.getRealName());
        return values;
    }

    /**
     * The values are keyed by column name, so the order of the puts does not matter.
     */
    private static ContentValues extraValues(UserExtra extra) {
        ContentValues values = new ContentValues();
        values.put("userId", extra.getUserId());
        values.put("lockPwd", extra.getLockPwd());
        values.put("lockPwdState", extra.getLockPwdState());
        values.put("lockPwdShowPath", extra.getLockPwdShowPath());
        return values;
    }
}
