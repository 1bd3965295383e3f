/*
 * Runs the password-reset form inside LoginActivity, with fields for a phone number, a
 * verification code and a new password, a send-code button with a 60-second countdown, and a
 * show/hide toggle for the password. Text watchers keep pwdChars as the typed password and
 * maskedPwd as matching asterisks, and enable the confirm button only while the phone passes
 * CommonUtils.isPhoneNumber, the code is longer than three characters and the password is not
 * empty. Submitting runs local checks, then posts the code for verification, and only when that
 * returns code 1 does it post the reset with the current user's id; a successful reset switches
 * the activity to the login fragment. The send-code request carries an MD5 signature over phone,
 * timestamp and key, and a success starts a Timer whose ticks reach the handler, which updates the
 * button.
 */
package com.lormevio.accounting.jz;

import okhttp3.FormBody;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Observable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.ApiUrls;
import com.lormevio.accounting.utils.CommonUtils;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.ResponseCallback;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ForgetPwdFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ForgotPwdFragment";

    /**
     * Set in onCreateView and used for every toast, loading indicator, network check and scroll,
     * so nothing here works before the view is created.
     */
    private LoginActivity activity;
    private EditText phoneEdit;
    private EditText codeEdit, pwdEdit;
    private TextView getCodeBtn;
    private TextView okBtn;
    private ImageView hidePwdBtn;
    /**
     * True while the password field shows asterisks; the hide_pwd button flips it.
     */
    private boolean hidePwd = true;
    /**
     * Guards the re-masking in onTextChanged: setText there fires the watcher again, and with this
     * false the nested call skips masking instead of recursing.
     */
    private boolean canMask = true;
    /**
     * The real password, kept as a LinkedList so characters can be inserted at the cursor index;
     * submit reads it instead of the field, which may hold only asterisks.
     */
    private List<Character> pwdChars = new LinkedList<>();
    private StringBuilder maskedPwd = new StringBuilder();
    private Timer timer;
    /**
     * Seconds left before a code can be requested again; startCountdown resets it to 60 and each
     * tick lowers it by one.
     */
    private int countdown = 60;
    /**
     * Created with the default constructor, so it is bound to the looper of the thread that builds
     * the fragment; Timer ticks posted from the timer thread are applied there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Tick posted by startCountdown's task once a second. The first tick runs with no
                // delay, so 60 becomes 59 and "59s" shows at once; the 60th tick reaches 0, stops
                // the timer and shows the resend text.
                case 10002:
                    countdown--;
                    if (countdown <= 0) {
                        timer.cancel();
                        // Clamped so a value below zero never reaches the label or
                        // updateResendButton.
                        countdown = 0;
                        getCodeBtn.setText(getString(R.string.forgot_resend_text2));
                    } else {
                        getCodeBtn.setText(countdown + "s");
                    }
                    updateResendButton();
                    break;
            }
        }

    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the fragment to be hosted by LoginActivity.
        activity = (LoginActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_forget_pwd, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        phoneEdit = (EditText) view.findViewById(R.id.login_phone);
        codeEdit = (EditText) view.findViewById(R.id.login_yzm);
        pwdEdit = (EditText) view.findViewById(R.id.login_pwd);
        // All three fields get a watcher so the confirm button's state is recomputed whichever
        // field changes.
        addInputWatcher(phoneEdit);
        addInputWatcher(codeEdit);
        addInputWatcher(pwdEdit);
        getCodeBtn = (TextView) view.findViewById(R.id.get_yzm);
        getCodeBtn.setOnClickListener(this);
        okBtn = (TextView) view.findViewById(R.id.ok);
        okBtn.setOnClickListener(this);
        hidePwdBtn = (ImageView) view.findViewById(R.id.hide_pwd);
        hidePwdBtn.setOnClickListener(this);
        // A tap on a field that already has focus fires no focus change, so clicks also trigger
        // the scroll.
        phoneEdit.setOnClickListener(this);
        codeEdit.setOnClickListener(this);
        pwdEdit.setOnClickListener(this);
        addFocusListener(phoneEdit);
        addFocusListener(codeEdit);
        addFocusListener(pwdEdit);
    }

    private void addInputWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each callback records the characters added or removed. pwdChars holds
                // the real password and maskedPwd holds one '*' per character, so both stay the
                // same length as the field.
                if (editText.equals(pwdEdit)) {
                    // the real password is kept in pwdChars, the field shows '*' when hidden
                    int selectionEnd = pwdEdit.getSelectionEnd();
                    // The field grew, so the new characters sit just before the cursor. For
                    // example, with the cursor at 3 after typing one, s.charAt(2) is inserted at
                    // index 2.
                    if (pwdChars.size() < s.length() && maskedPwd.length() < s.length()) {
                        for (int i = selectionEnd - count; i < selectionEnd; i++) {
                            pwdChars.add(i, s.charAt(i));
                            maskedPwd.append("*");
                        }
                    }
                    // The field shrank, so the removed characters were at the cursor position.
                    if (pwdChars.size() > s.length() && maskedPwd.length() > s.length()) {
                        if (s.length() > 1) {
                            // Drops the removed range [selectionEnd, selectionEnd + before) from
                            // the real password; for example, deleting the third of "abcd" leaves
                            // the cursor at 2 with before 1, removing index 2. maskedPwd is cut to
                            // the new length, since every character in it is '*' and position does
                            // not matter.
                            pwdChars.subList(selectionEnd, selectionEnd + before).clear();
                            maskedPwd.delete(s.length(), maskedPwd.length());
                        } else {
                            pwdChars.subList(selectionEnd, selectionEnd + before).clear();
                            // With at most one character left, the first before asterisks are
                            // removed, which also leaves s.length() of them.
                            maskedPwd.delete(0, before);
                        }
                    }
                    // Replaces the field with asterisks and moves the cursor to the end; the
                    // nested watcher call sees lengths already equal, so the lists are unchanged.
                    if (hidePwd && canMask) {
                        canMask = false;
                        pwdEdit.setText(maskedPwd);
                        pwdEdit.setSelection(maskedPwd.length());
                        canMask = true;
                    }
                }

                // Each branch checks the text just changed through s and the other two fields'
                // current text; asterisks count the same as real characters for the non-empty
                // password check.
                boolean enabled = false;
                if (editText.equals(phoneEdit)) {
                    enabled = CommonUtils.isPhoneNumber(s.toString()) && codeEdit.getText().length() > 3 && !TextUtils.isEmpty(pwdEdit.getText().toString());
                }
                if (editText.equals(codeEdit)) {
                    enabled = CommonUtils.isPhoneNumber(phoneEdit.getText().toString()) &&  s.length() > 3 && !TextUtils.isEmpty(pwdEdit.getText().toString());
                }
                if (editText.equals(pwdEdit)) {
                    enabled = CommonUtils.isPhoneNumber(phoneEdit.getText().toString()) && !TextUtils.isEmpty(s) && codeEdit.getText().length() > 3;
                }

                if (enabled) {
                    okBtn.setBackgroundResource(R.drawable.bg_login_after_pwd);
                    okBtn.setEnabled(true);
                } else {
                    okBtn.setBackgroundResource(R.drawable.bg_login_before_pwd);
                    okBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void addFocusListener(final EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus) {
                    scrollToShowOk();
                }
            }
        });
    }

    private void scrollToShowOk() {
        // The check runs 100 ms after focus or a click. If okBtn is neither above the keyboard nor
        // in the upper middle, the activity scrolls to a quarter of the screen height, e.g. y 480
        // on a 1920-pixel-tall display.
        Observable.timer(100L, TimeUnit.MILLISECONDS).compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        Display display = activity.getWindowManager().getDefaultDisplay();
                        Point point = new Point();
                        display.getSize(point);
                        int height = point.y;
                        if (!activity.isViewAboveKeyboard(okBtn) && !activity.isViewInUpperMiddle(okBtn)) {
                            activity.scrollToPosition(0, height / 4);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                submit();
                break;
            case R.id.login_phone:
            case R.id.login_yzm:
            case R.id.login_pwd:
                scrollToShowOk();
                break;
            case R.id.get_yzm:
                sendCode();
                break;
            case R.id.hide_pwd:
                // hidePwd changes before switchPwdMode, so the watcher fired by its setText
                // already sees the new mode and does not mask the revealed text again.
                if (hidePwd) {
                    hidePwd = false;
                    switchPwdMode(false);
                    hidePwdBtn.setImageResource(R.drawable.ic_eye_open);
                } else {
                    hidePwd = true;
                    switchPwdMode(true);
                    hidePwdBtn.setImageResource(R.drawable.ic_eye_close);
                }
                break;
        }
    }

    /**
     * Joins the characters in order; an empty list gives an empty string.
     */
    private String listToString(List<Character> charList) {
        StringBuilder sb = new StringBuilder();
        for (Character pwdChar : charList) {
            sb.append(pwdChar);
        }
        return sb.toString();
    }

    /**
     * setText here fires the watcher, but the new text has the same length as pwdChars, so neither
     * list changes.
     */
    private void switchPwdMode(boolean changeToStar) {
        if (changeToStar) {
            pwdEdit.setText(maskedPwd.toString());
            pwdEdit.setSelection(maskedPwd.length());
        } else {
            String inputPwd = listToString(pwdChars);
            pwdEdit.setText(inputPwd);
            pwdEdit.setSelection(inputPwd.length());
        }
    }

    /**
     * Checks run in order and the first failure shows a toast and stops; nothing happens without a
     * network. The code must be longer than three characters after trimming, and the password at
     * least six after trimming, so " abcde " counts as 5 and is rejected.
     */
    private void submit() {
        if (activity.checkNetwork()) {
            final String phone = phoneEdit.getText().toString().trim();
            if (!CommonUtils.isPhoneNumber(phone)) {
                activity.showToast(getString(R.string.reg_phone_error));
                return;
            }
            final String code = codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                activity.showToast("请输入验证码!");
                return;
            }
            if (code.length() <= 3) {
                activity.showToast("验证码不正确!");
                return;
            }
            final String pwd = listToString(pwdChars).trim();
            if (TextUtils.isEmpty(pwd)) {
                activity.showToast("请输入密码!");
                return;
            }
            if (pwd.length() < 6) {
                activity.showToast("密码过短!");
                return;
            }
            verifyCode(phone, code, pwd);
        }
    }

    /**
     * On success the loading indicator stays up, and resetPwd hides it. On failure it
     * is hidden here and the server description is shown, or a generic message when that is empty.
     */
    private void verifyCode(final String phone, final String code, final String pwd) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("yzm", code)
                .add("mobileNo", phone);
        // Shown here and left up across both requests; the failure branch below or resetPwd hides
        // it.
        activity.showLoading();
        HttpClient.post(activity, ApiUrls.CHECK_VERIFY_CODE, params, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getCode() == 1) {
                    resetPwd(phone, code, pwd);
                } else {
                    activity.hideLoading();
                    if (TextUtils.isEmpty(response.getDesc())) {
                        activity.showToast(getString(R.string.friendly_error_toast));
                    } else {
                        activity.showToast(response.getDesc());
                    }
                }
            }
        });
    }

    /**
     * Reached only after verification succeeds, with loading still shown; each exit path,
     * including the failed network check, hides it.
     */
    private void resetPwd(String phone, String code, String pwd) {
        if (!activity.checkNetwork()) {
            activity.hideLoading();
            return;
        }
        User currentUser = JZApp.getCurrentUser();
        FormBody.Builder params = new FormBody.Builder();
        // The current user's id goes in as cuserid alongside the phone, code and new password.
        params.add("cuserid", currentUser.getUserId())
                .add("mobileNo", phone)
                .add("yzm", code)
                .add("pwd", pwd);
        HttpClient.post(activity, ApiUrls.RESET_PWD, params, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                activity.hideLoading();
                if (response.getCode() == 1) {
                    activity.showToast(getString(R.string.forgot_pwd_success_toast));
                    // On success the activity switches to the fragment registered under this key.
                    activity.showFragment("PARAM_LOGIN_FRAGMENT");
                } else {
                    if (TextUtils.isEmpty(response.getDesc())) {
                        activity.showToast(getString(R.string.friendly_error_toast));
                    } else {
                        activity.showToast(response.getDesc());
                    }
                }
            }
        });
    }

    private void sendCode() {
        if (!activity.checkNetwork()) {
            return;
        }
        final String phone = phoneEdit.getText().toString().trim();
        // Unlike submit, a bad phone number is shown as an error on the field and focus moves
        // there.
        if (!CommonUtils.isPhoneNumber(phone)) {
            phoneEdit.requestFocus();
            phoneEdit.setError(getString(R.string.reg_phone_error));
            return;
        }
        FormBody.Builder params = new FormBody.Builder();
        params.add("mobileNo", phone);
        // The same timestamp is signed and also sent as its own field.
        long timestamp = System.currentTimeMillis();
        // signMsg is built over mobileNo, timestamp and key
        StringBuilder sb = new StringBuilder();
        // The signed string has a fixed field order:
        // "mobileNo=<phone>&timestamp=<millis>&key=<key>".
        sb.append("mobileNo").append("=").append(phone).append("&");
        sb.append("timestamp").append("=").append(timestamp).append("&");
        sb.append("key").append("=").append("YOUR_SIGN_KEY");
        // The MD5 of the signed string is sent as signMsg, next to mobileNo and timestamp.
        params.add("signMsg",
                CommonUtils.md5(sb.toString(), true))
                .add("timestamp", String.valueOf(timestamp));

        activity.showLoading();
        HttpClient.post(activity, ApiUrls.SEND_VERIFY_CODE, params, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                activity.hideLoading();
                if (response.getCode() == 1) {
                    if (!TextUtils.isEmpty(response.getDesc())) {
                        activity.showToast(response.getDesc());
                    } else {
                        activity.showToast("验证码发送成功");
                    }
                    // The countdown starts only after the server accepts, so a failed send leaves
                    // the button usable.
                    startCountdown();
                } else {
                    if (TextUtils.isEmpty(response.getDesc())) {
                        activity.showToast(getString(R.string.friendly_error_toast));
                    } else {
                        activity.showToast(response.getDesc());
                    }
                }
            }
        });
    }

    private void startCountdown() {
        // Resets to 60 and cancels any earlier timer first, so a repeated send never leaves two
        // timers ticking.
        countdown = 60;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick holds a partial wake lock only while posting the message, and the
                // finally block releases it even if posting throws.
                PowerManager.WakeLock wl = null;
                try {
                    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wl.acquire();
                    Message message = handler.obtainMessage(10002);
                    handler.sendMessage(message);
                } finally {
                    if (null != wl) {
                        wl.release();
                    }
                }
            }
        };
        timer = new Timer();
        // Delay 0 and period 1000 ms: first tick at once, then one per second.
        timer.schedule(timerTask, 0, 1000);
    }

    private void updateResendButton() {
        // Ticks can arrive while the fragment is not visible; in that case the button is left as
        // it is.
        if (isVisible()) {
            if (countdown <= 0) {
                // Clickable again only once the countdown reaches 0; the larger text size is used
                // while seconds are shown.
                getCodeBtn.setClickable(true);
                getCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.login_normal_size));
            } else {
                getCodeBtn.setClickable(false);
                getCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.login_large_size));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks once the view is gone, since the handler writes to getCodeBtn.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
