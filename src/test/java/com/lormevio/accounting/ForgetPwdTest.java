/*
 * Tests the forgot-password flow on LoginActivity against the in-process backend, reusing
 * LoginTest's launch, fragment and login helpers. One test resets a registered account's password
 * with the code the server issued. It then checks that the old password is refused and the new one
 * logs in. The other test checks that an unregistered phone gets the server's message and that the
 * code button never starts counting down.
 */
package com.lormevio.accounting;

import static com.lormevio.accounting.LoginTest.PHONE;
import static com.lormevio.accounting.LoginTest.login;
import static com.lormevio.accounting.LoginTest.open;
import static com.lormevio.accounting.LoginTest.shown;
import static com.lormevio.accounting.LoginTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.jz.ForgetPwdFragment;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.LoginFragment;
import com.lormevio.accounting.jz.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ForgetPwdTest extends AppTestBase {

    /**
     * Moves from the login fragment to the forgot-password fragment, types the phone and asks for
     * a code; it returns the forgot-password fragment's root for later lookups.
     */
    private View openForgetPwd(LoginActivity activity, String phone) throws Exception {
        shown(activity).getView().findViewById(R.id.forget_pwd).performClick();
        waitUntil(() -> shown(activity) instanceof ForgetPwdFragment);
        View root = shown(activity).getView();
        type((EditText) root.findViewById(R.id.login_phone), phone);
        root.findViewById(R.id.get_yzm).performClick();
        return root;
    }

    @Test
    public void resetWithSentCodeThenLoginWithNewPassword() throws Exception {
        server.register("u-1", PHONE, "secret1");
        LoginActivity activity = open(LoginActivity.TYPE_LOGIN);
        View root = openForgetPwd(activity, PHONE);
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The code request's form must not carry a key field.
        assertFalse(server.lastForm("/user/forgetpwdyzm.go").containsKey("key"));
        // A button label ending in "s" means the resend countdown has started.
        waitUntil(() -> ((TextView) root.findViewById(R.id.get_yzm)).getText().toString().endsWith("s"));
        // The code is read back from the test server, as a user would read it from the SMS.
        type((EditText) root.findViewById(R.id.login_yzm), server.getCode(PHONE));
        EditText pwd = (EditText) root.findViewById(R.id.login_pwd);
        // Paste-and-cut, typing with a Backspace, then paste-and-cut again: the field ends as
        // exactly "secret2", since each "xy" is cut away and \b removes the stray z.
        pasteThenCut(pwd, "xy", 2);
        type(pwd, "sz\becret2");
        pasteThenCut(pwd, "xy", 2);
        root.findViewById(R.id.ok).performClick();
        // A successful reset returns to the login fragment with the success toast.
        waitUntil(() -> shown(activity) instanceof LoginFragment);
        assertEquals(activity.getString(R.string.forgot_pwd_success_toast), ShadowToast.getTextOfLatestToast());

        // The same activity, now showing the login fragment, tries the old password, which must be
        // refused.
        login(activity, PHONE, "secret1");
        waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The good login runs on a freshly launched screen, so it does not depend on state left by
        // the failed attempt.
        LoginActivity again = open(LoginActivity.TYPE_LOGIN);
        login(again, PHONE, "secret2");
        waitUntil(started(again, MainActivity.class));
    }

    @Test
    public void unregisteredPhoneShowsDescWithoutCountdown() throws Exception {
        LoginActivity activity = open(LoginActivity.TYPE_LOGIN);
        View root = openForgetPwd(activity, PHONE);
        waitUntil(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        // Waits past any delayed start of the countdown, then drains the looper; an unchanged
        // label therefore shows the countdown never began.
        Thread.sleep(100);
        waitUntil(() -> true);
        assertEquals("获取验证码", ((TextView) root.findViewById(R.id.get_yzm)).getText().toString());
    }
}
