package com.lormevio.accounting.sync;

import android.content.Context;
import android.util.Log;

import com.lormevio.accounting.db.User;

/**
 * STAND-IN for the bookkeeping data sync: it records what it is asked, syncs nothing.
 */
public class SyncService {
    public static void onUserChanged(Context context, User user) {
        Log.i("SyncService", "user changed: " + user.getUserId());
    }

    public static void start(Context context, boolean force, String userId) {
        Log.i("SyncService", "sync requested for " + userId + (force ? " (now)" : ""));
    }
}
