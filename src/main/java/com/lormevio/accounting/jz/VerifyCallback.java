/*
 * Handles the answer to the code check. It closes the loading dialog, then on code 1 returns
 * RESULT_OK with the phone and the entered code to the screen that started this one. Otherwise it
 * shows the server's desc, or a generic error, and the screen stays open.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.utils.ResponseCallback;

/**
 * The answer to the code check: a good code goes back to the caller with the phone.
 */
class VerifyCallback extends ResponseCallback {
    private final RegisterVerifyCodeActivity activity;

    VerifyCallback(RegisterVerifyCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(ApiResponse response) {
        activity.hideLoading();
        if (response.getCode() == 1) {
            Intent data = new Intent();
            data.putExtra(RegisterVerifyCodeActivity.PARAM_PHONE_KEY, activity.phone);
            // The code is read from the field, trimmed, when the answer arrives, so any edit made
            // while waiting is what gets returned.
            data.putExtra(RegisterVerifyCodeActivity.PARAM_YZM_KEY, activity.yzmInput.getText().toString().trim());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            activity.showToast(TextUtils.isEmpty(response.getDesc())
                    ? activity.getString(R.string.friendly_error_toast) : response.getDesc());
        }
    }
}
