/*
 * Lets the user confirm a phone number by entering a verification code, and ask for the code to be
 * sent again. onCreate reads the phone number from the launching intent, binds the views, then
 * starts a countdown timer; updateResendButton enables or disables the resend button from the
 * current countdown value. Clicks go to requestMobileCheck for a resend or to checkVerifyCode for
 * a submit. Each of those runs only when checkNetwork passes, shows loading, and posts a form with
 * a callback object that receives this activity.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;

import java.util.Timer;

import okhttp3.FormBody;

public class RegisterVerifyCodeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RegisterConfirmActivity";
    public static final String PARAM_PHONE_KEY = "PARAM_PHONE";
    public static final String PARAM_YZM_KEY = "PARAM_YZM";

    /**
     * Read from the PARAM_PHONE_KEY extra and sent as mobileNo in both requests; it stays null if
     * the intent lacks the extra.
     */
    String phone;
    EditText yzmInput;

    TextView resendButton;
    /**
     * Seconds left before a resend is allowed; startCountdown resets it to 60, and
     * updateResendButton treats zero or below as expired.
     */
    int countdown = 60;
    Timer countdownTimer;
    private TextView submitButton;
    Handler handler = new RegisterHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_verify_code);
        Intent intent = getIntent();
        // The phone number must be read before any request can send it, and the views are bound
        // before startCountdown schedules its first tick with no delay.
        readIntent(intent);
        initViews();
        startCountdown();
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        yzmInput = (EditText) findViewById(R.id.reg_yzm);
        submitButton = (TextView) findViewById(R.id.reg_submit);
        submitButton.setOnClickListener(this);
        resendButton = (TextView) findViewById(R.id.resend_btn);
        // Resend starts disabled to match the countdown that begins at 60.
        resendButton.setClickable(false);
        resendButton.setOnClickListener(this);
        RelativeLayout yzmLayout = (RelativeLayout) findViewById(R.id.reg_yzm_layout);
        yzmInput.setOnFocusChangeListener(new FocusChangeListener(this, yzmLayout));
    }

    private void readIntent(Intent intent) {
        if (null != intent) {
            phone = intent.getStringExtra(PARAM_PHONE_KEY);
        }
    }

    private void requestMobileCheck() {
        if (checkNetwork()) {
            FormBody.Builder params = new FormBody.Builder();
            params.add("mobileNo", phone);
            // The same timestamp goes into the signed string and into its own form field, so both
            // carry one value.
            long timestamp = System.currentTimeMillis();
            // signed payload: mobileNo, timestamp and key joined as a query string
            StringBuilder builder = new StringBuilder();
            // For phone 13800000000 and timestamp 1000, the signed text is
            // "mobileNo=13800000000&timestamp=1000&key=" followed by the key, which AppUtils.md5
            // hashes.
            builder.append("mobileNo").append("=").append(phone).append("&");
            builder.append("timestamp").append("=").append(timestamp).append("&");
            builder.append("key").append("=").append("SIGN_KEY_PLACEHOLDER");
            String signMsg = AppUtils.md5(builder.toString(), true);
            params.add("signMsg", signMsg);
            params.add("timestamp", String.valueOf(timestamp));
            showLoading();
            HttpClient.post(this, "http://jz.example/user/mobregisterchk.go", params, new RegisterCallback(this));
        }
    }

    private void checkVerifyCode() {
        if (checkNetwork()) {
            String yzmCode = yzmInput.getText().toString().trim();
            // The code is trimmed first, so whitespace alone counts as empty; empty codes and
            // codes of three characters or fewer get a toast and a field error, and only codes of
            // four or more characters reach the server.
            if (TextUtils.isEmpty(yzmCode)) {
                showToast("请输入验证码!");
                yzmInput.setError("请输入验证码!");
            } else if (yzmCode.length() <= 3) {
                showToast("验证码不正确!");
                yzmInput.setError("验证码不正确!");
            } else {
                FormBody.Builder params = new FormBody.Builder();
                params.add("yzm", yzmCode);
                params.add("mobileNo", phone);
                showLoading();
                HttpClient.post(this, "http://jz.example/user/mobyzmchk.go", params, new VerifyCallback(this));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the resend and submit ids act; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.resend_btn:
                requestMobileCheck();
                break;
            case R.id.reg_submit:
                checkVerifyCode();
                break;
        }
    }

    final void startCountdown() {
        // Any earlier timer is cancelled before a new one is made, so repeated calls never leave
        // two timers scheduling tasks.
        countdown = 60;
        if (null != countdownTimer) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        CountdownTask task = new CountdownTask(this);
        countdownTimer = new Timer();
        // The first run is immediate, then one runs every 1000 ms on the Timer's own background
        // thread.
        countdownTimer.schedule(task, 0L, 1000L);
    }

    final void updateResendButton() {
        // With countdown at 0 or -1, the button becomes clickable at the normal size; at 1 or more
        // it stays unclickable at the large size.
        if (countdown <= 0) {
            resendButton.setClickable(true);
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_normal_size));
        } else {
            resendButton.setClickable(false);
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_large_size));
        }
    }
}
