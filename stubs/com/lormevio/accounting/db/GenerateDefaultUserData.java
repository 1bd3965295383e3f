package com.lormevio.accounting.db;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the default bookkeeping data (fund accounts) of a new login: it records the call only.
 */
public class GenerateDefaultUserData {
    public static void upgradeV12FundAccountData(Context context) {
        Log.i("GenerateDefaultUserData", "default fund accounts requested");
    }
}
