/*
 * Drives a phone-number registration screen: the user enters a phone number, an SMS verification
 * code and a password, asks for the code with a signed form post, and then submits. Submitting
 * first checks the code on the server and then registers the current user along with device
 * details. As the password is typed, its real characters go into pwdChars while the field can show
 * only asterisks from pwdMask, so the text watcher, the visibility toggle and submit all depend on
 * these two staying in step. A java.util.Timer posts a message every second to a main-thread
 * Handler, which runs the 60-second resend countdown. On success the returned credentials are
 * saved, sync starts, the user is updated and the main screen opens.
 */
package com.lormevio.accounting.jz;

import okhttp3.FormBody;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.utils.ApiUrls;
import com.lormevio.accounting.utils.CommonUtils;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.Logger;
import com.lormevio.accounting.utils.ResponseCallback;
import com.lormevio.push.utils.PushUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a LoginActivity: every flow calls back into it for toasts, the loading
 * indicator, network checks, scrolling and switching fragments.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {
    private EditText phoneInput, codeInput, pwdInput;
    private ImageView hidePwdView, agreeView;
    private TextView getCodeView, registerView;
    private Timer timer;
    /**
     * Seconds left before another code may be requested; startCountdown sets it to 60 and each
     * Handler tick takes one off.
     */
    private int countdown = 60;
    private LoginActivity activity;
    /**
     * When pwdVisible is true the field shows the asterisk mask. updatingPwd stops the watcher's
     * own setText from masking again. agreed mirrors the protocol checkbox and gates the register
     * button. All three start true.
     */
    private boolean pwdVisible = true, updatingPwd = true, agreed = true;
    /**
     * Holds the real password characters in field order; submit reads the password from here
     * because the field itself may hold only asterisks.
     */
    private List<Character> pwdChars = new LinkedList<>();
    /**
     * One asterisk per password character, kept the same length as pwdChars.
     */
    private StringBuilder pwdMask = new StringBuilder();
    private static final String USER_ID_KEY = "cuserid";
    Logger logger = new Logger("RegisterFragment");

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException unless the fragment is attached to a LoginActivity.
        activity = (LoginActivity) getActivity();
        View content = inflater.inflate(R.layout.fragment_register, container, false);
        bindViews(content);
        return content;
    }

    private void bindViews(View content) {
        phoneInput = (EditText) content.findViewById(R.id.login_phone);
        codeInput = (EditText) content.findViewById(R.id.login_yzm);
        pwdInput = (EditText) content.findViewById(R.id.login_pwd);
        addInputWatcher(phoneInput);
        addInputWatcher(codeInput);
        addInputWatcher(pwdInput);
        getCodeView = (TextView) content.findViewById(R.id.get_yzm);
        getCodeView.setOnClickListener(this);
        registerView = (TextView) content.findViewById(R.id.register);
        registerView.setOnClickListener(this);
        hidePwdView = (ImageView) content.findViewById(R.id.hide_pwd);
        hidePwdView.setOnClickListener(this);
        agreeView = (ImageView) content.findViewById(R.id.agree_protocol);
        agreeView.setOnClickListener(this);
        content.findViewById(R.id.user_protocol).setOnClickListener(this);  // 用户协议
        // Both focus and click lead to scrollToInput, so tapping a field that already has focus
        // still scrolls.
        addFocusListener(phoneInput);
        addFocusListener(codeInput);
        addFocusListener(pwdInput);
        phoneInput.setOnClickListener(this);
        codeInput.setOnClickListener(this);
        pwdInput.setOnClickListener(this);
    }

    private void addInputWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // 密码框：同步维护明文字符列表和掩码字符串
                if (editText.equals(pwdInput)) {
                    // The cursor end after the edit marks where the inserted text stops. For
                    // example, with "ab" typed and the cursor at the end, typing "c" gives text
                    // "abc", selectionEnd 3 and count 1, so 'c' from index 2 goes into pwdChars at
                    // index 2 and one '*' is appended.
                    int selectionEnd = pwdInput.getSelectionEnd();
                    // Characters were added only when both stores are shorter than the new text.
                    // The same check makes the watcher's own setText(pwdMask) add nothing, because
                    // by then both already match the text length.
                    if (pwdChars.size() < text.length() && pwdMask.length() < text.length()) {
                        for (int i = selectionEnd - count; i < selectionEnd; i++) {
                            pwdChars.add(i, text.charAt(i));
                            pwdMask.append("*");
                        }
                    }
                    // Characters were removed when both stores are longer than the text: the
                    // `before` characters at the cursor leave pwdChars. For example, deleting 'c'
                    // from "abc" gives selectionEnd 2 and before 1, so subList(2, 3) is cleared
                    // and the mask is trimmed to two asterisks.
                    if (pwdChars.size() > text.length() && pwdMask.length() > text.length()) {
                        if (text.length() > 1) {
                            pwdChars.subList(selectionEnd, selectionEnd + before).clear();
                            pwdMask.delete(text.length(), pwdMask.length());
                        } else {
                            pwdChars.subList(selectionEnd, selectionEnd + before).clear();
                            pwdMask.delete(0, before);
                        }
                    }
                    // Masks only while the mask view is chosen and no rewrite is already running.
                    // Clearing updatingPwd around setText keeps the nested callback from rewriting
                    // the field a second time, and the cursor is moved to the end.
                    if (pwdVisible && updatingPwd) {
                        updatingPwd = false;
                        pwdInput.setText(pwdMask);
                        pwdInput.setSelection(pwdMask.length());
                        updatingPwd = true;
                    }
                }
                // Register is enabled only when the phone number passes isPhoneNumber, the code is
                // longer than 3 characters, the password field is non-empty and the protocol is
                // agreed. Each branch reads the edited field from text and the other two from
                // their views.
                boolean enabled = false;
                if (editText.equals(phoneInput)) {
                    enabled = CommonUtils.isPhoneNumber(text.toString()) && codeInput.getText().length() > 3 && !TextUtils.isEmpty(pwdInput.getText().toString()) && agreed;
                }
                if (editText.equals(codeInput)) {
                    enabled = CommonUtils.isPhoneNumber(phoneInput.getText().toString()) && text.length() > 3 && !TextUtils.isEmpty(pwdInput.getText().toString()) && agreed;
                }
                if (editText.equals(pwdInput)) {
                    enabled = CommonUtils.isPhoneNumber(phoneInput.getText().toString()) && !TextUtils.isEmpty(text) && codeInput.getText().length() > 3 && agreed;
                }
                updateRegisterButton(enabled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void addFocusListener(EditText inputView) {
        inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToInput();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_protocol:
                CommonUtils.startWebActivity(activity, "用户协议", "http://www.bookkeeping.example/protocol.html");
                break;
            case R.id.register:
                submit();
                break;
            case R.id.login_phone:
            case R.id.login_yzm:
            case R.id.login_pwd:
                scrollToInput();
                break;
            case R.id.get_yzm:
                requestCode();
                break;
            case R.id.hide_pwd:
                // pwdVisible is changed before togglePwdVisible, so the watcher fired by that
                // setText already sees the new state. Otherwise, switching to plain text would be
                // masked again at once.
                if (pwdVisible) {
                    pwdVisible = false;
                    togglePwdVisible(false);
                    hidePwdView.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdVisible = true;
                    togglePwdVisible(true);
                    hidePwdView.setImageResource(R.drawable.ic_eye_close);
                }
                break;
            case R.id.agree_protocol:
                if (agreed) {
                    agreed = false;
                    agreeView.setImageResource(R.drawable.login_dont_argee_pro);
                } else {
                    agreed = true;
                    agreeView.setImageResource(R.drawable.login_agree_pro);
                }
                // The same four conditions as in the text watcher are checked again here, because
                // ticking the agreement changes no text and so fires no watcher.
                boolean enable = CommonUtils.isPhoneNumber(phoneInput.getText().toString()) && !TextUtils.isEmpty(pwdInput.getText().toString()) && codeInput.getText().length() > 3 && agreed;
                updateRegisterButton(enable);
                break;
        }
    }

    /**
     * Sets both the background and the enabled state, so the button's look always matches whether
     * it can be clicked.
     */
    private void updateRegisterButton(boolean enabled) {
        if (enabled) {
            registerView.setBackgroundResource(R.drawable.bg_login_after_pwd);
            registerView.setEnabled(true);
        } else {
            registerView.setBackgroundResource(R.drawable.bg_login_before_pwd);
            registerView.setEnabled(false);
        }
    }

    private void scrollToInput() {
        // Waits 100 ms, then measures the display. If LoginActivity reports that the register
        // button is neither above the keyboard nor in the upper middle of the screen, the host
        // scrolls to a quarter of the display height; for example, a 1920-pixel-tall display
        // scrolls to y 480.
        Observable.timer(100, TimeUnit.MILLISECONDS).compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        Display display = activity.getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int height = size.y;
                        if (!activity.isViewAboveKeyboard(registerView)
                                && !activity.isViewInUpperMiddle(registerView)) {
                            activity.scrollToPosition(0, height / 4);
                        }
                    }
                });
    }

    /**
     * Joins the characters in list order; an empty list gives "".
     */
    private String joinChars(List<Character> list) {
        StringBuilder builder = new StringBuilder();
        for (Character character : list) {
            builder.append(character);
        }
        return builder.toString();
    }

    /**
     * Swaps the field between the mask and the real characters and puts the cursor at the end.
     * Because the new text has the same length as pwdChars, the watcher this triggers neither adds
     * nor removes characters.
     */
    private void togglePwdVisible(boolean isVisible) {
        if (isVisible) {
            pwdInput.setText(pwdMask.toString());
            pwdInput.setSelection(pwdMask.length());
        } else {
            String pwd = joinChars(pwdChars);
            pwdInput.setText(pwd);
            pwdInput.setSelection(pwd.length());
        }
    }

    /**
     * Runs only when activity.checkNetwork() passes. An invalid phone number shows a toast and
     * stops before anything is sent.
     */
    private void requestCode() {
        if (activity.checkNetwork()) {
            final String phone = phoneInput.getText().toString().trim();
            if (!CommonUtils.isPhoneNumber(phone)) {
                activity.showToast(getString(R.string.reg_phone_error));
                return;
            }
            FormBody.Builder params = new FormBody.Builder();
            params.add(MOBILE_NO_KEY, phone);
            long timestamp = System.currentTimeMillis();
            // 按 mobileNo、timestamp、key 拼接后生成签名
            StringBuilder builder = new StringBuilder();
            // The signed text has the form mobileNo=<phone>&timestamp=<millis>&key=<key>. The same
            // timestamp value is also sent as its own form field next to its MD5 signature.
            builder.append(MOBILE_NO_KEY).append("=").append(phone).append("&");
            builder.append("timestamp").append("=").append(timestamp).append("&");
            builder.append("key").append("=").append("SIGN_KEY_PLACEHOLDER");
            String messageToSign = builder.toString();
            params.add(SIGN_MSG_KEY, CommonUtils.md5(messageToSign, true)).add("timestamp", String.valueOf(timestamp));
            activity.showLoading();
            String url = ApiUrls.GET_YZM_URL;
            HttpClient.post(activity, url, params, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    activity.hideLoading();
                    // Code 1 means the code was sent. Code 1001 means the number is already
                    // registered: it opens the dialog and stops the countdown so the button works
                    // again. Any other code shows the server's description, or a generic toast if
                    // that is empty.
                    if (response.getCode() == 1) {
                        activity.showToast("获取验证码成功");
                    } else if(response.getCode() == 1001){
                        showAlreadyRegisteredDialog();
                        resetCountdown();
                    }else {
                        if (TextUtils.isEmpty(response.getDesc())) {
                            activity.showToast(getString(R.string.friendly_error_toast));
                        } else {
                            activity.showToast(response.getDesc());
                        }
                    }
                }
            });
            // The countdown starts as soon as the request is sent, before any response; only the
            // 1001 branch cancels it.
            startCountdown();
        }
    }

    /**
     * Sizes the dialog to 80% of the screen width, so a 1080-pixel-wide display gives 864. Confirm
     * switches the host to the forget-password fragment and cancel just closes the dialog.
     */
    private void showAlreadyRegisteredDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog2);
        dialog.setContentView(R.layout.view_already_register);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        lp.width = (int) (display.getWidth() * 0.8);  //宽度为屏幕宽度*0.8
        dialog.getWindow().setAttributes(lp);
        View cancel = dialog.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View sure = dialog.findViewById(R.id.dialog_sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment("PARAM_FORGET_PWD_FRAGMENT");
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Cancels the timer and makes the code button clickable again; countdown itself is left as it
     * is, since startCountdown resets it to 60 anyway.
     */
    private void resetCountdown(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        getCodeView.setText("获取验证码");
        getCodeView.setClickable(true);
    }

    /**
     * Checks run in order (network, phone number, code present, code longer than 3, password
     * present, password at least 6); the first failure shows a toast and returns before any
     * request is made.
     */
    private void submit() {
        if (activity.checkNetwork()) {
            final String mobileNo = phoneInput.getText().toString().trim();
            if (!CommonUtils.isPhoneNumber(mobileNo)) {
                activity.showToast(getString(R.string.reg_phone_error));
                return;
            }
            final String yzm = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(yzm)) {
                activity.showToast("请输入验证码!");
                return;
            }
            if (yzm.length() <= 3) {
                activity.showToast("验证码不正确!");
                return;
            }
            // The password comes from pwdChars, not the field, and is trimmed first, so leading or
            // trailing spaces neither count toward the 6-character minimum nor get sent.
            final String pwd = joinChars(pwdChars).trim();
            if (TextUtils.isEmpty(pwd)) {
                activity.showToast("请输入密码!");
                return;
            }
            if (pwd.length() < 6) {
                activity.showToast("密码过短!");
                return;
            }
            verifyCode(mobileNo, yzm, pwd);
        }
    }

    /**
     * On success the loading indicator stays up, because register hides it after its own request;
     * on failure it is hidden here.
     */
    private void verifyCode(final String phone, final String code, final String pwd) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("yzm", code).add("mobileNo", phone);
        activity.showLoading();
        String url = ApiUrls.CHECK_YZM_URL;
        HttpClient.post(activity, url, params, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getCode() == 1) {
                    register(phone, code, pwd);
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
     * Needs JZApp.getCurrentUser() to return a user, since its id is sent as cuserid; the same
     * User object is later updated and handed to finishRegistration.
     */
    private void register(final String phone, String code, String pwd) {
        if (activity.checkNetwork()) {
            FormBody.Builder params = new FormBody.Builder();
            final User user = JZApp.getCurrentUser();
            params.add(USER_ID_KEY, user.getUserId()).add(MOBILE_NO_KEY, phone).add("yzm", code).add(PWD_KEY, pwd);
            String url = ApiUrls.REGISTER_URL;
            HttpClient.post(activity, url, addDeviceInfo(params), new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    try {
                        activity.hideLoading();
                        if (response.getCode() == 1) {
                            // getJSONObject throws JSONException if "results" is missing, which
                            // the catch below turns into a toast; optString gives "" for a missing
                            // appId or accessToken.
                            JSONObject object = response.getJson().getJSONObject("results");
                            String appId = object.optString("appId");
                            String accessToken = object.optString("accessToken");
                            CommonUtils.setSpString(activity.getApplicationContext(), "appId", appId);
                            CommonUtils.setSpString(activity.getApplicationContext(), "accessToken", accessToken);
                            activity.showToast(getString(R.string.reg_success_toast));
                            user.setMobileNo(phone);
                            // Sync starts with the user's id before the local user record is
                            // updated in finishRegistration.
                            SyncService.start(activity.getApplicationContext(), true, user.getUserId());
                            finishRegistration(user);
                        } else {
                            if (TextUtils.isEmpty(response.getDesc())) {
                                activity.showToast(getString(R.string.friendly_error_toast));
                            } else {
                                activity.showToast(response.getDesc());
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                        activity.hideLoading();
                        activity.showToast("出错啦:" + e.toString());
                    }
                }
            });
        } else {
            // Hides the indicator that verifyCode left showing when the network check fails here.
            activity.hideLoading();
        }
    }

    /**
     * Adds fields to the given builder and returns the same builder. cimei is sent only when an
     * IMEI was found, and cres is width*height in pixels, e.g. "1080*1920".
     */
    private FormBody.Builder addDeviceInfo(FormBody.Builder params) {
        params.add("cmodel", Build.MODEL);
        String phoneOs = "Android_" + Build.VERSION.RELEASE + "_" + Build.DISPLAY;
        params.add("cphoneos", phoneOs);
        params.add("cphonebrand", Build.BRAND);
        // 获取个推id
        params.add("cgetuiid", PushUtils.getGetuiId(getContext()));
        // 获取小米设备id
        params.add("cxmid", PushUtils.getXiaomiPushId(getContext()));
        // 获取设备IMEI值
        String imei = CommonUtils.getImei(activity);
        if (!TextUtils.isEmpty(imei)) {
            params.add("cimei", imei);
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        params.add("cres", size.x + "*" + size.y);
        return params;
    }

    /**
     * Saves the updated user on the worker scheduler. Only when that completes does it run the
     * login-success handling, open MainActivity on the account fragment and finish the host;
     * onError does nothing, so a failed update leaves this screen open.
     */
    private void finishRegistration(final User user) {
        DataManager.getInstance().getUserService().updateUser(activity.getApplicationContext(), user).subscribeOn(JZApp.workerScheduler())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        new LoginFragment().onLoginSuccess(activity, user, "mobile", null);
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.putExtra("fragment", "accountFragment");
                        startActivity(intent);
                        activity.finish();
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    private static final String BASE_URL = "http://www.lottery.example/";
    private static final String TAG = "RegisterFragment";
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
    /**
     * Form field names used by both the code request and the registration post.
     */
    private static final String MOBILE_NO_KEY = "mobileNo";
    private static final String PWD_KEY = "pwd";
    private static final String MERCHANT_ACCT_ID_KEY = "merchantacctId";
    private static final String SIGN_TYPE_KEY = "signType";
    private static final String SIGN_TYPE_VALUE = "1";
    private static final String SOURCE_KEY = "source";
    private static final String SIGN_MSG_KEY = "signMsg";


    /**
     * Uses the thread that creates the fragment, which is the main thread, so the timer's
     * background ticks can change views here. The first tick comes at once, showing "59s", and
     * countdown reaches 0 about 59 seconds later, when the resend text appears.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10002:
                    countdown--;
                    if (countdown <= 0) {
                        timer.cancel();
                        countdown = 0;
                        getCodeView.setText(getString(R.string.forgot_resend_text2));
                    } else {
                        getCodeView.setText(countdown + "s");
                    }
                    updateCountdownView();
                    break;
            }
        }
    };

    /**
     * Any earlier timer is cancelled first so that only one countdown runs. The task runs on the
     * Timer's own thread with no delay and a 1000 ms period, and it only posts message 10002,
     * holding a partial wake lock just while posting.
     */
    private void startCountdown() {
        countdown = 60;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RegisterFragment");
                    wakeLock.acquire();
                    Message msg = handler.obtainMessage(10002);
                    handler.sendMessage(msg);
                } finally {
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                }
            }
        };
        timer = new Timer();
        timer.schedule(task, 0, 1000);
    }

    /**
     * Changes the button only while the fragment is visible: while counting it cannot be clicked
     * and uses the large text size; at zero it becomes clickable with the normal size.
     */
    private void updateCountdownView() {
        if (isVisible()) {
            if (countdown <= 0) {
                getCodeView.setClickable(true);
                getCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_normal_size));
            } else {
                getCodeView.setClickable(false);
                getCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_large_size));
            }
        }
    }

    /**
     * Stopping the timer here means no more ticks arrive once the views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
