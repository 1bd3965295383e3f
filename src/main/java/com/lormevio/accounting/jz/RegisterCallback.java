/*
 * Handles the answer to a resend request on the verify-code screen. It always closes the loading
 * dialog first. On code 1 it shows a success toast and restarts the countdown; otherwise it shows
 * the server's desc, or a generic error.
 */
package com.lormevio.accounting.jz;

import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.utils.ResponseCallback;

/**
 * The answer to Resend: a sent code starts the countdown again.
 */
class RegisterCallback extends ResponseCallback {
    private final RegisterVerifyCodeActivity activity;

    RegisterCallback(RegisterVerifyCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(ApiResponse response) {
        activity.hideLoading();
        if (response.getCode() == 1) {
            activity.showToast("验证码发送成功");
            activity.startCountdown();
        } else {
            // An empty desc falls back to the generic text, so the toast is never blank.
            activity.showToast(TextUtils.isEmpty(response.getDesc())
                    ? activity.getString(R.string.friendly_error_toast) : response.getDesc());
        }
    }
}
