package com.lormevio.push.utils;

import android.content.Context;

/**
 * STAND-IN for the push module: the ids that a push service registered are kept in the
 * SharedPreferences "push" (getui_id, xiaomi_id); "" when none registered.
 */
public class PushUtils {
    public static String getGetuiId(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("getui_id", "");
    }

    public static String getXiaomiPushId(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("xiaomi_id", "");
    }
}
