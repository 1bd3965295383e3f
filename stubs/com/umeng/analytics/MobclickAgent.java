package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the analytics library: an event is recorded in the log, nothing is sent.
 */
public class MobclickAgent {
    public static void onEvent(Context context, String eventId, String label) {
        Log.i("Analytics", "event " + eventId + ": " + label);
    }
}
