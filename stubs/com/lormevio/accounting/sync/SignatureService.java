package com.lormevio.accounting.sync;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the request-signature service: it records the start, does nothing else.
 */
public class SignatureService {
    public static void start(Context context) {
        Log.i("SignatureService", "started");
    }
}
