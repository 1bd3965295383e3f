/*
 * Opens the app's SQLite database "jz.db" at schema version 1 and creates its two tables, user and
 * user_extra, both keyed by userId. get hands out one shared helper and rebuilds it only when it
 * is called with a different application context. DataManager asks it for a database on every
 * operation.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Read and written only inside get, under that method's synchronized lock.
     */
    private static DbHelper instance;
    private final Context appContext;

    private DbHelper(Context appContext) {
        super(appContext, "jz.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized DbHelper get(Context context) {
        // The helper keeps the application context rather than the caller's, so the shared
        // instance does not hold on to a screen.
        Context appContext = context.getApplicationContext();
        // one helper for each application object: the database lives in that application's files
        if (instance == null || instance.appContext != appContext) {
            instance = new DbHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_extra holds one row per user beside the user row; lockPwdState and lockPwdShowPath
        // are stored as 0/1 integers.
        db.execSQL("CREATE TABLE user (userId TEXT PRIMARY KEY, mobileNo TEXT, realName TEXT)");
        db.execSQL("CREATE TABLE user_extra (userId TEXT PRIMARY KEY, lockPwd TEXT, lockPwdState INTEGER,"
                + " lockPwdShowPath INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
