/*
 * A handler bound to the main looper, so each tick from CountdownTask updates the screen's
 * countdown and resend button on the UI thread.
 */
package com.lormevio.accounting.jz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lormevio.accounting.R;

/**
 * Counts the resend countdown down on the main thread, one tick a message.
 */
class RegisterHandler extends Handler {
    private final RegisterVerifyCodeActivity activity;

    RegisterHandler(RegisterVerifyCodeActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.countdown--;
        // At 1, a tick gives 0, so the timer stops and the button shows the resend text. At 60, a
        // tick gives 59 and the button shows "59s". Setting the value back to 0 covers ticks that
        // were already queued when the timer was cancelled.
        if (activity.countdown <= 0) {
            activity.countdownTimer.cancel();
            activity.countdown = 0;
            activity.resendButton.setText(activity.getString(R.string.forgot_resend_text2));
        } else {
            activity.resendButton.setText(activity.countdown + "s");
        }
        activity.updateResendButton();
    }
}
