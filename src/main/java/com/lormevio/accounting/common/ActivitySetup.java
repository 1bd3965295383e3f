/*
 * Static helper, holding no state, that switches a given activity's window to resize for the soft
 * keyboard instead of letting the keyboard cover it.
 */
package com.lormevio.accounting.common;

import android.app.Activity;
import android.view.WindowManager;

public class ActivitySetup {
    /**
     * The window shrinks above the soft keyboard, so that the screen can measure the keyboard and scroll.
     */
    public static void apply(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
